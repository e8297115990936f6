/*
 * Decides once per gesture, at ACTION_DOWN, whether the touch lies inside the registered view, and
 * keeps that answer for the rest of the gesture.
 */
package cn.ixvivex.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that leaves a gesture starting inside the given view to that view, so it can
 * scroll sideways itself.
 */
public class ViewPagerWithScrollInside extends ViewPager {

	private View mInside;
	private boolean mTouchInside;

	public ViewPagerWithScrollInside(Context context) {
		super(context);
	}

	public ViewPagerWithScrollInside(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIViewInsideScrolling(View view) {
		mInside = view;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mTouchInside = false;
			if (mInside != null && mInside.isShown()) {
				int[] loc = new int[2];
				mInside.getLocationOnScreen(loc);
				// Compares screen coordinates of the touch and the view, so the check holds
				// wherever the view sits in the hierarchy. A view that is not shown never claims
				// the touch.
				float x = ev.getRawX() - loc[0], y = ev.getRawY() - loc[1];
				mTouchInside = x >= 0 && y >= 0 && x < mInside.getWidth() && y < mInside.getHeight();
			}
		}
		// For a touch inside the view, the pager never intercepts, so the events go on to that
		// view. Otherwise ViewPager decides as usual.
		return !mTouchInside && super.onInterceptTouchEvent(ev);
	}
}
