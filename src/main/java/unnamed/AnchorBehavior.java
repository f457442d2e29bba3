/*
 * Lays out a scrolling view below an anchor view that a subclass picks from the child's
 * CoordinatorLayout dependencies. onMeasureChild sizes the child from the parent's available
 * height. layoutChild places the child in a region that starts at the anchor's bottom, then pulls
 * it up by a scaled overlap so it slides under the anchor. findAnchor is called in both passes.
 * The scratch rects and the offset are rewritten on each layout.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.math.MathUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;

import java.util.List;

public abstract class AnchorBehavior extends AppBarLayout.ScrollingViewBehavior {
    /**
     * Scratch rect reused on every layoutChild call to hold the area the child may occupy;
     * subclasses can read it, but it only holds meaningful values right after a layout.
     */
    protected final Rect allowedRect = new Rect();
    final Rect childRect = new Rect();

    /**
     * Pixels by which the child is pulled up over the anchor; 0 turns the overlap off, see
     * getScaledRange.
     */
    private int overlayRange;
    /**
     * Distance from the anchor's bottom to the child's top before the overlap shift, recorded by
     * layoutChild; 0 when no anchor was found.
     */
    private int offset = 0;

    public AnchorBehavior() {
        super();
    }

    public AnchorBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onMeasureChild(
            CoordinatorLayout parent,
            View child,
            int parentWidthMeasureSpec,
            int widthUsed,
            int parentHeightMeasureSpec,
            int heightUsed) {
        // Only MATCH_PARENT and WRAP_CONTENT heights are resized here; a fixed height falls
        // through to return false.
        final int childLpHeight = child.getLayoutParams().height;
        if (childLpHeight == LayoutParams.MATCH_PARENT // 匹配父控件
                || childLpHeight == LayoutParams.WRAP_CONTENT) { // 根据子控件的大小来
            // 查找底部锚点，就是相对布局
            final View anchor = findAnchor(parent.getDependencies(child));
            if (anchor != null) {
                // 处理一下穿透状态栏
                if (ViewCompat.getFitsSystemWindows(anchor) && !ViewCompat.getFitsSystemWindows(child)) {
                    // 当前child配合anchor，所以fitsSystemWindow就需要显式的设置为true。
                    ViewCompat.setFitsSystemWindows(child, true);
                    // Returning true without measuring skips this pass, and requestLayout
                    // schedules another pass that sees the new flag.
                    if (ViewCompat.getFitsSystemWindows(child)) {
                        child.requestLayout();
                        // 因为要处理一下穿透状态栏的高度，所以直接返回true，不让父类自己判断。
                        return true;
                    }
                }

                // A spec whose size is 0 falls back to the parent's current height.
                int availableHeight = MeasureSpec.getSize(parentHeightMeasureSpec);
                if (availableHeight == 0) {
                    availableHeight = parent.getHeight();
                }

                // By default getChildHeight returns the anchor's measured height, so the two terms
                // cancel: 1920 available with a 400 px anchor gives 1920 - 400 + 400 = 1920. A
                // subclass returning 100 would give 1920 - 400 + 100 = 1620.
                int height =
                        availableHeight
                                - anchor.getMeasuredHeight()
                                + getChildHeight(anchor);

                int heightMeasureSpec;
                // MATCH_PARENT forces exactly this height; WRAP_CONTENT lets the child be at most
                // this tall.
                if (childLpHeight == LayoutParams.MATCH_PARENT) {
                    heightMeasureSpec = MeasureSpec.EXACTLY;
                } else {
                    heightMeasureSpec = MeasureSpec.AT_MOST;
                }

                // 交给CoordinatorLayout处理height的大小
                parent.onMeasureChild(
                        child,
                        parentWidthMeasureSpec,
                        widthUsed,
                        MeasureSpec.makeMeasureSpec(height, heightMeasureSpec),
                        heightUsed);
                return true;
            }
        }

        // No anchor or a fixed height: false lets CoordinatorLayout measure the child the default
        // way.
        return false;
    }

    @Override
    protected void layoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        // 查找底部锚点，就是相对布局
        final View anchor = findAnchor(parent.getDependencies(child));
        if (anchor != null) {
            final CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();

            // 要显示的范围
            final Rect allowedRect = this.allowedRect;
            // The region starts at the anchor's bottom plus the top margin and is a full parent
            // height tall, so it can reach past the parent's bottom edge. A parent 1920 tall with
            // the anchor bottom at 300, no padding and no margins, gives top 300 and bottom 2220.
            allowedRect.set(
                    parent.getPaddingLeft() + lp.leftMargin,
                    anchor.getBottom() + lp.topMargin,
                    parent.getWidth()
                            - parent.getPaddingRight()
                            - lp.rightMargin,
                    parent.getHeight()
                            + anchor.getBottom()
                            - parent.getPaddingBottom()
                            - lp.bottomMargin);

            // 处理一下穿透状态栏
            final WindowInsetsCompat parentInsets = parent.getLastWindowInsets();
            if (parentInsets != null
                    // 已经穿透
                    && ViewCompat.getFitsSystemWindows(parent)
                    // 并且当前控件不穿透
                    && !ViewCompat.getFitsSystemWindows(child)) {
                // 调整可显示的左右区域边界，避免被状态栏遮挡
                allowedRect.left += parentInsets.getSystemWindowInsetLeft();
                allowedRect.right -= parentInsets.getSystemWindowInsetRight();
            }

            final Rect out = this.childRect;
            // Gravity places the measured child inside allowedRect and writes the result into
            // childRect; with the default START|TOP the child sits at the region's top-left in
            // LTR.
            GravityCompat.apply(
                    resolveGravity(lp.gravity),
                    child.getMeasuredWidth(),
                    child.getMeasuredHeight(),
                    allowedRect,
                    out,
                    layoutDirection);

            // With the default ratio of 1 the child moves up by the full overlayRange.
            final int overlap = getScaledRange(anchor);

            // 设置child与anchor重叠，之后再设置offset，就会变成显示不同的bottom，所以这个offset就叫不可见范围。
            child.layout(out.left, out.top - overlap, out.right, out.bottom - overlap);

            // Taken from out before the overlap shift, so for top gravity this equals
            // lp.topMargin; subclasses read it through getOffset.
            offset = out.top - anchor.getBottom();
        } else {
            // Otherwise, default to the current position
            super.layoutChild(parent, child, layoutDirection);
            // Keeps getOffset from reporting a stale value after the anchor is gone.
            offset = 0;
        }
    }

    /**
     * 查找底部锚点
     */
    protected abstract View findAnchor(List<View> views);

    /**
     * 返回与底部锚点重叠的比例
     */
    protected float getOverlapRatio(View dependency) {
        // A ratio of 1 means the full overlayRange; subclasses can return a ratio based on the
        // anchor's state, and getScaledRange clamps it.
        return 1F;
    }

    /**
     * Returns 0 when overlayRange is 0; otherwise the ratio times the range, clamped to [0,
     * overlayRange]. With a range of 200, a ratio of 0.5 gives 100, 1.5 gives 200 and a negative
     * ratio gives 0.
     */
    protected final int getScaledRange(View anchor) {
        return overlayRange == 0
                ? 0
                : MathUtils.clamp(
                (int) (getOverlapRatio(anchor) * overlayRange), 0, overlayRange);
    }

    /**
     * Maps NO_GRAVITY to START|TOP, so the child defaults to the top-left in LTR and the top-right
     * in RTL.
     */
    private static int resolveGravity(int gravity) {
        return gravity == Gravity.NO_GRAVITY ? GravityCompat.START | Gravity.TOP : gravity;
    }

    /**
     * Part of the anchor's height that is subtracted back out of the child's measured height;
     * returning less than the anchor's measured height makes the child shorter by the difference.
     */
    protected int getChildHeight(View dependency) {
        return dependency.getMeasuredHeight();
    }

    protected final int getOffset() {
        return offset;
    }

    public final void setOverlayRange(int range) {
        overlayRange = range;
    }

    public final int getOverlayRange() {
        return overlayRange;
    }

}
