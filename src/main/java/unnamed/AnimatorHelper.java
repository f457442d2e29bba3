/*
 * Builds ObjectAnimators on a view's float properties with the duration and start delay already
 * set. None of them is started, so the caller calls start() or adds them to a set. Every one runs
 * at constant speed: the first three use LinearInterpolator, and the rotation ones use an identity
 * interpolator that does the same.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class AnimatorHelper {

    /**
     * property names a float property such as "alpha" or "scaleX", and ObjectAnimator looks up its
     * setter from that name.
     */
    public static ObjectAnimator createFloatAnimator(View target, String property, float from, float to, long duration, long delay) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, property, from, to);
        animator.setInterpolator(new LinearInterpolator());
        animator.setStartDelay(delay);
        animator.setDuration(duration);
        return animator;
    }

    /**
     * 创建一个Y轴平移动画
     */
    public static ObjectAnimator createTranslationYAnimator(View target, float from, float to, long duration, long delay) {
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(target, "translationY", from, to);
        alphaAnimator.setInterpolator(new LinearInterpolator());
        alphaAnimator.setStartDelay(delay);
        alphaAnimator.setDuration(duration);
        return alphaAnimator;
    }


    /**
     * 创建一个透明度动画
     */
    public static ObjectAnimator createAlphaAnimator(View target, float from, float to, long duration, long delay) {
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(target, "alpha", from, to);
        alphaAnimator.setInterpolator(new LinearInterpolator());
        alphaAnimator.setStartDelay(delay);
        alphaAnimator.setDuration(duration);
        return alphaAnimator;
    }

    /**
     * 创建一个旋转动画
     */
    public static ObjectAnimator createRotationAnimator(View target, long duration, long delay, float... params) {
        // params are keyframe angles in degrees, so (0, 360) gives one full turn; with a single
        // value the rotation starts from the view's current angle.
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", params);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        // Returning v unchanged keeps the rotation at constant speed.
        animator.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float v) {
                return v;
            }
        });
        return animator;
    }

    /**
     * 创建一个可以重复的旋转动画
     */

    public static ObjectAnimator createRepeatingRotationAnimator(View target, long duration, long delay,
                                                                 int repeatCount, float... params) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", params);
        animator.setDuration(duration);
        // repeatCount counts extra runs after the first, so 2 plays three times, and
        // ValueAnimator.INFINITE repeats forever.
        animator.setRepeatCount(repeatCount);
        animator.setStartDelay(delay);
        animator.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float v) {
                return v;
            }
        });
        return animator;
    }
}
