/*
 * Shows games grouped under date header rows by their put date, and lets each row start, pause,
 * resume, install or run its game's download. The list mixes yyyyMMdd strings, used as headers,
 * with the GameInfo entries that follow them. It comes from DataCache or from CloudApi requests
 * for ranges that step back in time, and those replies arrive through onCloudEvent. Download state
 * per URL is read from the database and kept current by a callback registered with the bound
 * DownloadService. Icons arrive later through a broadcast that is matched to the ImageView waiting
 * for them.
 */
package cn.ixvivex;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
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
import cn.ixvivex.model.internal.GameInfoHistroyList;
import cn.ixvivex.util.ApiCache;
import cn.ixvivex.util.BitmapUtil;
import cn.ixvivex.util.DataCache;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import me.maxwin.view.XListView;

public class GameHistoryActivity extends GameBaseActivity implements XListView.IXListViewListener, ServiceConnection,
		View.OnClickListener, CloudEventListener, AdapterView.OnItemClickListener {
	/**
	 * Set in onDestroy so that cloud events arriving after teardown are ignored instead of
	 * touching cleared lists.
	 */
	private boolean mDestroyed = false;

	private IDownloadService mService;

	/**
	 * Database access used only by updateFileInfoStatus to read the stored download records.
	 */
	private DBHelperUtil mdbHelperUtil;

	/**
	 * Icon bitmaps keyed by image id, filled through Utilities.getImage and recycled all at once
	 * in releaseBitmaps.
	 */
	private HashMap<String, Bitmap> mIcons;

	/**
	 * Image id to the ImageView still waiting for that icon; weak so a discarded row view can be
	 * collected.
	 */
	private HashMap<String, WeakReference<ImageView>> mImageViewsRef;

	private DownloadResultAdapter mAdapter;

	private XListView mListView;

	/**
	 * Download URL to DBHelper state. It is touched from the service callback and from the UI
	 * thread, so every access outside init is synchronized on the map.
	 */
	private HashMap<String, Integer> mDownloadStateMap;

	private Handler mHandler;

	/**
	 * Calendar the last request was built from; on failure mEndCal is reset to it so the next load
	 * retries the same range.
	 */
	private Calendar mStartCal;

	/**
	 * Earliest day of the last request or of the cached list; the next load-more continues
	 * backward from here.
	 */
	private Calendar mEndCal;

	/**
	 * Server flag saying older entries exist; onLoad uses it to enable pull-to-load.
	 */
	private boolean mMore = true;
	/**
	 * True while a stale-cache request is pending; its reply replaces the list instead of
	 * appending.
	 */
	private boolean mIsOutOfDate = false;
	/**
	 * Blocks a second request while one is in flight; cleared when any history reply arrives.
	 */
	private boolean mLoading = false;

	/**
	 * Working list of header strings and GameInfo entries, edited as replies arrive.
	 */
	private LinkedList<Object> mHistoryItems;
	/**
	 * Snapshot the adapter and click handlers read; it is only rebuilt from mHistoryItems inside
	 * posted UI-thread runnables, so the adapter never sees a list mid-edit.
	 */
	private LinkedList<Object> mHistoryItemsCopy;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.7youxi.IMAGE_DOWNLOADED".equals(action)) {
				String id = intent.getStringExtra("image_id");
				// The receiver acts only for ids this screen has asked for through its icon cache.
				if (mIcons.containsKey(id)) {
					WeakReference<ImageView> imageViewReference = mImageViewsRef.get(id);
					if (imageViewReference != null) {
						ImageView imageView = imageViewReference.get();
						if (imageView != null) {
							// A recycled row view may now show another game, so the id of the game
							// in its tag must still match the broadcast id before the bitmap is
							// set.
							String oldIconUrl = ((GameInfo) imageView.getTag()).getIconUrl();
							String oldId = Utilities.getImageId("gii_", oldIconUrl);

							if (oldId.equals(id)) {
								Bitmap bitmap = Utilities.getImageById(mIcons, false, id, oldIconUrl);
								// Same conversion getView applies, so late icons look like cached
								// ones.
								bitmap = BitmapUtil.convertBitmap(bitmap, 10F);
								imageView.setImageBitmap(bitmap);
							}
						}
					}
				}

				return;
			}
		}
	};

	private IDownloadCallback mCallback = new IDownloadCallback.Stub() {

		@Override
		public void downloadNotify(String url, int fileSize, int complete, int state) throws RemoteException {
			// The callback may run off the UI thread, hence the lock and the posted adapter
			// refresh.
			synchronized (mDownloadStateMap) {
				boolean refreshStatus = false;
				// A known URL only needs its state replaced. An unknown URL or a removal reloads
				// the whole map from the database, so new and deleted downloads are picked up too.
				if (mDownloadStateMap.containsKey(url) && state != DBHelper.DOWNLOADREMOVE) {
					int oldState = mDownloadStateMap.get(url);
					if (oldState != state) {
						mDownloadStateMap.put(url, state);
					}

					refreshStatus = false;
				} else {
					updateFileInfoStatus();
					refreshStatus = true;
				}

				if (refreshStatus) {
					// Both paths redraw the list on the UI thread so the buttons show the new
					// state.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mAdapter.notifyDataSetChanged();
						}
					});
				} else {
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

	private View.OnClickListener mDownloadItemListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the row position set in getView, an index into mHistoryItemsCopy.
			int index = (Integer) v.getTag();

			if (index >= 0 && index <= mHistoryItemsCopy.size()) {
				Object object = mHistoryItemsCopy.get(index);
				if (object instanceof GameInfo) {
					GameInfo entry = (GameInfo) object;
					// A URL with no record counts as not downloaded, so the left button starts a
					// new download.
					int state = DBHelper.DOWNLOADREMOVE;
					synchronized (mDownloadStateMap) {
						if (mDownloadStateMap.containsKey(entry.getUrl())) {
							state = mDownloadStateMap.get(entry.getUrl());
						}
					}
					// Stays -1 for the start and run cases, which are handled directly; only
					// pause, continue and install are sent to the service.
					int msg = -1;
					if (v.getId() == R.id.btn_left) {
						if (state == DBHelper.DOWNLOADREMOVE) {
							if (noNetworkShown()) {
								return;
							}
							Utilities.downloadApk(mService, GameHistoryActivity.this, entry, true);
						} else if (state == DBHelper.DOWNLOADING) {
							msg = DownloadService.MSG_PAUSE_DOWNLOAD;
							String toast = getString(R.string.pause) + entry.getName();
							Utilities.toast(toast);
						} else if (state == DBHelper.DOWNLOADPAUSE) {
							if (noNetworkShown()) {
								return;
							}
							msg = DownloadService.MSG_CONTINUE_DOWNLOAD;
							String toast = getString(R.string.resume) + entry.getName();
							Utilities.toast(toast);
						} else if (state == DBHelper.DOWNLOADFAILED || state == DBHelper.DOWNLOADNOMEM) {
							if (noNetworkShown()) {
								return;
							}
							msg = DownloadService.MSG_CONTINUE_DOWNLOAD;
							String toast = getString(R.string.restart) + entry.getName();
							Utilities.toast(toast);
						} else if (state == DBHelper.DOWNLOADED) {
							msg = DownloadService.MSG_INSTALL_APK;
						} else if (state == DBHelper.DOWNLOADINSTALLED) {
							Utilities.startApk(entry.getPackage());
						}
					}

					if (msg > 0) {
						// Before the service is bound, or after it disconnects, the operation is
						// dropped.
						if (mService != null) {
							try {
								mService.downloadOperation(entry.getUrl(), msg);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_game_history);

		init();
		initViews();
		// The loading indicator is stopped later, by getData when the cache is current or by
		// onCloudEvent.
		Game7.getInstance().startLoading();
	}

	void getData() {
		if (DataCache.sHistoryListItems != null && DataCache.sHistoryListItems.size() > 0) {
			// A copy: the cache keeps its items when this screen clears its own list.
			mHistoryItems.addAll(DataCache.sHistoryListItems);
		} else {
			LinkedList<Object> list = DataCache.loadHistory();
			if (list != null) {
				mHistoryItems.addAll(list);
			}
		}

		// Cached items are shown at once; a stale cache still triggers a fresh request below.
		if (mHistoryItems != null && mHistoryItems.size() > 0) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mHistoryItemsCopy.clear();
					mHistoryItemsCopy.addAll(mHistoryItems);

					mAdapter.notifyDataSetChanged();
					onLoad();
				}
			});
		}

		// A stale cache asks for the two days before the current date, also on a retry after
		// loads have moved mEndCal back. mIsOutOfDate makes the reply replace the list instead of
		// being appended to it.
		if (DataCache.isHistoryOutOfDate()) {
			getHistoryList(Calendar.getInstance(), 2);
			mIsOutOfDate = true;
		} else if (mHistoryItems != null && mHistoryItems.size() > 0) {
			// For a current cache the next load-more starts from the put date of the last entry.
			// idate / 10000 is the year, the middle two digits are the month and the last two are
			// the day; Calendar months count from zero, hence month - 1.
			Object object = mHistoryItems.getLast();
			if (object instanceof GameInfo) {
				int idate = ((GameInfo) object).getPutDate();
				int year = idate / 10000;
				int month = (idate % 10000) / 100;
				int day = idate % 100;

				mEndCal.set(year, month - 1, day);
			}
			Game7.getInstance().stopLoading();
		}
	}

	@Override
	protected void onDestroy() {
		// Removing the listener and setting mDestroyed come first so that no reply refills the
		// lists being cleared.
		CloudEventDispatcher.getInstance().remove(this);
		mDestroyed = true;
		mHistoryItems.clear();
		mImageViewsRef.clear();
		mHistoryItemsCopy.clear();
		mDownloadStateMap.clear();
		mListView.setAdapter(null);
		if (mService != null) {
			try {
				mService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
			}
		}
		// The service was bound through the application context in onPostCreate, so it must be
		// unbound through the same context.
		getApplicationContext().unbindService(this);
		unregisterReceiver(mReceiver);

		// Bitmaps are recycled only after the adapter has been detached from the list.
		releaseBitmaps();

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
	};

	private void releaseBitmaps() {
		// Recycles every cached bitmap not yet recycled, then empties the map.
		for (Bitmap bitmap : mIcons.values()) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		mIcons.clear();
		return;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		DownloadService.startService(this);
		// Binding starts here, after onCreate has built the maps and views that onServiceConnected
		// and the callback use.
		getApplicationContext().bindService(new Intent(this, DownloadService.class), this, Context.BIND_AUTO_CREATE);

		// Posted so that getData runs on the main thread after creation has finished; mHandler is
		// created in initViews.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				getData();
			}
		});
	}

	private void addListItems(List<GameInfo> gameList) {
		// Starting at 0 makes the first entry always get a header. gameList must be sorted by put
		// date. For dates A, A, B this appends "A", g1, g2, "B", g3.
		int idate = 0;
		for (GameInfo info : gameList) {
			if (idate != info.getPutDate()) {
				idate = info.getPutDate();
				mHistoryItems.add(Integer.toString(idate));
			}

			mHistoryItems.add(info);
		}

		// The adapter's snapshot is rebuilt on the main thread through the handler.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mHistoryItemsCopy.clear();
				mHistoryItemsCopy.addAll(mHistoryItems);

				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IDownloadService.Stub.asInterface(service);
		try {
			// Registers the callback so that downloadNotify receives state changes for this
			// screen.
			mService.registerCallback(mCallback);
		} catch (RemoteException e) {
			// There is nothing special we need to do if the service
			// has crashed.
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		try {
			mService.unregisterCallback(mCallback);
		} catch (RemoteException e) {

		}

		// From here on, download button operations are dropped until the service reconnects.
		mService = null;
	}

	private void init() {
		CloudEventDispatcher.getInstance().add(this);

		mdbHelperUtil = new DBHelperUtil(getApplicationContext());
		mIcons = new HashMap<String, Bitmap>();
		mImageViewsRef = new HashMap<String, WeakReference<ImageView>>();
		mDownloadStateMap = new HashMap<String, Integer>();

		IntentFilter filter = new IntentFilter("com.7youxi.IMAGE_DOWNLOADED");
		registerReceiver(mReceiver, filter);

		mHistoryItems = new LinkedList<Object>();

		mHistoryItemsCopy = new LinkedList<Object>();
		mStartCal = Calendar.getInstance();
		mEndCal = Calendar.getInstance();

		// Reads the initial download states before the first rows are drawn; mdbHelperUtil must
		// already exist.
		updateFileInfoStatus();
	}

	@Override
	public void initViews() {
		super.initViews();
		mAdapter = new DownloadResultAdapter();
		mListView = (XListView) findViewById(R.id.xListView);
		// Pull-to-refresh stays off; pull-to-load is enabled by onLoad once mMore is known.
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(false);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setShowBackground(true);
		mHandler = new Handler();

		View back = findViewById(R.id.back);
		back.setOnClickListener(this);

		clearQueueNotification();
	}

	@Override
	public boolean hasCache() {
		return mHistoryItems != null && mHistoryItems.size() > 0;
	}

	private void clearQueueNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification posted under the id
		// R.layout.notification_download_queue_complete.
		notificationManager.cancel(R.layout.notification_download_queue_complete);
	}

	private void updateFileInfoStatus() {
		List<FileInfo> results = mdbHelperUtil.getCacheLoadInfo();
		// The map is rebuilt from scratch, so states for removed records do not linger.
		mDownloadStateMap.clear();
		for (FileInfo info : results) {
			mDownloadStateMap.put(info.getUrl(), info.getState());
		}
	}

	private void getHistoryList(Calendar cal, int days) {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

		// Keeps the untouched start point before cal is moved back one day. When mEndCal is passed
		// in, it is altered here and then replaced below.
		mStartCal = (Calendar) cal.clone();
		cal.add(Calendar.DATE, -1);

		Calendar startCal = (Calendar) cal.clone();
		Calendar endCal = (Calendar) cal.clone();
		// With days = 2 the request runs from three days before cal to one day before it. mEndCal
		// becomes that first day, so the next call asks for the range just before it without
		// overlap.
		startCal.add(Calendar.DATE, -days);

		mEndCal = startCal;
		CloudApi.getGameInfoHistoryList(df.format(startCal.getTime()), df.format(endCal.getTime()));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Position 0 is skipped and the others map to index position - 1; date header rows are
		// ignored.
		if (position <= mHistoryItemsCopy.size() && position > 0) {
			Object obj = mHistoryItemsCopy.get(position - 1);
			if (obj != null && !(obj instanceof String)) {
				if (obj instanceof GameInfo) {
					GameInfo entry = (GameInfo) obj;
					int gameId = entry.getGameId();
					CloudApi.recordTracing("history", "", Integer.toString(gameId));
					Utilities.startGameDetailInfoActivity(this, gameId);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Tapping the no-network image retries, but only when no request is already running.
		if (v == mNoNetworkImage) {
			if (mLoading) {
				return;
			}

			Game7.getInstance().startLoading();
			if (noNetworkShown()) {
				// Still offline: the loading indicator is hidden again after 500 ms.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mLoading = false;
						Game7.getInstance().stopLoading();
					}
				}, 500);
			} else {
				mLoading = true;
				Global.abortAllImageDownloading();

				// Marking the cache stale makes getData request the days before today, and that
				// reply replaces whatever the list shows meanwhile.
				DataCache.setHistoryOutOfDate();
				ApiCache.clearCache();
				getData();
			}
		} else if (v.getId() == R.id.back) {
			finish();
		}
	}

	@Override
	public void onCloudEvent(CloudEvent e) {
		if (mDestroyed) {
			return;
		}

		switch (e.id) {
		case CloudEvent.EV_GET_GAMEHISTORY:
			if (!e.failed) {
				GameInfoHistroyList list = (GameInfoHistroyList) e.data;

				mMore = list.isMore();

				List<GameInfo> gameList = list.getGameInfos();

				// addListItems needs entries ordered by put date so that each date gets a single
				// header run.
				Collections.sort(gameList, GameInfo.sPutDateComparator);
				if (mIsOutOfDate) {
					mIsOutOfDate = false;
					mHistoryItems.clear();
				}
				addListItems(gameList);
				// The cache gets its own list, so later clears of mHistoryItems leave it intact.
				DataCache.sHistoryListItems = new LinkedList<Object>(mHistoryItems);
				onLoad();
			} else {
				onLoad();
				errNetworkShown();
				// Restores mEndCal to the calendar the failed request started from, so the next
				// load asks for the same days again.
				mEndCal = (Calendar) mStartCal.clone();
			}

			mLoading = false;
			break;
		default:
			break;
		}

		// Runs for every event id, not only history replies.
		Game7.getInstance().stopLoading();
	}

	private void onLoad() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Ends both XListView indicators and allows further loading only while the server
				// reports more entries.
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setRefreshTime("\u521a\u521a");
				mListView.setPullLoadEnable(mMore);
			}
		});
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh is disabled in initViews; any refresh simply loads older entries.
		onLoadMore();
	}

	@Override
	public void onLoadMore() {
		if (noNetworkShown()) {
			onLoad();
		} else {
			// The mLoading check inside the delayed runnable keeps repeated triggers from sending
			// overlapping requests.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (!mLoading) {
						mLoading = true;
						getHistoryList(mEndCal, 2);
					}
				}
			}, 100);
		}
	}

	private static final class DownloadItemViewHolder {
		ImageView im_icon;
		TextView tv_title;
		TextView tv_detail;
		Button btn_left;
		ImageView im_divider;
	}

	/**
	 * A date header row (list_item_history_date) for a yyyyMMdd string; the topic page draws its
	 * headers with it too.
	 */
	static View getDateView(Context context, View convertView, String dateString) {
		// A view is reused only when it already holds a date header holder, because game rows
		// carry a different holder.
		if (convertView == null || !(convertView.getTag() instanceof DownloadSubtitleViewHolder)) {
			LayoutInflater inflater = LayoutInflater.from(context);
			int contentViewId = R.layout.list_item_history_date;

			convertView = inflater.inflate(contentViewId, null);
			DownloadSubtitleViewHolder vh = new DownloadSubtitleViewHolder();

			vh.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			vh.tv_week = (TextView) convertView.findViewById(R.id.tv_week);
			vh.tv_month = (TextView) convertView.findViewById(R.id.tv_month);

			convertView.setTag(vh);
		}

		DownloadSubtitleViewHolder vh = (DownloadSubtitleViewHolder) convertView.getTag();
		// Only an eight-character yyyyMMdd string is shown; any other length leaves the view's
		// previous contents.
		if (dateString.length() == 8) {
			vh.tv_date.setText(dateString.substring(6, 8));
			vh.tv_month.setText(dateString.substring(0, 4) + "/" + dateString.substring(4, 6));
			Calendar cal = Calendar.getInstance();
			int year = Integer.parseInt(dateString.substring(0, 4));
			int month = Integer.parseInt(dateString.substring(4, 6));
			int day = Integer.parseInt(dateString.substring(6, 8));
			cal.set(year, month - 1, day);
			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so weekIndex is 0 to 6 and
			// sCalWeek and sCalColor need seven entries each.
			int weekIndex = cal.get(Calendar.DAY_OF_WEEK);
			weekIndex--;
			vh.tv_week.setText(Global.sCalWeek[weekIndex]);
			convertView.setBackgroundColor(Global.sCalColor[weekIndex]);
		}
		return convertView;
	}

	private static final class DownloadSubtitleViewHolder {
		TextView tv_date;
		TextView tv_week;
		TextView tv_month;
	}

	private class DownloadResultAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mHistoryItemsCopy == null ? 0 : mHistoryItemsCopy.size();
		}

		@Override
		public Object getItem(int position) {
			return (mHistoryItemsCopy != null && mHistoryItemsCopy.size() > position) ? mHistoryItemsCopy.get(position)
					: null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object object = getItem(position);
			// Used to hide the divider when the next row is a date header.
			Object objectNext = getItem(position + 1);
			if (object instanceof String) {
				convertView = getDateView(GameHistoryActivity.this, convertView, (String) object);
			} else if (object instanceof GameInfo) {
				GameInfo entry = (GameInfo) getItem(position);
				if (convertView == null || !(convertView.getTag() instanceof DownloadItemViewHolder)) {
					LayoutInflater inflater = LayoutInflater.from(GameHistoryActivity.this);
					int contentViewId = R.layout.list_item_history_native;

					convertView = inflater.inflate(contentViewId, null);

					DownloadItemViewHolder vh = new DownloadItemViewHolder();
					vh.im_icon = (ImageView) convertView.findViewById(R.id.iv_gameicon);
					vh.btn_left = (Button) convertView.findViewById(R.id.btn_left);
					vh.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
					vh.tv_detail = (TextView) convertView.findViewById(R.id.tv_detail);
					vh.im_divider = (ImageView) convertView.findViewById(R.id.iv_divider);

					convertView.setTag(vh);
				}
				DownloadItemViewHolder vh = (DownloadItemViewHolder) convertView.getTag();
				// When no bitmap comes back, the row shows a placeholder and waits for the image
				// broadcast.
				Bitmap bitmap = Utilities.getImage(mIcons, false, "gii_", entry.getIconUrl());

				if (bitmap != null) {
					bitmap = BitmapUtil.convertBitmap(bitmap, 10F);
					vh.im_icon.setImageBitmap(bitmap);
					// A late broadcast for the game this view showed before no longer matches it.
					vh.im_icon.setTag(entry);
				} else {
					vh.im_icon.setImageResource(R.drawable.icon_small);
					String id = Utilities.getImageId("gii_", entry.getIconUrl());
					// A recycled view first drops the registration under its previous icon id,
					// then registers under the new one.
					if (vh.im_icon.getTag() != null) {
						String oldIconUrl = ((GameInfo) vh.im_icon.getTag()).getIconUrl();
						String oldId = Utilities.getImageId("gii_", oldIconUrl);
						mImageViewsRef.remove(oldId);
					}
					mImageViewsRef.put(id, new WeakReference<ImageView>(vh.im_icon));
					vh.im_icon.setTag(entry);
				}

				vh.btn_left.setOnClickListener(mDownloadItemListener);
				// mDownloadItemListener reads this position to find the entry in
				// mHistoryItemsCopy.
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

					// Recycled views may carry another game's button style, so the plain download
					// look is set first and overridden below by any recorded state.
					vh.tv_detail.setTextColor(0xFF7D7D7D);
					vh.btn_left.setText(R.string.download);
					vh.btn_left.setTextColor(0xFF666666);
					vh.btn_left.setBackgroundResource(R.drawable.btn_download);

					Integer downloadState;
					synchronized (mDownloadStateMap) {
						downloadState = mDownloadStateMap.get(entry.getUrl());
					}
					if (downloadState != null) {
						vh.btn_left.setTextColor(Color.WHITE);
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
					} else {
						// With no download record, an installed package gets the run button, and
						// its URL is recorded as installed so that a click launches it.
						if (Utilities.isPackageInstalled(entry.getPackage())) {
							vh.btn_left.setText(R.string.run);
							vh.btn_left.setBackgroundResource(Global.getButtonIdByTextId(R.string.run));
							vh.btn_left.setTextColor(Global.getTextColorByTextId(R.string.run));
							synchronized (mDownloadStateMap) {
								mDownloadStateMap.put(entry.getUrl(), DBHelper.DOWNLOADINSTALLED);
							}
						}
					}
				}
			}

			return convertView;
		}
	}
}
