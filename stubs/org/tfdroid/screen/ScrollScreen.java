/*
 * Stand-in for org.tfdroid.screen.ScrollScreen, an outside view library (horizontally paging
 * screens with a dot indicator) that is not available. Written from this app's calls only.
 */
package org.tfdroid.screen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Screens side by side, each as wide as this view, paged by swipe and by setToScreen /
 * snapToScreen. A tap calls onScreenClicked with the screen shown; a change of screen calls
 * onScreenChanged and moves the indicator.
 */
public class ScrollScreen extends ViewGroup {

	public interface OnScreenClickListener {
		void onScreenClicked(int screen);
	}

	public interface OnScreenChangeListener {
		void onScreenChanged(int screen);
	}

	/** One dot per screen, the current one highlighted. */
	public static class ScreenIndicator extends View {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float mDot;
		private int mCount, mCurrent;

		public ScreenIndicator(Context context, AttributeSet attrs) {
			super(context, attrs);
			mDot = 8 * getResources().getDisplayMetrics().density;
		}

		void setScreens(int count, int current) {
			mCount = count;
			mCurrent = current;
			requestLayout();
			invalidate();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(resolveSize((int) (mCount * mDot * 2), widthMeasureSpec),
					resolveSize((int) (mDot * 2), heightMeasureSpec));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float x = (getWidth() - mCount * mDot * 2) / 2 + mDot;
			for (int i = 0; i < mCount; i++) {
				mPaint.setColor(i == mCurrent ? 0xffff8800 : 0xffb0b0b0);
				canvas.drawCircle(x + i * mDot * 2, getHeight() / 2f, mDot / 2, mPaint);
			}
		}
	}

	private static final int SNAP_VELOCITY = 500;

	private final Scroller mScroller;
	private final int mTouchSlop;
	private VelocityTracker mVelocityTracker;
	private OnScreenClickListener mClickListener;
	private OnScreenChangeListener mChangeListener;
	private ScreenIndicator mIndicator;
	private int mCurrentScreen;
	private float mDownX, mDownY, mLastX;
	private boolean mMoved, mDragging;

	public ScrollScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenClickedListener(OnScreenClickListener listener) {
		mClickListener = listener;
	}

	public void setOnScreenChangedListener(OnScreenChangeListener listener) {
		mChangeListener = listener;
	}

	public void setScreenIndicator(ScreenIndicator indicator) {
		mIndicator = indicator;
		updateIndicator();
	}

	public void addScreen(View screen) {
		addView(screen);
	}

	/** Jumps to the screen without animation. */
	public void setToScreen(int whichScreen) {
		mScroller.abortAnimation();
		setCurrentScreen(whichScreen);
		scrollTo(mCurrentScreen * getWidth(), 0);
	}

	public void snapToScreen(int whichScreen) {
		setCurrentScreen(whichScreen);
		if (getWidth() > 0) {
			mScroller.startScroll(getScrollX(), 0, mCurrentScreen * getWidth() - getScrollX(), 0);
			invalidate();
		}
	}

	private void setCurrentScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		boolean changed = whichScreen != mCurrentScreen;
		mCurrentScreen = whichScreen;
		updateIndicator();
		if (changed && mChangeListener != null)
			mChangeListener.onScreenChanged(whichScreen);
	}

	private void updateIndicator() {
		if (mIndicator != null)
			mIndicator.setScreens(getChildCount(), mCurrentScreen);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		updateIndicator();
	}

	@Override
	public void onViewRemoved(View child) {
		super.onViewRemoved(child);
		updateIndicator();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int ws = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			int max = 0;
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).measure(ws, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				max = Math.max(max, getChildAt(i).getMeasuredHeight());
			}
			height = resolveSize(max, heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
		int hs = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(ws, hs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		if (mScroller.isFinished() && !mDragging)
			scrollTo(Math.max(0, Math.min(mCurrentScreen, getChildCount() - 1)) * width, 0);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mMoved = mDragging = false;
		} else if (action == MotionEvent.ACTION_MOVE && (Math.abs(ev.getX() - mDownX) > mTouchSlop
				|| Math.abs(ev.getY() - mDownY) > mTouchSlop)) {
			mMoved = true;
		}
		boolean handled = super.dispatchTouchEvent(ev);
		if (action == MotionEvent.ACTION_UP && !mMoved && mClickListener != null && getChildCount() > 0)
			mClickListener.onScreenClicked(mCurrentScreen);
		return handled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mDragging) {
			float dx = Math.abs(ev.getX() - mDownX);
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mDragging = true;
				mLastX = ev.getX();
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
				mDragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (mDragging) {
				mScroller.abortAnimation();
				int max = Math.max(0, (getChildCount() - 1) * getWidth());
				scrollTo((int) Math.max(0, Math.min(max, getScrollX() + mLastX - x)), 0);
			}
			mLastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging && getWidth() > 0) {
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				if (velocity > SNAP_VELOCITY && mCurrentScreen > 0)
					snapToScreen(mCurrentScreen - 1);
				else if (velocity < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1)
					snapToScreen(mCurrentScreen + 1);
				else
					snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			}
			mDragging = false;
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		}
		return true;
	}
}
