/*
 * Shows an image that can be dragged with one finger and pinch-zoomed, by keeping its own Matrix
 * and applying it as the ImageView's image matrix. onMeasure fits the drawable into the view and
 * stores the fitted size in displayWidth/displayHeight, and drags and pinches then post
 * translations and scales onto that matrix. A touch listener feeds each event to a
 * ScaleGestureDetector and tracks touchMode, so moves pan only in drag mode and a pinch switches
 * to zoom mode. Each pan step is corrected against screen-based bounds, and each scale step and
 * measure pass is followed by a clamp against the view bounds.
 */
package com.telbenex.main.photo.views;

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

public class TouchPinchImageView extends ImageView {

    private static final String TAG = TouchPinchImageView.class.getSimpleName();

    /**
     * Current gesture: drag from finger down until a lift or a pinch begins, zoom while the scale
     * detector is active, none otherwise; drag() pans only in drag mode.
     */
    private int touchMode = none;
    private static final int none = 0;
    private static final int drag = 1;
    private static final int zoom = 2;

    //top header mask height
    private float topMaskHeight;

    private PointF lastPoint = new PointF();
    private PointF downPoint = new PointF();

    private float minZoom = 1f;
    private float maxZoom = 2f;
    /**
     * Cumulative zoom on top of the fit done in onMeasure, kept within [minZoom, maxZoom] by the
     * scale listener; bounds checks multiply the fitted display size by it.
     */
    private float zoomScale = 1f;


    private int viewWidth;
    private int viewHeight;
    private int savedWidth;
    private int savedHeight;

    //显示图片的宽度、高度，需要乘以缩放比例的
    protected float displayHeight;
    /**
     * Size of the drawable as fitted at zoom 1 in onMeasure; the current zoom is applied on top
     * wherever these are used.
     */
    protected float displayWidth;

    private ScaleGestureDetector scaleDetector;

    // 图片变换矩阵
    private Matrix matrix;

    // 矩阵数值缓存
    private float[] matrixValues;

    private int screenWidth, screenHeight;

    /**
     * Set to the screen width in init, and it caps the vertical pan area in correctDeltaY.
     */
    private int fitLimit;

    private Context context;

    public TouchPinchImageView(Context context) {
        this(context, null);
    }

    public TouchPinchImageView(Context context, AttributeSet set) {
        super(context, set);
        screenWidth = ScreenUtils.instance.getScreenWidth(context);
        screenHeight = ScreenUtils.instance.getScreenHeight(context);
        init(context);
    }

