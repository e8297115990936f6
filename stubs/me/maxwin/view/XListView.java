/*
 * Stand-in for me.maxwin.view.XListView, an outside pull-to-refresh / load-more ListView library
 * that is not available. Written from this app's calls only: one header row at position 0 and a
 * load-more footer, both built in code. Pulling to refresh is not rebuilt; the app always turns
 * it off.
 */
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ixvivex.R;

public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();
		void onLoadMore();
	}

	private IXListViewListener mListener;
	private LinearLayout mFooterContent;
	private TextView mFooterText;
	private ProgressBar mFooterProgress;
	private int mFootTextId = R.string.xlistview_footer_hint_normal;
	private boolean mLoadEnabled, mLoading;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// The pull-refresh header: always there and always folded away, so rows start at position 1.
		View header = new View(context);
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);

		int pad = (int) (10 * getResources().getDisplayMetrics().density);
		mFooterContent = new LinearLayout(context);
		mFooterContent.setGravity(Gravity.CENTER);
		mFooterContent.setPadding(pad, pad, pad, pad);
		mFooterProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mFooterProgress.setVisibility(GONE);
		mFooterContent.addView(mFooterProgress);
		mFooterText = new TextView(context);
		mFooterText.setPadding(pad, 0, pad, 0);
		mFooterText.setText(mFootTextId);
		mFooterContent.addView(mFooterText);
		mFooterContent.setVisibility(GONE);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loading starts only from a footer click here, whereas the XListView library also
				// starts it when the list is pulled up past its last row.
				if (mLoadEnabled && !mLoading) {
					mLoading = true;
					mFooterProgress.setVisibility(VISIBLE);
					mFooterText.setText(R.string.xlistview_header_hint_loading);
					if (mListener != null)
						mListener.onLoadMore();
				}
			}
		});
		LinearLayout footer = new LinearLayout(context);
		footer.addView(mFooterContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	/** No pull gesture in this stand-in. */
	public void setPullRefreshEnable(boolean enable) {
	}

	/** Shows or hides the load-more footer. */
	public void setPullLoadEnable(boolean enable) {
		mLoadEnabled = enable;
		mFooterContent.setVisibility(enable ? VISIBLE : GONE);
	}

	/**
	 * This body is empty, whereas the library folds its pull header back and ends the refresh
	 * state.
	 */
	public void stopRefresh() {
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooterProgress.setVisibility(GONE);
		mFooterText.setText(mFootTextId);
	}

	/** The time shown in the pull header, which this stand-in never shows. */
	public void setRefreshTime(String time) {
	}

	/** A light strip behind the footer, or none. */
	public void setShowBackground(boolean show) {
		mFooterContent.setBackgroundColor(show ? 0xffeeeeee : 0);
	}

	public void setFootTextColorId(int colorId) {
		mFooterText.setTextColor(getResources().getColor(colorId));
	}

	public void setFootTextId(int textId) {
		mFootTextId = textId;
		if (!mLoading)
			mFooterText.setText(textId);
	}
}
