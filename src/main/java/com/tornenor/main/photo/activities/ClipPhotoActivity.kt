/*
 * A full-screen activity for cutting a square picture out of an image given by a uri extra. The
 * image is decoded in the background to about screen width and kept in a JniBitmapHolder. The
 * holder's copy is rotated there, and the result is shown in a TouchPinchImageView that the user
 * can pinch and move. Confirming captures the view, crops a screen-wide square below the top mask,
 * and posts it as a ClipResultEvent. Backing out posts a ClipCancelEvent instead. Background work
 * always returns to the main thread before touching views. The rotate button is disabled while a
 * load, rotation or crop runs.
 */
package com.tornenor.main.photo.activities

import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.Toast

import com.jni.bitmap_operations32.JniBitmapHolder
import com.tornenor.main.R
import com.tornenor.main.common.views.CommonHeaderView
import com.tornenor.main.photo.views.TouchPinchImageView

import unnamed.BitmapUtil
import unnamed.ClipCancelEvent
import unnamed.ClipResultEvent
import unnamed.PrefKeys
import unnamed.HeaderClickListener
import unnamed.ScreenUtils
import unnamed.ThreadUtils
import org.greenrobot.eventbus.EventBus

class ClipPhotoActivity : FragmentActivity() {
    private var bitmapHolder: JniBitmapHolder? = null
    private var screenWidth: Int = 0
    private var clipBitmap: Bitmap? = null
    /**
     * Height of the area above the square clip window. Both the crop and the image view use it.
     */
    private var topMaskHeight: Int = 0
    private var sourceType: String = PrefKeys.avatar

