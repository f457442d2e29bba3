/*
 * Screen that builds a shared music card from an image path, a Music object and optional extra
 * text passed in the launching Intent. setupViews wires a cancel-only toolbar, reads the extras,
 * loads the bitmap, runs the BitmapUtils preparation, creates a same-sized ARGB_8888 bitmap with a
 * canvas and draws a circle on it. The card view's animation is started separately, once, when the
 * window first gains focus, because view sizes are known by then.
 */
package com.telbenex.main.share.activities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView

import com.tornenor.main.R
import com.telbenex.main.common.activities.BaseActivity

import kotlinx.android.synthetic.main.activity_share_create.*

import unnamed.BitmapUtils
import unnamed.Constants
import unnamed.Music

/**
 * create shared music card
 */

class CreateShareActivity : BaseActivity(){

    override val layoutId: Int
        get() = R.layout.activity_share_create

    /**
     * Assigned in setupViews from the Intent; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var music: Music
    private var extraText: String? = null

    /**
     * Guards the card animation: onWindowFocusChanged fires on every focus gain or loss, so
     * without this flag the animation would restart each time the user returns to the screen.
     */
    private var cardAnimated: Boolean = false
    private var bitmapCanvas: Canvas? = null // canvas attached to selectedBitmap

    override fun setupViews() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        toolbar.findViewById<TextView>(R.id.left_action).setVisibility(View.VISIBLE)
        toolbar.findViewById<TextView>(R.id.left_action).setTextColor(ContextCompat.getColor(this, R.color.white))
        toolbar.findViewById<TextView>(R.id.left_action).setText(resources
                .getText(R.string.str_cancel))
        toolbar.findViewById<TextView>(R.id.left_action).setOnClickListener { finish() }
        toolbar.findViewById<TextView>(R.id.toolbar_title).setTextColor(
                ContextCompat.getColor(this, R.color.white))
        toolbar.findViewById<TextView>(R.id.toolbar_title).setText(resources
                .getText(R.string.str_create_share_title))

        val imagePath = intent.getStringExtra(Constants.imagePathKey())
        // A missing or non-Music extra makes this cast throw, because a null value cannot be cast
        // to the non-null Music type.
        music = intent.getSerializableExtra(Constants.musicKey()) as Music
        extraText = intent.getStringExtra(Constants.extraTextKey())

        val bitmap = BitmapUtils.loadBitmap(imagePath)
        initBitmapTools()

        // The drawing target copies the loaded image's width and height, so the circle's
        // coordinates below are in the image's pixel space.
        val selectedBitmap = Bitmap.createBitmap(bitmap.width,
                bitmap.height, Bitmap.Config.ARGB_8888)
        bitmapCanvas = Canvas(selectedBitmap)

        // A stroke width of 1 means the circle branch always runs from here, so the canvas is used
        // once and then released.
        drawStrokeCircle(selectedBitmap.width, selectedBitmap.height, 1, this)
    }

    // runs the BitmapUtils preparation steps before the canvas is created
    private fun initBitmapTools() {
        BitmapUtils.initialize()
        BitmapUtils.reset()
        BitmapUtils.setup()
        BitmapUtils.reset()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!cardAnimated) {
            cardAnimated = true
            // The 5000 passed here is handed to the card view's animation with a no-op end
            // listener, so nothing follows when the animation completes.
            card.startAnimation(5000,
                    EmptyCardCallback())
        }
    }

    // draws a white stroked circle on the canvas, then drops the canvas
    private fun drawStrokeCircle(bitmapWidth: Int, bitmapHeight: Int, strokeWidth: Int, context: Context) {
        // A stroke width of 0 skips drawing entirely and leaves bitmapCanvas attached.
        if (strokeWidth != 0) {
            val paint = Paint()
            paint.style = Paint.Style.STROKE
            paint.isAntiAlias = true
            paint.color = ContextCompat.getColor(context, R.color.white)
            paint.strokeWidth = strokeWidth.toFloat()
            // The centre is placed at (width, height) with radius width; for a 400x300 bitmap that
            // is centre (400, 300), radius 400.
            bitmapCanvas!!.drawCircle(bitmapWidth.toFloat(), bitmapHeight.toFloat(),
                    bitmapWidth.toFloat(), paint)
            // After this the canvas is gone, so a second non-zero call would fail on the !! above;
            // the method can only draw once per created canvas.
            bitmapCanvas = null
        }
    }

}
