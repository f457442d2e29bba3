/*
 * A frame layout that animates a gradient outline being traced around its rounded border. Each
 * dispatchDraw rebuilds the full outline into sourcePath but strokes only segmentPath.
 * startAnimation measures sourcePath and runs a repeating animator. Each update copies a growing
 * part of the current contour into segmentPath and invalidates, so every frame shows a longer
 * stroke. Because sourcePath is built only while drawing, startAnimation needs the view to have
 * drawn once; otherwise it measures the empty initial path.
 */
package com.telbenex.main.share.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.tornenor.main.R;

import unnamed.ScreenUtils;

public class StrokeCardView extends FrameLayout {

    private Path sourcePath = new Path();
    private Path segmentPath;
    private ValueAnimator animator;
    private PathMeasure pathMeasure;

    private int startX;
    private int startY = 0;

    private float contourCount = 0f;

    /**
     * When true, reaching the last contour restarts the trace from the first contour instead of
     * ending the animator.
     */
    private boolean looping = false;

    public StrokeCardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        segmentPath = new Path();

        setWillNotDraw(false);

    }

    public void startAnimation(int duration, AnimationEndListener listener) {
        measurePath();
        startAnimator(duration, listener);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // At a density of 2, padding is 40 px, the start offset is 80 px, the stroke is 10 px and
        // each corner radius is 40 px.
        int padding = ScreenUtils.Density.dpToPx(getContext(), 20.0F);
        int startOffset = padding * 2;
        int strokeWidth = padding / 4;

        Path path = new Path();
        // Each edge is inset by half the stroke width so the stroke stays inside the view bounds.
        int left = strokeWidth / 2;
        int top = strokeWidth / 2;
        int right = getMeasuredWidth() - strokeWidth / 2;
        int bottom = getMeasuredHeight() - strokeWidth / 2;

        // The trace starts on the top edge, startOffset in from the left, runs clockwise through
        // four quadratic corners and returns to the same point.
        path.moveTo(left + startOffset, top);
        path.lineTo(right - padding, top);
        path.quadTo(right, top, right, top + padding);
        path.lineTo(right, bottom - padding);
        path.quadTo(right, bottom, right - padding, bottom);
        path.lineTo(left + padding, bottom);
        path.quadTo(left, bottom, left, bottom - padding);
        path.lineTo(left, top + padding);
        path.quadTo(left, top, left + padding, top);
        path.lineTo(left + startOffset, top);
        path.close();
        Paint paint = new Paint();

        // The first and last colors are the same, so the sweep has no visible seam where it wraps
        // around.
        int[] colorList = new int[] {
                getResources().getColor(R.color.color_66FFCC),
                getResources().getColor(R.color.color_71CEE3),
                getResources().getColor(R.color.color_7E91FF),
                getResources().getColor(R.color.color_CC65FF),
                getResources().getColor(R.color.color_66FFCC) };

        SweepGradient sweepGradient = new SweepGradient(canvas.getWidth() / 2,
                canvas.getHeight() / 2, colorList, null);


        Matrix matrix = new Matrix();
        // A SweepGradient starts at the positive x axis; rotating it by -180 degrees about the
        // center moves the start to the left side.
        matrix.setRotate(-180, canvas.getWidth() / 2, canvas.getHeight() / 2);
        sweepGradient.setLocalMatrix(matrix);

        paint.setShader(sweepGradient);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);

        this.sourcePath = path;

        canvas.drawPath(segmentPath, paint);
    }

    /**
     * Resets segmentPath, then counts the contours of sourcePath by calling nextContour until the
     * length is 0. It then sets the path again so measuring restarts at the first contour.
     */
    private void measurePath() {
        segmentPath.reset();
        segmentPath.lineTo(startX, startY);
        pathMeasure = new PathMeasure();
        pathMeasure.setPath(sourcePath, true);
        while (pathMeasure.getLength() != 0) {
            pathMeasure.nextContour();
            contourCount++;
        }
        pathMeasure.setPath(sourcePath, true);
    }

    public void stopAnimation() {
        if (animator != null && animator.isRunning()) {
            animator.end();
        }
    }

    private void startAnimator(int duration, AnimationEndListener listener) {
        // Ending a running animator fires its onAnimationEnd first, so the previous listener is
        // told before the new animation starts.
        stopAnimation();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(duration);
        // Each repeat covers one contour, and onAnimationRepeat decides when to stop.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // A value of 0.25 on a 1000 px contour copies the first 250 px into segmentPath.
                float stop = value * pathMeasure.getLength();
                pathMeasure.getSegment(0f, stop, segmentPath, true);
                invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // This completes the contour that just finished and then advances; a length of
                // zero means no contour is left.
                pathMeasure.getSegment(0f, pathMeasure.getLength(), segmentPath, true);
                pathMeasure.nextContour();
                if (pathMeasure.getLength() == 0f) {
                    if (looping) {
                        segmentPath.reset();
                        pathMeasure.setPath(sourcePath, false);
                    } else {
                        animator.end();
                    }
                }
            }
        });
        animator.start();

    }

    public interface AnimationEndListener {
        void onEnd();
    }

}
