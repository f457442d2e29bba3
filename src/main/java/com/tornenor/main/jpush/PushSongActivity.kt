/*
 * Opens the player for a single track named by a push message: the activity reads a track id and a
 * comment flag from its intent, fetches that track over the network, and on success hands a
 * one-item play list to the player. Launcher.start writes the same two extras that initData reads,
 * so the keys on both sides must stay in step. The activity only bridges to the player and
 * finishes on every outcome: success, a non-200 reply or a request error.
 */
package com.tornenor.main.jpush

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity
import com.tornenor.main.main.MainService
import com.tornenor.main.player.PlayerActivity
import rx.schedulers.Schedulers
import rx.functions.Action1
import unnamed.ApiClient
import rx.android.schedulers.AndroidSchedulers
import unnamed.AppHelper
import unnamed.MusicItem
import unnamed.PlaySource
import unnamed.PrefKeys
import unnamed.ToastUtils
import unnamed.TypedResponse
import unnamed.UserSessionManager
import java.util.TreeMap

class PushSongActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_transition

    override fun initData() {
        val id = intent.getStringExtra(PrefKeys.pushMusic)
        val autoShowComment = intent.getBooleanExtra(PrefKeys.autoShowCommentKey, false)
        requestPushMusic(id, autoShowComment)
    }

    private fun requestPushMusic(id: String, autoShowComment: Boolean) {
        // A TreeMap keeps the parameters ordered by key. The token is added only when the session
        // holds a non-empty one, so signed-out users still send just the id.
        val param = TreeMap<String, Any>()
        if (!TextUtils.isEmpty(UserSessionManager.getToken())) {
            param[PrefKeys.token] = UserSessionManager.getToken()
        }
        param[PrefKeys.uniId] = id
        ApiClient.createRetrofit().create(MainService::class.java).getPushMusic(param)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Action1<TypedResponse<MusicItem>?> {
                override fun call(t: TypedResponse<MusicItem>?) {
                    // Only a 200 code with non-null data opens the player; any other reply closes
                    // the activity without showing a message.
                    if (t != null && 200 == t.code && t.data != null)
                        openPlayer(mutableListOf(t.data!!), autoShowComment)
                    else finish()
                }
            }, Action1<Throwable> { throwable ->
                throwable.printStackTrace()
                // A failed request shows a network-error toast and then closes, so the user is
                // never left on the blank transition layout.
                ToastUtils.showToastResource(R.string.str_tips_get_music_info_error_by_network)
                finish()
            })
    }

    private fun openPlayer(data: List<MusicItem>, autoShowComment: Boolean) {
        AppHelper.get().setPlayList(data)
        val intent = Intent(this, PlayerActivity::class.java)
        // Position 0 selects the only entry in the list just set on AppHelper, so the player
        // starts on the pushed track.
        intent.putExtra("musicClickPosition", 0)
        intent.putExtra("playPageType", PlaySource.PLAYER.toString())
        intent.putExtra("autoShowComment", autoShowComment)
        startActivity(intent)
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    companion object Launcher {
        fun start(context: Context, id: String, autoShowComment: Boolean) {
            context.startActivity(Intent(context, PushSongActivity::class.java).apply {
                putExtra(PrefKeys.pushMusic, id)
                putExtra(PrefKeys.autoShowCommentKey, autoShowComment)
            })
        }
    }
}
