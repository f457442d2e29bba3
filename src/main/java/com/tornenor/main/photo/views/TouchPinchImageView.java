/*
 * Pans and pinch-zooms the drawable of an image view through one Matrix, applied with the MATRIX
 * scale type. On the first usable measure at scale 1, onMeasure fits the drawable inside the view
 * and records the fitted content size. A touch listener feeds every event to a
 * ScaleGestureDetector and pans on single-finger moves. ScaleListener multiplies currentScale
 * within the range minZoom to maxZoom and post-scales the matrix. The touchMode field is shared
 * between them: ACTION_DOWN sets MOVE, a scale begin sets ZOOM, pointer-up and up reset it to
 * NONE, and only MOVE pans.
 */
package com.tornenor.main.photo.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import unnamed.ScreenUtils;

/**
 * Modified version of the {@link android.widget.ImageView} class that
 * supports panning and pinch zooming
 */
public class TouchPinchImageView extends ImageView {
    private static final String logTag = TouchPinchImageView.class.getSimpleName();
    // this matrix will be used to move and zoom image
    private Matrix imageMatrix;

    /**
     * After a pinch, touchMode stays ZOOM or NONE until the next ACTION_DOWN, so a finger left on
     * screen does not pan.
     */
    private int touchMode = NONE;
    // touch states
    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int ZOOM = 2;
    /**
     * lastPoint is the previous pan position, and each pan step is measured from it. downPoint
     * keeps the ACTION_DOWN position for tap detection.
     */
    private PointF lastPoint = new PointF();
    private PointF downPoint = new PointF();

    private float minZoom = 1f;
    private float maxZoom = 2f;
    /**
     * currentScale is relative to the fit computed in onMeasure, and onMeasure only refits while
     * it equals 1.
     */
    private float currentScale = 1f;

    /**
     * Scratch buffer for Matrix.getValues, reused on every pan and clamp.
     */
    private float[] matrixValues;

    private ScaleGestureDetector mScaleDetector;

    private Context context;

    private int viewWidth;
    private int viewHeight;
    /**
     * Set to the screen width in init, then used in constrainDeltaY as a bound on the vertical
     * band.
     */
    private int baseWidth;

    private int screenWidth, screenHeight;
    private int lastWidth;
    private int lastHeight;
    /**
     * The fitted drawable size in pixels at scale 1, set by onMeasure. It stays 0 until a drawable
     * has been fitted.
     */
    protected float contentWidth, contentHeight;

    private float topMaskHeight;

    public TouchPinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setClickable(true);

