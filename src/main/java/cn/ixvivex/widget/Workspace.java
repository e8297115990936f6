/*
 * Lays out CellLayout children side by side, each measured to exactly this view's size, and pages
 * between them by touch or by the snap calls. onInterceptTouchEvent takes over a gesture once it
 * moves mostly sideways past the touch slop. onTouchEvent then moves scrollX with the finger, and
 * on release picks a target page by fling speed or by the nearest page. snapToScreen animates
 * through mScroller, and computeScroll applies the animation frame by frame. mCurrentScreen is the
 * shared state: the attribute sets it, snaps change it, and onLayout scrolls back to it whenever
 * no animation or drag is running.
 */
package cn.ixvivex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import cn.ixvivex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Screens (CellLayouts) side by side, one page wide each, paged by swipe and by the snap calls.
 * It starts with one screen: the layout's own, or else one inflated from view_workspace_screen.
 */
public class Workspace extends ViewGroup {

	/**
	 * beforeChangeCurrentScreen and onCurrentScreenChanged fire around every snapToScreen call,
	 * even when the index stays the same. onScreenCountChanged fires only from addScreen, not for
	 * the screen added in onFinishInflate.
	 */
	public interface ScreenListener {
		void onScreenCountChanged(int newCount);
		void beforeChangeCurrentScreen();
		void onCurrentScreenChanged(int currentScreen);
	}

	/**
	 * Compared with velocities from computeCurrentVelocity(1000), so the unit is pixels per
	 * second.
	 */
	private static final int SNAP_VELOCITY = 500;

	private final List<ScreenListener> mListeners = new ArrayList<ScreenListener>();
	private final Scroller mScroller;
	private final int mTouchSlop;
	private VelocityTracker mVelocityTracker;
	/**
	 * Set from the attribute without range checks, so it can exceed the child count; onLayout
	 * clamps it before scrolling, and snapToScreen stores only clamped values.
	 */
	private int mCurrentScreen;
	/**
	 * mDownX and mDownY are the press position used for the slop test; mLastX is the previous x,
	 * so each move scrolls by its own step.
	 */
	private float mDownX, mDownY, mLastX;
	/**
	 * Shared by the intercept and touch handlers. onLayout also reads it, so it does not pull the
	 * scroll back during a drag.
	 */
	private boolean mDragging;

	public Workspace(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollScreen);
		// Children are not added yet, so the index cannot be checked against the screen count
		// here.
		mCurrentScreen = a.getInt(R.styleable.ScrollScreen_default_screen, 0);
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs only when the layout XML declared no screens, so the workspace never starts empty;
		// no listener is told.
		if (getChildCount() == 0)
			inflateScreen();
	}

	private CellLayout inflateScreen() {
		CellLayout screen = (CellLayout) LayoutInflater.from(getContext()).inflate(
				R.layout.view_workspace_screen, this, false);
		addView(screen);
		return screen;
	}

	public CellLayout addScreen() {
		CellLayout screen = inflateScreen();
		for (ScreenListener l : mListeners)
			l.onScreenCountChanged(getChildCount());
		return screen;
	}

	public int getScreenCount() {
		return getChildCount();
	}

	public CellLayout getScreenAt(int index) {
		return (CellLayout) getChildAt(index);
	}

	public void addScreenListener(ScreenListener listener) {
		mListeners.add(listener);
	}

	public void clearScreenListeners() {
		mListeners.clear();
	}

	/**
	 * The index is clamped. Before the first layout only the screen is stored; onLayout scrolls
	 * to it.
	 */
	public void snapToScreen(int whichScreen) {
		// With no children, min gives -1 and max lifts it to 0. With 5 screens, 7 becomes 4 and -2
		// becomes 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		for (ScreenListener l : mListeners)
			l.beforeChangeCurrentScreen();
		mCurrentScreen = whichScreen;
		// The width is 0 before the first layout, so every target would scroll to 0; onLayout
		// scrolls to the stored screen instead.
		if (getWidth() > 0) {
			// The distance is measured from the current scroll. For width 480, scrollX 300 and
			// screen 1, it starts at 300 and moves 180.
			mScroller.startScroll(getScrollX(), 0, whichScreen * getWidth() - getScrollX(), 0);
			invalidate();
		}
		for (ScreenListener l : mListeners)
			l.onCurrentScreenChanged(whichScreen);
	}

	/** False at the first screen unless wrap is set. */
	public boolean snapToPreviousScreen(boolean wrap) {
		// With wrap but only one screen, it returns false rather than snapping to the same screen.
		if (mCurrentScreen == 0 && (!wrap || getChildCount() < 2))
			return false;
		snapToScreen(mCurrentScreen == 0 ? getChildCount() - 1 : mCurrentScreen - 1);
		return true;
	}

	/** False at the last screen unless wrap is set. */
	public boolean snapToNextScreen(boolean wrap) {
		// The >= also covers an out-of-range mCurrentScreen, which wraps to 0.
		if (mCurrentScreen >= getChildCount() - 1 && (!wrap || getChildCount() < 2))
			return false;
		snapToScreen(mCurrentScreen >= getChildCount() - 1 ? 0 : mCurrentScreen + 1);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec sizes are taken whatever the mode, and each child gets exactly these sizes, so
		// one screen fills the view.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int ws = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int hs = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(ws, hs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		// Keeps the current page aligned after a size change. It is skipped while animating or
		// dragging, where it would jump the scroll.
		if (mScroller.isFinished() && !mDragging)
			scrollTo(Math.max(0, Math.min(mCurrentScreen, getChildCount() - 1)) * width, 0);
	}

	@Override
	public void computeScroll() {
		// Returns true while the animation runs; postInvalidate asks for another draw, which calls
		// computeScroll again until the scroller finishes.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning mDragging lets children keep taps and vertical moves. Once a horizontal move
		// past slop outweighs the vertical one, later events go to onTouchEvent.
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mDragging = true;
				// The drag in onTouchEvent measures its first step from this point, not from the
				// press.
				mLastX = ev.getX();
			}
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Created lazily and fed only events that reach onTouchEvent, so after an interception it
		// may lack the DOWN.
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only horizontal distance is tested here; this path runs when no child took the DOWN.
			if (!mDragging && Math.abs(x - mDownX) > mTouchSlop)
				mDragging = true;
			if (mDragging) {
				mScroller.abortAnimation();
				// The last page's left edge; for 3 screens of width 480 it is 960.
				int max = (getChildCount() - 1) * getWidth();
				// The scroll moves against the finger. For scrollX 100, mLastX 200 and x 150, it
				// goes to 150, clamped to 0..max.
				scrollTo((int) Math.max(0, Math.min(max, getScrollX() + mLastX - x)), 0);
			}
			mLastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging && getWidth() > 0) {
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				// Positive velocity means the finger moved right, which shows the previous screen;
				// at an end the nearest-page rule applies.
				if (velocity > SNAP_VELOCITY && mCurrentScreen > 0)
					snapToScreen(mCurrentScreen - 1);
				else if (velocity < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1)
					snapToScreen(mCurrentScreen + 1);
				else
					snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			}
			// Reset on every UP or CANCEL, including taps that never dragged, so the next gesture
			// starts clean.
			mDragging = false;
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		}
		return true;
	}
}
