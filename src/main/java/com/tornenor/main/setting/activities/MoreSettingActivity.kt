/*
 * Settings screen that shows the signed-in user's avatar, opens the profile editor, about and
 * feedback screens, and offers cache clearing and logout. initData registers the activity with the
 * default EventBus so that onEvent can refresh the avatar when a ProfileUpdatedEvent arrives, and
 * onDestroy unregisters it. Cache clearing first sums the kilobyte sizes of four directories for
 * the confirmation prompt: internal cache, internal files, external cache and music cache. On
 * confirm it empties each of them. Logout releases playback through an event, wipes the session
 * and two IM preferences, and restarts MainActivity in a fresh task.
 */
package com.tornenor.main.setting.activities

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.bumptech.glide.Glide
import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity
import com.tornenor.main.main.activities.MainActivity
import java.io.File
import java.io.Serializable
import kotlinx.android.synthetic.main.activity_more_setting.*
import kotlinx.android.synthetic.main.activity_more_setting.user as userRow
import org.greenrobot.eventbus.EventBus
import unnamed.MediaCache
import unnamed.PlayerReleaseEvent
import unnamed.ProfileUpdatedEvent
import unnamed.PrefKeys
import unnamed.PreferenceHelper
import org.greenrobot.eventbus.Subscribe
import unnamed.UserSessionManager

class MoreSettingActivity : BaseActivity() {
    private val layoutId = R.layout.activity_more_setting

    override fun getLayoutId(): Int = layoutId

