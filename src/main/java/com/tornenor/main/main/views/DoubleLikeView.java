/*
 * FrameLayout that tells single from double taps by timing calls to handleTap, which outside code
 * must make, and shows a floating like icon on a double tap. onTouchEvent only keeps the latest
 * event so the icon can be placed where the finger was. A tap starts a 300 ms wait that reports a
 * single tap unless a second tap arrives first; a double tap reports at once and adds an animated
 * ImageView that is removed when its animation ends. The listener must be set before handleTap
 * runs, since it is called without a null check.
 */
package com.tornenor.main.main.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tornenor.main.R;

import java.util.Random;

import unnamed.AnimatorHelper;

/**
 * 双击屏幕产生点赞效果
 */
public class DoubleLikeView extends FrameLayout{
    private long lastTapTime = 0L;
    private MotionEvent lastTouchEvent;
    private Context context;
    private OnDoubleLikeListener listener;
    private boolean doubleTapped = false;
    private float[] rotationAngles = {-30f, 30f};

    public interface OnDoubleLikeListener {
        void onSingleTap();
        void onDoubleTap();
    }

    public DoubleLikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 记录最后一次触摸位置，用于定位点赞图标
        lastTouchEvent = event;
        return super.onTouchEvent(event);
    }

    public void handleTap() {
        // lastTapTime starts at 0, so the first tap takes the else branch. Taps at 0 and 200 ms
        // give 200 < 300, a double tap, and set doubleTapped so the runnable due at 300 ms skips
        // onSingleTap.
        if(System.currentTimeMillis() - lastTapTime < 300L) {
            //双击显示点赞效果
            doubleTapped = true;
            showLikeAnimation();
            listener.onDoubleTap();
            // Restarting the window here means a third tap within 300 ms counts as another double
            // tap.
            lastTapTime = System.currentTimeMillis();
        } else {
            lastTapTime = System.currentTimeMillis();
            doubleTapped = false;
            // The no-argument Handler uses the calling thread's Looper, so handleTap has to run on
            // a thread that has one, such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!doubleTapped) {
                        doubleTapped = true;
                        // Clearing the time makes the next tap start a fresh pair.
                        lastTapTime = 0L;
                        listener.onSingleTap();
                    }
                }
            }, 300L);
        }
    }

    public void setDoubleLikeListener(OnDoubleLikeListener listener) {
        this.listener = listener;
    }

    private void showLikeAnimation() {
        if (lastTouchEvent != null) {
            final ImageView likeIcon = new ImageView(context);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(300, 300);
            // A fixed 300 x 300 px icon, centred on the touch x with its bottom edge at the touch
            // y: a touch at (500, 800) gives margins 350 and 500.
            layoutParams.leftMargin = (int) lastTouchEvent.getX() - 300 / 2;
            layoutParams.topMargin = (int) lastTouchEvent.getY() - 300;

            likeIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_main_doucle_like));
            likeIcon.setLayoutParams(layoutParams);
            addView(likeIcon);
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator objectAnimator0 = AnimatorHelper.createFloatAnimator(likeIcon, "scaleX", 2f, 0.9f, 100L, 0L);
            ObjectAnimator objectAnimator1 = AnimatorHelper.createFloatAnimator(likeIcon, "scaleY", 2f, 0.9f, 100L, 0L);
            ObjectAnimator objectAnimator2 = AnimatorHelper.createRotationAnimator(likeIcon, 0L, 0L,  rotationAngles[new Random().nextInt(2)]);
            ObjectAnimator objectAnimator3 = AnimatorHelper.createAlphaAnimator(likeIcon, 0f, 1f, 100L, 0L);
            ObjectAnimator objectAnimator4 = AnimatorHelper.createFloatAnimator(likeIcon, "scaleX", 0.9f, 1f, 50L, 150L);
            ObjectAnimator objectAnimator5 = AnimatorHelper.createFloatAnimator(likeIcon, "scaleY", 0.9f, 1f, 50L, 150L);
            ObjectAnimator objectAnimator6 = AnimatorHelper.createTranslationYAnimator(likeIcon, 0f, -600f, 800L, 400L);
            ObjectAnimator objectAnimator7 = AnimatorHelper.createAlphaAnimator(likeIcon, 1f, 0f, 300L, 400L);
            ObjectAnimator objectAnimator8 = AnimatorHelper.createFloatAnimator(likeIcon, "scaleX", 1f, 4f, 700L, 400L);
            ObjectAnimator objectAnimator9 = AnimatorHelper.createFloatAnimator(likeIcon, "scaleY", 1f, 4f, 700L, 400L);
            animatorSet.play(objectAnimator0).with(objectAnimator1).with(objectAnimator2).with(objectAnimator3)
                    .with(objectAnimator4).with(objectAnimator5).with(objectAnimator6).with(objectAnimator7)
                    .with(objectAnimator8).with(objectAnimator9);
            animatorSet.start();
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Each double tap adds its own icon, and each is taken out here once its set
                    // finishes.
                    removeViewInLayout(likeIcon);
                }
            });
        }
    }
}
