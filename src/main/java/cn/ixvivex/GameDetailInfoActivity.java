/*
 * Shows one game's detail page and its comment list as two swipeable pages under a tab header with
 * a sliding underline cursor. The game id from the launching intent drives everything: cached game
 * info is drawn first, then fresh game info and comment pages arrive through onCloudEvent, which
 * feeds updateGameInfo and addListItems. A bound download service reports progress through an AIDL
 * callback, and that callback and the local database record both end in setDownloadStatus for the
 * action button and its progress bar. A broadcast receiver reloads comments after one is posted
 * and draws icons and screenshots once their images arrive. View changes are routed through
 * runOnUiThread or mHandler.
 */
package cn.ixvivex;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvivex.download.DBHelperUtil;
import cn.ixvivex.download.DownloadService;
import cn.ixvivex.download.FileInfo;
import cn.ixvivex.download.IDownloadCallback;
import cn.ixvivex.download.IDownloadService;
import cn.ixvivex.event.CloudEvent;
import cn.ixvivex.event.CloudEventDispatcher;
import cn.ixvivex.event.CloudEventListener;
import cn.ixvivex.model.internal.GameComment;
import cn.ixvivex.model.internal.GameCommentList;
import cn.ixvivex.model.internal.GameInfo;
import cn.ixvivex.util.ApiCache;
import cn.ixvivex.util.BitmapUtil;
import cn.ixvivex.util.DataCache;
import cn.ixvivex.widget.TextViewMultilineEllipse;
import cn.ixvivex.widget.ViewPagerWithScrollInside;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

import org.tfdroid.screen.ScrollScreen;

/**
 * Acts as its own listener for cloud API results, the download service binding, clicks on both
 * pages, and the comment list's load-more requests.
 */
