/*
 * Shows a paged list of games, each with an icon and a download button whose label follows that
 * game's download state, and drives downloads through a bound DownloadService. onPostCreate runs
 * init, then initViews, then the first getData, so the maps, lists and receiver exist before any
 * row or callback uses them. mItems holds the merged games without duplicates; the adapter reads
 * only mItemsCopy, which is refilled on the UI thread after each change. mDownloadStateMap, keyed
 * by download URL, is seeded from the database and kept current by the service callback, while
 * mReceiver uses mIcons and mImageViewsRef to fill in icons that arrive late.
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
import cn.ixvivex.util.ApiCache;
import cn.ixvivex.util.BitmapUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import me.maxwin.view.XListView;

public abstract class GameBaseListActivity extends GameBaseActivity
		implements XListView.IXListViewListener, ServiceConnection, View.OnClickListener,
		CloudEventListener, AdapterView.OnItemClickListener {
	/**
	 * Holds a row's child views in the row's tag, so each inflated view is searched only once;
	 * getView inflates a fresh view when a recycled one carries a different tag type.
	 */
	static final class DownloadItemViewHolder {
		Button btn_left;
		TextView tv_title;
		TextView tv_detail;
		ImageView im_icon;
		ImageView im_divider;
		View layout_moreinfo;
		ImageView im_more_left;
		ImageView im_more_right;
	}

	/**
	 * Reads mItemsCopy, which changes only inside UI-thread runnables, rather than mItems, which
	 * addListItems changes under its lock.
	 */
	protected class DownloadResultAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mItemsCopy == null ? 0 : mItemsCopy.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null past the end, which getView relies on when it looks at position + 1 for
			// the last row.
			return mItemsCopy != null && mItemsCopy.size() > position ? mItemsCopy
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object obj = getItem(position);
			// A String item directly below hides this row's divider; for the last row this lookup
			// is null and the divider stays visible.
			Object objNext = getItem(position + 1);
			View view = convertView;
			if (obj instanceof GameInfo) {
				final GameInfo gameInfo = (GameInfo) getItem(position);

				if (view == null || !(view.getTag() instanceof DownloadItemViewHolder)) {
					view = LayoutInflater.from(GameBaseListActivity.this).inflate(R.layout.list_item_history_native, null);
					DownloadItemViewHolder vh = new DownloadItemViewHolder();
					vh.im_icon = (ImageView) view.findViewById(R.id.iv_gameicon);
					vh.btn_left = (Button) view.findViewById(R.id.btn_left);					
					vh.tv_title = (TextView) view.findViewById(R.id.tv_title);
					vh.tv_detail = (TextView) view.findViewById(R.id.tv_detail);
					vh.im_divider = (ImageView) view.findViewById(R.id.iv_divider);
					vh.layout_moreinfo = view.findViewById(R.id.layout_moreinfo);
					vh.im_more_left = (ImageView) view.findViewById(R.id.iv_moreinfo_left);
					vh.im_more_right = (ImageView) view.findViewById(R.id.iv_moreinfo_right);
					view.setTag(vh);
				}

				DownloadItemViewHolder vh = (DownloadItemViewHolder) view.getTag();
				
				// Collapsed on every bind because a recycled row may still have it open; both
				// arrows carry the game id for their handlers.
				vh.layout_moreinfo.setVisibility(View.GONE);
				vh.im_more_left.setTag(gameInfo.getGameId());
				vh.im_more_right.setTag(gameInfo.getGameId());

				// Icons come from the mIcons cache; when it has none, the placeholder is shown and
				// the view is registered under the image id so mReceiver can set the bitmap later.
				Bitmap icon = Utilities.getImage(mIcons, false, "gii_",
						gameInfo.getIconUrl());

				if (icon != null) {
					icon = BitmapUtil.convertBitmap(icon, 10);
					vh.im_icon.setImageBitmap(icon);
					// A late broadcast for the game this view showed before no longer matches it.
					vh.im_icon.setTag(gameInfo);
				} else {
					vh.im_icon.setImageResource(R.drawable.icon_small);

					String currentImageId = Utilities.getImageId("gii_",
							gameInfo.getIconUrl());
					// A recycled view's old tag names the image it was waiting for; removing that
					// id stops mReceiver from writing the previous game's icon into it.
					if (vh.im_icon.getTag() != null) {
						String lastImgUrl = ((GameInfo) vh.im_icon.getTag())
								.getIconUrl();
						String lastImageId = Utilities.getImageId("gii_",
								lastImgUrl);
						mImageViewsRef.remove(lastImageId);
					}
					// A weak reference lets a discarded row be collected while its image id is
					// still a key here.
					mImageViewsRef.put(currentImageId, new WeakReference<ImageView>(vh.im_icon));
					vh.im_icon.setTag(gameInfo);
				}

				// The tag is the adapter position, which mDownloadItemListener reads back as an
				// index into mItems.
				vh.btn_left.setOnClickListener(mDownloadItemListener);
				vh.btn_left.setTag(Integer.valueOf(position));
				
				if (objNext != null && objNext instanceof String) {
					vh.im_divider.setVisibility(View.INVISIBLE);
				} else {
					vh.im_divider.setVisibility(View.VISIBLE);
				}
 
				if (gameInfo != null) {
					vh.tv_title.setText(gameInfo.getName());
					vh.tv_detail.setText(gameInfo.getDetail());
					vh.btn_left.setVisibility(View.VISIBLE);
					// Starts from the plain download look; a known state or an installed package
					// below replaces the label, background and colors.
					vh.tv_detail.setTextColor(0xff7d7d7d);
					vh.btn_left.setText(R.string.download);
					vh.btn_left.setTextColor(0xff666666);
					vh.btn_left.setBackgroundResource(R.drawable.btn_download);
					Integer downloadState;
					// Locked because downloadNotify changes this map under the same monitor and
					// posts its redraw with runOnUiThread.
					synchronized (mDownloadStateMap) {
						downloadState = mDownloadStateMap.get(gameInfo.getUrl());
					}
					if (downloadState != null) {
						vh.btn_left.setTextColor(0xffffffff);
						// download states: 0 running, 1 finished, 2 paused, 3/4 to restart, 5 installed
						switch (downloadState) {
							case DBHelper.DOWNLOADED:
								vh.btn_left.setText(R.string.install);
								vh.btn_left.setBackgroundResource(Global.getButtonIdByTextId(R.string.install));
								vh.btn_left.setTextColor(Global.getTextColorByTextId(R.string.install));
								break;
							// Both failure states offer restart; the click handler sends them the
							// same resume operation.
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
							case DBHelper.DOWNLOADING:
								vh.btn_left.setText(R.string.pause);
								vh.btn_left.setBackgroundResource(Global.getButtonIdByTextId(R.string.pause));
								vh.btn_left.setTextColor(Global.getTextColorByTextId(R.string.pause));
								break;
							case DBHelper.DOWNLOADPAUSE:
								vh.btn_left.setText(R.string.resume);
								vh.btn_left.setBackgroundResource(Global.getButtonIdByTextId(R.string.resume));
								vh.btn_left.setTextColor(Global.getTextColorByTextId(R.string.resume));
								break;
							case DBHelper.DOWNLOADINSTALLED:
								vh.btn_left.setText(R.string.run);
								vh.btn_left.setBackgroundResource(Global.getButtonIdByTextId(R.string.run));
								vh.btn_left.setTextColor(Global.getTextColorByTextId(R.string.run));
								break;
						}
					} else if (Utilities.isPackageInstalled(gameInfo
							.getPackage())) {
						// With no recorded download, an installed package still gets a run button,
						// and the installed state is cached so a click launches the app instead of
						// downloading it.
						vh.btn_left.setText(R.string.run);
						vh.btn_left.setBackgroundResource(Global.getButtonIdByTextId(R.string.run));
						vh.btn_left.setTextColor(Global.getTextColorByTextId(R.string.run));
						synchronized (mDownloadStateMap) {
							mDownloadStateMap.put(gameInfo.getUrl(), DBHelper.DOWNLOADINSTALLED);
						}
					}
				}
			}

			return view;
		}

	}

	protected DownloadResultAdapter mAdapter;
	private Handler mHandler;
	protected XListView mListView;
	private View mProgressPanel;
	private HashMap<String, Bitmap> mIcons;
	/**
	 * Download URL to state code, guarded by synchronizing on the map itself.
	 */
	private HashMap<String, Integer> mDownloadStateMap;
	/**
	 * Image id to the row icon waiting for that image.
	 */
	private HashMap<String, WeakReference<ImageView>> mImageViewsRef;
	private IDownloadService mService;
	protected LinkedList<Object> mItems;
	protected LinkedList<Object> mItemsCopy;
	protected DBHelperUtil mdbHelperUtil;
	/**
	 * Page size for every getItems call.
	 */
	final private int LISTCOUNT = 25;
	private boolean mDestroyed = false;
	/**
	 * Whether another page may exist; onLoad turns it into the pull-to-load switch.
	 */
	private boolean mMore = true;
	/**
	 * Blocks a second fetch while one is pending; within this class it is cleared only by the
	 * no-network retry path.
	 */
	protected boolean mLoading = false;
	/**
	 * Subclasses set this to false before onPostCreate to skip the automatic first load.
	 */
	protected boolean mGetDataOnPostCreate = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title feature must be requested before content is set, so this runs ahead of any
		// setContentView in a subclass's onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Always the first page: offset 0, up to 25 items.
	 */
	void getData() {
		getItems(0, LISTCOUNT);
	}

	@Override
	protected void onDestroy() {

		CloudEventDispatcher.getInstance().remove(this);
		mDestroyed = true;
		mItems.clear();
		mItemsCopy.clear();
		mImageViewsRef.clear();
		mDownloadStateMap.clear();
		// Detaching the adapter before releaseBitmaps keeps rows from drawing recycled bitmaps.
		mListView.setAdapter(null);
		if (mService != null) {
			try {
				mService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
			}
		}
		// Binding was made on the application context in onPostCreate, so it is undone on the same
		// context.
		getApplicationContext().unbindService(this);
		unregisterReceiver(mReceiver);
		releaseBitmaps();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Recycles each cached icon once, skipping ones already recycled, then empties the cache.
	 */
	private void releaseBitmaps() {
		for (Bitmap bitmap : mIcons.values()) {
			if (bitmap != null && !bitmap.isRecycled())
				bitmap.recycle();
		}
		mIcons.clear();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		init();
		initViews();
		// init must precede initViews: the adapter created there reads the lists and maps that
		// init allocates.
		startLoading();
		// Started first so the service keeps running beyond this binding; the bind then delivers
		// the handle to onServiceConnected.
		DownloadService.startService(this);
		getApplicationContext().bindService(
				new Intent(this, DownloadService.class), this, Context.BIND_AUTO_CREATE);
		if (mGetDataOnPostCreate) {
			// Posted so the first fetch runs after onPostCreate returns and the list is in place.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					getData();
				}
			});
		}
	}

	/**
	 * Clears both lists and notifies in one UI-thread step, so the adapter's count and its data
	 * change together.
	 */
	public void clearListItems() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mItemsCopy.clear();
				mItems.clear();
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Appends only games whose id is not already in mItems, by a linear scan per new game; e.g.
	 * adding ids 3 and 4 to a list holding 1, 2, 3 adds only 4 and returns 1. The cast requires
	 * mItems to hold only GameInfo.
	 */
	private int addListItems(List<GameInfo> itemList) {
		int addItemCount = 0;
		synchronized (mItems) {
			for (GameInfo gameInfo : itemList) {
				boolean isDup = false;
				for (Object object : mItems) {
					if (gameInfo.getGameId() == ((GameInfo) object).getGameId()) {
						isDup = true;
						break;
					}
				}

				if (!isDup) {
					mItems.add(gameInfo);
					addItemCount++;
				}
			}
		}

		// The copy runs later on the UI thread, so the returned count is known before the new rows
		// appear.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mItemsCopy.clear();
				mItemsCopy.addAll(mItems);
				mAdapter.notifyDataSetChanged();
			}
		});

		return addItemCount;
	}

	/**
	 * When an icon arrives, finds the view waiting on that image id and sets the bitmap only if
	 * the view's current game still maps to that id, since a recycled view may now show another
	 * game.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.7youxi.IMAGE_DOWNLOADED".equals(action)) {
				String id = intent.getStringExtra("image_id");
				// Ids absent from mIcons are ignored.
				if (mIcons.containsKey(id)) {
					WeakReference<ImageView> ref = mImageViewsRef.get(id);
					if (ref != null) {
						ImageView iv = ref.get();
						if (iv != null) {
							GameInfo gii = (GameInfo) iv.getTag();
							String iconUrl = gii.getIconUrl();
							String iconId = Utilities.getImageId("gii_", iconUrl);
							if (iconId.equals(id)) {
								Bitmap icon = Utilities.getImageById(mIcons, false, id, iconUrl);
								icon = BitmapUtil.convertBitmap(icon, 10);
								iv.setImageBitmap(icon);
							}
						}
					}
				}
			}
		}
	};

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// Registering here means downloadNotify starts only once the binding exists; onDestroy and
		// onServiceDisconnected unregister.
		mService = IDownloadService.Stub.asInterface(service);
		try {
			mService.registerCallback(mCallback);
		} catch (RemoteException e) {
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		try {
			mService.unregisterCallback(mCallback);
		} catch (RemoteException e) {
		}
		mService = null;
	}

	/**
	 * Allocates the collections, receiver and dispatcher entry that every later step uses.
	 */
	protected void init() {
		CloudEventDispatcher.getInstance().add(this);
		mdbHelperUtil = new DBHelperUtil(getApplicationContext());
		mIcons = new HashMap<String, Bitmap>();
		mImageViewsRef = new HashMap<String, WeakReference<ImageView>>();
		mDownloadStateMap = new HashMap<String, Integer>();
		IntentFilter filter = new IntentFilter("com.7youxi.IMAGE_DOWNLOADED");
		registerReceiver(mReceiver, filter);
		mItems = new LinkedList<Object>();
		mItemsCopy = new LinkedList<Object>();

		// Seeds the state map from the database so the first rows already show stored download
		// states.
		updateFileInfoStatus();
	}

	@Override
	public void initViews() {
		super.initViews();
		mAdapter = new DownloadResultAdapter();
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(false);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setShowBackground(false);
		mHandler = new Handler();
		mProgressPanel = findViewById(R.id.progress_panel);
	}

	@Override
	public boolean hasCache() {
		// True once at least one game is listed.
		return mItems != null && mItems.size() > 0;
	}

	/**
	 * For a URL already in the map it only stores the new state; for an unknown URL or a removal
	 * it reloads the whole map from the database, since the entry may be new or gone. Either way
	 * the list is redrawn on the UI thread.
	 */
	private IDownloadCallback mCallback = new IDownloadCallback.Stub()
	{
		@Override
		public void downloadNotify(String url, int fileSize,
				int completeSize, int state) throws RemoteException {
			synchronized (mDownloadStateMap) {
				// unknown url or state 6 (no longer downloading): reload all states
				if (!mDownloadStateMap.containsKey(url) || state == DBHelper.DOWNLOADREMOVE)
				{
					updateFileInfoStatus();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAdapter.notifyDataSetChanged();
						}
					});
				} else {
					int currentState = mDownloadStateMap.get(url);
					if (currentState != state) {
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

	/**
	 * Replaces every entry; downloadNotify calls this inside its lock, and init calls it before
	 * the service is bound.
	 */
	private void updateFileInfoStatus() {
		List<FileInfo> results = mdbHelperUtil.getCacheLoadInfo();
		mDownloadStateMap.clear();
		for (FileInfo info : results) {
			mDownloadStateMap.put(info.getUrl(), info.getState());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions are shifted by one because the list's first row precedes the items, so
		// position 1 maps to mItems index 0 and position 0 is ignored.
		if (position > mItems.size() || position <= 0)
			return;
		Object object = mItems.get(position - 1);
		if (object != null && object instanceof GameInfo) {
			GameInfo gii = (GameInfo) object;
			int gameId = gii.getGameId();
			recordItemClick(position, gii);
			Utilities.startGameDetailInfoActivity(this, gameId);
		}
	}

	/**
	 * Retry from the no-network image: if that view is still shown, the spinner shows for 500 ms
	 * and is hidden again; otherwise image downloads and the API cache are dropped and the first
	 * page reloads, with addListItems skipping games already listed.
	 */
	@Override
	public void onClick(View v) {
		if (v == mNoNetworkImage) {
			if (mLoading) {
				return;
			}
			startLoading();
			if (noNetworkShown()) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mLoading = false;
						stopLoading();
					}
				}, 500);
			} else {
				mLoading = true;
				Global.abortAllImageDownloading();
				ApiCache.clearCache();
				getData();
			}
		} else if (v.getId() == R.id.back) {
			finish();
		}
	}

	private boolean mIsOutOfDate = false;

	/**
	 * mMore becomes false when nothing new was added, the list has reached totalCount, or the page
	 * was empty; e.g. a first page of 25 with totalCount 60 keeps it true, while a third page
	 * reaching 60 ends paging.
	 */
	public void updateListItems(List<GameInfo> gameInfos, int totalCount) {
		// When flagged, the next page replaces the list instead of extending it.
		if (mIsOutOfDate) {
			mIsOutOfDate = false;
			mItems.clear();
		}

		int addCount = addListItems(gameInfos);
		mMore = addCount == 0 || mItems.size() >= totalCount || gameInfos.size() <= 0 ? false
				: true;

		onLoad();
	}

	@Override
	public void onCloudEvent(CloudEvent e) {
		if (mDestroyed)
			return;
	}

	/**
	 * Ends both pull animations and enables load-more only while mMore is true.
	 */
	protected void onLoad() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setRefreshTime("刚刚");
				mListView.setPullLoadEnable(mMore);
			}
		});
	}

	/**
	 * Pull-to-refresh is switched off in initViews; when it fires, it fetches the next page like
	 * load-more.
	 */
	@Override
	public void onRefresh() {
		onLoadMore();
	}

	@Override
	public void onLoadMore() {
		if (noNetworkShown()) {
			onLoad();
			return;
		}
		// After 100 ms, fetches from offset mItems.size(), so with full pages the third request
		// starts at 50.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!mLoading) {
					mLoading = true;
					getItems(mItems.size(), LISTCOUNT);
				}
			}
		}, 100);
	}

	protected abstract void getItems(int offset, int count);

	protected abstract void recordItemClick(int position, Object object);

	/**
	 * Maps the row's stored state to an action: new download, pause, resume, install or launch;
	 * with no recorded state it counts as not in the download list.
	 */
	private View.OnClickListener mDownloadItemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			// The tag set in getView is an adapter position, used here directly as an mItems
			// index.
			int position = (Integer) v.getTag();
			if (position < 0 || position > mItems.size()) {
				return;
			}
			Object obj = mItems.get(position);
			if (obj instanceof GameInfo) {
				String toast = "";
				GameInfo gameInfo = (GameInfo) obj;
				// 6: not in the download list
				int state = DBHelper.DOWNLOADREMOVE;
				synchronized (mDownloadStateMap) {
					if (mDownloadStateMap.containsKey(gameInfo.getUrl()))
						state = mDownloadStateMap.get(gameInfo.getUrl());
				}

				// service operations: 3 pause, 4 resume, 5 install
				int operation = -1;
				if (v.getId() == R.id.btn_left) {
					if (state == DBHelper.DOWNLOADREMOVE) {
						if (noNetworkShown()) {
							return;
						}
						Utilities.downloadApk(mService, GameBaseListActivity.this, gameInfo, true);
					} else if (state == DBHelper.DOWNLOADING) {
						operation = DownloadService.MSG_PAUSE_DOWNLOAD;
						toast = getString(R.string.pause) + gameInfo.getName();
						Utilities.toast(toast);
					} else if (state == DBHelper.DOWNLOADPAUSE) {
						if (noNetworkShown()) {
							return;
						}
						operation = DownloadService.MSG_CONTINUE_DOWNLOAD;
						toast = getString(R.string.resume) + gameInfo.getName();
						Utilities.toast(toast);
					} else if (state == DBHelper.DOWNLOADFAILED
							|| state == DBHelper.DOWNLOADNOMEM) {
						if (noNetworkShown()) {
							return;
						}
						operation = DownloadService.MSG_CONTINUE_DOWNLOAD;
						toast = getString(R.string.restart) + gameInfo.getName();
						Utilities.toast(toast);
					} else if (state == DBHelper.DOWNLOADED) {
						operation = DownloadService.MSG_INSTALL_APK;
					} else if (state == DBHelper.DOWNLOADINSTALLED) {
						Utilities.startApk(gameInfo.getPackage());
					}
				}

				// operation stays -1 for a new download and for launching, both handled above;
				// only pause, resume and install reach the service, and only while it is bound.
				if (operation > 0 && mService != null) {
					try {
						mService.downloadOperation(gameInfo.getUrl(), operation);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Posts to the UI thread so loaders may call it from any thread.
	 */
	public void stopLoading() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressPanel.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Posts to the UI thread like stopLoading, so both may be called off the UI thread.
	 */
	public void startLoading() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressPanel.setVisibility(View.VISIBLE);
			}
		});
	}
}