    private void init(Context context) {
        super.setClickable(true);
        this.context = context;
        //初始化ScaleGestureDetector
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(matrix);
        // Without MATRIX scale type the ImageView ignores the image matrix, so none of the drag or
        // zoom transforms would show.
        setScaleType(ScaleType.MATRIX);   //这行很重要，ScaleType.MATRIX

        this.fitLimit = screenWidth;

        //设置OnTouchListener
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //将事件传递给scaleDetector
                scaleDetector.onTouchEvent(event);
                //获取MotionEvent的信息，并存储到PointF curr中
                PointF curr = new PointF(event.getX(), event.getY());
                //检查event.getAction()，区分MotionEvent的类型
                switch (event.getAction()) {
                    // Down starts a drag and records both the running point for deltas and the
                    // start point for tap detection.
                    case MotionEvent.ACTION_DOWN:
                        lastPoint.set(curr);
                        downPoint.set(lastPoint);
                        touchMode = TouchPinchImageView.drag;
                        break;
                    case MotionEvent.ACTION_UP:
                        drag(curr);
                        touchMode = TouchPinchImageView.none;
                        // A release within 3 px of the down point on both axes counts as a tap;
                        // the int cast truncates, so a 2.9 px move counts as 2.
                        int xDiff = (int) Math.abs(curr.x - downPoint.x);
                        int yDiff = (int) Math.abs(curr.y - downPoint.y);
                        if (xDiff < 3 && yDiff < 3) {
                            performClick();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //拖动模式下移动图片
                        drag(curr);
                        break;
                    // Lifting one finger of a pinch leaves mode none, so the remaining finger does
                    // not pan until a new down.
                    case MotionEvent.ACTION_POINTER_UP:
                        //手指已抬起
                        touchMode = TouchPinchImageView.none;
                        break;
                }
                //应用矩阵并重绘
                setImageMatrix(matrix);
                invalidate();
                return true;
            }
        });
    }

    /**
     * Pans by the finger's movement since the last event after bounds correction; lastPoint
     * advances even when the correction returns 0, so blocked movement is not replayed later.
     */
    private void drag(PointF curr) {
        //手指触摸状态为移动
        if (touchMode == TouchPinchImageView.drag) {
            //根据上次光标位置和当前光标位置，计算出图片应该移动的距离
            float deltaX = curr.x - lastPoint.x;
            float deltaY = curr.y - lastPoint.y;

            //根据计算出来的需要移动的距离，修正真实需要移动的距离，以免越过边界
            float fixTransX = correctDeltaX(deltaX, displayWidth * zoomScale);
            float fixTransY = correctDeltaY(deltaY, displayHeight * zoomScale);

            //根据图片应该移动的距离，移动图片
            matrix.postTranslate(fixTransX, fixTransY);
            //记录当前光标位置
            lastPoint.set(curr.x, curr.y);
        }
    }

    /**
     * Lets the image shrink until its longest fitted edge matches the shortest screen edge: a
     * 1080x1920 screen and a 1080x1500 fitted image give 1080/1500 = 0.72; if the image already
     * fits within that edge, 1 is returned.
     */
    private float getMinZoom() {
        float minScale = Math.min(screenHeight, screenWidth);
        float maxScale = Math.max(displayHeight, displayWidth);
        if (maxScale > minScale) {
            return minScale / maxScale;
        }
        return 1.0f;
    }

    /**
     * Overwritten by getMinZoom whenever onMeasure performs the fit.
     */
    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /**
     * Changes only the recorded zoom, not the matrix; the fit in onMeasure runs only while this is
     * 1.
     */
    public void setScale(float scale) {
        this.zoomScale = scale;
    }

    /**
     * Moves the vertical pan band in correctDeltaY down by this many pixels; horizontal panning
     * and constrainToBounds ignore it.
     */
    public void setTopMaskHeight(int topMaskHeight) {
        this.topMaskHeight = topMaskHeight;
    }

    /**
     * Reads the matrix translation and posts the shift that clampOffset says brings the scaled
     * image back inside the measured view.
     */
    private void constrainToBounds() {
        //检索矩阵的访问值
        matrix.getValues(matrixValues);
        //得到平移量
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];

        float fixTransX = clampOffset(transX, viewWidth, displayWidth * zoomScale);
        float fixTransY = clampOffset(transY, viewHeight, displayHeight * zoomScale);

        //平移矩阵修正越界
        if (fixTransX != 0 || fixTransY != 0) {
            matrix.postTranslate(fixTransX, fixTransY);
        }
    }

    /**
     * Returns the shift that moves offset into the allowed range, or 0 if it is already inside. An
     * edge no longer than the view must stay fully inside, so offset lies in [0, view - bitmap]; a
     * longer edge must cover the view, so offset lies in [view - bitmap, 0]. Example: view 1000
     * and bitmap 1500 give [-500, 0]; offset 100 returns -100 and offset -600 returns 100.
     */
    private float clampOffset(float offset, float viewEdgeLength, float bitmapEdgeLength) {
        float bitMin;
        float bitMax;

        //如果此条件为真，说明图片的宽比控件的宽小，这时候图片最左端 >= 0 && 最右端 <= viewEdgeLength
        if (bitmapEdgeLength <= viewEdgeLength) {
            bitMin = 0;
            bitMax = viewEdgeLength - bitmapEdgeLength;
        } else {  //如果为false说明图片的宽比控件的宽大，这时候最左端 <= 0 && 最右端 >= viewEdgeLength
            bitMin = viewEdgeLength - bitmapEdgeLength;
            bitMax = 0;
        }

        if (offset < bitMin) {
            offset = -offset + bitMin;
        } else if (offset > bitMax) {
            offset = -offset + bitMax;
        } else {
            offset = 0;
        }
        return offset;
    }

    // 修正移动量，修正过的移动量不会导致图片移出边界。
    private float correctDeltaX(float dx, float vWidth) {
        //矩阵应用到原始基础
        matrix.getValues(matrixValues);
        // Bounds use the shortest screen edge, not the view width. A narrow image must stay inside
        // [0, canvas], and a wide one must cover it. Moving further out returns 0, and if the
        // image is already out while moving back, the return snaps it to the edge instead of using
        // dx. Example: width 800, canvas 1080, translateX -20, dx 5 returns 20, landing at 0.
        float translateX = matrixValues[Matrix.MTRANS_X];
        float canvasWidth = Math.min(screenHeight, screenWidth);
        Log.d(TAG, "delta x is: " + dx);
        // 图片宽度小于屏幕
        if (vWidth <= canvasWidth) {
            if ((translateX < 0) && dx < 0) {
                return 0;
            } else if (translateX + vWidth > canvasWidth && dx > 0) {
                return 0;
            } else if (translateX < 0) { //图片向左位移不能超过边界
                return -translateX;
            } else if (translateX + vWidth > canvasWidth) {
                return canvasWidth - (translateX + vWidth);
            }
        }

        // 图片宽度大于屏幕
        if (vWidth > canvasWidth) {
            // Wide case: with width 1500 and canvas 1080, translateX is kept in [-420, 0].
            if ((translateX + vWidth < canvasWidth) && dx < 0) {
                return 0;
            } else if (translateX > 0 && dx > 0) {
                return 0;
            } else if (translateX + vWidth < canvasWidth) {
                return canvasWidth - (translateX + vWidth);
            } else if (translateX > 0) {
                return -translateX;
            }
        }
        Log.d(TAG, "delta x is: " + dx);
        return dx;
    }

    /**
     * Same rules as correctDeltaX on the vertical axis, but the band runs from topMaskHeight to
     * topMaskHeight plus the smaller of screen height and fitLimit. Example: mask 100, canvas
     * 1080, height 600, translateY 50, dy 10 returns 50, moving the top to 100.
     */
    private float correctDeltaY(float dy, float vHeight) {
        matrix.getValues(matrixValues);
        float translateY = matrixValues[Matrix.MTRANS_Y];
        float canvasHeight = Math.min(screenHeight, fitLimit);
        Log.d(TAG, "delta y is: " + dy);
        if (vHeight <= canvasHeight) {
            if ((translateY < topMaskHeight) && dy < 0) {
                return 0;
            } else if (translateY + vHeight > topMaskHeight + canvasHeight && dy > 0) {
                return 0;
            } else if (translateY < topMaskHeight) {
                return topMaskHeight - translateY;
            } else if (translateY + vHeight > topMaskHeight + canvasHeight) {
                return topMaskHeight + canvasHeight - (translateY + vHeight);
            }
        }

        if (vHeight > canvasHeight) {
            if (translateY > topMaskHeight && dy > 0) {
                return 0;
            } else if (translateY + vHeight < topMaskHeight + canvasHeight && dy < 0) {
                return 0;
            } else if (translateY > topMaskHeight) {
                return topMaskHeight - translateY;
            } else if (translateY + vHeight < topMaskHeight + canvasHeight) {
                return topMaskHeight + canvasHeight - (translateY + vHeight);
            }
        }
        Log.d(TAG, "delta y is: " + dy);
        return dy;
    }

    /**
     * Fits only while the zoom is still 1 and the drawable has a non-zero intrinsic size; every
     * pass that gets past the early returns then clamps the current matrix against the new view
     * size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        Log.d(TAG, "onMeasure");
        // Zero sizes mean the view has no size yet, so nothing is fitted or clamped.
        if ((savedHeight == viewWidth && savedHeight == viewHeight) || viewWidth == 0 || viewHeight == 0)
            return;
        savedHeight = viewHeight;
        savedWidth = viewWidth;

        Log.d(TAG, "saveScale is: " + zoomScale);
        if (zoomScale == 1) {
            //Fit to screen.
            Drawable drawable = getDrawable();
            if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
                return;
            int bmWidth = drawable.getIntrinsicWidth();
            int bmHeight = drawable.getIntrinsicHeight();

            float scaleX = (float) viewWidth / (float) bmWidth;
            float scaleY = (float) viewHeight / (float) bmHeight;
            // The smaller ratio fits the whole image. Example: view 1080x1920 and bitmap 2000x1000
            // give scaleX 0.54, scaleY 1.92 and scale 0.54, so the image is 1080x540 with 690 px
            // spare above and below and none at the sides.
            float scale = Math.min(scaleX, scaleY);
            matrix.setScale(scale, scale);

            //Center the image
            float redundantYSpace = viewHeight - (scale * (float) bmHeight);
            float redundantXSpace = viewWidth - (scale * (float) bmWidth);
            redundantYSpace /= (float) 2;
            redundantXSpace /= (float) 2;

            //校准居中
            matrix.postTranslate(redundantXSpace, redundantYSpace - ScreenUtils.instance.dp2px(getContext(), 50f) / 2);

            // The vertical centering is lifted by half of 50 dp; these lines recover the fitted
            // size from the spare space, 1920 - 2 * 690 = 540 in the example.
            displayHeight = viewHeight - (2 * redundantYSpace);
            displayWidth = viewWidth - (2 * redundantXSpace);

            // minZoom depends on the fitted size, so it is recomputed after every fit.
            minZoom = getMinZoom();
            setImageMatrix(matrix);
        }
        constrainToBounds();
    }

    /**
     * Drives zoom while a pinch is active; onScaleBegin switches touchMode so drag() stops
     * panning.
     */
    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private ScaleListener() {
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = zoom;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            float origScale = zoomScale;
            // The factor is cut so the matrix lands exactly on the limit: at zoom 1.8 a factor of
            // 1.25 would give 2.25, so zoomScale becomes 2 and the matrix scales by 2/1.8, about
            // 1.11.
            zoomScale *= mScaleFactor;
            if (zoomScale > maxZoom) {
                zoomScale = maxZoom;
                mScaleFactor = maxZoom / origScale;
            } else if (zoomScale < minZoom) {
                zoomScale = minZoom;
                mScaleFactor = minZoom / origScale;
            }

            // While the scaled image is no larger than the view in either direction it scales
            // about the view centre (integer halves), otherwise about the fingers' focus point;
            // constrainToBounds then pulls it back inside.
            if (displayWidth * zoomScale <= viewWidth || displayHeight * zoomScale <= viewHeight) {
                matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
            } else {
                matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
            }
            constrainToBounds();
            return true;
        }
    }
}