    override fun initData() {
        // The isRegistered check stops a repeated initData call from registering twice, which
        // EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        bindClickListeners()

        val userAvatar = UserSessionManager.getUserInfo()?.avatar?.image
        // With no avatar URL nothing is loaded, and the row keeps the image its layout already
        // shows.
        if (!TextUtils.isEmpty(userAvatar)) {
            Glide.with(this).load(UserSessionManager.getUserInfo()?.avatar?.image)
                    .into(userRow.findViewById<ImageView>(R.id.tab_img))
        }

        //初始化toolbar
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // The non-null assertion holds because setSupportActionBar has just installed the toolbar
        // as the action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        findViewById<TextView>(R.id.toolbar_title).setTextColor(ContextCompat.getColor(this, R.color.white))
        (findViewById<TextView>(R.id.toolbar_title)).text = resources.getString(R.string.str_setting_more)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.ic_back)
        // The back icon only closes this screen and sets no result.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
    }

    /**
     * Runs on each ProfileUpdatedEvent while the activity is registered and reloads the avatar
     * from the current session; an empty avatar leaves the current image in place.
     */
    @Subscribe
    fun onEvent(event: ProfileUpdatedEvent) {
        val avatar = UserSessionManager.getUserInfo()?.avatar?.image
        if (!TextUtils.isEmpty(avatar)) {
            Glide.with(this).load(UserSessionManager.getUserInfo()?.avatar?.image)
                    .into(userRow.findViewById<ImageView>(R.id.tab_img))
        }
    }

    private fun bindClickListeners() {
        userRow.setOnClickListener {
            val intent = Intent(this@MoreSettingActivity, EditSettingActivity::class.java)
            // The user info is cast to Serializable so it can travel as an Intent extra; a null
            // user becomes a null extra.
            intent.putExtra(PrefKeys.userInfo, UserSessionManager.getUserInfo() as Serializable?)
            startActivity(intent)
        }

        about.setOnClickListener {
            val intent = Intent(this@MoreSettingActivity, AboutActivity::class.java)
            startActivity(intent)
        }

        feedback.setOnClickListener {
            val intent = Intent(this@MoreSettingActivity, FeedBackActivity::class.java)
            startActivity(intent)
        }

        clear.setOnClickListener {
            showClearCacheDialog()
        }

        logout.setOnClickListener {
            showLogoutDialog()
        }
    }

    private fun showClearCacheDialog() {
        val cacheDir = cacheDir.absolutePath
        val fileDir = filesDir.absolutePath
        // Without mounted external storage there is no external cache dir; "" names no directory.
        val externalCacheDir = externalCacheDir?.absolutePath ?: ""
        val musicCacheDir = MediaCache.getMusicDir()

        // Each term is whole kilobytes of every file in the directory, summed before the dialog
        // is built, so the prompt shows the size before deletion.
        val totalSize = getDirectorySizeKb(cacheDir) + getDirectorySizeKb(fileDir) +
                getDirectorySizeKb(externalCacheDir) + getDirectorySizeKb(musicCacheDir)

        val sweetAlertDialog = SweetAlertDialog(this)
        sweetAlertDialog.setCanceledOnTouchOutside(true)
        // The prompt shows megabytes with two decimals, e.g. a total of 2560 KB gives 2560 / 1024
        // = 2.50.
        sweetAlertDialog.setTitleText("提示")
                .setContentText("确定要删除" + formatMegabytes(totalSize.toFloat() / 1024) + "M缓存么")
                .setCancelText("取消")
                .setCancelClickListener(CancelDialogListener(sweetAlertDialog))
                .setConfirmText("确定").setConfirmClickListener {
                    // The dialog is closed before deletion starts, and deletion runs inside this
                    // click handler; only the contents of each directory are removed.
                    sweetAlertDialog.dismiss()
                    clearDirectory(cacheDir)
                    clearDirectory(fileDir)
                    clearDirectory(externalCacheDir)
                    clearDirectory(musicCacheDir)
                }
                .show()
    }

    /**
     * Empties one directory, and a path that does not exist is a no-op.
     */
    private fun clearDirectory(pathName: String) {
        val cacheDir = File(pathName)
        if (!cacheDir.exists()) {
            return
        }

        // Subdirectories are deleted with all they hold; the directory itself stays.
        val cacheFiles = cacheDir.listFiles()
        cacheFiles.indices
                .filter { cacheFiles[it].exists() }
                .forEach { MediaCache.deleteRecursively(cacheFiles[it]) }

    }

    /**
     * Formatting uses the default locale, so the decimal separator follows the device settings.
     */
    private fun formatMegabytes(megabytes: Float): String {
        return String.format("%.2f", megabytes)
    }

    /**
     * Recurses into subdirectories and adds each file's size in whole kilobytes, so small files
     * undercount: three 700-byte files add 0 each, while a 1536-byte file adds 1.
     */
    private fun getDirectorySizeKb(pathName: String): Int {
        var size = 0
        val cacheDir = File(pathName)

        if (!cacheDir.exists()) {
            return size
        }

        val cacheFiles = cacheDir.listFiles()
        for (i in cacheFiles.indices) {
            val cacheFile = cacheFiles[i]
            size += if (cacheFile.isDirectory) getDirectorySizeKb(cacheFile.path) else getFileSizeKb(cacheFile)
        }

        return size
    }

    private fun getFileSizeKb(file: File): Int {
        // Integer division truncates, so anything under 1024 bytes counts as zero; the Long is
        // narrowed to Int through its string form.
        return (file.length() / 1024).toString().toInt()
    }

    /**
     * Confirming dismisses the dialog and then logs out; cancelling or touching outside only
     * closes the dialog.
     */
    private fun showLogoutDialog() {
        val sweetAlertDialog = SweetAlertDialog(this)
        sweetAlertDialog.setCanceledOnTouchOutside(true)
        sweetAlertDialog.setTitleText("确定退出吗")
                .setCancelText("取消")
                .setCancelClickListener(ExitCancelListener(sweetAlertDialog))
                .setConfirmText("确定")
                .setConfirmClickListener {
                    sweetAlertDialog.dismiss()
                    logout()
                }
                .show()
    }

    /**
     * The player release event is posted before the session is cleared, and then the stored IM
     * token and account are blanked.
     */
    private fun logout() {
        EventBus.getDefault().post(PlayerReleaseEvent())

        // Clear session and token
        UserSessionManager.clearSession()

        PreferenceHelper.putString(this, "im_token", "")
        PreferenceHelper.putString(this, "im_account", "")

        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK together with NEW_TASK removes every activity in the current task, so
        // pressing back from MainActivity cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)

        finish()
    }

    override fun onDestroy() {
        // Unregistering pairs with the registration in initData, so the bus keeps no reference to
        // a destroyed activity.
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Dismisses the dialog given at construction, not the one passed to onClick; at the only call
     * site they are the same instance.
     */
    internal class CancelDialogListener(private val dialog: SweetAlertDialog) : SweetAlertDialog.OnSweetClickListener {
        override fun onClick(sweetAlertDialog: SweetAlertDialog) {
            dialog.dismiss()
        }
    }

    /**
     * Behaves the same as CancelDialogListener and serves the logout prompt.
     */
    internal class ExitCancelListener(private val dialog: SweetAlertDialog) : SweetAlertDialog.OnSweetClickListener {
        override fun onClick(sweetAlertDialog: SweetAlertDialog) {
            dialog.dismiss()
        }
    }
}
