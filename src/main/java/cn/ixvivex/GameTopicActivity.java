/*
 * Shows one game topic as a paged list. The topic id, name and description come from the launching
 * intent, and pages of games are requested from CloudApi. Each reply arrives as an
 * EV_GET_GAMETOPIC cloud event, and its games are appended to mTopicItems with a date header row
 * before each new put date. That list is then copied on the UI thread into mTopicItemsCopy, which
 * is the only list the adapter reads. Download button labels come from mDownloadStateMap, which is
 * seeded from the download database and kept current by a callback registered with the bound
 * DownloadService. Icons that finish downloading arrive by broadcast and are set on the ImageView
 * still registered for that image id.
 */
package cn.ixvivex;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvivex.download.DBHelper;
import cn.ixvivex.download.DBHelperUtil;
import cn.ixvivex.download.DownloadService;
import cn.ixvivex.download.FileInfo;
import cn.ixvivex.download.IDownloadCallback;
import cn.ixvivex.download.IDownloadService;
import cn.ixvivex.event.CloudEvent;
import cn.ixvivex.event.CloudEventDispatcher;
import cn.ixvivex.event.CloudEventListener;
import cn.ixvivex.model.internal.GameInfo;
import cn.ixvivex.model.internal.GameTopicInfo;
import cn.ixvivex.util.ApiCache;
import cn.ixvivex.util.BitmapUtil;
import cn.ixvivex.widget.TextViewMultilineEllipse;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import me.maxwin.view.XListView;
import me.maxwin.view.XListView.IXListViewListener;

