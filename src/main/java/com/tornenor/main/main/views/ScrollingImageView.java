/*
 * Image view that draws a width-fitted copy of a bitmap and, while animating, slides it up until
 * its bottom reaches the view's bottom, then back down to the top, one step per frame. setBitmap
 * scales the copy from the view's current width and starts the loop, so it depends on the view
 * having been laid out. onDraw draws at scrollOffset, moves the offset, flips direction at either
 * end and posts the next frame; stopScrolling ends the loop and releases the copy.
 */
package com.tornenor.main.main.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.tornenor.main.R;

import uikit.common.util.sys.ScreenUtil;

public class ScrollingImageView extends AppCompatImageView {
    private final int scrollSpeed;
    //剪切区域
    private Rect clipBounds = new Rect();
    private int scrollOffset = 0;
    /**
     * 1 moves the bitmap up (offset falls), 2 moves it down.
     */
    private int scrollDirection = 1;
    private Bitmap bitmap;
    private boolean animating;
    private RectF destRect = new RectF();

    public ScrollingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ScrollingImageView, 0, 0);

        try {
            // Pixels moved per frame, default 5.
            scrollSpeed = ta.getDimensionPixelSize(R.styleable.ScrollingImageView_siv_speed, 5);
        } finally {
            ta.recycle();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas == null || bitmap == null) {
            return;
        }
        canvas.getClipBounds(clipBounds);
        int bitmapHeight = bitmap.getHeight();

        final float drawLeft;
        final int drawTop = scrollOffset;
        final float drawRight;
        // A 10 dip inset on each side matches the 20 dip taken off in setBitmap, so the copy is
        // drawn at its scaled width.
        drawLeft = ScreenUtil.dip2px(10.0F);
        drawRight = getWidth() - drawLeft;
        final int drawBottom = drawTop + bitmapHeight;//bottom大小为bitmapHeight,已经是考虑过缩放过了的
        destRect.set(drawLeft, drawTop, drawRight, drawBottom);
        canvas.drawBitmap(bitmap, null, destRect, null);

        if (animating) {
            if (scrollDirection == 1) {
                scrollOffset -= scrollSpeed;
                // Reverses once the bitmap's bottom passes the view's bottom: height 1000, view
                // 400 and speed 5 turn at -605, one step past -600.
                if (scrollOffset < -bitmapHeight + getHeight()) {
                    scrollDirection = 2;
                }
            } else {
                scrollOffset += scrollSpeed;

                if (scrollOffset > 0) {
                    scrollDirection = 1;
                }
            }

            postInvalidateOnAnimation();
        }
    }

    public void setBitmap(Bitmap bitmap) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        float padding = ScreenUtil.dip2px(20);
        //根据容器宽度和bitmap宽度计算缩放比例.
        float scale = ((float) getWidth() - padding) / (float) bitmapWidth;

        //缩放matrix
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        this.bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);

        // If already animating this does nothing, so a new bitmap keeps the current offset and
        // direction.
        startScrolling();
    }

    public void startScrolling() {
        if (!animating) {
            animating = true;
            postInvalidateOnAnimation();
        }
    }

    public void stopScrolling() {
        if (animating) {
            animating = false;
            // Recycles and drops the scrolled copy, which only this view draws; the view's own
            // drawable stays as it is.
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }
}