        // Read before init, because init copies screenWidth into baseWidth.
        screenWidth = ScreenUtils.Companion.getScreenWidth(context);
        screenHeight = ScreenUtils.Companion.getScreenHeight(context);
        init(context);
    }

    public TouchPinchImageView(Context context) {
        this(context, null);
    }

    private void init(Context context) {
        this.context = context;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        imageMatrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        setScaleType(ScaleType.MATRIX);

        baseWidth = screenWidth;
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event reaches the scale detector first, so a pinch can begin and switch
                // touchMode to ZOOM before the switch below runs.
                mScaleDetector.onTouchEvent(event);

                PointF curr = new PointF(event.getX(), event.getY());

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastPoint.set(curr);
                        downPoint.set(lastPoint);
                        touchMode = MOVE;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        pan(curr);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = NONE;
                        break;
                    case MotionEvent.ACTION_UP:
                        pan(curr);
                        touchMode = NONE;
                        // Example: down at (100,100) and up at (102,101) gives dx=2 and dy=1, both
                        // under 3, so the gesture counts as a click. Travel of 3 px or more on
                        // either axis counts as a drag.
                        int dx = (int) Math.abs(curr.x - downPoint.x);
                        int dy = (int) Math.abs(curr.y - downPoint.y);
                        if (dx < 3 && dy < 3) {
                            performClick();
                        }
                        break;
                }

                // The matrix is changed in place, so it is set again on every event before the
                // redraw.
                setImageMatrix(imageMatrix);

                invalidate();

                // Consuming every event keeps the MOVE and UP events of the gesture coming to this
                // listener.
                return true; // indicate event was handled
            }
        });
    }

    /**
     * lastPoint advances even when the constrained delta is 0, so finger travel against a limit is
     * dropped rather than stored up.
     */
    private void pan(PointF curr) {
        if (touchMode == MOVE) {
            float deltaX = curr.x - lastPoint.x;
            float deltaY = curr.y - lastPoint.y;

            deltaX = constrainDeltaX(deltaX, contentWidth * currentScale);
            deltaY = constrainDeltaY(deltaY, contentHeight * currentScale);
            imageMatrix.postTranslate(deltaX, deltaY);
            lastPoint.set(curr.x, curr.y);
        }
    }

    /**
     * Example: on a 1080x1920 screen with 1080x1500 content, 1080/1500 gives 0.72. Content of
     * 800x600 fits, so the result is 1.
     */
    private float getMinZoom() {
        float minWidth = Math.min(screenHeight, screenWidth);
        float maxSide = Math.max(contentHeight, contentWidth);
        if (maxSide > minWidth) {
            return minWidth / Math.max(contentHeight, contentWidth);
        } else {
            return 1f;
        }
    }

    public void setMinZoom(final float minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(final float maxZoom) {
        this.maxZoom = maxZoom;
    }


    /**
     * Only the stored scale changes; the matrix is not rescaled. Any value other than 1 also stops
     * onMeasure from refitting.
     */
    public void setScale(final float scale) {
        this.currentScale = scale;
    }

    public void setTopMaskHeight(int topMaskHeight) {
        this.topMaskHeight = topMaskHeight;
    }

    /**
     * Shifts the current translation back into range against the view size, unlike the pan limits,
     * which use screen sizes.
     */
    private void clampPan() {
        imageMatrix.getValues(matrixValues);
        float x = matrixValues[Matrix.MTRANS_X];
        float y = matrixValues[Matrix.MTRANS_Y];

        float fixX = clampOffset(x, viewWidth, contentWidth * currentScale);
        float fixY = clampOffset(y, viewHeight, contentHeight * currentScale);
        if (fixX != 0 || fixY != 0) {
            imageMatrix.postTranslate(fixX, fixY);
        }
    }

    /**
     * Returns the correction to add to the offset. Example: with edge 1000 and content 1500, the
     * allowed range is -500 to 0. An offset of -600 returns 100, 50 returns -50 and -200 returns
     * 0. Content of 600 instead allows 0 to 400.
     */
    private float clampOffset(float offset, float edge, float content) {
        float minOffset;
        float maxOffset;
        if (content <= edge) {
            minOffset = 0;
            maxOffset = edge - content;
        } else {
            minOffset = edge - content;
            maxOffset = 0;
        }
        if (offset < minOffset) {
            return -offset + minOffset;
        } else
            return offset > maxOffset ? -offset + maxOffset : 0;
    }

    /**
     * Bounds the pan by the shorter screen side. Only the current x is checked, not x plus deltaX.
     * Example: with minWidth 1080, width 1500, x -300 and deltaX -400, the full -400 passes; the
     * next call then returns the correction back to the edge.
     */
    private float constrainDeltaX(float deltaX, float scaleWidth) {

        float x;
        imageMatrix.getValues(matrixValues);
        x = matrixValues[Matrix.MTRANS_X];
        float minWidth = Math.min(screenHeight, screenWidth);
        Log.d(logTag, "delta x is: " + deltaX);

        //if drawable did not exceed the screen
        if (scaleWidth <= minWidth) {
            //drawable move to the left or right
            if (x < 0 && deltaX < 0) {
                return 0;
            } else if (x + scaleWidth > minWidth && deltaX > 0) {
                return 0;
            } else if (x < 0) {
                //move drawable back to the left edge
                return -x;
            } else if (x + scaleWidth > minWidth) {
                return minWidth - (x + scaleWidth);
            }
        }

        // For content wider than minWidth, x is kept between minWidth minus the width and 0.
        if (scaleWidth > minWidth) {
            if (x + scaleWidth < minWidth && deltaX < 0) {
                return 0;
            } else if (x > 0 && deltaX > 0) {
                return 0;
            } else if (x + scaleWidth < minWidth) {
                return minWidth - (x + scaleWidth);
            } else if (x > 0) {
                return -x;
            }
        }

        Log.d(logTag, "delta x is: " + deltaX);
        return deltaX;
    }

    private float constrainDeltaY(float deltaY, float scaleHeight) {
        float y;
        imageMatrix.getValues(matrixValues);
        y = matrixValues[Matrix.MTRANS_Y];
        // The vertical band starts at topMaskHeight and is min(screenHeight, baseWidth) tall.
        // Example: a mask of 100 on a 1080x1920 screen gives a band from 100 to 1180.
        float minHeight = Math.min(screenHeight, baseWidth);
        Log.d(logTag, "delta y is: " + deltaY);

        //if drawable did not exceed the screen
        if (scaleHeight <= minHeight) {
            //drawable move up or down
            if (y < topMaskHeight && deltaY < 0) {
                return 0;
            } else if (y + scaleHeight > topMaskHeight + minHeight && deltaY > 0) {
                return 0;
            } else if (y < topMaskHeight) {
                //move drawable back below the top mask
                return topMaskHeight - y;
            } else if (y + scaleHeight > topMaskHeight + minHeight) {
                return topMaskHeight + minHeight - (y + scaleHeight);
            }
        }

        if (scaleHeight > minHeight) {

            if (y > topMaskHeight && deltaY > 0) {
                return 0;
            } else if (y + scaleHeight < topMaskHeight + minHeight && deltaY < 0) {
                return 0;
            } else if (y > topMaskHeight) {
                return topMaskHeight - y;
            } else if (y + scaleHeight < topMaskHeight + minHeight) {
                return topMaskHeight + minHeight - (y + scaleHeight);
            }
        }

        Log.d(logTag, "delta y is: " + deltaY);

        return deltaY;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        Log.d(logTag, "onMeasure");
        // Skipped when either measured size is zero, or when both sizes equal the stored
        // lastHeight.
        if ((lastHeight == viewWidth && lastHeight == viewHeight) || viewWidth == 0 || viewHeight == 0)
            return;
        lastHeight = viewHeight;
        lastWidth = viewWidth;
        Log.d(logTag, "saveScale is: " + currentScale);

        // Refitting only at scale 1 keeps a zoomed image from being reset by a remeasure.
        if (currentScale == 1f) {
            Drawable drawable = getDrawable();
            if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
                return;


            int draw_width = drawable.getIntrinsicWidth();
            int draw_height = drawable.getIntrinsicHeight();
            // Example: a 1080x1700 view and a 2000x1000 drawable give min(0.54, 1.7) = 0.54. The
            // drawn size is 1080x540, with dx 0 and dy 580.
            float scale = Math.min((float) viewWidth / draw_width, (float) viewHeight / draw_height);

            imageMatrix.setScale(scale, scale);
            float dy = (viewHeight - draw_height * scale) / 2;
            float dx = (viewWidth - draw_width * scale) / 2;

            // The centred image is lifted by half of 50dp. contentWidth and contentHeight are the
            // drawn size, 1080x540 in that example.
            imageMatrix.postTranslate(dx, dy - ScreenUtils.dp2px(getContext(), 50) / 2);

            contentWidth = viewWidth - 2 * dx;
            contentHeight = viewHeight - 2 * dy;

            // Recomputed on each fit, so it replaces any value passed to setMinZoom.
            minZoom = getMinZoom();

            setImageMatrix(imageMatrix);
        }

        // Runs even when no refit happens, so a size change also re-clamps the current
        // translation.
        clampPan();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // When clamped, the factor is recomputed so the matrix lands exactly on the bound.
            // Example: 1.8 times 1.25 is 2.25, above maxZoom 2, so currentScale becomes 2 and the
            // factor 2/1.8 ≈ 1.11.
            float mScaleFactor = detector.getScaleFactor();
            float origScale = currentScale;
            currentScale *= mScaleFactor;
            if (currentScale > maxZoom) {
                currentScale = maxZoom;
                mScaleFactor = maxZoom / origScale;
            } else if (currentScale < minZoom) {
                currentScale = minZoom;
                mScaleFactor = minZoom / origScale;
            }

            // While the scaled content fits the view on either axis, zooming centres on the view;
            // otherwise it follows the fingers' focus point.
            if (contentWidth * currentScale <= viewWidth || contentHeight * currentScale <= viewHeight)
                imageMatrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2,
                        viewHeight / 2);
            else
                imageMatrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(),
                        detector.getFocusY());

            clampPan();
            return true;
        }
    }
}
