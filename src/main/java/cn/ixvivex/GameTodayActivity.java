/*
 * Shows a rotating ad banner, up to seven shuffled game buttons and a calendar card, filled from
 * DataCache first, with CloudApi asked for fresh data when the cache is out of date. Replies
 * arrive through onCloudEvent, which stores the list and rebuilds the banner or buttons on the UI
 * thread. Images that finish later are announced by a broadcast, and mReceiver applies each one to
 * the button or panel registered under its image id. mInited becomes true once both lists are
 * present or a request fails, and refresh taps act only while it is true. The ad timer, receiver,
 * event listener and bitmaps are released in onDestroy.
 */
package cn.ixvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvivex.event.CloudEvent;
import cn.ixvivex.event.CloudEventDispatcher;
import cn.ixvivex.event.CloudEventListener;
import cn.ixvivex.model.internal.GameInfoLite;
import cn.ixvivex.util.ApiCache;
import cn.ixvivex.util.DataCache;
import cn.ixvivex.widget.ImageTextButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.tfdroid.screen.ScrollScreen;

public class GameTodayActivity extends GameBaseActivity
	implements CloudEventListener, View.OnClickListener{
	
	/**
	 * True once loading has ended, either because both lists are present or because a request
	 * failed; onClick ignores refresh while it is false.
	 */
	private boolean mInited = false;
	private List<GameInfoLite> mGameTodayList;
	/**
	 * Read by AdRotateStep for the banner count; set to null while a fresh list is awaited.
	 */
	List<GameInfoLite> mAds;
	private ScrollScreen.ScreenIndicator mScrollIndicator;
	/**
	 * AdRotateStep snaps this view to the next banner.
	 */
	ScrollScreen mScrollScreen;
	private ImageView mRefresh_iv;
	private Handler mHandler;
	private int mStart;
	
	/**
	 * Keyed by image id, so mReceiver can find the button whose picture just finished downloading.
	 */
	private Map<String,ImageTextButton> mImageTextButtons;
	private Map<String,Bitmap> mIcons;
	/**
	 * Banner panels keyed by image id, for the same late image update.
	 */
	private Map<String, View> mImagePanels;
	/**
	 * Maps each button view id to the name sent with its click tracing.
	 */
	private HashMap<Integer, String> mButtonNames = new HashMap<Integer, String>();
	
	private View mCalView;
	private TextView mWeek_tv;
	private TextView mDate_tv;
	private TextView mMonth_tv;
	
	static final int AD_SHOW_SEC = 5;
	
	/**
	 * Rotation timer for the current banner set; cancelled before each rebuild, on refresh and in
	 * onDestroy.
	 */
	private Timer mShowAdTimer;
	
	/**
	 * Button slots filled in order. Only the first min(7, list size) are populated; the rest are
	 * hidden.
	 */
	private int mGameToday_btns[] = {
			R.id.btn_1, R.id.btn_2, R.id.btn_3,
			R.id.btn_4, R.id.btn_5, R.id.btn_6,
			R.id.btn_7
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_game_today);
		
		// init must run before initViews because it registers for cloud events and creates the
		// maps that the views fill.
		init();
		initViews();
		
		// Loading stays shown until getData or onCloudEvent finds both lists, or until a request
		// fails.
		Game7.getInstance().startLoading();
	}
	
	/**
	 * Each list is taken from memory, or else from stored data, and is shown at once; when the
	 * cache is out of date, a fresh request goes out as well.
	 */
	void getData() {
		if (DataCache.sGameTodayList != null) {
			mGameTodayList = DataCache.sGameTodayList;
		} else {
			mGameTodayList = DataCache.loadToday();
		}
		if (mGameTodayList != null) {
			updateGameTodayButtons();
		}
		if (DataCache.isTodayOutOfDate()) {
			//need to update game today
			//when network is available, don't show old data
			if (Utilities.isNetworkAvailable(getApplicationContext()))
				mGameTodayList = null;
			CloudApi.getGameToday(getDayString());
		}
		if (DataCache.sAds != null) {
			mAds = DataCache.sAds;
		} else {
			mAds = DataCache.loadAd();
		}
		if (mAds != null) {
			updateAd();
		}
		if (DataCache.isAdOutOfDate()) {
			//need to update ad
			if (Utilities.isNetworkAvailable(getApplicationContext()))
				mAds = null;
			CloudApi.getGameAd();
		}
		// Loading ends here only when both lists came from the cache.
		if (mAds != null && mGameTodayList != null) {
			Game7.getInstance().stopLoading();
			mInited = true;
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Posted rather than called directly, so the data load runs on a later pass of the UI
		// loop, after onPostCreate returns.
		mHandler.post(new Runnable(){

			@Override
			public void run() {
				getData();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Cloud events and the rotation timer are stopped first, so neither runs after the bitmaps
		// are released below.
		CloudEventDispatcher.getInstance().remove(this);
		if (mShowAdTimer != null) 
			mShowAdTimer.cancel();
		unregisterReceiver(mReceiver);
		Global.abortAllImageDownloading();
		releaseBitmaps();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Game7.getInstance().onBackPressed();
	}

	private void init() {
		// Registered before getData is posted, so replies to its requests are not missed.
		CloudEventDispatcher.getInstance().add(this);
		
		getIntent();
		
		// Holds an empty list rather than null, so hasCache is true from this point.
		mAds = new ArrayList<GameInfoLite>();
		mImagePanels = new HashMap<String, View>();
		mIcons = new HashMap<String, Bitmap>();
		mImageTextButtons = new HashMap<String, ImageTextButton>();
		
		IntentFilter filter = new IntentFilter("com.7youxi.IMAGE_DOWNLOADED");
		// Unregistered in onDestroy.
		registerReceiver(mReceiver, filter);
		
        mHandler = new Handler();
        
        mButtonNames.put(R.id.btn_1,"Home1");
        mButtonNames.put(R.id.btn_2,"Home2");
        mButtonNames.put(R.id.btn_3,"Home3");
        mButtonNames.put(R.id.btn_4,"Home4");
        mButtonNames.put(R.id.btn_5,"Home5");
        mButtonNames.put(R.id.btn_6,"Home6");
        mButtonNames.put(R.id.btn_7,"Home7");
	}
	
	@Override
	public void initViews() {
		super.initViews();
		
		mScrollScreen = (ScrollScreen) this.findViewById(R.id.scroll_screen_ad);
		mScrollScreen.setOnScreenClickedListener(mScreenClickListener);
		
		mRefresh_iv = (ImageView) findViewById(R.id.btn_refresh);
		mRefresh_iv.setOnClickListener(this);
		
		mScrollIndicator = (ScrollScreen.ScreenIndicator) this.findViewById(R.id.screen_indicator);
		
		if (mScrollIndicator != null) {
			mScrollScreen.setScreenIndicator(mScrollIndicator);
		}
		
		ViewGroup layout = (ViewGroup) this.findViewById(R.id.layout_today);
		View view = LayoutInflater.from(this).inflate(R.layout.view_today,null);
		int width = getResources().getDisplayMetrics().widthPixels;
        // Gives the today panel a 4:5 shape, e.g. 720 px wide gives 900 px tall.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, (int)(width*1.25));
        layout.setLayoutParams(lp);
		if (view != null)
			layout.addView(view);
		
		mCalView = this.findViewById(R.id.layout_calendar_today);
		mDate_tv = (TextView)findViewById(R.id.tv_date);
		mWeek_tv = (TextView)findViewById(R.id.tv_week);
		mMonth_tv = (TextView)findViewById(R.id.tv_month);
		View hist_view = findViewById(R.id.layout_history);
		hist_view.setOnClickListener(this);
		updateCalendar();
	}

	@Override
	public boolean hasCache() {
		return mAds != null || mGameTodayList != null;
	}
	
	private void updateCalendar(){
		
		Calendar cal = Calendar.getInstance();
		
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); the decrement turns it into an index
		// from 0 to 6 into Global.sCalWeek.
		int weekIndex = cal.get(Calendar.DAY_OF_WEEK);
		weekIndex--;
		mWeek_tv.setText(Global.sCalWeek[weekIndex]);
		 // 获取几号
	    int date = cal.get(Calendar.DATE);
	    // Pads to two digits, e.g. 5 becomes "05".
	    String dateString = String.format("%02d", date);
	    mDate_tv.setText(dateString);
	    
		SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy/MM");
		mMonth_tv.setText(dateformat1.format(cal.getTime()));
	}

	public void updateGameTodayButtons() {
		
		if (mGameTodayList == null)
			return;
		
		// Shuffles in place, so when the list came from DataCache.sGameTodayList the cached list
		// itself is reordered; each call puts the games on the buttons in a random order.
		Collections.shuffle(mGameTodayList);
		mImageTextButtons.clear();
		
		// count is min(7, list size), e.g. 4 games fill btn_1 to btn_4.
		int count;
		if (mGameToday_btns.length <= mGameTodayList.size()) {
			count = mGameToday_btns.length;
		} else {
			count = mGameTodayList.size();
		}
		
		for (int i = 0; i < count; i++) {
			ImageTextButton btn = (ImageTextButton)this.findViewById(mGameToday_btns[i]);
			btn.setVisibility(View.VISIBLE);
			String name = mGameTodayList.get(i).getName();
			// A 10-character name keeps its first 7 characters plus "...", for 10 characters in
			// all.
			if (name.length() > 7) 
				name = name.substring(0,7) + "...";
			btn.setText(name);
			// mGameClickListener reads this game id tag back on a tap.
			btn.setTag(mGameTodayList.get(i).getGameId());
			btn.setTextSize(12);
			btn.setNeedTextBackground(true);
			btn.setScaleType(ImageView.ScaleType.FIT_XY);
			String s =  mGameTodayList.get(i).getHomeBigUrl();
			// Registered before the image is requested, so a download that finishes later finds
			// this button in mReceiver.
			mImageTextButtons.put(Utilities.getImageId("bscr_", s), btn);
			Bitmap bitmap = Utilities.getImage(mIcons, false, "bscr_", s);
			if (bitmap != null) {
				btn.setIcon(bitmap);
			} else {
				// Placeholder until mReceiver sets the downloaded icon.
				btn.setIcon(R.drawable.icon_big);
			}
			btn.setOnClickListener(mGameClickListener);
		}
		// The slots past a shorter list hide, so none keeps a game that is no longer listed.
		for (int i = count; i < mGameToday_btns.length; i++) {
			findViewById(mGameToday_btns[i]).setVisibility(View.INVISIBLE);
		}
	}

	private String getDayString()
	{
		// Eight digits (four-digit year, then month, then day), sent as the day key with the
		// request.
		Date date = new Date();
        SimpleDateFormat dateFm = new SimpleDateFormat("yyyyMMdd");
        return dateFm.format(date);
	}

	public void updateAd() {
		// Cancelled first, so the old task does not step through screens that are about to be
		// removed.
		if (mShowAdTimer != null) 
			mShowAdTimer.cancel();
		
		mScrollScreen.removeAllViews();
		mImagePanels.clear();
		// A null list leaves the banner empty and no timer running.
		if (mAds == null) {
			return;
		}
		int count = mAds.size();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < count; i++) {
			View panel = inflater.inflate(R.layout.view_image_panel, null); 
			TextView tv = (TextView) panel.findViewById(R.id.tv_ad_title);
			tv.setText(mAds.get(i).getName());
			tv.setTextSize(14);
			mScrollScreen.addScreen(panel);
			String s = mAds.get(i).getIconUrl();
			// The tag keeps the icon URL, so the second loop can look up each panel's image.
			panel.setTag(s);
			mImagePanels.put(Utilities.getImageId("bscr_", s), panel);
		}
		
		for (Map.Entry<String, View> entry : mImagePanels.entrySet()) {   
			View panel = entry.getValue();
			String screenshot = (String)panel.getTag();
			ImageView iv = (ImageView) panel.findViewById(R.id.wy_image);
			Bitmap bitmap = Utilities.getImage(mIcons, false, "bscr_", screenshot);
			iv.setImageBitmap(bitmap);
			View loadingPanel = panel.findViewById(R.id.wy_panel);
			// The loading overlay stays until a bitmap exists, either here or later in mReceiver.
			loadingPanel.setVisibility(bitmap == null? View.VISIBLE : View.GONE);
		}
		
		if (count > 0) {
			mScrollScreen.setToScreen(0);
			TimerTask adTask = new AdRotateTask(this);
			// Daemon timer whose first step comes after 10 seconds and then every 10 seconds; each
			// tick posts a step to the UI thread.
			mShowAdTimer = new Timer(true);
			mShowAdTimer.schedule(adTask, 10000L, 10000L);
		}
	}
	
	
	ScrollScreen.OnScreenClickListener mScreenClickListener = new ScrollScreen.OnScreenClickListener() {

		@Override
		public void onScreenClicked(int screenIndex) {
			
			// The index check skips screens beyond the current list.
			if (mAds != null && screenIndex < mAds.size()) {
				int id = mAds.get(screenIndex).getGameId();
				CloudApi.recordTracing("banner","",Integer.toString(id));
				// Topics open the topic screen, activity entries open their URL in the web screen,
				// and any other type opens game details.
				if (mAds.get(screenIndex).getType() == GameInfoLite.TYPE_TOPIC) {
					CloudApi.recordTopicSelect(
							Integer.toString(mAds.get(screenIndex).getGameId()));
					Intent intent = new Intent(GameTodayActivity.this,
							GameTopicActivity.class);
					intent.putExtra("topic_id", mAds.get(screenIndex).getGameId());
					intent.putExtra("topic_name", mAds.get(screenIndex).getName());
					intent.putExtra("topic_desc", "");
					startActivity(intent);
				} else if (mAds.get(screenIndex).getType() == GameInfoLite.TYPE_ACTIVITY) {
					Intent intent = new Intent(GameTodayActivity.this ,GameWebActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					intent.putExtra("url", mAds.get(screenIndex).getActivityUrl());
					startActivity(intent);
				} else {
					Utilities.startGameDetailInfoActivity(GameTodayActivity.this, id);
				}
			}
		}
	};
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.7youxi.IMAGE_DOWNLOADED".equals(action)) {
				final String id = intent.getStringExtra("image_id");
				
				// Ids not present in mIcons are ignored; the view update itself runs on the UI
				// thread.
				if (mIcons.containsKey(id)) {
					GameTodayActivity.this.runOnUiThread(new Runnable(){

						public void run() {
							// Buttons are checked before banner panels, so an id found in both
							// maps updates only the button.
							if (mImageTextButtons.containsKey(id)) {
								ImageTextButton panel = mImageTextButtons.get(id);
								if (panel != null) {
									panel.setIcon(Utilities.getImageById(mIcons, true, id, null));
								}
							} else if (mImagePanels.containsKey(id)) {
								View panel = mImagePanels.get(id);
								if (panel != null) {
									ImageView iv = (ImageView) panel.findViewById(R.id.wy_image);
									iv.setImageBitmap(Utilities.getImageById(mIcons, true, id, null));
									// Hides the loading overlay that was shown while the image was
									// missing.
									panel.findViewById(R.id.wy_panel).setVisibility(View.GONE);
								}
							}
						}});
				}
			}
		}};
	
	View.OnClickListener mGameClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag is the Integer game id set in updateGameTodayButtons.
			int gameid = (Integer)v.getTag();
			String btn = mButtonNames.get(v.getId());
			// Buttons with no name in mButtonNames skip tracing but still open details.
			if (btn!=null)
				CloudApi.recordTracing(btn,"",Integer.toString(gameid));
			Intent intent = new Intent(GameTodayActivity.this,
					GameDetailInfoActivity.class);
			intent.putExtra("game_id", gameid);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_refresh || v == mNoNetworkImage) {
			updateCalendar();
			// Refresh acts only once loading has ended, so taps during a load do nothing.
			if (mInited) {
				Game7.getInstance().startLoading();
				// With the no-network view shown, nothing is reloaded; loading shows for 500 ms
				// and then ends.
				if (noNetworkShown()) {
					mHandler.postDelayed(new Runnable(){
						public void run(){
							mInited = true;
							Game7.getInstance().stopLoading();
						}
					},500);
				}
				else {
					// Marks every cache out of date, so getData requests both lists again, and
					// holds off refresh until both lists arrive or a request fails.
					mInited = false;
					if (mShowAdTimer != null) 
						mShowAdTimer.cancel();
					Global.abortAllImageDownloading();
					DataCache.setAdOutOfDate();
					DataCache.setTodayOutOfDate();
					DataCache.setSysNoticeOutOfDate();
					ApiCache.clearCache();
					Game7.getInstance().startLoading();
					getData();
				}
			}
		} else if(v.getId() == R.id.tv_history || v.getId() == R.id.layout_history) {
			Utilities.startActivity(this, GameHistoryActivity.class);
		}
	}

	private void releaseBitmaps() {
		for (Bitmap bitmap : mIcons.values()) {
			// Skips bitmaps already recycled; the map is then emptied so no entry keeps a recycled
			// bitmap.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		mIcons.clear();
	}

	@Override
	public void onCloudEvent(CloudEvent e) {
		switch (e.id) {
		case CloudEvent.EV_GET_AD:
			if (!e.failed) {
				// The list is stored on the calling thread, while the view rebuild runs on the UI
				// thread.
				mAds = (List<GameInfoLite>) e.data;
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						updateAd();
					}
				});
			}
			else {
				errNetworkShown();
			}
			break;
		case CloudEvent.EV_GET_GAMETODAY:
			if (!e.failed) {
				mGameTodayList = (List<GameInfoLite>) e.data;
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						updateGameTodayButtons();
					}
				});
			}
			else {
				errNetworkShown();
			}
			break;
		default:
			break;
		}
		// A failure still ends loading and re-enables refresh, so the user can try again.
		if (e.failed) {
			Game7.getInstance().stopLoading();
			mInited = true;
		}
		// Loading ends only once both lists are present.
		if (mAds != null && mGameTodayList != null) {
			Game7.getInstance().stopLoading();
			mInited = true;
		}
	}
}
