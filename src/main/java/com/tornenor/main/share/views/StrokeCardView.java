/*
 * Frame layout that animates a gradient outline tracing its own rounded-rectangle border. Each
 * dispatchDraw rebuilds the full border into strokePath but draws only segmentPath, which holds
 * the part traced so far. startAnimation measures strokePath and runs an endlessly repeating
 * linear animator whose updates extend segmentPath along the current contour. Once the contours
 * run out, the animator ends itself unless loopStroke is set, and its end calls the listener.
 * strokePath is filled only in dispatchDraw, so the view has to be drawn once before
 * startAnimation.
 */
package com.tornenor.main.share.views;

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

    /**
     * Starts empty and is replaced by the border path on every draw.
     */
    private Path strokePath = new Path();
    private int startX;
    private int startY = 0;
    private PathMeasure pathMeasure;
    private float contourCount = 0;
    /**
     * Holds the drawn part of the border; it is also where getSegment writes, so each frame shows
     * the progress so far.
     */
    private Path segmentPath;
    private ValueAnimator animator;
    private boolean loopStroke = false;

    public StrokeCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        segmentPath = new Path();
    }

    /**
     * ms is the time to trace one contour, since each repeat of the animator moves to the next
     * contour.
     */
    public void startAnimation(int ms, OnAnimationFinishedListener listener) {
        preparePath();
        runAnimation(ms, listener);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // d is the 20dp corner size and the stroke is a quarter of it; every edge is inset by half
        // the stroke so the centred line stays inside the view bounds.
        int d = ScreenUtils.Companion.dp2px(this.getContext(), 20);
        int circleDiameter = 2 * d;

        Path path = new Path();
        int stroke = d / 4;
        int left = 0 + stroke / 2;
        int top = 0 + stroke / 2;
        int right = this.getMeasuredWidth() - stroke / 2;
        int bottom = this.getMeasuredHeight() - stroke / 2;

        // Starts on the top edge two corner sizes from the left and runs clockwise through four
        // quadratic corners back to the same point, so tracing begins and ends at the top left.
        path.moveTo(left + circleDiameter, top);
        path.lineTo(right - d, top);
        path.quadTo(right, top, right, top + d);
        path.lineTo(right, bottom - d);
        path.quadTo(right, bottom, right - d, bottom);
        path.lineTo(left + d, bottom);
        path.quadTo(left, bottom, left, bottom - d);
        path.lineTo(left, top + d);
        path.quadTo(left, top, d + left, top);
        path.lineTo(left + circleDiameter, top);
        path.close();

        Paint paint = new Paint();
        // The first colour is repeated at the end so the sweep gradient meets itself without a
        // seam.
        int[] colors = {
                getResources().getColor(R.color.color_66FFCC),
                getResources().getColor(R.color.color_71CEE3),
                getResources().getColor(R.color.color_7E91FF),
                getResources().getColor(R.color.color_CC65FF),
                getResources().getColor(R.color.color_66FFCC)
        };
        SweepGradient sweepGradient = new SweepGradient(canvas.getWidth() / 2, canvas.getHeight() / 2, colors, null);
        Matrix matrix = new Matrix();
        // A sweep starts at the 3 o'clock direction; rotating it 180 degrees about the centre
        // moves that start to the left side.
        matrix.setRotate(-180, canvas.getWidth() / 2, canvas.getHeight() / 2);
        sweepGradient.setLocalMatrix(matrix);
        paint.setShader(sweepGradient);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setAntiAlias(true);


        // Kept for the next startAnimation, which reads it only through pathMeasure.
        strokePath = path;
        canvas.drawPath(segmentPath, paint);
    }

    private void preparePath() {
        // After the reset, lineTo with the default start values adds a zero-length line at the
        // origin.
        segmentPath.reset();
        segmentPath.lineTo(startX, startY);
        pathMeasure = new PathMeasure();
        pathMeasure.setPath(strokePath, true);
        // Steps past every contour, then sets the path again so the measure is back on the first
        // contour.
        while (pathMeasure.getLength() != 0) {
            pathMeasure.nextContour();
            contourCount++;
        }
        pathMeasure.setPath(strokePath, true);
    }

    public void stopAnimation() {
        if (animator != null && animator.isRunning()) {
            animator.end();
        }
    }

    private void runAnimation(int ms, OnAnimationFinishedListener listener) {
        stopAnimation();

        animator = ValueAnimator.ofFloat(0, 1);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(ms);
        // Each repeat covers one contour, and onAnimationRepeat decides when to stop.
        animator.setRepeatCount(ValueAnimator.INFINITE);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                // Grows the segment linearly with the animated fraction of the current contour.
                // For example, at 0.5 of a 1000px contour it adds the first 500px. getSegment
                // appends, and moveTo true starts each piece as a new sub-path.
                pathMeasure.getSegment(0, value * pathMeasure.getLength(), segmentPath, true);
                invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs whenever end() is called, whether from stopAnimation, a restart or the last
                // repeat, and calls listener with no null check.
                listener.onFinished();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Adds the whole finished contour before moving on; a length of zero afterwards
                // means no contour is left.
                pathMeasure.getSegment(0f, pathMeasure.getLength(), segmentPath, true);
                pathMeasure.nextContour();
                if (pathMeasure.getLength() == 0) {
                    if (loopStroke) {
                        // When looping, the drawn outline is cleared and tracing starts again from
                        // the first contour.
                        segmentPath.reset();
                        pathMeasure.setPath(strokePath, false);
                    } else {
                        animator.end();
                    }
                }
            }
        });
        animator.start();

    }

    public interface OnAnimationFinishedListener {
        void onFinished();
    }

}