    // Called when the activity is first created.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_clip_photo)
        // Without the uri extra nothing is set up: uri stays uninitialized and no image is loaded.
        if (intent.hasExtra(PrefKeys.uri)) {
            uri = intent.getStringExtra(PrefKeys.uri)
            sourceType = intent.getStringExtra(PrefKeys.type)
            setupClip()
        }
    }


    private fun setupClip() {
        bitmapHolder = JniBitmapHolder()
        screenWidth = ScreenUtils.getScreenWidth(this)//screen width
        // This must run after screenWidth is set, since the mask height is derived from it.
        topMaskHeight = computeTopMaskHeight()
        initHeader()
        loadBitmap()
        this.findViewById<View>(R.id.btn_rotate).setOnClickListener { rotateImage(-90) }
    }

    private fun computeTopMaskHeight(): Int {
        // Half of what remains once the width and 98dp are taken from the height gap. For example,
        // height 1920, width 1080 and 98dp = 294px give (840 - 294) / 2 = 273.
        return (Math.abs(ScreenUtils.getScreenHeight(this) - screenWidth) - ScreenUtils.dp2px(this, 98f)) / 2
    }

    private fun initHeader() {
        findViewById<CommonHeaderView>(R.id.header).setClickListener(object : HeaderClickListener {
            override fun onLeftClick(view: View) {
                onBackPressed()
            }

            override fun onRightClick(view: View) {
                // A tap on the header's right side crops and returns the result. Its left side cancels.
                cropAndSave()
            }
        })
    }

    private fun cropAndSave() {
        setRotateEnabled(false)
        // This local holder shadows the field. The crop works on a capture of the view, which
        // includes the user's zoom and pan, not on the stored source.
        val bitmapHolder = JniBitmapHolder()
        val bm = BitmapUtil.captureView(this.findViewById<TouchPinchImageView>(R.id.touch_pinch_image_view))
        val width = ScreenUtils.getScreenWidth(this) //screen width
        // With the example numbers, the arguments are 0, 273, 1080 and 1353. The vertical bounds
        // differ by exactly screenWidth, so the region is a square.
        bitmapHolder.storeBitmap(bm).cropBitmap(0, topMaskHeight, width, screenWidth + topMaskHeight)
        System.gc()
        bm.recycle()
        val matrix = Matrix()
        matrix.postRotate(0f)
        // Extracting the bitmap runs off the main thread. The event is posted, and the activity
        // finished, back on the main thread.
        ThreadUtils.runInBackground(Runnable {
            val newBm = bitmapHolder.getBitmapAndFree()
            val resultEvent = ClipResultEvent(newBm, "", sourceType)
            ThreadUtils.runOnMainThread(Runnable {
                setRotateEnabled(true)
                EventBus.getDefault().post(resultEvent)
                this.finish()
            })
        })
    }

    private fun setRotateEnabled(enabled: Boolean) {
        val btnRotate = findViewById<ImageButton>(R.id.btn_rotate)
        btnRotate.setEnabled(enabled)
    }

    private fun loadBitmap() {
        setRotateEnabled(false)
        ThreadUtils.runInBackground(Runnable {
            try {
                val containerWidth = ScreenUtils.getScreenWidth(this)
                val cachedBm = BitmapUtil.decodeSampledBitmap(
                        BitmapUtil.getPath(this, Uri.parse(uri)),
                        containerWidth,//screen width,
                        containerWidth)//screen width
                if (cachedBm == null) {
                    // On a failed decode the toast is shown, and the rotate button stays disabled
                    // because only the else branch re-enables it.
                    ThreadUtils.runOnMainThread(Runnable { Toast.makeText(this@ClipPhotoActivity, "图片加载失败", android.widget.Toast.LENGTH_SHORT).show() })

                } else {
                    // The decoded bitmap is put in the holder, and all later rotations and
                    // displays read from there.
                    bitmapHolder?.storeBitmap(cachedBm)
                    cachedBm.recycle()
                    try {
                        val orientation = BitmapUtil.getOrientationDegree(this, Uri.parse(uri))
                        // The clockwise orientation is turned into the angle rotateImage takes, 270
                        // being -90; the rotation starts on the main thread, as it touches views.
                        ThreadUtils.runOnMainThread(Runnable { rotateImage(if (orientation > 180) orientation - 360 else orientation) })
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    ThreadUtils.runOnMainThread(Runnable { setRotateEnabled(true) })
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    private fun rotateImage(degrees: Int) {
        // Returns at once when there is no holder or it holds no bitmap. The bitmap fetched here
        // is only a presence check and is recycled right away.
        val curBitmap = bitmapHolder?.getBitmap() ?: return
        curBitmap.recycle()
        val btnRotate = findViewById<ImageButton>(R.id.btn_rotate)
        btnRotate.setEnabled(false)
        ThreadUtils.runInBackground(Runnable {
            // Only -90, 90 and 180 change the pixels. Any other angle, such as 0 for an upright
            // photo, skips rotation but still shows the holder's bitmap. This is how the image
            // first appears after loadBitmap.
            if (degrees == -90) {
                bitmapHolder?.rotateBitmapCcw90()
            } else if (degrees == 180) {
                bitmapHolder?.rotateBitmap180()
            } else if (degrees == 90) {
                bitmapHolder?.rotateBitmapCw90()
            }
            ThreadUtils.runOnMainThread(Runnable {
                val bm: Bitmap?
                bm = if (bitmapHolder != null) {
                    bitmapHolder!!.getBitmap()
                } else {
                    null
                }
                if (bm == null) {
                    Toast.makeText(this@ClipPhotoActivity, "图片加载失败", android.widget.Toast.LENGTH_LONG).show()
                    return@Runnable
                } else {
                    // The previously shown bitmap is recycled before it is replaced, so repeated
                    // rotations keep only the current one alive.
                    clipBitmap?.run {
                        if (!this.isRecycled) {
                            clipBitmap!!.recycle()
                        }
                    }
                    clipBitmap = bm
                    // The view is reset to scale 1 and given the same topMaskHeight that
                    // cropAndSave uses.
                    findViewById<TouchPinchImageView>(R.id.touch_pinch_image_view).setScale(1f)
                    findViewById<TouchPinchImageView>(R.id.touch_pinch_image_view).setTopMaskHeight(topMaskHeight)
                    findViewById<TouchPinchImageView>(R.id.touch_pinch_image_view).setImageBitmap(bm)
                    findViewById<TouchPinchImageView>(R.id.touch_pinch_image_view).requestLayout()
                    val btnRotate = findViewById<ImageButton>(R.id.btn_rotate)
                    btnRotate.setEnabled(true)
                }
            })
        })

    }

    /**
     * Frees the last shown bitmap and the image view's resources. Any exception from that cleanup
     * is only printed.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            clipBitmap?.run {
                if (!this.isRecycled) {
                    clipBitmap!!.recycle()
                    clipBitmap = null
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        BitmapUtil.releaseImageView(this.findViewById<TouchPinchImageView>(R.id.touch_pinch_image_view))
    }

    override fun onBackPressed() {
        // Listeners get a cancel event both from the back key and from the header's left tap,
        // which calls this method.
        EventBus.getDefault().post(ClipCancelEvent())
        finish()
    }

    /**
     * Assigned only in onCreate, and only when the extra exists. loadBitmap reads it, and
     * loadBitmap is reached only through setupClip after that assignment.
     */
    lateinit var uri: String
}
