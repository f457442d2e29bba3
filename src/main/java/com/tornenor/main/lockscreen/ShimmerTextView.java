/*
 * Draws its text with a white gradient that sweeps left to right in a loop. onSizeChanged builds
 * the gradient once the width is known and puts it on the TextView's own paint. onDraw then shifts
 * the gradient's local matrix each frame and schedules the next redraw 100 ms later.
 */
package com.tornenor.main.lockscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class ShimmerTextView extends AppCompatTextView {

    private static final String TAG = ShimmerTextView.class.getSimpleName();

    private Paint basePaint;               // 底部文字画笔
    private Paint shimmerPaint;            // 渐变文字画笔
    private LinearGradient shimmerGradient;  // 线性渐变
    private Matrix gradientMatrix;           // 渐变矩阵
    /**
     * Steps by viewWidth/5 per frame: for width 500 it goes 100, 200 … 1000, 1100, then resets to
     * -500.
     */
    private int shimmerOffset;              // 渐变横向偏移距离
    private int viewWidth;                 // TextView宽度

    public ShimmerTextView(Context context) {
        super(context, null);
    }

    public ShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context, attrs);
    }

    private void initPaint(Context context, AttributeSet attrs) {
        basePaint = new Paint();
        basePaint.setColor(getResources().getColor(android.R.color.holo_blue_dark));
        basePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The guard builds the gradient only on the first nonzero size, so later size changes keep
        // the first width.
        if (viewWidth == 0) {
            viewWidth = getMeasuredWidth();
            // getPaint is the paint the TextView draws its text with, so the shader tints the text
            // itself.
            shimmerPaint = getPaint();
            // 3个渐变颜色：半透明 -> 不透明白色 -> 半透明，0x66ffffff为半透明白色
            shimmerGradient = new LinearGradient(0, 0, viewWidth, 0, new int[]{0x66FFFFFF, 0xffffffff, 0x66FFFFFF}, new float[]{0.3f, 0.5f, 1f}, Shader.TileMode.CLAMP); //  CLAMP 重复最后一个颜色至最后
            shimmerPaint.setShader(shimmerGradient);
            gradientMatrix = new Matrix();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Text is drawn before the matrix moves, so each frame shows the offset set during the
        // previous frame.
        super.onDraw(canvas);
        if (gradientMatrix != null) {
            shimmerOffset = shimmerOffset + (viewWidth / 5);//viewWidth / 5: 横向步长

            if (shimmerOffset > viewWidth * 2) {
                shimmerOffset = -viewWidth;//到达结尾处,改变坐标原点,重新开始
            }
            gradientMatrix.setTranslate(shimmerOffset, 0);
            shimmerGradient.setLocalMatrix(gradientMatrix);
        }

        // The redraw is rescheduled on every draw, which keeps the animation running while the
        // view keeps drawing.
        postInvalidateDelayed(100);
    }

}
