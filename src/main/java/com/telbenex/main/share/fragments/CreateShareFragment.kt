/*
 * Builds the share-card screen: it reads an image path, a Music object and a share path from the
 * fragment arguments, adds a ShareCoverImageView to card and loads the image into it blurred.
 * saveAndShare runs a short card animation and waits on an RxJava timer. It then captures card to
 * a bitmap file and opens ResultShareActivity with that file's path and the music, finishing the
 * host activity. The timer's Subscription is kept in a field so that onDestroyView can cancel it.
 * saveAndShare relies on initViews having run first, since it reads card and the music set there.
 */
package com.telbenex.main.share.fragments

import android.app.Activity
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import com.tornenor.main.R
import com.telbenex.main.common.fragments.BaseFragment
import com.telbenex.main.share.activities.ResultShareActivity
import com.telbenex.main.share.views.ShareCoverImageView
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_share_create.*
import kotlinx.android.synthetic.main.activity_share_create.view.*
import unnamed.BitmapUtils
import unnamed.BlurTransformation
import unnamed.Constants
import unnamed.GlideApp
import unnamed.ImageOptions
import unnamed.Music
import rx.Observable
import rx.Subscriber
import unnamed.ScreenUtils
import unnamed.ViewUtils
import rx.Subscription

class CreateShareFragment : BaseFragment() {

    override val layoutId = R.layout.activity_share_create

    private var sharePath: String? = null
    private var music: Music? = null
    private var shareSubscription: Subscription? = null

    override fun initViews() {
        // Path of the source image, used only for the blurred cover load below.
        val bitmapPath = arguments?.getString(Constants.PARAM_IMAGE_PATH)

        // 设置Toolbar
        toolbar.left_action.visibility = View.VISIBLE
        toolbar.left_action.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
        toolbar.left_action.text = this.resources.getText(R.string.str_cancel)
        toolbar.left_action.setOnClickListener {
            activity?.onBackPressed()
        }

        toolbar.toolbar_title.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
        toolbar.toolbar_title.text = this.resources.getText(R.string.str_create_share_title)


        music = arguments?.getSerializable(Constants.PARAM_MUSIC) as Music
        sharePath = arguments?.getString(Constants.PARAM_SHARE_PATH)

        // Its size comes from its own onMeasure (half the screen in each dimension), not from
        // layout params set here.
        val imageView = ShareCoverImageView(context!!, null)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        // 5 dp is converted to pixels for the current density and applied on all four sides.
        val padding = ScreenUtils.dp2px(context!!, 5f)
        imageView.setPadding(padding, padding, padding, padding)

        card?.addView(imageView)

        // Passing the fragment ties the Glide request to this fragment's lifecycle.
        GlideApp.with(this)
                .load(File(bitmapPath))
                .apply(ImageOptions.CENTER_CROP)
                .transform(BlurTransformation(context, 20))
                .into(imageView)

        // 延迟关键动画
        card?.post {
            // post runs this after card is attached and laid out; 80 * 1000 gives 80000, in the
            // same unit as the 1000 that saveAndShare passes.
            card.startAnimation(80 * 1000) { }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Restarts card's animation with a 1000 ms duration before the snapshot is taken in
     * onCompleted, which the timer reaches once, 1000 ms later.
     */
    fun saveAndShare() {
        card.startAnimation(1000) { }

        // timer emits a single value and then completes; onNext ignores that value, so all the
        // work happens in onCompleted.
        shareSubscription = Observable
                .timer(1000, TimeUnit.MILLISECONDS)
                .subscribe(object : Subscriber<Long>() {
                    override fun onCompleted() {
                        // Generated path for the snapshot file, later sent to the result screen.
                        val path = BitmapUtils.createFilePath(context)
                        // 截取卡片视图
                        val srcBitmap = ViewUtils.captureView(card)
                        val copyBitmap = ViewUtils.copyBitmap(srcBitmap)
                        BitmapUtils.saveBitmap(copyBitmap, path)

                        // 创建Result页面
                        val intent = Intent(context, ResultShareActivity::class.java)
                        // The result screen gets the saved snapshot under the same key this
                        // fragment read its source image from, together with the same Music.
                        intent.putExtra(Constants.PARAM_IMAGE_PATH, path)
                        intent.putExtra(Constants.PARAM_MUSIC, music)

                        startActivity(intent)
                        (context as Activity).finish()
                    }

                    // An error ends the flow with no snapshot and no navigation.
                    override fun onError(e: Throwable) {
                    }

                    override fun onNext(l: Long?) {
                    }
                })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A timer still pending when the screen goes takes no snapshot.
        shareSubscription?.unsubscribe()
    }
}