public class GameTopicActivity extends GameBaseActivity implements IXListViewListener, ServiceConnection, OnClickListener,
		CloudEventListener, android.widget.AdapterView.OnItemClickListener {

	/**
	 * Intent extra keys read in onCreate; a missing topic id becomes 0.
	 */
	public static final String EXTRA_IN_TOPIC_ID = "topic_id";
	public final static String EXTRA_IN_TOPIC_DESC = "topic_desc";
	public static final String EXTRA_IN_TOPIC_NAME = "topic_name";
	private int mTopicId;
	private String mTopicDesc;
	private String mTopicName;

	private XListView mListView;
	private Handler mHandler;
	/**
	 * Mixed rows: GameInfo entries plus String date headers, guarded by synchronizing on the list
	 * while pages are appended; click handlers index into it.
	 */
	private LinkedList<Object> mTopicItems;
	/**
	 * Snapshot of mTopicItems that is replaced only on the UI thread, right before
	 * notifyDataSetChanged, so the ListView never sees rows change between notifications.
	 */
	private LinkedList<Object> mTopicItemsCopy;
	/**
	 * Counts GameInfo rows only, not headers; it is the start offset of the next page request.
	 */
	private int mGameCount = 0;
	/**
	 * Page size for every getGameTopic request.
	 */
	private final int TOPICCOUNT = 25;

	private DownloadResultAdapter mAdapter;
	private DBHelperUtil mdbHelperUtil;
	/**
	 * Maps an image id to the ImageView waiting for that icon; weak references keep detached rows
	 * from being held by this map.
	 */
	private HashMap<String, WeakReference<ImageView>> mImageViewsRef;

	/**
	 * Download url to DBHelper state; every access that can race the service callback synchronizes
	 * on this map.
	 */
	private HashMap<String, Integer> mDownloadStateMap;
	private IDownloadService mService;
	private boolean mDestroyed = false;
	private boolean mMore = true;
	/**
	 * Set by a retry so the next successful reply replaces the rows held instead of appending.
	 */
	private boolean mIsOutOfDate = false;
	/**
	 * True while a page request is outstanding; cleared when the reply event arrives, so
	 * overlapping requests are dropped.
	 */
	private boolean mLoading = false;
	/**
	 * Icon bitmaps filled through Utilities.getImage and recycled in releaseBitmaps.
	 */
	private HashMap<String, Bitmap> mIcons;
	private View mProgressPanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_game_topic);
		Intent intent = getIntent();
		mTopicId = intent.getIntExtra(EXTRA_IN_TOPIC_ID, 0);
		mTopicDesc = intent.getStringExtra(EXTRA_IN_TOPIC_DESC);
		mTopicName = intent.getStringExtra(EXTRA_IN_TOPIC_NAME);
		// init must run first because it creates the lists and maps that the adapter set up in
		// initViews reads; the first page is requested later from onPostCreate.
		init();
		initViews();
		startLoading();
	}

	/**
	 * Always requests the first page from offset 0; onLoadMore uses mGameCount for later pages.
	 */
	void getData() {
		getTopicItems(0, TOPICCOUNT);
	}

	@Override
	protected void onDestroy() {
		CloudEventDispatcher.getInstance().remove(this);
		// From here onCloudEvent ignores replies that still arrive.
		mDestroyed = true;
		mTopicItems.clear();
		mTopicItemsCopy.clear();
		mImageViewsRef.clear();
		mDownloadStateMap.clear();
		mListView.setAdapter(null);
		if (mService != null) {
			try {
				mService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
			}
		}
		// Unbinds through the application context because that is the context that bound in
		// onPostCreate.
		getApplicationContext().unbindService(this);
		unregisterReceiver(mReceiver);
		// Runs after the adapter is detached, so no row still draws a bitmap that is being
		// recycled.
		releaseBitmaps();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private void releaseBitmaps() {
		// Skips null and already recycled entries, so calling this twice does no harm.
		for (Bitmap bitmap : mIcons.values()) {
			if (bitmap != null && !bitmap.isRecycled())
				bitmap.recycle();
		}
		mIcons.clear();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The service is started as well as bound, so it keeps running after this screen unbinds.
		DownloadService.startService(this);
		getApplicationContext().bindService(new Intent(this, DownloadService.class), this, BIND_AUTO_CREATE);
		// Posted so the first request runs after the current lifecycle message has finished.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				getData();
			}
		});
	}

	// A date string is inserted as a header row before each group of games with the same put date
	private void addListItems(List<GameInfo> gameList) {
		// With idate at 0, the first game gets a header unless its put date is 0. Example: an
		// empty list and put dates 5, 5, 7 give rows "5", g5, g5, "7", g7.
		int idate = 0;
		synchronized (mTopicItems) {
			if (!mTopicItems.isEmpty()) {
				// Starting from the last row's date means a page that continues the same date adds
				// no second header; the last row is always a GameInfo because each header is
				// followed by its game.
				idate = ((GameInfo) mTopicItems.getLast()).getPutDate();
			}
			for (GameInfo info : gameList) {
				if (idate != info.getPutDate()) {
					idate = info.getPutDate();
					mTopicItems.add(Integer.toString(idate));
				}
				mTopicItems.add(info);
			}
			// Adds games only; headers do not move the paging offset.
			mGameCount += gameList.size();
		}

		runOnUiThread(new Runnable() {
			public void run() {
				mTopicItemsCopy.clear();
				mTopicItemsCopy.addAll(mTopicItems);
				mAdapter.notifyDataSetChanged();
			}
		});

	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Registering the callback makes downloadNotify keep mDownloadStateMap current; a
		// RemoteException leaves the screen without live updates.
		mService = IDownloadService.Stub.asInterface(service);
		try {
			mService.registerCallback(mCallback);
		} catch (RemoteException e) {
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		try {
			mService.unregisterCallback(mCallback);
		} catch (RemoteException e) {
		}
		mService = null;
	}

	private void init() {
		CloudEventDispatcher.getInstance().add(this);
		mdbHelperUtil = new DBHelperUtil(getApplicationContext());
		mIcons = new HashMap<String, Bitmap>();
		mImageViewsRef = new HashMap<String, WeakReference<ImageView>>();
		mDownloadStateMap = new HashMap<String, Integer>();
		// Icon download broadcasts are handled by mReceiver and unregistered in onDestroy.
		IntentFilter filter = new IntentFilter("com.7youxi.IMAGE_DOWNLOADED");
		registerReceiver(mReceiver, filter);
		mTopicItems = new LinkedList<Object>();
		mTopicItemsCopy = new LinkedList<Object>();
		// Seeds button states from the database before any row is drawn.
		updateFileInfoStatus();
	}

	@Override
	public void initViews() {
		super.initViews();
		mAdapter = new DownloadResultAdapter();
		mListView = (XListView) findViewById(R.id.xListView);
		// Both pull gestures start disabled; onLoad enables load more from mMore after the first
		// reply.
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(false);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setShowBackground(false);
		// Created on the UI thread, so posted runnables update views safely.
		mHandler = new Handler();

		TextView tv = (TextView) findViewById(R.id.tv_title);
		tv.setText(mTopicName);

		TextViewMultilineEllipse tvMultiline = (TextViewMultilineEllipse) findViewById(R.id.tv_desc);
		tvMultiline.setEllipsis("...");
		tvMultiline.setMaxLines(4);
		tvMultiline.setText(mTopicDesc);
		tvMultiline.setTextColor(0xff000000);
		// The 14 dip text size is converted to pixels for the current screen density.
		int px = Utilities.dip2px(this, 14);
		tvMultiline.setTextSize(px);

		mProgressPanel = findViewById(R.id.progress_panel);
	}

	@Override
	public boolean hasCache() {
		// Counts header rows too, so it turns true after the first non-empty reply.
		return mTopicItems != null && mTopicItems.size() > 0;
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.7youxi.IMAGE_DOWNLOADED".equals(action)) {
				String id = intent.getStringExtra("image_id");
				// Acts only for ids that already have an entry in mIcons.
				if (mIcons.containsKey(id)) {
					WeakReference<ImageView> imageViewReference = mImageViewsRef.get(id);
					if (imageViewReference != null) {
						ImageView imageView = imageViewReference.get();
						if (imageView != null) {
							String oldIconUrl = ((GameInfo) imageView.getTag()).getIconUrl();
							String oldId = Utilities.getImageId("gii_", oldIconUrl);
							// The view may have been recycled for another game since it was
							// registered; only an id match with its current tag gets the bitmap.
							if (oldId.equals(id)) {
								Bitmap bitmap = Utilities.getImageById(mIcons, false, id, oldIconUrl);
								// Same 10.0f conversion as getView, so icons from either path look
								// alike.
								bitmap = BitmapUtil.convertBitmap(bitmap, 10.0f);
								imageView.setImageBitmap(bitmap);
							}
						}
					}

				}
			}
		}
	};

	private IDownloadCallback mCallback = new IDownloadCallback.Stub() {
		@Override
		public void downloadNotify(String url, int fileSize, int completeSize, int state) throws RemoteException {
			synchronized (mDownloadStateMap) {
				// An unknown url or a removal reloads the whole map from the database; a known url
				// only updates its state. Both branches refresh the list on the UI thread.
				if (!mDownloadStateMap.containsKey(url) || state == DBHelper.DOWNLOADREMOVE) {
					updateFileInfoStatus();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAdapter.notifyDataSetChanged();
						}
					});
				} else {
					int oldState = mDownloadStateMap.get(url);
					if (oldState != state) {
						mDownloadStateMap.put(url, state);
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}
	};

	private void updateFileInfoStatus() {
		List<FileInfo> results = mdbHelperUtil.getCacheLoadInfo();
		// Clears before refilling, so entries no longer in the database disappear.
		mDownloadStateMap.clear();
		for (FileInfo info : results) {
			mDownloadStateMap.put(info.getUrl(), info.getState());
		}
	}

	private void getTopicItems(int start, int count) {
		// A negative start or a count of 0 or less sends nothing; the reply comes back through
		// onCloudEvent.
		if (start >= 0 && count > 0) {
			CloudApi.getGameTopic(mTopicId, start, count);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// position minus one maps past the list's own top row; header String rows are ignored.
		if (position <= mTopicItems.size() && position > 0) {
			Object obj = mTopicItems.get(position - 1);
			if (obj != null && obj instanceof GameInfo) {
				GameInfo entry = (GameInfo) obj;
				int gameId = entry.getGameId();
				CloudApi.recordTracing("topic", "", Integer.toString(gameId));
				Utilities.startGameDetailInfoActivity(this, gameId);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only the no-network image retries, and only while no request is pending.
		if (v == mNoNetworkImage && !mLoading) {
			startLoading();
			if (noNetworkShown()) {
				// With the network still missing, the progress panel is shown for 500 ms and then
				// hidden again.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mLoading = false;
						stopLoading();
					}
				}, 500);
			} else {
				mLoading = true;
				// Pending image downloads and cached API responses are dropped so getData fetches
				// fresh data, and the reply replaces the rows held.
				Global.abortAllImageDownloading();
				ApiCache.clearCache();
				mIsOutOfDate = true;
				getData();
			}
		}
	}

	private class DownloadResultAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads only the snapshot, never mTopicItems.
			return mTopicItemsCopy == null ? 0 : mTopicItemsCopy.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null past the end, which getView relies on for the last row.
			return mTopicItemsCopy != null && mTopicItemsCopy.size() > position ? mTopicItemsCopy.get(position)
					: null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object object = getItem(position);
			// The following row decides the divider: a game just before a date header gets no
			// line, while the final game (next is null) keeps it.
			Object objectNext = getItem(position + 1);
			if (object instanceof GameInfo) {
				GameInfo entry = (GameInfo) getItem(position);

				// A recycled date header view has no holder tag, so a new game row is inflated
				// instead.
				if (convertView == null || !(convertView.getTag() instanceof DownloadItemViewHolder)) {
					convertView = LayoutInflater.from(GameTopicActivity.this).inflate(R.layout.list_item_history_native, null);
					DownloadItemViewHolder vh = new DownloadItemViewHolder();
					vh.im_icon = (ImageView) convertView.findViewById(R.id.iv_gameicon);
					vh.btn_left = (Button) convertView.findViewById(R.id.btn_left);
					vh.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
					vh.tv_detail = (TextView) convertView.findViewById(R.id.tv_detail);
					vh.im_divider = (ImageView) convertView.findViewById(R.id.iv_divider);
					convertView.setTag(vh);
				}

				DownloadItemViewHolder vh = (DownloadItemViewHolder) convertView.getTag();
				// A null result means the icon is not cached yet; the placeholder is shown and the
				// view is registered for the download broadcast.
				Bitmap bitmap = Utilities.getImage(mIcons, false, "gii_",
						entry.getIconUrl());
				if (bitmap != null) {
					bitmap = BitmapUtil.convertBitmap(bitmap, 10.0f);
					vh.im_icon.setImageBitmap(bitmap);
					// A late broadcast for the game this view showed before no longer matches it.
					vh.im_icon.setTag(entry);
				} else {
					vh.im_icon.setImageResource(R.drawable.icon_small);
					String id = Utilities.getImageId("gii_", entry.getIconUrl());
					if (vh.im_icon.getTag() != null) {
						String oldIconUrl = ((GameInfo) vh.im_icon.getTag()).getIconUrl();
						String oldId = Utilities.getImageId("gii_", oldIconUrl);
						// Drops the mapping for the game this view showed before, so that game's
						// broadcast cannot land here.
						mImageViewsRef.remove(oldId);
					}
					mImageViewsRef.put(id, new WeakReference<ImageView>(vh.im_icon));
					vh.im_icon.setTag(entry);
				}

				vh.btn_left.setOnClickListener(mDownloadItemListener);
				// The row position is stored for mDownloadItemListener to find the entry.
				vh.btn_left.setTag(position);
				if (objectNext != null && objectNext instanceof String) {
					vh.im_divider.setVisibility(View.INVISIBLE);
				} else {
					vh.im_divider.setVisibility(View.VISIBLE);
				}
				if (entry != null) {
					vh.tv_title.setText(entry.getName());
					vh.tv_detail.setText(entry.getDetail());
					vh.btn_left.setVisibility(View.VISIBLE);
					vh.tv_detail.setTextColor(0xff7d7d7d);
					// Default look is the download button; it is overridden below when a state is
					// known.
					vh.btn_left.setText(R.string.download);
					vh.btn_left.setTextColor(0xff666666);
					vh.btn_left.setBackgroundResource(R.drawable.btn_download);
					Integer downloadState;
					// Locked because the service callback may write the map at the same time.
					synchronized (mDownloadStateMap) {
						downloadState = mDownloadStateMap.get(entry.getUrl());
					}
					if (downloadState != null) {
						vh.btn_left.setTextColor(android.graphics.Color.WHITE);
						switch (downloadState) {
							case DBHelper.DOWNLOADING:
								vh.btn_left.setText(R.string.pause);
								vh.btn_left.setBackgroundResource(Global.getButtonIdByTextId(R.string.pause));
								vh.btn_left.setTextColor(Global.getTextColorByTextId(R.string.pause));
								break;
							case DBHelper.DOWNLOADED:
								vh.btn_left.setText(R.string.install);
								vh.btn_left.setBackgroundResource(Global.getButtonIdByTextId(R.string.install));
								vh.btn_left.setTextColor(Global.getTextColorByTextId(R.string.install));
								break;
							case DBHelper.DOWNLOADPAUSE:
								vh.btn_left.setText(R.string.resume);
								vh.btn_left.setBackgroundResource(Global.getButtonIdByTextId(R.string.resume));
								vh.btn_left.setTextColor(Global.getTextColorByTextId(R.string.resume));
								break;
							case DBHelper.DOWNLOADFAILED:
								vh.btn_left.setText(R.string.restart);
								vh.btn_left.setBackgroundResource(Global.getButtonIdByTextId(R.string.restart));
								vh.btn_left.setTextColor(Global.getTextColorByTextId(R.string.restart));
								break;
							// Out of memory is treated like a failure, offering a restart.
							case DBHelper.DOWNLOADNOMEM:
								vh.btn_left.setText(R.string.restart);
								vh.btn_left.setBackgroundResource(Global.getButtonIdByTextId(R.string.restart));
								vh.btn_left.setTextColor(Global.getTextColorByTextId(R.string.restart));
								break;
							case DBHelper.DOWNLOADINSTALLED:
								vh.btn_left.setText(R.string.run);
								vh.btn_left.setBackgroundResource(Global.getButtonIdByTextId(R.string.run));
								vh.btn_left.setTextColor(Global.getTextColorByTextId(R.string.run));
								break;
							default:
								break;
						}
					} else if (Utilities.isPackageInstalled(entry.getPackage())) {
						vh.btn_left.setText(R.string.run);
						vh.btn_left.setBackgroundResource(Global.getButtonIdByTextId(R.string.run));
						vh.btn_left.setTextColor(Global.getTextColorByTextId(R.string.run));
						synchronized (mDownloadStateMap) {
							// Caches the installed state so later redraws skip the package check.
							mDownloadStateMap.put(entry.getUrl(), DBHelper.DOWNLOADINSTALLED);
						}
					}
				}
			} else if (object instanceof String) {
				// Date header rows are drawn by GameHistoryActivity.getDateView, which may reuse
				// convertView.
				convertView = GameHistoryActivity.getDateView(GameTopicActivity.this, convertView, (String) object);
			}

			return convertView;
		}
	}

	/**
	 * Holds a row's child views so findViewById runs once per inflated row.
	 */
	private static final class DownloadItemViewHolder {
		ImageView im_icon;
		TextView tv_title;
		TextView tv_detail;
		Button btn_left;
		ImageView im_divider;
	}

	private OnClickListener mDownloadItemListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			if (position < 0 || position > mTopicItems.size()) {
				return;
			}
			Object object = mTopicItems.get(position);
			if (object instanceof GameInfo) {
				GameInfo entry = (GameInfo) object;
				// States: 0 downloading, 1 downloaded, 2 paused, 3/4 failed, 5 installed, 6 not downloaded
				int state = DBHelper.DOWNLOADREMOVE;
				synchronized (mDownloadStateMap) {
					if (mDownloadStateMap.containsKey(entry.getUrl())) {
						state = mDownloadStateMap.get(entry.getUrl());
					}
				}
				String toast;
				// Stays -1 when the click needs no service operation (new download, run, no
				// network), so the send at the end is skipped.
				int msg = -1;

				if (v.getId() == R.id.btn_left) {
					if (state == DBHelper.DOWNLOADREMOVE) {
						if (noNetworkShown()) {
							return;
						} else {
							Utilities.downloadApk(mService, GameTopicActivity.this, entry, true);
						}
					} else if (state == DBHelper.DOWNLOADING) {
						msg = DownloadService.MSG_PAUSE_DOWNLOAD;
						toast = getString(R.string.pause) + entry.getName();
						Utilities.toast(toast);
					} else if (state == DBHelper.DOWNLOADPAUSE) {
						if (noNetworkShown()) {
							return;
						} else {
							msg = DownloadService.MSG_CONTINUE_DOWNLOAD;
							toast = getString(R.string.resume) + entry.getName();
							Utilities.toast(toast);
						}
					} else if (state == DBHelper.DOWNLOADFAILED || state == DBHelper.DOWNLOADNOMEM) {
						if (noNetworkShown()) {
							return;
						} else {
							msg = DownloadService.MSG_CONTINUE_DOWNLOAD;
							toast = getString(R.string.restart) + entry.getName();
							Utilities.toast(toast);
						}
					} else if (state == DBHelper.DOWNLOADED) {
						// A finished download is installed through the service; an installed game
						// is launched directly below.
						msg = DownloadService.MSG_INSTALL_APK;
					} else if (state == DBHelper.DOWNLOADINSTALLED) {
						Utilities.startApk(entry.getPackage());
					}
				}
				// Nothing is sent until the service has connected.
				if (msg > 0 && mService != null) {
					try {
						mService.downloadOperation(entry.getUrl(), msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	@Override
	public void onCloudEvent(CloudEvent event) {
		// Replies that arrive after onDestroy are dropped, because the lists have been cleared.
		if (mDestroyed) {
			return;
		}

		switch (event.id) {
		case CloudEvent.EV_GET_GAMETOPIC:
			if (!event.failed) {
				final GameTopicInfo topicInfo = (GameTopicInfo) event.data;
				// The topic description from the reply replaces the one passed in the intent.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						TextViewMultilineEllipse tvMultiline = (TextViewMultilineEllipse) findViewById(R.id.tv_desc);
						tvMultiline.setText(topicInfo.getDesc());
					}
				});

				List<GameInfo> gameList = topicInfo.getGameInfos();
				// A retry sets this flag so the fresh reply replaces the old rows and resets the
				// page offset.
				if (mIsOutOfDate) {
					mIsOutOfDate = false;
					mTopicItems.clear();
					mGameCount = 0;
				}
				addListItems(gameList);
				// More pages are offered until the games held reach the reported total or a page
				// comes back empty.
				mMore = !(mGameCount >= topicInfo.getTotalCount() || gameList.size() <= 0);
				onLoad();
			} else {
				onLoad();
				// A failed request ends the pull spinners and shows the network error view.
				errNetworkShown();
			}
			mLoading = false;
			break;
		}
		// Runs for every event id, so any event hides the progress panel.
		stopLoading();
	}

	private void onLoad() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Both spinners stop, and load more is offered only while mMore is true.
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setRefreshTime("刚刚");
				mListView.setPullLoadEnable(mMore);
			}
		});
	}

	@Override
	public void onRefresh() {
		// A refresh just loads the next page.
		onLoadMore();
	}

	@Override
	public void onLoadMore() {
		if (noNetworkShown()) {
			onLoad();
		} else {
			// After the 100 ms delay the mLoading check drops overlapping requests. Example: with
			// 25 games held, the request is start 25, count 25.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!mLoading) {
						mLoading = true;
						getTopicItems(mGameCount, TOPICCOUNT);
					}
				}
			}, 100);
		}

	}

	public void stopLoading() {
		// Wrapped in runOnUiThread so event code can call it from any thread.
		runOnUiThread(new Runnable() {
			public void run() {
				mProgressPanel.setVisibility(View.INVISIBLE);
			}
		});
	}

	public void startLoading() {
		runOnUiThread(new Runnable() {
			public void run() {
				mProgressPanel.setVisibility(View.VISIBLE);
			}
		});
	}

}