public class GameDetailInfoActivity extends GameBaseActivity implements
		CloudEventListener, ServiceConnection, View.OnClickListener,
		XListView.IXListViewListener {
	/**
	 * Int extra holding the game id; ACTION_ADD_COMMENT broadcasts carry it too, and postComment
	 * passes it on to GameCommentActivity.
	 */
	public static final String EXTRA_IN_GAMEID = "game_id";
	public static final String EXTRA_IN_DEVICE = "device";
	public static final String EXTRA_IN_NICKNAME = "nickname";
	public static final String EXTRA_IN_COMMENT = "comment";
	public static final String EXTRA_IN_TIME = "time";
	// ///////////////////////////////////////////////////////////////////////////////////////
	// for commnt list
	public static final String ACTION_ADD_COMMENT = "com.7youxi.addcomment";
	/**
	 * Number of comments requested per page by getData_CommentList.
	 */
	private static int ITME_COUNT = 10;
	/**
	 * Upper bound on how many comments refreshData_CommentList re-fetches in a single request.
	 */
	private static int ITME_REFRESH_MAXCOUNT = 100;

	private XListView mListView;
	private CommentResultAdapter mAdapter;
	private Button mPostComment_btn;
	private ImageView mNoComment;
	/**
	 * Root view of pager page 1, inflated in InitViewPager.
	 */
	private View mCommentListView;
	/**
	 * Comment page body and its no-network image; onPageSelected copies them into the base class's
	 * mBody_layout and mNoNetworkImage when page 1 becomes visible.
	 */
	protected View mCommentListBody_layout;
	protected ImageView mCommentListNoNetworkImage;

	// for game detail
	private final int MAXDESCRIPTION = 6000;
	private TextView mDetail_tv;
	private TextView mComment_tv;
	private ViewPagerWithScrollInside mPager;
	private List<View> mListTabViews;
	private View mDetailView;
	/**
	 * Selected pager page, 0 for detail and 1 for comments; hasCache, setTitleTextColor and
	 * updateUnderlineWidth all branch on it.
	 */
	private int mCurrIndex = 0;
	private ImageView mCursor;
	/**
	 * Screen width in pixels, used to compute how far the cursor slides between tabs.
	 */
	private int mScreenW;
	private Button mLeft_btn;
	private Button mRight_btn;
	/**
	 * Title view ids in page order, so index i here matches pager page i in setTitleTextColor.
	 */
	private int mSelectedText[] = { R.id.tv_detail, R.id.tv_comment };
	private int mGameId;
	private TextView mGameName_tv, mGameDetail_tv;
	private FrameLayout mGameEvaluate_layout;
	private ImageView mGame_evaluate_expand_iv;
	private TextViewMultilineEllipse mTvMultiLine;
	private ImageView mGameIcon_iv, mEvaluatorIcon_iv;
	private TextView mEvaluatorName_tv;
	private boolean mDestroyed = false;
	/**
	 * Bitmap cache keyed by image id, filled through Utilities.getImage and getImageById;
	 * releaseBitmaps recycles and empties it.
	 */
	private HashMap<String, Bitmap> mIcons;
	/**
	 * Icon views whose bitmap was not cached when drawn; the IMAGE_DOWNLOADED branch of mReceiver
	 * fills them once their id arrives.
	 */
	private Map<String, ImageView> mImageViews;
	private ScrollScreen mScrollScreen;
	private ScrollScreen.ScreenIndicator mScrollIndicator;
	/**
	 * Screenshot panels keyed by their "bscr_" image id, filled in updateGallery and looked up by
	 * the receiver and the screen-change listener.
	 */
	private Map<String, View> mImagePanels;
	private GameInfo mGameInfo = null;
	/**
	 * Big screenshot URLs joined with ";" by updateGameInfo and split apart again by imageGallary.
	 */
	private String mBigImageList = "";
	private DBHelperUtil mdbHelperUtil;
	// download state of the game as reported by the download service
	private int mState = 6;
	/**
	 * True once updateGameInfo has finished for the current mGameInfo; download callbacks and
	 * action-button clicks are ignored until then.
	 */
	private boolean mInited = false;
	/**
	 * Blocks overlapping requests; set before a fetch and cleared when the matching cloud event
	 * arrives or the no-network retry timer runs.
	 */
	private boolean mLoading = false;
	/**
	 * Screenshot index last reported by mScreenChangeListener; updateGallery loads this screenshot
	 * first.
	 */
	protected int mIndex = 0;
	/**
	 * Comments gathered across all fetched pages; its size is the start offset of the next page
	 * request.
	 */
	private List<GameComment> mCommentItems = new LinkedList<GameComment>();
	/**
	 * Snapshot that the adapter reads; it is refilled only on the UI thread just before
	 * notifyDataSetChanged, so the list never sees mCommentItems changing under it.
	 */
	private List<GameComment> mCommentItemsCopy = new LinkedList<GameComment>();
	/**
	 * Total reported by the server; 0 means no page has been loaded since creation or since the
	 * last refresh.
	 */
	private int mTotal = 0;
	/**
	 * Turns false once every reported comment is held, which disables pull-to-load in onLoad.
	 */
	private boolean mMore = true;
	/**
	 * Makes the comment page view record happen only on the first visit to page 1.
	 */
	private boolean mSentGameCommentListPV = false;
	private boolean mIsGameFavorite = false;

	protected View mDetailBody_layout;
	protected ImageView mDetailNoNetworkImage;
	private Handler mHandler;
	private Button mAction_btn;
	private View mDownloadingStatusLayout, mAction_pb;
	private View mProgressPanel;

	/**
	 * Set in onServiceConnected; stays null until binding completes and after a disconnect, so
	 * every use checks it.
	 */
	IDownloadService mService;

	/**
	 * Handles two broadcasts: a posted comment for this game reloads the comment list, and a
	 * downloaded image is drawn into either a waiting icon view or a screenshot panel.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_ADD_COMMENT.equals(action)) {
				int id = intent.getIntExtra(EXTRA_IN_GAMEID, 0);
				if (id == mGameId) {
					refreshData_CommentList();
				}
			} else if ("com.7youxi.IMAGE_DOWNLOADED".equals(action)) {
				final String id = intent
						.getStringExtra("image_id");
				// Images whose id mIcons does not hold, and any image before game info exists, are
				// ignored.
				if (mGameInfo == null || !mIcons.containsKey(id)) {
					return;
				}
				if (mImageViews.containsKey(id)) {
					final ImageView image = mImageViews.get(id);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Icons go through BitmapUtil.convertBitmap with 10 before display, as
							// the game icon does in updateGameDetail.
							Bitmap bitmap = BitmapUtil
									.convertBitmap(Utilities
											.getImageById(mIcons, false, id,
													null), 10);
							image.setImageBitmap(bitmap);
						}
					});

				} else if (mImagePanels.containsKey(id)) {
					final View panel = mImagePanels.get(id);
					if (panel != null) {
						final ImageView iv = (ImageView) panel
								.findViewById(R.id.wy_image);
						final View loading_panel = panel
								.findViewById(R.id.wy_panel);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Screenshots are rotated 270 degrees, stretched to the panel, and
								// the panel's loading overlay is hidden.
								Bitmap rotate_bitmap = BitmapUtil
										.getRotateBitmap(Utilities
												.getImageById(mIcons, false, id,
														null), 270);
								iv.setScaleType(ImageView.ScaleType.FIT_XY);
								iv.setImageBitmap(rotate_bitmap);
								loading_panel.setVisibility(View.GONE);
							}
						});

					}
				}

			}
		}
	};

	/**
	 * The service reports every URL it handles; only reports for the current game's URL are used,
	 * and only after updateGameInfo has run.
	 */
	private IDownloadCallback mCallback = new IDownloadCallback.Stub() {

		@Override
		public void downloadNotify(String url, int fileSize, int completeSize,
				int state) throws RemoteException {
			if (!mInited || mGameInfo == null
					|| !url.equals(mGameInfo.getUrl())) {
				return;
			}
			mState = state;
			// States 1, 5 and 6 carry no progress, so setDownloadStatus is given 0 and collapses
			// the bar.
			if (state == 1
					|| state == 6
					|| state == 5) {
				setDownloadStatus(state, 0);
				return;
			}

			// Percent is computed in float, so 100 times a large byte count cannot overflow an
			// int; 3,000,000 of 12,000,000 bytes gives 25. An unknown size (0) yields -1, which
			// leaves the bar unchanged.
			int progressIndex;
			if (completeSize > 0 && completeSize == fileSize) {
				progressIndex = 100;
			} else if (fileSize > 0) {
				progressIndex = (int) (100.0f * completeSize / fileSize);
			} else {
				progressIndex = -1;
			}
			setDownloadStatus(state, progressIndex);
		}
	};

	/**
	 * Recycles each cached bitmap that is not already recycled, then empties the map; onDestroy
	 * clears the view maps before calling this.
	 */
	private void releaseBitmaps() {
		for (Map.Entry<String, Bitmap> entry : mIcons.entrySet()) {
			Bitmap bitmap = entry.getValue();
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		mIcons.clear();
	}

	/**
	 * The title taps switch pages by index: detail to 0 and comments to 1. Colors are set once
	 * here for the starting page.
	 */
	private void InitTextView() {
		mDetail_tv = (TextView) findViewById(R.id.tv_detail);
		mComment_tv = (TextView) findViewById(R.id.tv_comment);
		mDetail_tv.setOnClickListener(new MyOnClickListener(0));
		mComment_tv.setOnClickListener(new MyOnClickListener(1));
		setTitleTextColor();
	}

	/**
	 * Pages are added in a fixed order, detail at 0 and comments at 1, which the tab ids, hasCache
	 * and onPageSelected all rely on.
	 */
	private void InitViewPager() {
		mPager = (ViewPagerWithScrollInside) findViewById(R.id.vPager);
		mListTabViews = new ArrayList<View>();

		LayoutInflater inflater = getLayoutInflater();
		mDetailView = inflater.inflate(R.layout.activity_game_detail, null);
		mCommentListView = inflater.inflate(
				R.layout.activity_game_commentlist, null);
		mListTabViews.add(mDetailView);
		mListTabViews.add(mCommentListView);
		mPager.setAdapter(new MyPagerAdapter(mListTabViews));
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * Only records the screen width; the cursor's size and position are set later by
	 * updateUnderlineWidth.
	 */
	private void InitImageView() {
		mCursor = (ImageView) findViewById(R.id.cursor);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenW = dm.widthPixels;
	}

	/**
	 * Registers for cloud events and both broadcasts, then creates the handler, maps and database
	 * helper. It must run before initViews, because setFavoriteButtonStyle reads mdbHelperUtil.
	 */
	void init() {
		CloudEventDispatcher.getInstance().add(this);
		IntentFilter filter = new IntentFilter(ACTION_ADD_COMMENT);
		filter.addAction("com.7youxi.IMAGE_DOWNLOADED");
		registerReceiver(mReceiver, filter);
		mHandler = new Handler();
		init_Detail();
	}

	/**
	 * Order matters: InitViewPager inflates the pages and sets mPager, which initViews_Detail and
	 * initViews_CommentList then use. The base-class no-network fields point at the detail page
	 * because page 0 is shown first.
	 */
	@Override
	protected void initViews() {
		super.initViews();
		InitImageView();
		InitTextView();
		InitViewPager();
		initViews_Detail();
		initViews_CommentList();
		mProgressPanel = findViewById(R.id.progress_panel);
		mBody_layout = mDetailBody_layout;
		mNoNetworkImage = mDetailNoNetworkImage;
	}

	/**
	 * A missing game id extra falls back to 0. The progress panel is shown here and hidden once
	 * game info is available.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_game_detail_info);

		Intent intent = getIntent();
		mGameId = intent.getIntExtra(EXTRA_IN_GAMEID, 0);

		init();
		initViews();
		startLoading();
	}

	/**
	 * The service is bound through the application context, and onDestroy unbinds through the same
	 * context. The 500 ms delay runs both fetches, and updateUnderlineWidth(true) reads tab widths
	 * and left edges, which stay zero until layout has happened.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		DownloadService.startService(this);
		getApplicationContext().bindService(
				new Intent(this, DownloadService.class), this,
				Context.BIND_AUTO_CREATE);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				getData_Detail();
				getData_CommentList();
				updateUnderlineWidth(true);
			}
		}, 500);
	}

	@Override
	public void onResume() {
		super.onResume();
	};

	@Override
	protected void onDestroy() {
		// Set first, so onCloudEvent and updateGallery stop touching views from here on.
		mDestroyed = true;
		CloudEventDispatcher.getInstance().remove(this);
		unregisterReceiver(mReceiver);
		mImageViews.clear();
		mImagePanels.clear();
		releaseBitmaps();
		mListView.setAdapter(null);
		mCommentItems.clear();
		mListTabViews.clear();
		if (mService != null) {
			try {
				// A RemoteException while unregistering is ignored so teardown continues.
				mService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
			}
		}
		getApplicationContext().unbindService(this);
		super.onDestroy();
	}

	/**
	 * Tab title click handler bound to a fixed page index.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int pageIndex) {
			index = pageIndex;
		}

		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(index);
		}
	};

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			Animation animation = null;
			switch (position) {
			case 0:
				// The cursor's travel distance; with a 720 px screen, detail left 40 and comment
				// left 400 it is 360 - 40 + 400 = 720. It animates only when arriving from the
				// other page.
				int v = mScreenW / 2 - mDetail_tv.getLeft()
						+ mComment_tv.getLeft();
				if (mCurrIndex == 1) {
					animation = new TranslateAnimation(v, 0, 0, 0);
				}
				// The base-class no-network fields are swapped so retry and error handling target
				// the visible page.
				mBody_layout = mDetailBody_layout;
				mNoNetworkImage = mDetailNoNetworkImage;
				break;
			case 1:
				int newV = mScreenW / 2 - mDetail_tv.getLeft()
						+ mComment_tv.getLeft();
				if (mCurrIndex == 0) {
					animation = new TranslateAnimation(0, newV, 0, 0);
				}
				mBody_layout = mCommentListBody_layout;
				mNoNetworkImage = mCommentListNoNetworkImage;
				// The comment page view is recorded once per activity instance, with the game id
				// as its argument.
				if (!mSentGameCommentListPV) {
					mSentGameCommentListPV = true;
					CloudApi.recordPageView("gamecomment", new Date()
							.toLocaleString(), "start",
							Integer.toString(mGameId));
				}
				break;
			default:
				break;
			}
			// Updated only after the switch, because both cases test the previous index.
			mCurrIndex = position;
			if (animation != null) {
				// Fill-after keeps the cursor at its end position once the 300 ms slide finishes.
				animation.setFillAfter(true);
				animation.setDuration(300);
				mCursor.startAnimation(animation);
			}
		}

		/**
		 * While swiping, titles are recolored and the underline is resized to the current tab;
		 * passing false leaves leftMargin alone.
		 */
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			setTitleTextColor();
			updateUnderlineWidth(false);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

	}

	/**
	 * Serves the two fixed page views. Each view is its own key (isViewFromObject is identity),
	 * and no state is saved.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> listViews) {
			this.mListViews = listViews;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	/**
	 * Appends only comments not already held, matching on time and text together. With 20 held and
	 * a page of 10 that repeats 3 of them, 7 are added. The shared copy is refreshed on the UI
	 * thread before the adapter is notified.
	 */
	private synchronized void addListItems(List<GameComment> commentList) {
		List<GameComment> tmp = new ArrayList<GameComment>();
		for (GameComment comment : commentList) {
			boolean repeat = false;
			for (GameComment held : mCommentItems) {
				if (comment.getTime() == held.getTime()
						&& comment.getComment().equals(held.getComment())) {
					repeat = true;
					break;
				}
			}
			if (!repeat) {
				tmp.add(comment);
			}
		}

		mCommentItems.addAll(tmp);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mCommentItemsCopy.clear();
				mCommentItemsCopy.addAll(mCommentItems);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Tries the in-memory map first, then DataCache.loadGameInfo, and draws whatever it finds at
	 * once. The server is asked only when the cache is out of date; its answer arrives as
	 * EV_GET_GAMEINFO. When nothing is cached, the progress panel stays until that event.
	 */
	private void getData_Detail() {
		if (DataCache.sGameInfoMap != null
				&& DataCache.sGameInfoMap.containsKey(mGameId)) {
			mGameInfo = DataCache.sGameInfoMap.get(mGameId);
		} else {
			mGameInfo = DataCache.loadGameInfo(mGameId);
		}
		if (mGameInfo != null) {
			updateGameInfo();
		}
		if (DataCache.isGameInfoOutOfDate(mGameId)) {
			CloudApi.getGameInfo(Integer.toString(mGameId));
		}
		if (mGameInfo != null) {
			stopLoading();
		}
	}

	void getData_CommentList() {
		// The first request, and any request after a refresh reset mTotal, starts at 0. Otherwise
		// it starts after the held items: with 20 held it asks for items 20 to 29.
		int start = 0;
		int count = ITME_COUNT;
		if (mCommentItems != null && mTotal > 0) {
			start = mCommentItems.size();
		}
		if (!noNetworkShown()) {
			CloudApi.getGameComments(Integer.toString(mGameId), start, count);
		}
	}

	/**
	 * Re-fetches from offset 0 one more comment than is held, capped at ITME_REFRESH_MAXCOUNT, so
	 * the new comment and the ones already shown come back in one request: 15 held asks for 16,
	 * and 150 held asks for 100. The list and total are reset only when a page had been loaded.
	 */
	void refreshData_CommentList() {
		int count = mCommentItems.size() + 1 > ITME_REFRESH_MAXCOUNT ? ITME_REFRESH_MAXCOUNT
				: mCommentItems.size() + 1;
		if (mCommentItems != null && mTotal > 0) {
			mCommentItems.clear();
			mTotal = 0;
		}
		CloudApi.getGameComments(Integer.toString(mGameId), 0, count);
	}

	@Override
	public void onCloudEvent(CloudEvent e) {
		if (mDestroyed) {
			return;
		}
		switch (e.id) {
		// A failed fetch shows the network error and hides the screenshot overlays; in either case
		// loading ends.
		case CloudEvent.EV_GET_GAMEINFO:
			if (!e.failed) {
				GameInfo info = (GameInfo) e.data;
				// Identical info is not redrawn, and it skips resetting mInited; loading ends either way.
				if (mGameInfo == null || !mGameInfo.compareTo(info)) {
					mInited = false;
					mGameInfo = info;
					updateGameInfo();
				}
			} else {
				errNetworkShown();
				setImageLoadingProgress(View.GONE);
			}
			mLoading = false;
			stopLoading();
			break;
		case CloudEvent.EV_GET_GAMECOMMENT:
			if (!e.failed) {
				GameCommentList resultData = (GameCommentList) e.data;
				// Results for other game ids are ignored, which also skips onLoad.
				if (resultData.getGameId() == mGameId) {
					int commentCount = resultData.getTotalCount();
					// The tab label clamps negatives to 0 and caps the count, so 1234 shows as
					// "999+".
					if (commentCount < 0)
						commentCount = 0;
					final String commentString = commentCount < 1000 ? Integer
							.toString(commentCount) : 999 + "+";
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mComment_tv.setText(getString(R.string.game_comment)
									+ "(" + commentString + ")");
							updateUnderlineWidth(false);
						}
					});

					// The raw server total is kept; the clamped count is only for display.
					mTotal = resultData.getTotalCount();
					if (resultData.getGameComments() != null
							&& resultData.getGameComments().size() > 0) {
						addListItems(resultData.getGameComments());
					}
					// mMore only ever turns false here, once the held count equals the server
					// total.
					if (mTotal == mCommentItems.size()) {
						mMore = false;
					}
					onLoad();
				}

			}
			mLoading = false;
			break;
		}
	}

	/**
	 * Rebuilds the screenshot strip: the UI thread first clears it, then gets each new panel in
	 * order, while each panel is recorded under its image id. Only the screenshot at mIndex is
	 * loaded now; the others load in onScreenChanged.
	 */
	public void updateGallery() {
		if (mGameInfo == null || mDestroyed) {
			return;
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mScrollScreen.removeAllViews();
			}
		});
		int count = mGameInfo.getScreenshots_small().size();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < count; i++) {
			final View panel = inflater.inflate(
					R.layout.view_gallery_panel_1_image, null);
			int width = mScrollScreen.getWidth();
			// Panels keep a 3:2 width-to-height ratio; a 700 px strip gives 466 px panels.
			int height = width * 2 / 3;
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
			panel.setLayoutParams(lp);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mScrollScreen.addScreen(panel);
				}
			});
			String img_url = mGameInfo.getScreenshots_small().get(i);
			panel.setTag(img_url);
			mImagePanels
					.put(Utilities.getImageId("bscr_", img_url), panel);
		}
		if (mImagePanels.size() > 0) {
			String key = mGameInfo.getScreenshots_small().get(mIndex);
			View panel = mImagePanels.get(Utilities.getImageId("bscr_", key));
			if (panel != null) {
				final String img_url = (String) panel.getTag();
				final ImageView iv = (ImageView) panel
						.findViewById(R.id.wy_image);
				final View loading_panel = panel.findViewById(R.id.wy_panel);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Bitmap bitmap = Utilities.getImage(mIcons, false,
								"bscr_", img_url);
						iv.setScaleType(ImageView.ScaleType.FIT_XY);
						// When the bitmap is not cached, the overlay stays visible and the
						// IMAGE_DOWNLOADED handler fills the panel later, provided mIcons holds
						// the id.
						if (bitmap != null) {
							Bitmap rotate_bitmap = BitmapUtil.getRotateBitmap(
									bitmap, 270);
							iv.setImageBitmap(rotate_bitmap);
							loading_panel.setVisibility(View.GONE);
						} else {
							iv.setBackgroundColor(0xeae8ea);
							loading_panel.setVisibility(View.VISIBLE);
						}
						// The strip is reset to its first screen after each rebuild.
						mScrollScreen.setToScreen(0);
					}
				});

			}
		}
	}

	/**
	 * Splits the URL-decoded list on ";" into one Screenshot per URL and opens the full-screen
	 * gallery. A negative start, or one above the list size, falls back to 0: for "a;b;c" a start
	 * of 5 opens at 0.
	 */
	public void imageGallary(String imageList, int startIndex) {
		if (imageList == null || imageList.length() == 0) {
			return;
		}
		Intent intent = new Intent(this, FullImageGallery.class);
		ArrayList<Screenshot> screenshots = new ArrayList<Screenshot>();
		String[] urls = Utilities.urlDecode(imageList).split(";");
		for (String u : urls) {
			Screenshot s = new Screenshot();
			s.setBigImageUrl(u);
			screenshots.add(s);
		}
		if (screenshots.size() != 0) {
			int start = (startIndex < 0 || startIndex > screenshots.size()) ? 0
					: startIndex;
			intent.putExtra(FullImageGallery.EXTRA_IN_SCREENSHOT_LIST, screenshots);
			intent.putExtra(FullImageGallery.EXTRA_IN_START, start);
			startActivity(intent);
		}
	}

	/**
	 * Joins big screenshot URLs with ";" (["a","b"] gives "a;b"), then resolves the download state
	 * from the database record, else the installed package, else 6. mInited becomes true only at
	 * the end, after the details are drawn.
	 */
	private void updateGameInfo() {
		StringBuffer strBuf = new StringBuffer();
		boolean first = true;
		if (mGameInfo != null) {
			for (String str : mGameInfo.getScreenshots_big()) {
				if (!first) {
					strBuf.append(";").append(str);
				} else {
					strBuf.append(str);
					first = false;
				}
			}
			mBigImageList = strBuf.toString();
			FileInfo fileInfo = mdbHelperUtil.getCacheInfo(mGameInfo.getUrl());
			if (fileInfo != null) {
				mState = fileInfo.getState();
				int progressIndex = 0;
				int complete = fileInfo.getCompleteSize();
				int total = fileInfo.getFileSize();
				// A record with 5,000 of 20,000 bytes done shows 25 percent; a completed record
				// shows 100.
				if (complete != 0 && complete == total) {
					progressIndex = 100;
				} else if (total > 0) {
					progressIndex = (int) (100.0f * complete / total);
				}

				setDownloadStatus(mState, progressIndex);
			} else if (Utilities.isPackageInstalled(mGameInfo.getPackage())) {
				// An installed package with no record is shown as state 5 and saved as a record
				// whose done size equals the file size, so later visits take the record branch.
				mState = 5;
				setDownloadStatus(mState, -1);
				int size = Utilities.toSize(mGameInfo.getSize());
				FileInfo newInfo = new FileInfo(mGameInfo.getGameId(),
						mGameInfo.getName(), mGameInfo.getUrl(),
						mGameInfo.getIconUrl(), "", mGameInfo.getDetail(),
						size, size, 5,
						mGameInfo.getPackage());
				mdbHelperUtil.saveInfo(newInfo);
			} else {
				mState = 6;
				setDownloadStatus(mState, -1);
			}
		}
		updateGameDetail();
		mInited = true;
	}

	/**
	 * Image ids and strings are built on the calling thread; the UI runnable checks mGameInfo
	 * again before drawing, and the gallery is rebuilt after it is posted.
	 */
	private void updateGameDetail() {
		if (mGameInfo != null) {
			final String description = mGameInfo.getDescription();
			final String userName = getString(R.string.gamedetail_evaluator)
					+ mGameInfo.getUserName();
			final String id_game = Utilities.getImageId("gii_",
					mGameInfo.getIconUrl());
			final String id_evaluator = Utilities.getImageId("gii_",
					mGameInfo.getUserIcon());
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mGameInfo == null) {
						return;
					}
					Bitmap bitmap_game = Utilities.getImage(mIcons, false,
							"gii_", mGameInfo.getIconUrl());
					Bitmap bitmap_evaluator = Utilities.getImage(mIcons, false,
							"gii_", mGameInfo.getUserIcon());
					mGameName_tv.setText(mGameInfo.getName());
					mGameDetail_tv.setText(mGameInfo.getDetail());
					mTvMultiLine.setText(description);
					mGameEvaluate_layout.setVisibility(View.VISIBLE);
					mEvaluatorName_tv.setText(userName);

					if (bitmap_game != null) {
						Bitmap bitmap = BitmapUtil.convertBitmap(bitmap_game,
								10);
						mGameIcon_iv.setImageBitmap(bitmap);
					} else {
						// A missing icon registers its view so the image broadcast can fill it
						// later.
						mImageViews.put(id_game, mGameIcon_iv);
					}

					if (bitmap_evaluator != null) {
						Bitmap bitmap = BitmapUtil.convertBitmap(
								bitmap_evaluator, 5);
						mEvaluatorIcon_iv.setImageBitmap(bitmap);
					} else {
						mImageViews.put(id_evaluator, mEvaluatorIcon_iv);
					}

					List<String> tagList = mGameInfo.getTags();
					View tagView = findViewById(R.id.layout_tag);
					if (tagList == null || tagList.size() == 0) {
						tagView.setVisibility(View.GONE);
					} else {
						tagView.setVisibility(View.VISIBLE);
						// Up to three tags are shown. Unused slots become INVISIBLE and keep their
						// space, so two tags leave the third slot blank; no tags hides the whole
						// row.
						int[] tv_tag_id = { R.id.tv_game_tag1,
								R.id.tv_game_tag2, R.id.tv_game_tag3 };
						for (int i = 0; i < tv_tag_id.length; i++) {
							TextView tv_tag = (TextView) mDetailView
									.findViewById(tv_tag_id[i]);
							if (tagList != null && i < tagList.size()) {
								tv_tag.setText(tagList.get(i));
								tv_tag.setVisibility(View.VISIBLE);
							} else {
								tv_tag.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
			});
			updateGallery();
		}
	}

	/**
	 * Creates the shared maps and database helper before any view or callback can use them.
	 */
	private void init_Detail() {
		mIcons = new HashMap<String, Bitmap>();
		mImageViews = new HashMap<String, ImageView>();
		mImagePanels = new HashMap<String, View>();
		mdbHelperUtil = new DBHelperUtil(getApplicationContext());
	}

	protected void initViews_Detail() {
		mScrollScreen = (ScrollScreen) mDetailView
				.findViewById(R.id.scroll_screen_thumb);
		mScrollScreen.setOnScreenClickedListener(mScreenClickListener);
		mScrollScreen.setOnScreenChangedListener(mScreenChangeListener);
		mPager.setIViewInsideScrolling(mScrollScreen);
		mScrollIndicator = (ScrollScreen.ScreenIndicator) mDetailView
				.findViewById(R.id.screen_indicator);
		if (mScrollIndicator != null) {
			mScrollScreen.setScreenIndicator(mScrollIndicator);
		}

		View layoutScreen = mDetailView.findViewById(R.id.layout_screen);
		// Sizes the screenshot strip to screen width minus 10 dp margins, at a 3:2 ratio, with 30
		// dp extra for the row. With density 2 on a 720 px screen: margin 20, width 680, height
		// 453, row 513.
		int margin = (int) (10 * getResources().getDisplayMetrics().density);
		int width = getResources().getDisplayMetrics().widthPixels - margin * 2;
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mScrollScreen.getLayoutParams();
		lp.setMargins(margin, margin, margin, margin);
		lp.width = width;
		lp.height = (width * 2 / 3);
		mScrollScreen.setLayoutParams(lp);
		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) layoutScreen
				.getLayoutParams();
		llp.height = width * 2 / 3
				+ (int) (30 * getResources().getDisplayMetrics().density);
		layoutScreen.setLayoutParams(llp);

		mGameIcon_iv = (ImageView) mDetailView.findViewById(R.id.iv_gameicon);
		mGameName_tv = (TextView) mDetailView.findViewById(R.id.tv_game_name);
		mGameDetail_tv = (TextView) mDetailView
				.findViewById(R.id.tv_game_detail);
		mGameEvaluate_layout = (FrameLayout) mDetailView
				.findViewById(R.id.tv_game_evaluate_scrollview);
		mEvaluatorIcon_iv = (ImageView) mDetailView
				.findViewById(R.id.iv_evaluator);
		mEvaluatorName_tv = (TextView) mDetailView
				.findViewById(R.id.tv_evaluator);
		mDownloadingStatusLayout = mDetailView
				.findViewById(R.id.layout_downloading_status);

		mAction_btn = (Button) mDetailView.findViewById(R.id.btn_action);
		mAction_btn.setOnClickListener(this);
		mAction_pb = mDetailView.findViewById(R.id.view_progress);
		mAction_pb.setOnClickListener(this);

		mLeft_btn = (Button) mDetailView.findViewById(R.id.btn_left);
		mLeft_btn.setOnClickListener(this);
		// Needs mdbHelperUtil from init_Detail, so init must run before initViews.
		setFavoriteButtonStyle();
		
		mRight_btn = (Button) mDetailView.findViewById(R.id.btn_right);
		mRight_btn.setOnClickListener(this);
		// textView3 opens the error report screen through onClick.
		mDetailView.findViewById(R.id.textView3).setOnClickListener(this);

		// The description view is built in code, ellipsized at three lines, and toggled by tapping
		// it or the expand icon. Its text size is 14 dp converted to pixels.
		mTvMultiLine = new TextViewMultilineEllipse(this);
		mTvMultiLine.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		mTvMultiLine.setEllipsis("...");
		mTvMultiLine.setEllipsisMore("           ");
		mTvMultiLine.setMaxLines(3);
		mTvMultiLine.setText("");
		int px = Utilities.dip2px(this, 14);
		mTvMultiLine.setTextSize(px);
		mTvMultiLine.setOnClickListener(mExpandListner);
		mGame_evaluate_expand_iv = (ImageView) mDetailView
				.findViewById(R.id.iv_game_evaluate_expand);
		mGame_evaluate_expand_iv.setOnClickListener(mExpandListner);
		mGameEvaluate_layout.addView(mTvMultiLine);
		mDetailBody_layout = mDetailView.findViewById(R.id.layout_body);
		mDetailNoNetworkImage = (ImageView) mDetailView
				.findViewById(R.id.iv_nonetwork);
	}

	/**
	 * Maps download states 0 to 6 to button labels; 3 and 4 share the restart label, and any other
	 * value returns 0.
	 */
	private int getButtonTextId(int state) {
		int textId = 0;
		switch (state) {
		case 0:
			textId = R.string.gamedetail_pause;
			break;
		case 1:
			textId = R.string.gamedetail_install;
			break;
		case 2:
			textId = R.string.gamedetail_resume;
			break;
		case 3:
		case 4:
			textId = R.string.gamedetail_restart;
			break;
		case 5:
			textId = R.string.gamedetail_run;
			break;
		case 6:
			textId = R.string.gamedetail_download;
			break;
		default:
			break;
		}

		return textId;
	}

	/**
	 * Maps states to button icons; 2, 3, 4 and 6 all use the download icon, and any other value
	 * returns 0.
	 */
	private int getButtonImageId(int state) {
		int imageId = 0;
		switch (state) {
		case 0:
			imageId = R.drawable.game_detail_pause;
			break;
		case 1:
			imageId = R.drawable.game_detail_install;
			break;
		case 2:
			imageId = R.drawable.game_detail_download;
			break;
		case 3:
		case 4:
			imageId = R.drawable.game_detail_download;
			break;
		case 5:
			imageId = R.drawable.game_detail_run;
			break;
		case 6:
			imageId = R.drawable.game_detail_download;
			break;
		default:
			break;
		}

		return imageId;
	}

	/**
	 * Updates the button label and icon, then the progress bar width as a share of the button
	 * width: 40 percent of a 300 px button is 120 px, capped at the full width. States 1, 5 and 6
	 * collapse the bar to 0. State 2, or a progress at or below 0, leaves it as it is.
	 */
	private void setDownloadStatus(final int state, final int progressIndex) {
		if (mGameInfo == null) {
			return;
		}
		final int text = getButtonTextId(state);
		final int image = getButtonImageId(state);
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				ImageView imageView = (ImageView) findViewById(R.id.iv_gamedetail_center_btn);
				TextView textView = (TextView) findViewById(R.id.tv_gamedetail_center_btn);
				imageView.setImageResource(image);
				textView.setText(text);
			}
		});

		if (state == 1
				|| state == 6
				|| state == 5) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) mAction_pb
							.getLayoutParams();
					layout.width = 0;
					mAction_pb.setLayoutParams(layout);

				}
			});
			return;
		}
		if (state == 2 || progressIndex <= 0) {
			return;
		}

		// States 3 and 4 also toast a hint on each update that reaches the bar.
		int tempId = -1;
		if (state == 4) {
			tempId = R.string.hint_no_mem_redownload;
		} else if (state == 3) {
			tempId = R.string.hint_click_to_redownload;
		}
		final int errMsg = tempId;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int totalWidth = mAction_btn.getWidth();
				FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) mAction_pb
						.getLayoutParams();
				int pbWidth = progressIndex * totalWidth / 100;
				if (totalWidth <= pbWidth) {
					pbWidth = totalWidth;
				}
				layout.width = pbWidth;
				mAction_pb.setLayoutParams(layout);
				if (errMsg > 0) {
					Utilities.toast(errMsg);
				}
			}
		});
	}

	/**
	 * The detail page counts as cached once any game info is held.
	 */
	protected boolean hasCache_Detail() {
		return mGameInfo != null;
	}

	protected boolean hasCache_CommentList() {
		return mCommentItems.size() > 0;
	}

	/**
	 * Reports the cache of the visible page only; any other index counts as not cached.
	 */
	@Override
	public boolean hasCache() {
		if (mCurrIndex == 0) {
			return hasCache_Detail();
		} else if (mCurrIndex == 1) {
			return hasCache_CommentList();
		}
		return false;
	}

	/**
	 * Collapsing restores wrap-content layout. Expanding first pins the frame's current height as
	 * its minimum, then lets it wrap, so the frame grows but never shrinks below its collapsed
	 * size.
	 */
	View.OnClickListener mExpandListner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mTvMultiLine.getIsExpanded()) {
				mTvMultiLine.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
				mTvMultiLine.collapse();
				mGame_evaluate_expand_iv
						.setImageResource(R.drawable.btn_gamedetail_more_detail);
			} else {
				int height = mGameEvaluate_layout.getHeight();
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mGameEvaluate_layout
						.getLayoutParams();
				lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				mGameEvaluate_layout.setLayoutParams(lp);
				mGameEvaluate_layout.setMinimumHeight(height);

				mTvMultiLine.expand();
				mGame_evaluate_expand_iv
						.setImageResource(R.drawable.btn_gamedetail_less_detail);
			}
		}
	};
	/**
	 * Opens the full gallery at the tapped screen index.
	 */
	ScrollScreen.OnScreenClickListener mScreenClickListener = new ScrollScreen.OnScreenClickListener() {

		@Override
		public void onScreenClicked(int screenIdx) {
			if (screenIdx < mBigImageList.length()) {
				imageGallary(mBigImageList, screenIdx);
			}
		}
	};
	ScrollScreen.OnScreenChangeListener mScreenChangeListener = new ScrollScreen.OnScreenChangeListener() {

		// Loads a screenshot lazily when its screen becomes current. If the bitmap is cached and
		// the panel has no image yet, it is rotated and shown; otherwise Utilities.getImage is
		// asked for it, so the broadcast can fill the panel later.
		@Override
		public void onScreenChanged(int index) {
			if (index < mBigImageList.length() && mGameInfo != null) {
				mIndex = index;
				String img_url = mGameInfo.getScreenshots_small().get(index);
				String id = Utilities.getImageId("bscr_", img_url);
				Bitmap bitmap = Utilities.getImageById(mIcons, false, id, null);
				if (bitmap != null) {
					View panel = mImagePanels.get(id);
					if (panel != null) {
						ImageView iv = (ImageView) panel
								.findViewById(R.id.wy_image);
						if (iv.getDrawable() == null) {
							Bitmap rotate_bitmap = BitmapUtil.getRotateBitmap(
									bitmap, 270);
							if (bitmap != rotate_bitmap) {
								bitmap.recycle();
							}
							iv.setImageBitmap(rotate_bitmap);
							panel.findViewById(R.id.wy_panel).setVisibility(
									rotate_bitmap != null ? View.GONE
											: View.VISIBLE);
						}
					}
				} else {
					Utilities.getImage(mIcons, false, "bscr_", img_url);
				}

			}
		}
	};

	/**
	 * A failed callback registration is ignored; the button then changes only through
	 * updateGameInfo.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IDownloadService.Stub.asInterface(service);
		try {
			mService.registerCallback(mCallback);
		} catch (RemoteException e) {
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * Reads the favorite flag from the database on each call and picks the matching button
	 * background.
	 */
	private void setFavoriteButtonStyle () {
	    mIsGameFavorite = mdbHelperUtil.isGameFavorite(mGameId);
        if (mIsGameFavorite) {
            mLeft_btn.setBackgroundResource(R.drawable.btn_favorite);
        } else {
            mLeft_btn.setBackgroundResource(R.drawable.btn_not_favorite);
        }
	}
	
	/**
	 * Toggles the favorite in the database. A new favorite is stored with 0 bytes done and state
	 * 6, then the button style is re-read. Nothing happens before game info arrives.
	 */
	private void favoriteGame() {
	    if (mGameInfo != null) {
    	    if (mIsGameFavorite) {
    	        mdbHelperUtil.removeGameFavorite(mGameId);
    	    } else {
                FileInfo fileInfo = new FileInfo(mGameInfo.getGameId(), mGameInfo.getName(), mGameInfo.getUrl(), mGameInfo.getIconUrl(), "", mGameInfo.getDetail(), Utilities.toSize(mGameInfo.getSize()), 0, 6, mGameInfo.getPackage());
    	        mdbHelperUtil.addGameFavorite(fileInfo); 
    	    }
            setFavoriteButtonStyle();
	    }
	}
	
    /**
     * Records the share and sends the game's share text through a chooser. The screenshot
     * attachment is added only when the block below succeeds.
     */
    private void shareGame () {
        if (mGameInfo != null) {
            CloudApi.recordShareGame(Integer.toString(mGameId));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpg");
            intent.putExtra(Intent.EXTRA_TEXT, mGameInfo.getShareContent());

            // Needs at least one small screenshot. If its cache file exists, a rotated JPEG is
            // shared for screenshot_hr games and the raw file otherwise. Without one, or on
            // IOException, only the text is shared.
            boolean hasShot = !mGameInfo.getScreenshots_small().isEmpty();
            String id = hasShot ? Utilities.getImageId("bscr_", mGameInfo.getScreenshots_small().get(0)) : "";
            File f = new File(Global.getCacheDir(),id);
            if (hasShot && f.exists()) {
                Bitmap bitmap =null;
                if (mGameInfo.isScreenshot_hr()) {
                    bitmap = BitmapUtil.getRotateBitmap(Utilities.getImageById(mIcons, false, id, null), 270);
                }
                // Every share writes to the same share.jpg, so each one overwrites the last.
                File newPng = new File(Global.getFileDir(),"share.jpg");
                try {
                    
                if (bitmap != null) {
                    Utilities.saveBitmapToJPEG(bitmap, newPng);
                } else {
                    Utilities.copyFile(f, newPng, true);
                }
                Uri u = Uri.fromFile(newPng);
                intent.putExtra(Intent.EXTRA_STREAM, u);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
            startActivity(Intent.createChooser(intent, "分享"));  
        }
    }

	@Override
	public void onClick(View v) {
		// Service operation code to send at the end; it stays -1 for branches that need no service
		// call.
		int msg = -1;
		final int id = v.getId();
		// Retry on the detail page: with still no network, the progress panel shows for 500 ms and
		// hides. Otherwise image downloads are aborted, caches are invalidated and detail is
		// fetched again; EV_GET_GAMEINFO clears mLoading.
		if (v == mDetailNoNetworkImage) {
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
				return;
			}
			mLoading = true;
			setImageLoadingProgress(View.VISIBLE);
			Global.abortAllImageDownloading();
			DataCache.setGameInfoOutOfDate(mGameId);
			ApiCache.clearCache();
			getData_Detail();
			return;
		} else if (v.getId() == R.id.btn_action || v.getId() == R.id.view_progress) {
			if (!mInited || mGameInfo == null) {
				return;
			}
			if (mState == 6) {
				if (noNetworkShown()) {
					return;
				}
				Utilities.downloadApk(mService, this, mGameInfo, true);
			} else if (mState == 0) {
				msg = 3;
				String name = getString(R.string.pause) + mGameInfo.getName();
			} else if (mState == 2) {
				if (noNetworkShown()) {
					return;
				}
				msg = 4;
				String name = getString(R.string.resume) + mGameInfo.getName();
			} else if (mState == 3
					|| mState == 4) {
				if (noNetworkShown()) {
					return;
				}
				msg = 4;
				String name = getString(R.string.restart) + mGameInfo.getName();
			} else if (mState == 1) {
				msg = 5;
			} else if (mState == 5) {
				Utilities.startApk(mGameInfo.getPackage());
			}
		} else if (v.getId() == R.id.btn_left) {
		    favoriteGame();
		} else if (v.getId() == R.id.btn_right) {
		    shareGame();
		} else if (id == R.id.btn_comment) {
			postComment();
		} else if (id == R.id.textView3) {
			// The error report screen reads its own "gameid" key; the info names the step that failed.
			Intent intent = new Intent(this, GameErrorReportActivity.class);
			intent.putExtra(GameErrorReportActivity.EXTRA_IN_GAMEID, mGameId);
			intent.putExtra(GameErrorReportActivity.EXTRA_IN_INFO, getString(mState == 5 ? R.string.game_gameerror_run
					: mState == 1 ? R.string.game_gameerror_install : R.string.game_gameerror_download));
			startActivity(intent);
		} else if (v == mCommentListNoNetworkImage) {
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
				return;
			}
			mLoading = true;
			Global.abortAllImageDownloading();
			DataCache.setGameInfoOutOfDate(mGameId);
			ApiCache.clearCache();
			getData_CommentList();
		}
		// Only a positive code with a bound service reaches downloadOperation; for example, state
		// 0 sends 3 for the game's URL.
		if (msg > 0 && mService != null) {
			try {
				mService.downloadOperation(mGameInfo.getUrl(), msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows or hides the loading overlay of every screenshot panel, posting each change to the UI
	 * thread.
	 */
	public void setImageLoadingProgress(final int visible) {
		for (Map.Entry<String, View> entry : mImagePanels.entrySet()) {
			View panel = entry.getValue();
			final View loading_panel = panel.findViewById(R.id.wy_panel);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					loading_panel.setVisibility(visible);
				}
			});

		}
	}
	
	/**
	 * Hides the shared progress panel; INVISIBLE keeps its layout space.
	 */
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

	/**
	 * Pull refresh and pull load start disabled; onLoad later enables load-more according to
	 * mMore.
	 */
	public void initViews_CommentList() {
		mAdapter = new CommentResultAdapter();
		mListView = (XListView) mCommentListView.findViewById(R.id.xListView);
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(false);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setShowBackground(false);
		mPostComment_btn = (Button) mCommentListView
				.findViewById(R.id.btn_comment);
		mPostComment_btn.setOnClickListener(this);
		mNoComment = (ImageView) mCommentListView.findViewById(R.id.iv_nocomment);

		mCommentListBody_layout = mCommentListView.findViewById(R.id.layout_body);
		mCommentListNoNetworkImage = (ImageView) mCommentListView.findViewById(R.id.iv_nonetwork);
	}

	/**
	 * Caches the four row text views so reused rows skip findViewById.
	 */
	private static final class CommentItemViewHolder {
		TextView tv_comment;
		TextView tv_nickname;
		TextView tv_comment_phone;
		TextView tv_comment_time;
	}

	/**
	 * Reads only mCommentItemsCopy, which changes just before notifyDataSetChanged on the UI
	 * thread.
	 */
	private class CommentResultAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mCommentItemsCopy == null ? 0 : mCommentItemsCopy.size();
		}

		@Override
		public Object getItem(int i) {
			return (mCommentItemsCopy != null && mCommentItemsCopy.size() > i) ? mCommentItemsCopy
					.get(i) : null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewgroup) {
			Object object = getItem(position);
			if (object instanceof GameComment) {
				GameComment entry = (GameComment) getItem(position);
				// A recycled view is reused only when its tag is this holder; otherwise a new row
				// is inflated.
				if (view == null
						|| !(view.getTag() instanceof CommentItemViewHolder)) {
					view = LayoutInflater.from(GameDetailInfoActivity.this)
							.inflate(R.layout.list_item_comment, null);
					CommentItemViewHolder vh = new CommentItemViewHolder();
					vh.tv_comment = (TextView) view
							.findViewById(R.id.tv_comment);
					vh.tv_nickname = (TextView) view
							.findViewById(R.id.tv_nickname);
					vh.tv_comment_phone = (TextView) view
							.findViewById(R.id.tv_comment_phone);
					vh.tv_comment_time = (TextView) view
							.findViewById(R.id.tv_comment_time);
					view.setTag(vh);
				}

				CommentItemViewHolder vh = (CommentItemViewHolder) view
						.getTag();
				if (entry != null) {
					vh.tv_comment.setText(entry.getComment());
					// An empty nickname shows the anonymous label.
					if (entry.getNickname().length() > 0) {
						vh.tv_nickname.setText(entry.getNickname());
					} else {
						vh.tv_nickname
								.setText(R.string.game_comment_annoymous);
					}
					vh.tv_comment_phone.setText(entry.getDevice());
					// Times are epoch milliseconds shown as month-day and hour:minute, so 1 March
					// 14:05 reads "03-01 14:05".
					Date date = new Date(entry.getTime());
					SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm");
					vh.tv_comment_time.setText(df.format(date));
				}
			}
			return view;
		}
	}

	/**
	 * Opens the comment editor for this game; the check passes for the default id 0 as well.
	 */
	private void postComment() {
		if (mGameId >= 0) {
			Intent intent = new Intent(this, GameCommentActivity.class);
			intent.putExtra(GameDetailInfoActivity.EXTRA_IN_GAMEID, mGameId);
			startActivity(intent);
		}
	}

	/**
	 * Ends both list indicators, sets load-more from mMore, and shows the empty-list image when no
	 * comments are held.
	 */
	private void onLoad() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setRefreshTime("刚刚");
				mListView.setPullLoadEnable(mMore);
				if(mCommentItems.size() > 0) {
					mNoComment.setVisibility(View.GONE);
				}else {
					mNoComment.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Pull-to-refresh takes the same path as loading the next page.
	 */
	@Override
	public void onRefresh() {
		onLoadMore();
	}

	/**
	 * With no network, the list indicators are simply stopped. Otherwise the next page is
	 * requested after 100 ms unless a request is already in flight.
	 */
	@Override
	public void onLoadMore() {
		if (noNetworkShown()) {
			onLoad();
			return;
		}
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mLoading) {
					return;
				}
				mLoading = true;
				getData_CommentList();
			}
		}, 100);
	}

	/**
	 * Sizes the cursor to the selected tab's width. leftMargin is set only on the first call,
	 * since later moves come from the TranslateAnimation in onPageSelected. The params are changed
	 * here and applied on the UI thread.
	 */
	private void updateUnderlineWidth(final boolean isInit) {
		View text = mDetail_tv;
		if (mCurrIndex == 1) {
			text = mComment_tv;
		}
		final View v = findViewById(R.id.cursor);
		final FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) v
				.getLayoutParams();
		layout.width = text.getWidth();
		if (isInit) {
			layout.leftMargin = text.getLeft();
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				v.setLayoutParams(layout);
				v.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * The selected title turns white with a blue shadow and the other title grey with a black
	 * shadow; indices line up with pager pages through mSelectedText.
	 */
	private void setTitleTextColor() {
		for (int i = 0; i < mSelectedText.length; i++) {
			final TextView textView = (TextView) findViewById(mSelectedText[i]);
			if (i != mCurrIndex) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						textView.setTextColor(0xffa3a1a2);
						textView.setShadowLayer(1f, 1f, -1f, 0xff000000);
					}
				});
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						textView.setTextColor(0xffffffff);
						textView.setShadowLayer(1f, 1f, -1f, 0xff0f5cc5);
					}
				});
			}
		}
	}
}
