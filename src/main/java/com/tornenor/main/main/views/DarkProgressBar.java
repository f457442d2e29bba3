/*
 * Draws a horizontal progress bar as two round-capped lines on the view's vertical center: a wide
 * track and a narrower gradient line over it. The constructor builds both paints and the pixel
 * spacings, and onSizeChanged keeps the size for drawing. setProgress stores a fraction and asks
 * for a redraw. onDraw rebuilds the gradient on each pass, then draws the track and, once progress
 * is non-negative, the filled part.
 */
package com.tornenor.main.main.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.tornenor.main.R;

import unnamed.ScreenUtils;

/**
 * 黑暗模式的进度条
 */

public class DarkProgressBar extends View {

	private float progress = -1;
	private Paint trackPaint;
	private Paint progressPaint;
	private int width, height;
	private int minSpacing;
	private int gap;
	private int startMargin;
	private int endMargin;
	private int trackInset;

	public DarkProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		trackPaint = new Paint();
		trackPaint.setColor(ContextCompat.getColor(context, R.color.white20));
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeCap(Paint.Cap.ROUND);
		trackPaint.setStrokeJoin(Paint.Join.ROUND);
		// The track stroke (30) is wider than the progress stroke (18), so the filled line sits
		// inside the track with a rim above and below; round caps also extend each line half its
		// stroke width past its end points.
		trackPaint.setStrokeWidth(ScreenUtils.Companion.dp2px(getContext(), 30.0F));
		trackPaint.setAntiAlias(true);

		progressPaint = new Paint();
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setStrokeJoin(Paint.Join.ROUND);
		progressPaint.setStrokeWidth(ScreenUtils.Companion.dp2px(getContext(), 18.0F));
		progressPaint.setAntiAlias(true);

		minSpacing = ScreenUtils.Companion.dp2px(getContext(), 8.0F);
		gap = ScreenUtils.Companion.dp2px(getContext(), 10.0F);
		startMargin = ScreenUtils.Companion.dp2px(getContext(), 20.0F);
		endMargin = ScreenUtils.Companion.dp2px(getContext(), 25.0F);
		// Left and right end of the progress range: with pixel values 40, 20 and 50 for start
		// margin, gap and end margin it is 40 + 10 + 50 = 100.
		trackInset = startMargin + gap / 2 + endMargin;
	}


	public void setProgress(float p) {
		// p is kept as given, so a call made before the first layout or a later resize is drawn at
		// the width the view has when it draws.
		progress = p;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.translate(0, height / 2);
		int start = trackInset;
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG));
		int[] colors = new int[]{getResources().getColor(R.color.color_66FFCC),
				getResources().getColor(R.color.color_71CEE3),
				getResources().getColor(R.color.color_7E91FF),
				getResources().getColor(R.color.color_CC65FF)
		};
		// The gradient spans the whole progress range rather than the filled length, so a
		// half-full bar shows only the first half of the colours; CLAMP holds the end colours
		// outside it.
		LinearGradient linearGradient = new LinearGradient(start, 0, width - trackInset, 0, colors, null,
				Shader.TileMode.CLAMP);
		progressPaint.setShader(linearGradient);
		progressPaint.setStyle(Paint.Style.STROKE);

		// The track's ends sit gap / 2 further out on each side than the progress range.
		canvas.drawLine(startMargin + endMargin, 0, width - startMargin - endMargin, 0, trackPaint);
		// progress stays -1 until setProgress runs. It maps from 0..1 onto [trackInset, width -
		// trackInset] with no clamping: width 400 and inset 50 give 300 * 0.5 + 50 = 200 for 0.5.
		// p = 0 maps to trackInset, which still draws a round dot.
		if (progress >= 0) {
			canvas.drawLine(start, 0, (int) ((width - trackInset * 2) * progress + trackInset), 0, progressPaint);
		}
	}
}
