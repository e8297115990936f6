/*
 * Shows a full-screen, swipeable gallery of the screenshots passed in the launching intent, with
 * one workspace screen per screenshot. Bitmaps are cached in mIcons, and panel views are kept in
 * mImagePanels, both keyed by the id Utilities.getImageId builds from "bscr_" and the big-image
 * URL. Because the keys match, the screen-change listener and the download broadcast receiver can
 * each find the panel a bitmap belongs to. A bottom bar with back, previous and next buttons fades
 * out after a timeout and fades back in on the next touch, driven by delayed handler messages. On
 * destroy, pending downloads are aborted and cached bitmaps recycled.
 */
package cn.ixvivex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.ixvivex.widget.CellLayout;
import cn.ixvivex.widget.Workspace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FullImageGallery extends Activity implements View.OnLongClickListener,
		Animation.AnimationListener, View.OnClickListener {

	/**
	 * Milliseconds the bottom bar stays visible after the last touch before the fade-out message
	 * fires.
	 */
	private static final int HIDE_INDICATOR_TIMEOUT = 3000;
	private static final int MSG_HIDE_INDICATOR = 1;
	private static final int MSG_SHOW_INDICATOR = 2;

	/**
	 * The list extra must hold a Serializable List of Screenshot; init casts it unchecked.
	 */
	static final String EXTRA_IN_SCREENSHOT_LIST = "screenshots";
	/**
	 * Index of the screen to snap to after the panels are built; defaults to 0.
	 */
	static final String EXTRA_IN_START = "start";

	private Workspace mWorkspace;
	private List<Screenshot> mScreenshots;
	/**
	 * Panel view for each image id, so a bitmap found by id can be placed in the right screen.
	 */
	private Map<String, View> mImagePanels;
	/**
	 * Bitmap cache shared with the Utilities image calls; every entry is recycled in
	 * releaseBitmaps.
	 */
	private Map<String, Bitmap> mIcons;
	private int mStart;

	private Animation mFadeOutAnimation;
	private Animation mFadeInAnimation;
	private View mBottomBar;
	/**
	 * Set false as soon as the fade-out starts and true only when the fade-in ends, so a touch
	 * during the fade-in still counts as hidden.
	 */
	private boolean mBottomBarVisible;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_full_image_gallery);

		init();
		initViews();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Runs after initViews has built the panels, and fills only screenshot 0's panel; other
		// screens are filled as they become current or when their download arrives.
		if (mScreenshots.size() > 0) {
			String url = mScreenshots.get(0).getBigImageUrl();
			View v = mImagePanels.get(Utilities.getImageId("bscr_",
					url));
			Screenshot scr = (Screenshot) v.getTag();
			ImageView iv = (ImageView) v.findViewById(R.id.wy_image);
			Bitmap b = Utilities.getImage(mIcons, false, "bscr_",
					scr.getBigImageUrl());
			iv.setImageBitmap(b);
			View loading = v.findViewById(R.id.wy_panel);
			// The loading panel stays visible while no bitmap is cached yet.
			loading.setVisibility(b == null ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// Animations are nulled before teardown so a still-queued hide or show message does
		// nothing, since the handler checks for null.
		mWorkspace.clearScreenListeners();
		mFadeInAnimation = null;
		mFadeOutAnimation = null;
		unregisterReceiver(mReceiver);
		for (Screenshot scr : mScreenshots) {
			String url = scr.getBigImageUrl();
			Global.abortImageDownloading(url);
		}
		// Bitmaps are recycled only after the receiver is unregistered and downloads are aborted,
		// so no later broadcast hands a recycled bitmap to an ImageView.
		releaseBitmaps();
		super.onDestroy();
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false suppresses the search UI in the full-screen gallery.
		return false;
	}
	
	private void init() {
		Intent data = getIntent();
		mScreenshots = (List<Screenshot>) data
				.getSerializableExtra(EXTRA_IN_SCREENSHOT_LIST);
		mStart = data.getIntExtra(EXTRA_IN_START, 0);
		mImagePanels = new HashMap<String, View>();
		mIcons = new HashMap<String, Bitmap>();
		mFadeOutAnimation = new AlphaAnimation(1f, 0f);
		mFadeOutAnimation.setDuration(300);
		// Fill-after keeps the bar transparent once the fade-out ends; without it the bar would
		// snap back to visible.
		mFadeOutAnimation.setFillAfter(true);
		mFadeInAnimation = new AlphaAnimation(0f, 1f);
		mFadeInAnimation.setDuration(300);
		mFadeInAnimation.setFillAfter(true);
		// Only the fade-in has a listener, which is what sets mBottomBarVisible back to true.
		mFadeInAnimation.setAnimationListener(this);

		// This action is expected to carry an "image_id" extra in the same id format used as map
		// keys.
		IntentFilter filter = new IntentFilter("com.7youxi.IMAGE_DOWNLOADED");
		registerReceiver(mReceiver, filter);
	}

	private void initViews() {
		mWorkspace = (Workspace) findViewById(R.id.wy_workspace);
		mWorkspace.addScreenListener(mScreenListener);
		mBottomBar = findViewById(R.id.wy_ll_footer);
		mBottomBarVisible = true;
		// Starts the first auto-hide countdown as soon as the gallery opens.
		mHandler.removeMessages(MSG_HIDE_INDICATOR);
		mHandler.sendEmptyMessageDelayed(MSG_HIDE_INDICATOR,
				HIDE_INDICATOR_TIMEOUT);

		final int count = mScreenshots.size();
		// Adds one fewer screen than there are screenshots; the loop below pairs each screen i the
		// workspace reports with screenshot i.
		for (int i = count - 1; i > 0; i--) {
			mWorkspace.addScreen();
		}

		LayoutInflater inflater = LayoutInflater.from(FullImageGallery.this);
		final int screenCount = mWorkspace.getScreenCount();
		for (int i = 0; i < screenCount; i++) {
			View v = inflater.inflate(R.layout.view_full_image_panel, null);
			CellLayout screen = mWorkspace.getScreenAt(i);
			// Screens get a long-click listener, but onLongClick returns false, so long clicks are
			// not consumed.
			screen.setOnLongClickListener(this);
			screen.addView(v);
			
			Screenshot scr = mScreenshots.get(i);
			v.setTag(scr);
			// Registers the panel under the same id that mIcons and the download broadcast use.
			mImagePanels.put(
					Utilities
							.getImageId("bscr_", scr.getBigImageUrl()),
					v);
		}

		mWorkspace.snapToScreen(mStart);

		Button b = (Button) findViewById(R.id.wy_b_back);
		b.setOnClickListener(this);

		b = (Button) findViewById(R.id.wy_b_prev);
		b.setOnClickListener(this);

		b = (Button) findViewById(R.id.wy_b_next);
		b.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.wy_b_back) {
			finish();
		} else if (id == R.id.wy_b_prev) {
			// A false result is treated as being on the first screen already and is reported with
			// a toast.
			boolean ok = mWorkspace.snapToPreviousScreen(false);
			if (!ok) {
				Toast.makeText(this, R.string.toast_already_first,
						Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.wy_b_next) {
			// A false result is treated as being on the last screen already.
			boolean ok = mWorkspace.snapToNextScreen(false);
			if (!ok) {
				Toast.makeText(this, R.string.toast_already_last,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN is handled. When the bar is hidden, any running fade-out is cleared,
		// the bar is shown now and the hide timer restarts. When it is visible, only the timer
		// restarts.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (!mBottomBarVisible) {
				mBottomBar.clearAnimation();
				mHandler.removeMessages(MSG_SHOW_INDICATOR);
				mHandler.removeMessages(MSG_HIDE_INDICATOR);
				mHandler.sendEmptyMessage(MSG_SHOW_INDICATOR);
				mHandler.sendEmptyMessageDelayed(MSG_HIDE_INDICATOR,
						HIDE_INDICATOR_TIMEOUT);
			} else {
				mHandler.removeMessages(MSG_HIDE_INDICATOR);
				mHandler.sendEmptyMessageDelayed(MSG_HIDE_INDICATOR,
						HIDE_INDICATOR_TIMEOUT);
			}
		}

		// The event is always passed on, so swipes and button taps still work while the bar fades.
		return super.dispatchTouchEvent(ev);
	}

	private void releaseBitmaps() {
		// Null and already-recycled entries are skipped; the map is cleared afterwards so no
		// recycled bitmap remains reachable.
		for (Bitmap bitmap : mIcons.values()) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		mIcons.clear();
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		mBottomBarVisible = true;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDE_INDICATOR:
				// The null check makes a message still queued after onDestroy do nothing.
				if (mFadeOutAnimation != null) {
					mBottomBar.startAnimation(mFadeOutAnimation);
					mBottomBarVisible = false;
				}
				break;
			case MSG_SHOW_INDICATOR:
				if (mFadeInAnimation != null) {
					mBottomBar.startAnimation(mFadeInAnimation);
				}
				break;
			}
		}
	};

	private Workspace.ScreenListener mScreenListener = new Workspace.ScreenListener() {
		@Override
		public void onScreenCountChanged(int newCount) {
		}

		@Override
		public void beforeChangeCurrentScreen() {
		}

		@Override
		public void onCurrentScreenChanged(int currentScreen) {
			// Guards against the workspace reporting more screens than there are screenshots.
			if (currentScreen < mScreenshots.size()) {
				String url = mScreenshots.get(currentScreen).getBigImageUrl();
				String id = Utilities.getImageId("bscr_", url);
				Bitmap b = Utilities.getImageById(mIcons, false, id, null);
				if (b != null) {
					View v = mImagePanels.get(id);
					if (v != null) {
						ImageView iv = (ImageView) v
								.findViewById(R.id.wy_image);
						// A bitmap is set only if the panel is still empty, so an image already
						// shown is not replaced.
						if (iv.getDrawable() == null) {
							iv.setImageBitmap(b);
							View loading = v.findViewById(R.id.wy_panel);
							loading.setVisibility(b == null ? View.VISIBLE
									: View.GONE);
						}
					}
				} else {
					// The return value is ignored; the panel is filled when the download broadcast
					// for this id arrives.
					Utilities.getImage(mIcons, false, "bscr_", url);
				}
			}
		}
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.7youxi.IMAGE_DOWNLOADED".equals(action)) {
				String id = intent.getStringExtra("image_id");
				// Only ids that already have an entry in mIcons are handled; others belong to
				// images this gallery is not showing.
				if (mIcons.containsKey(id)) {
					// The panel update is posted to the UI thread because it touches views.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							View v = mImagePanels.get(id);
							if (v != null) {
								ImageView iv = (ImageView) v
										.findViewById(R.id.wy_image);
								Bitmap b = Utilities.getImageById(mIcons,
										false, id, null);
								iv.setImageBitmap(b);
								// The loading panel is hidden even if the lookup above returns
								// null.
								v.findViewById(R.id.wy_panel).setVisibility(View.GONE);
							}
						}
					});
				}
			}
		}
	};
}
