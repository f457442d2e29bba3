/*
 * Shows a recommendation card whose layout depends on an integer type read from XML attributes,
 * with a background mosaic built from cover images. setMusicCover loads each cover through Glide
 * and collects the results. Once every item has reported, it hands the covers to composeMosaic,
 * which draws them into one large bitmap on a worker thread. The finished bitmap goes through
 * mHandler back to the main thread and into the ScrollingImageView. Child views are looked up
 * through findCachedView, which memoizes findViewById results.
 */
package com.tornenor.main.main.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.flyco.roundview.RoundRelativeLayout
import com.flyco.roundview.RoundTextView
import com.tornenor.main.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Random

import kotlin.concurrent.thread

import com.bumptech.glide.Glide
import com.bumptech.glide.request.transition.Transition
import unnamed.MusicItem
import unnamed.ScreenUtils.Companion.dp2px as toPx
import com.bumptech.glide.request.target.SimpleTarget

/**
 * Inflates its own layout into itself in the constructor, so it works the same when built from XML
 * or from code through any of the three constructors.
 */
class RecommendView : RelativeLayout {

    interface RecommendListener {
        fun onCloseClicked()
        fun onListenClicked()
    }

    /**
     * Bound to the main looper, so a bitmap built on the worker thread is applied on the UI
     * thread; the code 1006 must match the one composeMosaic sends.
     */
    val mHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message?) {
            when (msg?.what) {
                1006 -> {
                    // obj is cast without a check, so only a Bitmap may be sent with this code.
                    val bm = msg.obj as Bitmap
                    (findCachedView(R.id.viewAutoScroll)!! as ScrollingImageView).setBitmap(bm)
                }
                else -> super.handleMessage(msg)
            }
        }
    }

    /**
     * Zero selects the layout with tips and date; any other value selects the compact layout.
     */
    private var viewType = 0
    private lateinit var contentView: View
    /**
     * Both click listeners read this without a guard, so setListener must be called before any
     * click, or the lateinit access throws.
     */
    private lateinit var mListener: RecommendListener

    constructor(context: Context?) : this(context, null)

    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Inflating with this as root attaches the layout here and returns this view, so the body
        // click below covers the whole card.
        contentView = View.inflate(context, R.layout.view_recommend, this)
        // With a null context no attributes are read and viewType stays 0.
        val ta = context?.obtainStyledAttributes(attrs, R.styleable.RecommendView)
        ta?.let {
            // It defaults to 0, the type that shows the tips and the date.
            viewType = it.getInt(R.styleable.RecommendView_recommend_type, 0)
            it.recycle()
        }
        // Must follow inflation, because applyViewType looks up the inflated children.
        setViewType(viewType)

        findCachedView(R.id.ivClose)!!.setOnClickListener {
            mListener.onCloseClicked()
        }
        contentView.setOnClickListener {
            mListener.onListenClicked()
        }
    }

    fun setListener(pListener: RecommendListener) {
        mListener = pListener
    }

    private fun setViewType(type: Int) {
        viewType = type
        applyViewType()
    }

    @SuppressLint("SetTextI18n")
    private fun applyViewType() {
        // Both branches set the same corner, color, height, text and visibility properties, so
        // either one fully defines the look; only the month and day texts are set in type 0 alone.
        if (viewType == 0) {
            // Type 0: tips shown, button rounded on top only, darker background, card 200 tall.
            findCachedView(R.id.linearTips)!!.visibility = View.VISIBLE

            (findCachedView(R.id.tvGoingToListen)!! as RoundTextView).delegate.setCornerRadiusTopLeft(toPx(context, 20.0f))
            (findCachedView(R.id.tvGoingToListen)!! as RoundTextView).delegate.setCornerRadiusTopRight(toPx(context, 20.0f))
            (findCachedView(R.id.tvGoingToListen)!! as RoundTextView).delegate.setCornerRadiusBottomLeft(0)
            (findCachedView(R.id.tvGoingToListen)!! as RoundTextView).delegate.setCornerRadiusBottomRight(0)
            (findCachedView(R.id.tvGoingToListen)!! as RoundTextView).delegate.setBackgroundColor(ContextCompat.getColor(context, R.color.black30))

            (findCachedView(R.id.layoutRecommendBig)!! as RoundRelativeLayout).layoutParams.height = toPx(context, 200.0f)

            // Two-digit month and day from the current clock; for month 3, day 5 the views read 03
            // and .05.
            val monthFormatter = SimpleDateFormat("MM", Locale.getDefault())
            val dayFormatter = SimpleDateFormat("dd", Locale.getDefault())

            (findCachedView(R.id.tvMonth)!! as TextView).text = monthFormatter.format(Date())
            (findCachedView(R.id.tvDay)!! as TextView).text = "." + dayFormatter.format(Date())

            (findCachedView(R.id.tvGoingToListen)!! as RoundTextView).text = "打开听听"

            findCachedView(R.id.viewSeparation)!!.visibility = View.VISIBLE
        } else {
            // Other types: tips and separator hidden, button rounded on all four corners, lighter
            // background, card 45 tall.
            findCachedView(R.id.linearTips)!!.visibility = View.GONE

            (findCachedView(R.id.tvGoingToListen)!! as RoundTextView).delegate.setCornerRadiusTopLeft(toPx(context, 20.0f))
            (findCachedView(R.id.tvGoingToListen)!! as RoundTextView).delegate.setCornerRadiusTopRight(toPx(context, 20.0f))
            (findCachedView(R.id.tvGoingToListen)!! as RoundTextView).delegate.setCornerRadiusBottomLeft(toPx(context, 20.0f))
            (findCachedView(R.id.tvGoingToListen)!! as RoundTextView).delegate.setCornerRadiusBottomRight(toPx(context, 20.0f))
            (findCachedView(R.id.tvGoingToListen)!! as RoundTextView).delegate.setBackgroundColor(ContextCompat.getColor(context, R.color.black10))

            (findCachedView(R.id.layoutRecommendBig)!! as RoundRelativeLayout).layoutParams.height = toPx(context, 45.0f)

            (findCachedView(R.id.tvGoingToListen)!! as RoundTextView).text = "去听我的推荐歌单→"

            findCachedView(R.id.viewSeparation)!!.visibility = View.GONE
        }
    }

    /**
     * Results arrive in completion order, not list order, so a cover's place in the mosaic is not
     * tied to its index. An empty list starts no load and composes nothing.
     */
    fun setMusicCover(list: List<MusicItem>) {
        // Shared by every callback of this call; its size reaching list.size is the only signal
        // that all loads have reported.
        val bitmaps = mutableListOf<Bitmap>()
        list.map { it.coverImg }.forEach {
            findCachedView(R.id.viewAutoScroll)!!.let { w ->
                Glide.with(w.context)
                        .asBitmap()
                        .load(it)
                        .override(toPx(context, 115.0f))
                        .centerCrop()
                        .into(object : SimpleTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                bitmaps.add(resource)
                                if (bitmaps.size == list.size) {
                                    composeMosaic(bitmaps)
                                }
                            }

                            // A failed load still adds one bitmap, so one bad cover does not stop
                            // the mosaic from being composed.
                            override fun onLoadFailed(drawable: Drawable?) {
                                super.onLoadFailed(drawable)
                                // Stand-in cover: a gray circle of random shade
                                val s = toPx(context, 115.0f)
                                val r = s.toFloat() / 2
                                val bitmap = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_4444)
                                // Equal red, green and blue give a gray; nextInt(256) picks 0 to
                                // 255, from black to white.
                                val red = Random().nextInt(256)
                                val color = Color.rgb(red, red, red)
                                val canvas = Canvas(bitmap)
                                val paint = Paint().apply {
                                    isAntiAlias = true
                                    setColor(color)
                                }
                                // Center and radius are both half the side, so the circle touches
                                // all four edges.
                                canvas.drawCircle(r, r, r, paint)
                                bitmaps.add(bitmap)
                                if (bitmaps.size == list.size) {
                                    composeMosaic(bitmaps)
                                }
                            }
                        })
            }
        }
    }

    // Draws the covers in three staggered columns off the main thread, then posts the result
    private fun composeMosaic(bitmaps: List<Bitmap>) {
        // Drawing the large bitmap runs on a new thread; only the finished bitmap crosses back
        // through mHandler.
        thread {
            val mCoverSize = toPx(context, 115.0f)
            val separateWidth = toPx(context, 10.0f)
            // Room for three columns with four gaps across, and seven covers with eight gaps down;
            // a cover of 230 and a gap of 20 pixels give 770 by 1770.
            val bitmap = Bitmap.createBitmap(separateWidth * 4 + 3 * mCoverSize,
                    separateWidth * 8 + 7 * mCoverSize,
                    Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint().apply {
                style = Paint.Style.STROKE
                // 0.5 times 255 is 127.5, truncated to 127, so every cover is drawn at about half
                // opacity.
                alpha = 0.5.times(255).toInt()
            }
            // The first and last columns each get (n+1)/3 covers and the middle gets the rest: 7
            // covers split 2, 3 and 2; 6 split 2, 2 and 2; a single cover goes to the middle.
            val startLine = (bitmaps.size + 1) / 3
            val endLine = bitmaps.size - startLine
            var startY = separateWidth.toFloat()

            var startX = separateWidth.toFloat()
            // Each cover sits one cover plus one gap below the previous one in its column.
            bitmaps.subList(0, startLine).forEachIndexed { i: Int, bm: Bitmap ->
                drawBitmap(canvas, bm, paint, startX, startY + i * (mCoverSize + separateWidth))
            }
            startX = (2 * separateWidth + mCoverSize).toFloat()
            // The middle column starts half a cover lower, which staggers it against its
            // neighbors.
            startY = (separateWidth + mCoverSize / 2).toFloat()
            bitmaps.subList(startLine, endLine).forEachIndexed { i: Int, bm: Bitmap ->
                drawBitmap(canvas, bm, paint, startX, startY + i * (mCoverSize + separateWidth))
            }

            // The third column starts at the top, like the first.
            startX = (3 * separateWidth + 2 * mCoverSize).toFloat()
            startY = separateWidth.toFloat()
            bitmaps.subList(endLine, bitmaps.size).forEachIndexed { i: Int, bm: Bitmap ->
                drawBitmap(canvas, bm, paint, startX, startY + i * (mCoverSize + separateWidth))
            }
            val message = Message().apply {
                what = 1006
                obj = bitmap
            }
            mHandler.sendMessage(message)
        }
    }

    private fun drawBitmap(canvas: Canvas, bitmap: Bitmap, paint: Paint, startX: Float, startY: Float) {
        canvas.drawBitmap(bitmap, startX, startY, paint)
    }

    private var viewCache: HashMap<Int, View>? = null

    /**
     * The map is created on the first lookup and keyed by view id.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null)
            viewCache = HashMap()

        // An id that is not found caches null, so later lookups for it search the tree again, and
        // callers' !! then throws.
        var view: View? = viewCache!![id]
        if (view == null) {
            view = this.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    fun stopAutoScroll() {
        (findCachedView(R.id.viewAutoScroll)!! as ScrollingImageView).stopScrolling()
    }
}
