/*
 * Reads a screenshot path, a MusicItem and extra text from the launching intent, then empties the
 * share cache folders. It then creates a blank bitmap the size of the screenshot and strokes a
 * white circle on it. The toolbar gets a white cancel action that closes the screen, plus a white
 * title. When the window first gains focus, the card runs a 5000 ms animation whose end is
 * ignored.
 */
package com.tornenor.main.share.activities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView

import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity

import kotlinx.android.synthetic.main.activity_share_create.*

import unnamed.MediaCache
import unnamed.MusicItem
import unnamed.PrefKeys

class CreateShareActivity : BaseActivity() {

    private val layoutId = R.layout.activity_share_create
    private var hasAnimated = false
    private var music: MusicItem? = null
    private var extraText: String? = null

    /**
     * Set in initData and cleared at the end of drawBorder, so a second drawBorder call would
     * throw on canvas!!.
     */
    private var canvas: Canvas? = null

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun initData() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_layout))
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        toolbar.findViewById<TextView>(R.id.left_action).visibility = View.VISIBLE
        toolbar.findViewById<TextView>(R.id.left_action).setTextColor(ContextCompat.getColor(this, R.color.white))
        toolbar.findViewById<TextView>(R.id.left_action).text = resources.getText(R.string.str_cancel)
        toolbar.findViewById<TextView>(R.id.left_action).setOnClickListener {
            finish()
        }

        toolbar.findViewById<TextView>(R.id.toolbar_title).setTextColor(ContextCompat.getColor(this, R.color.white))
        toolbar.findViewById<TextView>(R.id.toolbar_title).text = resources.getText(R.string.str_create_share_title)

        val path = intent.getStringExtra(PrefKeys.musicScreenshot)
        // The cast is to a non-null type, so a launch without this extra throws here.
        music = intent.getSerializableExtra(PrefKeys.musicInfo) as MusicItem
        extraText = intent.getStringExtra(PrefKeys.extraTextKey)

        val bitmap = MediaCache.decodeBitmap(path)

        // Runs before the new bitmap is made, so both share folders exist and hold no earlier temp
        // files.
        prepareStorage()

        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        canvas = Canvas(result)
        drawBorder(result.width, result.height, 1, this)


    }

    private fun prepareStorage() {
        MediaCache.ensureShareDir()
        MediaCache.clearShareTemp()

        MediaCache.ensureShareTempDir()
        MediaCache.clearShareTemp()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The flag limits the animation to the first focus gain, not every later one.
        if (!hasAnimated) {
            hasAnimated = true
            card.startAnimation(5000, EmptyCardCallback.instance)
        }
    }

    private fun drawBorder(width: Int, height: Int, strokeWidth: Int, context: Context) {
        // A zero width draws nothing and also leaves the canvas field set.
        if (strokeWidth == 0) return

        val paint = Paint()
        paint.style = Paint.Style.STROKE
        paint.isAntiAlias = true
        paint.color = ContextCompat.getColor(context, R.color.white)
        paint.strokeWidth = strokeWidth.toFloat()

        // The circle is centred on the bottom-right corner with a radius equal to the width. For a
        // 720 x 1280 bitmap that gives centre (720, 1280) and radius 720, so only its upper-left
        // quarter falls inside.
        canvas!!.drawCircle(width.toFloat(), height.toFloat(), width.toFloat(), paint)
        canvas = null

    }
}
