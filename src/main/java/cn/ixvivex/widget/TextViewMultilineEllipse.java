/*
 * Lays out its own text. breakLines splits the text into lines for a given inner width and caches
 * them with that width. onMeasure sizes the view to line count times line height, and onDraw draws
 * each cached line. Every setter that can change the lines clears the cached width through update
 * and requests a new layout.
 */
package cn.ixvivex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapped text drawn line by line, breaking anywhere (CJK text has no spaces) and at '\n'.
 * Collapsed, it shows at most maxLines lines (0: no limit), the last cut text ending in
 * ellipsis + ellipsisMore; expanded, all lines. Sizes are in pixels.
 */
public class TextViewMultilineEllipse extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<String> mLines = new ArrayList<String>();
	private String mText = "";
	private String mEllipsis = "...";
	private String mEllipsisMore = "";
	private int mMaxLines;
	private boolean mExpanded;
	/**
	 * The inner width that mLines were broken for; -1 forces a fresh break.
	 */
	private int mLinesWidth = -1;

	public TextViewMultilineEllipse(Context context) {
		this(context, null);
	}

	public TextViewMultilineEllipse(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
	}

	public void setText(String text) {
		mText = text == null ? "" : text;
		update();
	}

	public void setTextColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	public void setTextSize(int px) {
		mPaint.setTextSize(px);
		update();
	}

	public void setMaxLines(int maxLines) {
		mMaxLines = maxLines;
		update();
	}

	public void setEllipsis(String ellipsis) {
		mEllipsis = ellipsis;
		update();
	}

	public void setEllipsisMore(String ellipsisMore) {
		mEllipsisMore = ellipsisMore;
		update();
	}

	public boolean getIsExpanded() {
		return mExpanded;
	}

	public void expand() {
		mExpanded = true;
		update();
	}

	public void collapse() {
		mExpanded = false;
		update();
	}

	private void update() {
		mLinesWidth = -1;
		requestLayout();
		invalidate();
	}

	private void breakLines(int width) {
		mLinesWidth = width;
		mLines.clear();
		// A zero or negative width leaves no lines, so the view measures to its padding alone.
		if (width <= 0)
			return;
		// A limit of -1 keeps trailing empty strings, and the do-while adds a line even for an
		// empty paragraph. So a text ending in a newline gets an empty last line, and an empty
		// text gives one empty line.
		for (String para : mText.split("\n", -1)) {
			int start = 0;
			do {
				// At least one character per line, so a width narrower than one glyph still
				// advances and the loop ends.
				int n = Math.max(1, mPaint.breakText(para, start, para.length(), true, width, null));
				int end = Math.min(para.length(), start + n);
				mLines.add(para.substring(start, end));
				start = end;
			} while (start < para.length());
		}
		// Cuts only when collapsed, with a limit, and with more lines than the limit. Exactly
		// maxLines lines are shown unchanged, without an ellipsis.
		if (!mExpanded && mMaxLines > 0 && mLines.size() > mMaxLines) {
			String tail = mEllipsis + mEllipsisMore;
			String last = mLines.get(mMaxLines - 1);
			// Drops characters from the end of the last kept line until it fits together with the
			// tail. If even the tail alone is too wide, the line becomes just the tail.
			while (last.length() > 0 && mPaint.measureText(last + tail) > width)
				last = last.substring(0, last.length() - 1);
			// Lines past the limit are removed before the last kept line is replaced.
			mLines.subList(mMaxLines, mLines.size()).clear();
			mLines.set(mMaxLines - 1, last + tail);
		}
	}

	private int lineHeight() {
		return (int) Math.ceil(mPaint.getFontSpacing());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Breaking here makes the line count known for the height; onDraw reuses these lines if
		// the final width is the same.
		breakLines(width - getPaddingLeft() - getPaddingRight());
		int height = mLines.size() * lineHeight() + getPaddingTop() + getPaddingBottom();
		// resolveSize honours an exact or at-most height from the parent. For example, 3 lines of
		// 20 px plus 10 px of padding ask for 70.
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		// Rebreaks if layout gave a width other than the measured one, or after an update.
		if (width != mLinesWidth)
			breakLines(width);
		// ascent is negative, so the first baseline sits one ascent below the top padding.
		float y = getPaddingTop() - mPaint.ascent();
		for (String line : mLines) {
			canvas.drawText(line, getPaddingLeft(), y, mPaint);
			y += lineHeight();
		}
	}
}
