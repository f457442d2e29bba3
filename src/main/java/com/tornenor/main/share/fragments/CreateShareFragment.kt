/*
 * Builds a share card and, on request, turns it into an image for the result screen. initData
 * reads a screenshot path and a music item from the fragment arguments and adds a padded image
 * view to the card. It loads the screenshot into that view with rounded corners, then starts a
 * long card animation. goToResultAfterDelay runs a short animation and waits 1000 ms. It then
 * captures the card into a temp picture file and opens the result activity with that path and the
 * stored music item. initData must run first, since it sets that music field.
 */
package com.tornenor.main.share.fragments

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import com.tornenor.main.R
import com.tornenor.main.common.fragments.BaseFragment
import com.tornenor.main.share.activities.ResultShareActivity
import com.tornenor.main.share.views.ShareCoverImageView
import kotlinx.android.synthetic.main.activity_share_create.*
import java.io.File
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscriber
import unnamed.BitmapUtil
import unnamed.CacheStrategy
import com.bumptech.glide.Glide
import unnamed.MediaCache
import unnamed.MusicItem
import unnamed.PrefKeys
import unnamed.RoundedCornersTransformation
import unnamed.ScreenUtils

class CreateShareFragment : BaseFragment() {
    private val layoutId = R.layout.activity_share_create

    override fun getLayoutId() = layoutId

    private var music: MusicItem? = null
    private var startTime: String? = null

    override fun initData() {
        val screenshotPath = arguments?.getString(PrefKeys.musicScreenshot)

        cancel.setOnClickListener {
            activity?.onBackPressed()
        }

        // Kept in a field so that goToResultAfterDelay can forward the same item to the result
        // screen.
        music = arguments?.getSerializable(PrefKeys.musicInfo) as MusicItem
        startTime = arguments?.getString(PrefKeys.musicStartTime)

        val context = context!!

        // 圆角屏幕截图
        val im = ShareCoverImageView(context, null)
        im.scaleType = ImageView.ScaleType.CENTER_CROP
        // The 5 dp is converted to pixels so the screenshot is inset inside the card's stroke
        // background.
        val padding = ScreenUtils.dp2px(context, 5f)//描边背景的距离
        im.setPadding(padding, padding, padding, padding)
        card?.addView(im)
        Glide.with(this).load(File(screenshotPath)).apply(CacheStrategy.PRESET)
            .transform(RoundedCornersTransformation(context, 20)).into(im)


        // 背景线条
        card?.post {
            card.startAnimation(80000, EmptyShareCardPostCallback)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    fun goToResultAfterDelay() {
        if (card != null) {
            card.startAnimation(1000, EmptyShareCardCallback)

            // The wait ends before the card is captured below.
            Observable.timer(1000, TimeUnit.MILLISECONDS)
                .subscribe(object : Subscriber<Long>() {
                    override fun onNext(t: Long?) {}
                    override fun onCompleted() {
                        // When the timer fires, the fragment may already be detached; then nothing
                        // is saved or launched.
                        if (context == null) return
                        val saveTo = MediaCache.getTempPicPath(context)
                        // Renders the card as it currently looks and writes it to the temp path
                        // sent as the screenshot extra.
                        MediaCache.saveBitmap(BitmapUtil.captureView(card), saveTo)

                        startActivity(Intent(context, ResultShareActivity::class.java).apply {
                            putExtra(PrefKeys.musicScreenshot, saveTo)
                            putExtra(PrefKeys.musicInfo, music)
                        })
                        (context as Activity).finish()
                    }

                    override fun onError(e: Throwable) {}
                })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
