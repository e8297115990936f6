/*
 * Shows a paged list of recommended apps requested through CloudApi.getRecomendAppList, with each
 * page returning as an EV_GET_RECOMMEND_APPS event in onCloudEvent. Pages are appended to mItems
 * and then copied into mItemsCopy on the UI thread; the adapter and click handler read only the
 * copy. mLoading, mMore and the XListView load-more footer together decide when the next page is
 * asked for. Icons come from a bitmap cache keyed by a "gii_" image id; on a miss the ImageView is
 * remembered by that id, and a broadcast receiver sets the icon when the download broadcast names
 * it. onDestroy unregisters the activity, clears the lists and recycles the cached bitmaps.
 */
package cn.ixvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvivex.event.CloudEvent;
import cn.ixvivex.event.CloudEventDispatcher;
import cn.ixvivex.event.CloudEventListener;
import cn.ixvivex.model.internal.GameInfo;
import cn.ixvivex.model.internal.GameInfoBaseList;
import cn.ixvivex.util.ApiCache;
import cn.ixvivex.util.BitmapUtil;
import cn.ixvivex.util.DataCache;
import cn.ixvivex.widget.TextViewMultilineEllipse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * 游戏应用推荐ListActivity
 *
 */
public class GameRecommendAppListActivity extends GameBaseActivity
		implements XListView.IXListViewListener, OnClickListener,
		CloudEventListener, OnItemClickListener {

	/**
	 * Page size: each request asks for at most this many items.
	 */
	private static int ITEMCOUNT = 25;

	private XListView mListView;
	/**
	 * Appended from addListItems under its own lock; mItemsCopy is refilled from it inside
	 * runOnUiThread.
	 */
	private List<Object> mItems;
	private List<Object> mItemsCopy;
	private ResultAdapter mAdapter;
	private Handler mHandler;

	private View mProgressPanel;

	private boolean mDestroyed = false;
	private boolean mLoading = false;
	/**
	 * True while the server reports more items than are held and the last page was non-empty;
	 * onLoad turns it into the footer's pull-load state.
	 */
	private boolean mMore = true;

	/**
	 * Bitmaps owned by this activity, keyed by image id; releaseBitmaps recycles every one of them
	 * on destroy.
	 */
	private HashMap<String, Bitmap> mIcons;
	private HashMap<String, WeakReference<ImageView>> mImageViewsRef;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.7youxi.IMAGE_DOWNLOADED".equals(action)) {
				String id = intent
						.getStringExtra("image_id");
				// Broadcasts for ids that mIcons does not already hold, or that have no live
				// ImageView, are ignored.
				if (!mIcons.containsKey(id)) {
					return;
				}
				WeakReference<ImageView> imageViewReference = mImageViewsRef
						.get(id);
				if (imageViewReference == null) {
					return;
				}
				ImageView imageView = imageViewReference.get();
				if (imageView == null) {
					return;
				}

				// The tag is the GameInfo the view shows now; if the view was recycled for another
				// app, its id differs and the downloaded bitmap is not applied.
				GameInfo entry = (GameInfo) imageView.getTag();
				String iconUrl = entry.getIconUrl();
				String iconId = Utilities.getImageId("gii_",
						iconUrl);

				if (iconId.equals(id)) { // 还适合用这个图片
					// 设置应用图标
					Bitmap icon = Utilities.getImageById(mIcons, false, id,
							iconUrl);
					icon = BitmapUtil.convertBitmap(icon, 10.0F);

					if (icon != null) {
						imageView.setImageBitmap(icon);
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_game_applist);
		init();
		initViews();
		// Only shows the progress panel; the first request is posted from onPostCreate.
		startLoading();
	}

	void getData() {
		getListItems(0, ITEMCOUNT);
	}

	/**
	 * A negative start or a non-positive count is silently dropped without a request.
	 */
	private void getListItems(int start, int count) {
		// check parameters
		if (start < 0 || count <= 0) {
			return;
		}
		CloudApi.getRecomendAppList(start, count);
	}

	@Override
	protected void onDestroy() {
		CloudEventDispatcher.getInstance().remove(this);
		mDestroyed = true;

		if (mItems != null) {
			mItems.clear();
		}

		if (mItemsCopy != null) {
			mItemsCopy.clear();
		}

		// The receiver is unregistered before releaseBitmaps recycles and clears mIcons, so no
		// broadcast can reach the emptied cache.
		mImageViewsRef.clear();
		mListView.setAdapter(null);
		unregisterReceiver(mReceiver);
		releaseBitmaps();
		super.onDestroy();

	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private void releaseBitmaps() {
		for (Bitmap bmp : mIcons.values()) {
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
		}
		mIcons.clear();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Posted, so the first page is requested only after onPostCreate has returned.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				getData();
			}
		});
	}

	private void init() {
		CloudEventDispatcher.getInstance().add(this);
		mIcons = new HashMap<String, Bitmap>();
		mImageViewsRef = new HashMap<String, WeakReference<ImageView>>();

		mItems = new ArrayList<Object>();
		mItemsCopy = new ArrayList<Object>();

		IntentFilter filter = new IntentFilter(
				"com.7youxi.IMAGE_DOWNLOADED");
		registerReceiver(mReceiver, filter);

	}

	public void initViews() {
		super.initViews();
		mAdapter = new ResultAdapter();
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(false);
		mListView.setShowBackground(false); // 不显示背景

		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setFootTextColorId(R.color.black);

		mHandler = new Handler();
		mProgressPanel = findViewById(R.id.progress_panel);
	}

	public boolean hasCache() {
		return (mItemsCopy != null && mItemsCopy.size() > 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// position 0 is the list header
		if (position > mItemsCopy.size() || position <= 0)
			return;
		Object obj = mItemsCopy.get(position - 1);

		if (obj == null || obj instanceof String) {
			return;
		}

		if (obj instanceof GameInfo) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String url = ((GameInfo) obj).getUrl();
			if (!url.startsWith("http://")
					&& !url.startsWith("https://")) {
				url = "http://" + url;
			}

			Uri uri = Uri.parse(url);
			intent.setData(uri);
			startActivity(intent);
		}
	}

	private void addListItems(List<GameInfo> appList) {
		// Appending under the lock, then copying on the UI thread, lets the adapter see each page
		// all at once.
		synchronized (mItems) {
			mItems.addAll(appList);
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mItemsCopy.clear();
				mItemsCopy.addAll(mItems);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only taps on the no-network image are handled, and not while a request is already in
		// flight.
		if (v == mNoNetworkImage) {
			if (mLoading) {
				return;
			}

			startLoading();

			// While still offline, the spinner shows for 500 ms and is then hidden, with no
			// request made.
			if (noNetworkShown()) {
				mHandler.postDelayed(new Runnable() {
					public void run() {
						mLoading = false;
						stopLoading();
					}
				}, 500);
			} else {
				mLoading = true;

				// A retry drops pending image downloads, cached API data and the items held, then
				// asks for the first page again.
				Global.abortAllImageDownloading();
				DataCache.setTopicOutOfDate();
				ApiCache.clearCache();
				mItems.clear();
				getData();
			}
		}
	}

	@Override
	public void onCloudEvent(CloudEvent e) {
		if (mDestroyed)
			return;
		switch (e.id) {
		case CloudEvent.EV_GET_RECOMMEND_APPS: // recommended app list result
			if (!e.failed) {
				GameInfoBaseList recommendList = (GameInfoBaseList) e.data;
				
				List<GameInfo> appList = recommendList.getGameInfos();
				addListItems(appList);
				// mItems already includes this page, since addListItems appends synchronously;
				// with a total of 60, after 25 or 50 items mMore stays true, at 60 it turns false,
				// and an empty page also ends paging.
				mMore = (mItems.size() < recommendList
						.getTotalCount()) && appList.size() > 0;

				onLoad();
			} else {
				// The footer is reset even on failure, before the network error is shown.
				onLoad();
				errNetworkShown();
			}

			// Clearing the flag lets onLoadMore or a retry tap start another request.
			mLoading = false;
			stopLoading();

			break;

		}
	}

	private void onLoad() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setRefreshTime("刚刚");

				// The pull-to-load footer is enabled only while more pages are expected.
				mListView.setPullLoadEnable(mMore);
			}
		});
	}

	@Override
	public void onRefresh() {
		// Pull-refresh is disabled in initViews; if it still fires, it fetches the next page
		// instead of reloading.
		onLoadMore();
	}

	@Override
	public void onLoadMore() {
		if (noNetworkShown()) {
			onLoad();
			return;
		}
		// The 100 ms delay and the mLoading check inside the runnable mean repeated load-more
		// calls before a reply send one request; its start is mItems.size(), so with 25 held it
		// asks for items 25 to 49.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if (!mLoading) {
					mLoading = true;

					getListItems(mItems.size(), ITEMCOUNT);
				}
			}
		}, 100);
	}

	public void stopLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressPanel.setVisibility(View.INVISIBLE);
			}
		});
	}

	public void startLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressPanel.setVisibility(View.VISIBLE);
			}
		});
	}

	private static final class ItemViewHolder {
		ImageView im_icon;
		TextView tv_topic_name;
		TextViewMultilineEllipse tv_topic_desc;
	}

	private class ResultAdapter extends BaseAdapter {

		ResultAdapter() {
		}

		@Override
		public int getCount() {
			// Counts the UI-thread copy, never mItems, so the count changes only when
			// notifyDataSetChanged runs.
			return (mItemsCopy == null) ? 0 : mItemsCopy.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions outside the copy give null, and getView then returns convertView
			// untouched.
			return (mItemsCopy != null && mItemsCopy.size() > position) ? mItemsCopy
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object object = getItem(position);
			if (object instanceof GameInfo) {
				GameInfo entry = (GameInfo) getItem(position);
				if (convertView == null
						|| !(convertView.getTag() instanceof ItemViewHolder)) {
					convertView = LayoutInflater.from(
							GameRecommendAppListActivity.this).inflate(
							R.layout.list_item_topic2, null);
					ItemViewHolder vh = new ItemViewHolder();

					vh.im_icon = (ImageView) convertView
							.findViewById(R.id.iv_topic_icon);

					vh.tv_topic_name = (TextView) convertView
							.findViewById(R.id.tv_topic_name);
					vh.tv_topic_desc = (TextViewMultilineEllipse) convertView
							.findViewById(R.id.tv_topic_desc);
					vh.tv_topic_desc.setTextColor(0xFF7D7D7D);
					int fontSize = Utilities.dip2px(
							GameRecommendAppListActivity.this, 12.0F);

					// setTextSize receives the pixel value from dip2px for 12 dp.
					vh.tv_topic_desc.setTextSize(fontSize);

					convertView.setTag(vh);
				}

				// Even and odd positions alternate two backgrounds.
				if (position % 2 == 0) {
					convertView
							.setBackgroundResource(R.drawable.list_topicitem_selected_bg1);
				} else {
					convertView
							.setBackgroundResource(R.drawable.list_topicitem_selected_bg2);
				}

				ItemViewHolder vh = (ItemViewHolder) convertView.getTag();

				vh.tv_topic_name.setText(entry.getName());
				// Descriptions longer than 20 characters are cut to the first 20 plus "...", so a
				// 25-character text shows as 23 characters.
				if (entry.getDescription().length() > 20) {
					vh.tv_topic_desc.setText(new StringBuilder(entry
							.getDescription().substring(0, 20)).append("...").toString());
				} else {
					vh.tv_topic_desc.setText(entry.getDescription());
				}

				// A null result means the icon is not cached yet, which leads to the placeholder
				// branch.
				Bitmap icon = Utilities.getImage(mIcons, false,
						"gii_", entry.getIconUrl());

				if (icon != null) {
					// Converted with the same 10.0F argument the receiver uses, so cached and
					// late-arriving icons look alike.
					icon = BitmapUtil.convertBitmap(icon, 10.0F);
					vh.im_icon.setImageBitmap(icon);
					// A late broadcast for the app this view showed before no longer matches it.
					vh.im_icon.setTag(entry);
				} else {
					vh.im_icon.setImageResource(R.drawable.topiclist_icon_bg);
					String iconUrl = entry.getIconUrl();
					String id = Utilities
							.getImageId("gii_", iconUrl);
					// Drops this recycled view's old id mapping, so a broadcast for the app it
					// showed before cannot find it.
					if (vh.im_icon.getTag() != null) {
						String oldIconUrl = ((GameInfo) vh.im_icon.getTag())
								.getIconUrl();
						String oldId = Utilities.getImageId(
								"gii_", oldIconUrl);
						mImageViewsRef.remove(oldId);

					}
					// remember the view so the downloaded icon can be set later
					mImageViewsRef.put(id, new WeakReference<ImageView>(
							vh.im_icon));
					// Both the receiver and the next reuse of this view read this tag.
					vh.im_icon.setTag(entry);
				}
			}

			return convertView;
		}
	}
}
