/*
 * Horizontal scroll view that reports taps, drags and its scroll position to one listener.
 * onTouchEvent treats a gesture as a tap until the finger moves more than 10 px sideways from
 * where it went down, and on lift reports either a click or a scroll end. Positions are measured
 * as distance from the right end of the first child, both in scrollFromEnd and in computeScroll,
 * which also says whether the scroll came from scrollFromEnd.
 */
package com.tornenor.main.main.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class DarkScrollView extends HorizontalScrollView {


	public interface OnScrollListener {
		void onDragStateChanged(boolean dragging);
		void onClick(boolean clickPending);
		void onScrolled(int fromEndX, boolean programmatic);
		void onScrollEnd();
	}

	private int lastAction = 0;
	private OnScrollListener listener;
	private boolean programmaticScroll;
	private float pendingOffset = 0.0F;
	private boolean clickPending = false;
	private float downY = 0.0F;
	private float downX = 0.0F;
	private float currentY = 0.0F;
	private float currentX = 0.0F;

	public DarkScrollView(Context c, AttributeSet attr) {
		super(c, attr);
		setSmoothScrollingEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		lastAction = e.getAction();
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = e.getY();
				downX = e.getX();
				clickPending = true;
				break;
			case MotionEvent.ACTION_UP:
				if(listener != null) {
					listener.onDragStateChanged(false);
					getParent().requestDisallowInterceptTouchEvent(false);
					if(clickPending) {
						clickPending = false;
						// clickPending has just been cleared, so onClick always receives false
						// here.
						listener.onClick(clickPending);
						performClick();
					} else {
						listener.onScrollEnd();
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				currentY = e.getY();
				currentX = e.getX();
				float horizontalDragDistance = currentX - downX;
				float dy = currentY - downY;
				if(listener != null) {
					// Only horizontal movement counts; past 10 px the tap is cancelled and the
					// parent is told not to intercept, and this repeats on every later move past
					// the threshold.
					if (Math.abs(horizontalDragDistance) > 10.0F) {
						//如果水平移动距离大于阈值，那么下次抬起这个动作就不是点击
						listener.onDragStateChanged(true);
						clickPending = false;
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if(listener != null) {
				}
				break;
		}
		return super.onTouchEvent(e);
	}

	public void setOnScrollListener(OnScrollListener l) {
		listener = l;
	}

	public void scrollFromEnd(int fromEndX) {
		// fromEndX is the distance from the right end. For example, child 1000, view 400 and
		// fromEndX 100 give scrollTo(500). Needs a child at index 0.
		int targetX = getChildAt(0).getWidth() - getWidth() - fromEndX;
		// Marks the next computeScroll report as programmatic; computeScroll clears the flag after
		// that one report.
		programmaticScroll = true;
		scrollTo(targetX, 0);
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if(listener != null) {
			int fromEndX = getChildAt(0).getWidth() - getWidth() - getScrollX();
			listener.onScrolled(fromEndX, programmaticScroll);
		}
		programmaticScroll = false;
	}

}
