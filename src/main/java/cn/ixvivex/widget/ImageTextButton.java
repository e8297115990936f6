/*
 * Draws a caption over or under an ImageView's image in onDraw. It makes room for the caption by
 * growing the bottom padding, which ImageView already honours when placing the image. Every setter
 * that changes the caption's size or presence calls refresh to recompute that padding; a colour
 * change only redraws.
 */
package cn.ixvivex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * An image with a caption. With a text background the caption lies on a dark strip over the
 * bottom of the image; without one it sits below the image.
 */
public class ImageTextButton extends ImageView {

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBackgroundPaint = new Paint();
	private final int mGap;
	private final int mPaddingBottom;
	private String mText = "";
	private boolean mNeedTextBackground;

	public ImageTextButton(Context context) {
		this(context, null);
	}

	public ImageTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The padding from the layout is kept as a base, because refresh later overwrites the
		// bottom padding.
		mPaddingBottom = getPaddingBottom();
		// 3 dp above and below the text, which is 9 px on a density-3 screen.
		mGap = (int) (3 * getResources().getDisplayMetrics().density);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setColor(Color.WHITE);
		// Black at alpha 0x99, about 60% opaque.
		mBackgroundPaint.setColor(0x99000000);
		// Called last because setTextSize calls refresh, which needs mText and mPaddingBottom
		// already set.
		setTextSize(14);
	}

	public void setIcon(Bitmap bitmap) {
		setImageBitmap(bitmap);
	}

	public void setIcon(int resId) {
		setImageResource(resId);
	}

	public void setText(String text) {
		mText = text == null ? "" : text;
		setContentDescription(mText);
		refresh();
	}

	/** In sp. */
	public void setTextSize(int size) {
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
				getResources().getDisplayMetrics()));
		refresh();
	}

	public void setTextColor(int color) {
		mTextPaint.setColor(color);
		invalidate();
	}

	public void setNeedTextBackground(boolean need) {
		mNeedTextBackground = need;
		refresh();
	}

	private int captionHeight() {
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Text height plus both gaps: an ascent of -30, a descent of 8 and a gap of 9 give 38 + 18
		// = 56 px.
		return (int) Math.ceil(fm.descent - fm.ascent) + mGap * 2;
	}

	/** Without a text background the image keeps out of the caption's room at the bottom. */
	private void refresh() {
		// No room is reserved when a background strip overlays the image, or when there is no
		// text.
		int bottom = mNeedTextBackground || mText.length() == 0 ? 0 : captionHeight();
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), mPaddingBottom + bottom);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mText.length() == 0)
			return;
		int height = getHeight();
		if (mNeedTextBackground)
			canvas.drawRect(0, height - captionHeight(), getWidth(), height, mBackgroundPaint);
		// Centred horizontally, with the baseline placed so the descent ends one gap above the
		// bottom edge.
		canvas.drawText(mText, getWidth() / 2f, height - mGap - mTextPaint.getFontMetrics().descent, mTextPaint);
	}
}
