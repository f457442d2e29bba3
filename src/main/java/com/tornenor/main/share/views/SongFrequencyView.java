/*
 * Draws a list of values as a row of rounded vertical bars, each bar followed by a gap of the same
 * width, scaled so the largest value is 60% of a 35dp height. setSongFrequency stores the list,
 * centres the view with side margins and asks for a new measure whose width follows the bar count.
 * setStartTime chooses which 20 bars get the highlight paint and redraws after a short delay.
 * Every size comes from a 150dp window split into 40 bar widths.
 */
package com.tornenor.main.share.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.tornenor.main.R;

import java.util.List;

import unnamed.ScreenUtils;

public class SongFrequencyView extends View {

    /**
     * Main-thread handler used only to delay and merge the redraws that setStartTime asks for.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private List<Float> frequencies;
    private final int height;
    private Paint fillPaint;
    private Paint highlightPaint;
    private boolean ready = false;

    private int styleResId;

    public SongFrequencyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.SongFrequencyView);
        styleResId = ta.getResourceId(R.styleable.SongFrequencyView_sfv_style, 0);
        height = ScreenUtils.Companion.dp2px(context, 35);
        initPaints();
    }

    private int startTime;

    /**
     * All pending callbacks are removed first, so calls less than 100 ms apart give a single
     * invalidate with the latest start time.
     */
    public void setStartTime(int progress) {
        startTime = progress;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                invalidate();
            }
        }, 100);
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#aaffffff"));
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(4);

        highlightPaint = new Paint();
        highlightPaint.setColor(Color.parseColor("#ffffff"));
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setStrokeWidth(4);
    }

    /**
     * The view must already hold FrameLayout layout params, because updateLayoutMargins casts
     * them, and onDraw iterates this list, so set it before drawing.
     */
    public void setSongFrequency(List<Float> frequency) {
        frequencies = frequency;
        updateLayoutMargins();
        requestLayout();
    }

    private void updateLayoutMargins() {
        // 填充左右间距
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        int w = ScreenUtils.Companion.getScreenWidth(getContext());
        int d = ScreenUtils.Companion.dp2px(getContext(), 150);
        // Each margin is half the screen width left over after the 150dp window. For example, a
        // 1080px screen at 3x density has a 450px window, so each side gets 315px.
        lp.leftMargin = lp.rightMargin = (w - d) / 2;
        setLayoutParams(lp);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spans n bars and the n-1 gaps between them. With a 450px window each bar is
        // 11.25px wide, so 10 values measure (int)(11.25 * 19) = 213px.
        if (frequencies != null) {
            setMeasuredDimension((int)(getFrequencyWidth() * (frequencies.size() * 2 - 1)), height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Divides the offset by four bar widths, which is two bar-and-gap pairs. At 11.25px per bar,
     * an offset of 90px gives 2.0.
     */
    public float positionToFraction(int x) {
        return x / (getFrequencyWidth() * 4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        float w = getFrequencyWidth();
        float scale = getFrequencyMaxHeight();
        float max = getMaxFrequency();

        for (int i = 0; i < frequencies.size(); i++) {
            float freSrc = frequencies.get(i);
            float left = i * 2 * w;
            // Height is relative to the largest value, so the tallest bar is 0.6 of the view
            // height, and top centres each bar vertically.
            float freq = (freSrc / max) * scale;
            float top = (height - freq) / 2;
            RectF rectF = new RectF(left, top, left + w, top + freq);
            // Highlights the 20 bars from index 2 * startTime, the ones in the 150dp window. For
            // example, startTime 3 gives bars 6 to 25.
            if (i >= 2 * startTime && i < 2 * startTime + 20) {
                canvas.drawRoundRect(rectF, 10, 10, highlightPaint);
            } else {
                canvas.drawRoundRect(rectF, 10, 10, fillPaint);
            }
        }
        canvas.restore();
    }

    private float getFrequencyWidth() {
        int w = ScreenUtils.Companion.dp2px(getContext(), 150);
        // Forty bar widths per 150dp window, so the window holds 20 bar-and-gap pairs.
        return w / 40.0f;
    }

    private float getFrequencyMaxHeight() {
        return 0.6f * height;
    }

    /**
     * Starts at 0, so an empty list or a list of only non-positive values returns 0.
     */
    private float getMaxFrequency() {
        float maxfre = 0;
        for (int i = 0; i < frequencies.size(); i++) {
            if (frequencies.get(i) > maxfre) {
                maxfre = frequencies.get(i);
            }
        }
        return maxfre;
    }
}
