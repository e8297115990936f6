/*
 * Main tabbed screen that hosts five child activities in one frame container and switches them
 * from the bottom buttons. onCreate sets the layout and the static instance, and onPostCreate then
 * runs init before initViews. Together these set up the handler, global state, reminder broadcast,
 * event registration and splash image, add a shortcut on first launch, start and bind the download
 * service, and open tab 0. A version check runs at most once per calendar day on resume. Its
 * result comes back through onCloudEvent, is compared with compareVersion, and may show a dialog
 * whose OK downloads the new APK through the bound service. Back must be pressed twice in a row to
 * exit.
 */
package cn.ixvivex;

import android.app.ActivityGroup;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import cn.ixvivex.download.DownloadManager;
import cn.ixvivex.download.DownloadService;
import cn.ixvivex.download.IDownloadService;
import cn.ixvivex.event.CloudEvent;
import cn.ixvivex.event.CloudEventDispatcher;
import cn.ixvivex.event.CloudEventListener;
import cn.ixvivex.model.internal.GameInfo;
import cn.ixvivex.model.internal.Version;
import cn.ixvivex.util.DialogUtil;

import com.wiyun.common.WiCommon;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Game7 extends ActivityGroup implements CloudEventListener,
		ServiceConnection, View.OnClickListener, DialogUtil.DialogListener {
	private static final String TAG = "game7";

	private FrameLayout mContainer = null;

	/**
	 * Set in onCreate and not cleared here; getInstance returns null before the first onCreate.
	 */
	private static Game7 sGame7 = null;
	public static Game7 getInstance() {
		return sGame7;
	}

	/**
	 * Back presses in a row; reset by any other key or by any touch.
	 */
	private int mBackKeyTimes = 0;
	/**
	 * Parallel to mSelectedButton, tabName and tabClass, all indexed by tab index 0 to 4.
	 */
	private int mSelectedImage[] = { R.id.iv_selected1, R.id.iv_selected2,
			R.id.iv_selected3, R.id.iv_selected4, R.id.iv_selected5, };
	private int mSelectedButton[] = { R.id.btn_today, R.id.btn_topic,
			R.id.btn_category, R.id.btn_search, R.id.btn_more, };
	/**
	 * -1 means no tab is shown yet, which makes onPostCreate open tab 0.
	 */
	private int mCurrentIndex = -1;

	/**
	 * onPrepareOptionsMenu finds these items by position, so they must be added in this order.
	 */
	public static final int MENU_DOWNLOAD_LIST = Menu.FIRST;
	public static final int MENU_FEEDBACK = Menu.FIRST + 1;
	public static final int MENU_EXIT = Menu.FIRST + 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.game7);
		WiCommon.init(this, "YOUR_APP_ID", "YOUR_APP_SECRET");
		sGame7 = this;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		init();
		initViews();
		
		// The flag is set after the shortcut broadcast, so the shortcut is requested only on the
		// first launch.
		if (!PrefManager.isInited(Global.getContext())) {
			addShortcut();
			PrefManager.setInited(Global.getContext(), true);
		}
		
		// The service is started so it runs on its own, and bound so mService is available for
		// onDialogOK; mService stays null until onServiceConnected.
		DownloadService.startService(this);
		bindService(new Intent(this, DownloadService.class), this, BIND_AUTO_CREATE);
		
		if (mCurrentIndex == -1) {
			onBottomButtonClicked(0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Calendar newdt = Calendar.getInstance();
		newdt.setTimeInMillis(System.currentTimeMillis());
		
		long lastupdate = PrefManager.getLastUpdateTime(Global.getContext());
		Calendar olddt = Calendar.getInstance();
		olddt.setTimeInMillis(lastupdate);

		// Example: last update on day 100 and now day 101 of the same year gives days = 1, so the
		// check runs. Across a new year the difference can be negative, and the year comparison
		// catches that case.
		int days = newdt.get(Calendar.DAY_OF_YEAR)
				- olddt.get(Calendar.DAY_OF_YEAR);
		if (olddt.get(Calendar.YEAR) < newdt.get(Calendar.YEAR) || days > 0) {
			// The time is saved before checking, so a failed check is not retried on the same day.
			lastupdate = System.currentTimeMillis();
			PrefManager.setLastUpdateTime(Global.getContext(), lastupdate);
			// 如果升级间隔时间还是当天则不再提醒
			checkVersion();
		}
	}

	@Override
	protected void onDestroy() {
		// mDestroyed makes onCloudEvent ignore events still delivered during teardown.
		mDestroyed = true;
		CloudEventDispatcher.getInstance().remove(Game7.this);
		unbindService(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_DOWNLOAD_LIST, 0, R.string.menu_downloadlist);
		menu.add(0, MENU_FEEDBACK, 0, R.string.menu_feedback);
		menu.add(0, MENU_EXIT, 0, R.string.menu_exit);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Items are found by position, relying on the order used in onCreateOptionsMenu.
		menu.getItem(0).setIcon(R.drawable.downloadmgr_menu);
		menu.getItem(1).setIcon(R.drawable.feedback_menu);
		menu.getItem(2).setIcon(R.drawable.quit_menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DOWNLOAD_LIST: {
			Intent i = new Intent(this, DownloadManager.class);
			startActivity(i);
			break;
		}
		case MENU_FEEDBACK: {
			Intent i = new Intent(this, GameFeedbackActivity.class);
			startActivity(i);
			break;
		}
		case MENU_EXIT: {
			finish();
			break;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Set in onCloudEvent before the upgrade dialog is shown, and read when the user confirms.
	 */
	public String mNewVersionUrl;

	/**
	 * Each name serves as both the local activity id and the page-view name sent to CloudApi.
	 */
	private String tabName[] = { "today", "topiclist", "category",
			"search", "more", };
	private Class<?> tabClass[] = { GameTodayActivity.class,
			GameTopicListActivity.class, GameCategoryActivity.class,
			GameTagSearchActivity.class, GameMoreActivity.class, };

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent for the running activity also clears the notification.
		clearQueueNotification();
	}

	void init() {
		mCurrentIndex = -1;
		// The handler is created here, so init must run before initViews, which posts to it.
		mHandler = new Handler();

		Global.init(getApplicationContext());
		// Broadcasts BootReceiver's start-service action; the argument is not read.
		setReminder(true);
		CloudEventDispatcher.getInstance().add(this);
	}

	@Override
	public void onBackPressed() {
		++mBackKeyTimes;
		// The first press only shows a toast; a second press with no other key or touch in between
		// finishes the activity.
		if (mBackKeyTimes == 1) {
			Toast.makeText(getInstance(), R.string.quit, Toast.LENGTH_SHORT)
					.show();
		} else {
			finish();
		}
	}

	private boolean mDestroyed;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 按下返回键以外的键时重置连续按返回键的计数
		if (event.getKeyCode() != android.view.KeyEvent.KEYCODE_BACK) {
			mBackKeyTimes = 0;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		Log.i("dispatchTouchEvent", "MainActivity");
		// Any touch breaks a back-press sequence, so exiting needs two back presses in a row.
		mBackKeyTimes = 0;
		return super.dispatchTouchEvent(event);
	}

	private java.util.Timer mShowLoadingTimer;
	private View mProgressPanel;

	void initViews() {
		mContainer = (FrameLayout) findViewById(R.id.containerBody);
		findViewById(R.id.btn_today).setSelected(true);

		mLoadingImage = (ImageView) findViewById(R.id.iv_loadingimage);
		mProgressPanel = findViewById(R.id.progress_panel);

		// The task hides the splash image and cancels its own timer on its first run, so the
		// three-second period never repeats.
		java.util.TimerTask task = new java.util.TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mLoadingImage.setVisibility(View.GONE);
						mShowLoadingTimer.cancel();
					}
				});
			}
		};

		// Posted so it runs after initViews returns; it uses a cached splash file if one exists,
		// otherwise the layout's own background.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				File f = new File(Global.getCacheDir(), Global.LOADINGFILE);
				if (f.exists()) {
					Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
					if (b != null) {
						mLoadingImage.setBackgroundDrawable(new BitmapDrawable(
								getResources(), b));
					}
				}
				mLoadingImage.setVisibility(View.VISIBLE);
				// The timer is created as a daemon, so its thread does not keep the process alive.
				mShowLoadingTimer = new java.util.Timer(true);// 用来启动定时器的线程
				mShowLoadingTimer.schedule(task, 3000, 3000);// 三秒后隐藏加载图片
			}
		});
		clearQueueNotification();

		if (Global.isTestMode()) {
			findViewById(R.id.iv_testapi).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each bottom-bar handler maps its button to a fixed tab index.
	 */
	public void onClickToday(View view) {
		onBottomButtonClicked(0);
	}

	public void onClickTopic(View view) {
		onBottomButtonClicked(1);
	}

	public void onClickCategory(View view) {
		onBottomButtonClicked(2);
	}

	public void onClickSearch(View view) {
		onBottomButtonClicked(3);
	}

	public void onClickMore(View view) {
		onBottomButtonClicked(4);
	}

	public void onClickDownloadMgr(View view) {
		Intent i = new Intent(this, DownloadManager.class);
		startActivity(i);
	}

	public void onClickFeedback(View view) {
		Intent i = new Intent(this, GameFeedbackActivity.class);
		startActivity(i);
	}

	public void onClickExit(View view) {
		view.setBackgroundResource(R.drawable.more_selected_bg);
		finish();
	}

	private void clearQueueNotification() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.cancel(R.layout.game7);
	}

	private void onBottomButtonClicked(int index) {
		// Re-selecting the current tab does nothing, which avoids recording a stop and start for
		// the same page.
		if (mCurrentIndex == index) {
			return;
		}
		Date dt = new Date();

		// A stop is recorded for the previous tab only if one was showing, using the same
		// timestamp as the new tab's start.
		if (mCurrentIndex >= 0 && mCurrentIndex < tabName.length) {
			CloudApi.recordPageView(tabName[mCurrentIndex],
					dt.toLocaleString(), "stop");
		}

		mCurrentIndex = index;
		mContainer.removeAllViews();
		// With the same id and FLAG_ACTIVITY_SINGLE_TOP, a child already started is reused rather
		// than recreated; its decor view replaces whatever the container held.
		Window window = getLocalActivityManager().startActivity(
				tabName[index],
				new Intent(this, tabClass[index]).addFlags(
						Intent.FLAG_ACTIVITY_SINGLE_TOP));
		mContainer.addView(window.getDecorView());

		setButtonImage();
		CloudApi.recordPageView(tabName[index], dt.toLocaleString(), "start");
	}

	private Handler mHandler;

	private void setReminder(boolean set) {
		Intent notifyIntent = new Intent(BootReceiver.ACTION_START_SERVICE);
		sendBroadcast(notifyIntent);
	}

	public void checkVersion() {
		// The result arrives asynchronously as EV_GET_VERSION in onCloudEvent.
		CloudApi.getVerionInfo();
	}

	/**
	 * Compares two versions part by part as numbers, e.g. "1.3.0" is older than "1.10.0"; a
	 * missing part counts as 0. Negative when a is older than b.
	 */
	static int compareVersion(String a, String b) {
		String[] as = a.split("\\.");
		String[] bs = b.split("\\.");
		for (int i = 0; i < as.length || i < bs.length; i++) {
			// Example: "1.3" against "1.3.1" ties at parts 0 and 1, and at part 2 compares 0 with
			// 1, giving a negative result.
			int result = Integer.compare(i < as.length ? Utilities.getInt(as[i], 0) : 0,
					i < bs.length ? Utilities.getInt(bs[i], 0) : 0);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	private void addShortcut() {
		Intent shortcut = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		// The "duplicate" extra set to false asks the launcher not to add a second copy of the
		// shortcut.
		shortcut.putExtra("duplicate", false);

		Intent shortcutIntent = new Intent(this, Game7.class);
		
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		sendBroadcast(shortcut);
	}

	private void setButtonImage() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Exactly one tab's marker and button are shown as selected: the one at
				// mCurrentIndex.
				for (int i = 0; i < mSelectedImage.length; ++i) {
					View view = findViewById(mSelectedImage[i]);
					View viewbutton = findViewById(mSelectedButton[i]);
					if (i != mCurrentIndex) {
						view.setVisibility(View.GONE);
						viewbutton.setSelected(false);

					} else {
						view.setVisibility(View.VISIBLE);
						viewbutton.setSelected(true);
					}
				}
			}
		});
	}

	@Override
	public void onDialogOK(int id) {
		if (mNewVersionUrl.length() > 0) {
			// Only URLs ending in ".apk" start a download; any other URL does nothing on OK.
			if (mNewVersionUrl.endsWith(".apk")) {
				GameInfo gameinfo = new GameInfo();
				gameinfo.setName("7游戏");
				gameinfo.setUrl(mNewVersionUrl);
				gameinfo.setIconUrl("");
				gameinfo.setDetail("");
				gameinfo.setCategory("");
				gameinfo.setSize("");
				gameinfo.setPackage("cn.ixvivex");
				gameinfo.setGameId(0);
				Utilities.downloadApk(mService, this, gameinfo, true);
			}
		}
	}

	@Override
	public void onDialogCancel(int id) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_loadingimage) {
			final View view = v;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.setVisibility(View.GONE);
				}
			});
		}
	}

	IDownloadService mService;

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IDownloadService.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	private ImageView mLoadingImage;

	@Override
	public void onCloudEvent(CloudEvent evt) {
		// Events that arrive after onDestroy are dropped.
		if (mDestroyed)
			return;
		
		switch (evt.id) {
		case CloudEvent.EV_GET_VERSION: {
			if (!evt.failed) {
				final Version ver = (Version) (evt.data);
				// A reply with an empty version or an empty URL is ignored.
				if (ver.getVersion().length() == 0
						|| ver.getUrl().length() == 0) {
					;
				} else if (compareVersion(Global.VERSION, ver.getVersion()) < 0) {
					mNewVersionUrl = ver.getUrl();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A forced upgrade shows an OK-only dialog, so no cancel choice is
							// offered.
							if (!ver.getForceUpgrade()) {
								DialogUtil.showDialog(Game7.this, getResources().getString(
										R.string.new_version), ver.getInfo(),
										Game7.this);
							} else {
								DialogUtil.showDialogOnlyOK(Game7.this, getResources().getString(
										R.string.new_version), ver.getInfo(),
										Game7.this);
							}
						}
					});
				}
			}
		}
			break;
		}
	}

	public void stopLoading() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// INVISIBLE keeps the panel's layout space, so the content does not shift when
				// loading toggles.
				mProgressPanel.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Callable from any thread, because the visibility change is posted to the UI thread.
	 */
	public void startLoading() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mProgressPanel.setVisibility(View.VISIBLE);
			}
		});
	}
}
