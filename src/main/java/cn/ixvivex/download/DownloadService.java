/*
 * Runs as both a started and a bound Android service that manages APK downloads keyed by URL.
 * Binder calls and handler messages start, pause, continue, stop or install a download. Each of
 * these creates or cancels a DownloadTask in the static tasks map and writes the new state through
 * DBHelperUtil. The shared downloadTaskListener writes task progress and results back to the
 * database, and dbListener forwards every database change to registered remote callbacks.
 * postDownloadNotify keeps the status-bar notification and a repeating alarm in step with the
 * number of loading entries, and stops the service once nothing is loading and no client is bound.
 */
package cn.ixvivex.download;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import cn.ixvivex.CloudApi;
import cn.ixvivex.DownloadEmptyReceiver;
import cn.ixvivex.R;
import cn.ixvivex.Utilities;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class DownloadService extends Service {
	
	/**
	 * Set in onCreate and cleared in onDestroy; startService checks it so that no start intent is
	 * sent while an instance is alive.
	 */
	private static DownloadService sService;
	
	/**
	 * Codes passed as the mode argument of downloadOperation and dispatched by handler.
	 */
	public final static int MSG_START_DOWNLOAD = 1;
	public final static int MSG_STOP_DOWNLOAD = 2;
	public final static int MSG_PAUSE_DOWNLOAD = 3;
	public final static int MSG_CONTINUE_DOWNLOAD = 4;
	public final static int MSG_INSTALL_APK = 5;
	public final static int MSG_CLOSE_ALL_DOWNLOAD_TASK = 6;
	/**
	 * Event names sent to CloudApi.putDownloadState together with the game id on install, download
	 * start and download completion.
	 */
	private static final String DOWNLOAD_INSTALL = "install";
	private static final String DOWNLOAD_START = "start";
	private static final String DOWNLOAD_FINISH = "finish";
	
	/**
	 * Remote clients register here through the binder; dbListener broadcasts to them while holding
	 * this list's lock, because beginBroadcast and finishBroadcast must not overlap.
	 */
	final RemoteCallbackList<IDownloadCallback> mCallbacks = new RemoteCallbackList<IDownloadCallback>();
	
	private Handler mHandler = new Handler();
	
	private PowerManager.WakeLock wakeLock;
	
	private boolean mDownloading;
	/**
	 * Flipped on every notification post so that consecutive posts alternate between the
	 * downloading and downloaded icons.
	 */
	private boolean mDownloadingIcon = false;

	/**
	 * Runs on binder threads and forwards each remote call to the service method of the same name.
	 */
	private final IDownloadService.Stub mBinder = new IDownloadService.Stub() {

		public void addDownload(int gameId, String name, String url, String iconUrl,
				String detail, String packageName, boolean downloadNow) throws RemoteException {
			DownloadService.this.addDownload(gameId, name, url, iconUrl, detail, packageName, downloadNow);
		}

		public void saveAndExit() throws RemoteException {
			DownloadService.this.saveAndExit();
		}

		public boolean isDownloading() throws RemoteException {
			return DownloadService.this.isDownloading();
		}

		public void downloadOperation(String url, int mode) throws RemoteException {
			DownloadService.this.downloadOperation(url, mode);
		}

		@Override
		public void abort() throws RemoteException {
			DownloadService.this.abort();
			
		}

		@Override
		public boolean isQueued(String name, String url) throws RemoteException {
			// Null arguments become empty strings before the lookup, although only the url takes
			// part in it.
			if(name == null) name = "";
			if(url == null) url = "";
			return DownloadService.this.isQueued(name, url);
		}

		@Override
		public void removeDownload(String name, String url) throws RemoteException {
			DownloadService.this.removeDownload(name, url);
		}

		@Override
		public int getDownloadStatus(int gameId) throws RemoteException {
			return DownloadService.this.getDownloadStatus(gameId);
		}

		@Override
		public void registerCallback(IDownloadCallback cb)
				throws RemoteException {
			mCallbacks.register(cb);
		}

		@Override
		public void unregisterCallback(IDownloadCallback cb)
				throws RemoteException {
			mCallbacks.unregister(cb);
		}

	};
	
    private final BroadcastReceiver mApplicationsReceiver = new ApplicationsIntentReceiver();
    
	private static final String TAG = "FileDownloadActivity";
	/**
	 * Maps a URL to its running DownloadTask. stopDownload stores an explicit null, and every
	 * lookup uses get() != null, so a null value and a missing key both mean that no transfer is
	 * running.
	 */
	private static HashMap<String, DownloadTask> tasks =
		new HashMap<String, DownloadTask>();
	private boolean mHasBinder = false;
	/**
	 * URLs passed through addDownload or downloadOperation; entries are added and never removed.
	 */
	private HashSet<String> urls; // 下载URL文件

	static final class DownloadEntry implements Serializable {
		private static final long serialVersionUID = -3043868490055653006L;

		String filename;
		String name;
		int result;
		String percent;
		String url;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// postDownloadNotify reads this flag to decide whether an idle service may stop itself.
		mHasBinder = true;
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		mHasBinder = false;
		// The service stops on unbind only when the cache reports every entry as downloaded;
		// otherwise it stays alive and postDownloadNotify stops it once loading ends.
		if(mdbHelperUtil.isCacheAllDownloaded()) {
			stopSelf();
		}
		// Returning false means onRebind is not called for later binds; onBind runs again instead.
		return false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Both database helpers must exist before updateDownloadList, which reads and rewrites the
		// stored rows.
		sService = this;
		urls = new HashSet<String>();
		mdbOpenHelper = new DBHelper(getApplicationContext());
		mdbHelperUtil = new DBHelperUtil(getApplicationContext());
		updateDownloadList();
		DBHelperUtil.add(dbListener);
		registerIntentReceivers();
	}

	DBHelperUtil mdbHelperUtil;

	DBHelper mdbOpenHelper;

	@Override
	public void onDestroy() {
		// Teardown reverses onCreate: it removes the ongoing notification, detaches the DB
		// listener, closes the database, unregisters the package receiver and kills all remote
		// callbacks.
		sService = null;
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(R.layout.notification_downloading);
		DBHelperUtil.remove(dbListener);
		mdbOpenHelper.close();
		unRegisterIntentReceivers();
		mCallbacks.kill();
		super.onDestroy();
	}
	
	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry a package: URI as their data, so the filter matches them only
		// once this scheme is declared.
		filter.addDataScheme("package");
		registerReceiver(mApplicationsReceiver, filter);
	}
	
	private void unRegisterIntentReceivers() {
		unregisterReceiver(mApplicationsReceiver);
	}

	/**
	 * Starts the service only when no live instance is recorded in sService.
	 */
	public static void  startService(final Context context) {
		if(sService == null) {
			Intent intent = new Intent(context, DownloadService.class);
			context.startService(intent);
		}
	}
	
	/**
	 * 数据库更新监听
	 */
	private DBListener dbListener = new DBListener() {
        
		// Forwards one row change (url, sizes, state) to every registered client. A
		// RemoteException from a dead client is swallowed so that the remaining clients are still
		// notified.
		@Override
		public void notification(String url, int fileSize, int completeSize,
				int state) {
			synchronized (mCallbacks) {
				final int N = mCallbacks.beginBroadcast();
				for (int i=0; i<N; i++) {
					try {
						mCallbacks.getBroadcastItem(i).downloadNotify(url, fileSize, completeSize, state);
					} catch (RemoteException e) {
					}
				}
				mCallbacks.finishBroadcast();
			}
		}};
		
	/**
	 * Reconciles stored rows with the device when the service is created. A row still marked
	 * DOWNLOADING becomes DOWNLOADPAUSE, so it resumes only on an explicit continue. When the SD
	 * card is present, the stored complete size is corrected from the file length, and downloaded
	 * or installed states are checked against the file and the installed packages.
	 */
	private void updateDownloadList() {
        List<FileInfo> results = mdbHelperUtil.getLoadInfo();
        for (FileInfo info : results) {
        	if (info.getState() == DBHelper.DOWNLOADING) {
        		mdbHelperUtil.updateInfo(DBHelper.DOWNLOADPAUSE,  info.getUrl());
        	}
        	if(Utilities.isSDCardPresent()) {
        		// 对下载大小进行更正
        		File file = new File(info.getPath());
        		if(file.exists()) {
        			// The file length is narrowed to int to match the int sizes kept in FileInfo.
        			// Example: fileSize 5000000 with a 2000000-byte file on disk writes (5000000,
        			// 2000000) with the state unchanged.
        			int completeSize = (int) file.length();
        			if(info.getFileSize() != completeSize) {
        				mdbHelperUtil.updateInfo(info.getFileSize(), completeSize, info.getState(), info.getUrl());
        			}
        		}	

        		// 对安装状态的检查
        		if(info.getState() == DBHelper.DOWNLOADED) {
        			if(!file.exists()) {
        				mdbHelperUtil.delete(info.getUrl());
        			} else {
	        			String packageName = info.getPackageName();
	        			if(Utilities.isPackageInstalled(getApplicationContext(), packageName)) {
	        				mdbHelperUtil.updateInfoByPackageName(DBHelper.DOWNLOADINSTALLED, packageName);
	        			}
        			}
        		} else if(info.getState() == DBHelper.DOWNLOADINSTALLED) {
        			String packageName = info.getPackageName();
        			if(!Utilities.isPackageInstalled(getApplicationContext(), packageName)) {
        				if(file.exists()) {
        					mdbHelperUtil.updateInfoByPackageName(DBHelper.DOWNLOADED, packageName);
        				} else {
        					mdbHelperUtil.delete(info.getUrl());
        				}
        			}
        			// 删除没有游戏ID的记录
        			int gameid = info.getGameId();
        			// Rows with game id 0, which the two-argument addDownload creates, are purged
        			// here once they reach the installed state.
        			if(gameid == 0) {
        				mdbHelperUtil.delete(info.getUrl());
        			}
        		}
        	}
        }
	}

	/**
	 * The PendingIntent is rebuilt with the same request code and target each time, so cancel
	 * matches the alarm set earlier. The alarm fires first at the current time and then every
	 * 15000 ms, waking the device to broadcast to DownloadEmptyReceiver.
	 */
	private void setReminder (boolean bRemind) {
		AlarmManager am =(AlarmManager)getSystemService(ALARM_SERVICE);
		PendingIntent pi;
		pi = PendingIntent.getBroadcast(this, 0, new Intent(this, DownloadEmptyReceiver.class), 0);
		if(bRemind){
			Calendar c = Calendar.getInstance();
			am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), 15 * 1000, pi);
		} else {
			am.cancel(pi);
		}		
	}
	
	
	/**************************************************************************
	 * 状态栏下载管理方法
	 *************************************************************************/
	private void postDownloadNotify() {
		// The number of entries still loading decides the path: zero clears the notification,
		// while any other count posts an ongoing notification and arms the alarm.
		int count = mdbHelperUtil.getCacheLoadingInfoCount();
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if(count == 0) {
			nm.cancel(R.layout.notification_downloading);
			// With no client bound, an idle service cancels its alarm and stops itself.
			if(mHasBinder == false) {
				setReminder(false);
				stopSelf();
			} else if(mdbHelperUtil.isCacheAllDownloaded()) {
				setReminder(false);
			}
		} else {
			// Clears any queue-complete notice so that it does not show beside the ongoing one.
			nm.cancel(R.layout.notification_download_queue_complete);
			String title = getString(R.string.downloading_title);
			Notification notify = new Notification();
			notify.flags = (notify.flags | Notification.FLAG_ONGOING_EVENT);
			
			if (mDownloadingIcon) {
				notify.icon = R.drawable.status_bar_downloading;
			} else {
				notify.icon = R.drawable.status_bar_downloaded;
			}
			// Progress posts are throttled to roughly every 500 ms in updateProgress, so the icon
			// alternates at about that rate while data arrives.
			mDownloadingIcon = !mDownloadingIcon;
			notify.tickerText = String.format(getString(R.string.downloading_process),count);							
			// Tapping the notification opens the DownloadManager activity; FLAG_UPDATE_CURRENT
			// reuses the same PendingIntent on every post.
			notify.setLatestEventInfo(DownloadService.this, title, String.format(getString(R.string.downloading_process),count), PendingIntent.getActivity(DownloadService.this, 0, new Intent(DownloadService.this, DownloadManager.class),
					PendingIntent.FLAG_UPDATE_CURRENT));
			// Posting under the same id replaces the previous notification instead of stacking a
			// new one; onDestroy cancels the same id.
			nm.notify(R.layout.notification_downloading, notify);
			// Re-arming with an equal PendingIntent replaces the existing alarm rather than adding
			// another.
			setReminder(true);
		}
	}
	
	public void abort() {
		
	}

	public boolean isQueued(String name, String url) {
		// Only the url decides the answer: it is true when any row exists for that url, whatever
		// its state.
		return mdbHelperUtil.hasInfo(url);
	}

	public int getDownloadStatus(int gameId) {
		FileInfo fileInfo = mdbHelperUtil.getCacheInfo(gameId);
		// A game with no cached row reports DOWNLOADREMOVE.
		return fileInfo!=null? fileInfo.getState() : DBHelper.DOWNLOADREMOVE;
	}

	/**
	 * Empty name or url is ignored. If a row exists but no task is running, the row is discarded
	 * and rebuilt from zero. With a running task, a DOWNLOADING row only refreshes the
	 * notification, and a DOWNLOADPAUSE row is handed to continueDownload. Any other state falls
	 * through and is rebuilt.
	 */
	public void addDownload(int gameId, String name, String url, String iconUrl,
			String detail, String packageName, boolean downloadNow) {
		if(TextUtils.isEmpty(name) || TextUtils.isEmpty(url))
			return ;
		
		if (mdbHelperUtil.hasInfo(url)) {
			if(tasks.get(url) == null) {
				mdbHelperUtil.delete(url);
			} else {
				FileInfo info  = mdbHelperUtil.getInfo(url);
				if(info.getState() == DBHelper.DOWNLOADING) {
					postDownloadNotify();
					return ;
				} else if(info.getState() == DBHelper.DOWNLOADPAUSE) {
					continueDownload(url);
					return ;
				}
			}
		} 
		urls.add(url);
		// Deletes a row left by the fall-through case so that saveInfo inserts a fresh row with
		// zero sizes.
		if (mdbHelperUtil.hasInfo(url)) {
			mdbHelperUtil.delete(url);
		}
		
        String fp = Utilities.APK_ROOT + Utilities.getFileNameFromUrl(url);
        // When downloadNow is false, the entry is stored as paused with no task, so it waits for a
        // continue or start operation.
        int state = downloadNow ? DBHelper.DOWNLOADING : DBHelper.DOWNLOADPAUSE;
        FileInfo info = new FileInfo(gameId, name, url, iconUrl, fp, detail, 0, 0,
                state, packageName);
        
        mdbHelperUtil.saveInfo(info);
        if(downloadNow) {
        	// The start event is reported only when the transfer begins immediately.
        	CloudApi.putDownloadState(Integer.toString(gameId), DOWNLOAD_START);
        	startDownload(url);
        }
	}
	
	/**
	 * Same de-duplication as the full variant, but it always starts at once and stores game id 0
	 * with empty icon, detail and package name. It sends no CloudApi event.
	 */
	public void addDownload(String name, String url) {
		if(TextUtils.isEmpty(name) || TextUtils.isEmpty(url))
			return ;
		
		if (mdbHelperUtil.hasInfo(url)) {
			if(tasks.get(url) == null) {
				mdbHelperUtil.delete(url);
			} else {
				FileInfo info  = mdbHelperUtil.getInfo(url);
				if(info.getState() == DBHelper.DOWNLOADING) {
					postDownloadNotify();
					return ;
				} else if(info.getState() == DBHelper.DOWNLOADPAUSE) {
					continueDownload(url);
					return ;
				}
			}
		} 
		urls.add(url);
		if (mdbHelperUtil.hasInfo(url)) {
			mdbHelperUtil.delete(url);
		}
		
        String fp = Utilities.APK_ROOT + Utilities.getFileNameFromUrl(url);
        FileInfo info = new FileInfo(0, name, url, "", fp, "", 0, 0,
				DBHelper.DOWNLOADING, "");
        
        mdbHelperUtil.saveInfo(info);
        startDownload(url);
	}

	protected void removeDownload(String name, String url) {
		if(!TextUtils.isEmpty(name) && TextUtils.isEmpty(url))
			return ;
	}

	public boolean isDownloading() {
		return mDownloading;
	}

	public void saveAndExit() {
		
	}

	public void downloadOperation(String url, int mode) {
		// Only URLs that already have a row are acted on. The mode becomes the message code, and
		// handler runs the operation on the main looper, so operations requested from binder
		// threads execute one at a time there.
		if (mdbHelperUtil.hasInfo(url)) {
			if (!urls.contains(url)) {
				urls.add(url);
			}
			Message message = new Message();
			message.what = mode;
			message.obj = url;
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Creates the APK folder if needed and registers a new task for the url. A malformed URL marks
	 * the row DOWNLOADFAILED and starts nothing. The row is set to DOWNLOADING only after execute
	 * has been called.
	 */
	public synchronized void startDownload(final String url) {
		File downloadFolder =  new File(Utilities.APK_ROOT);
		if(!downloadFolder.exists())
			downloadFolder.mkdirs();

		File localFile = new File(Utilities.APK_ROOT + Utilities.getFileNameFromUrl(url));
		try {
			tasks.put(url, new DownloadTask(DownloadService.this,
					url, Utilities.APK_ROOT, downloadTaskListener));
		} catch (MalformedURLException e) {
			e.printStackTrace();
			mdbHelperUtil.updateInfo(DBHelper.DOWNLOADFAILED, url);
			return;
		}
		tasks.get(url).execute();
		
		mdbHelperUtil.updateInfo(DBHelper.DOWNLOADING, url);

	}

	/**
	 * 暂停
	 * 
	 * @param url
	 */
	public synchronized void pauseDownload(String url) {
		if (tasks.get(url) != null) {
			// Setting state 2 before cancelling makes updateProgress ignore any progress the task
			// still reports. The row becomes DOWNLOADPAUSE, and the notification is refreshed even
			// when no task was running.
			tasks.get(url).setState(2);
			tasks.get(url).cancel(true);
			tasks.remove(url);
			mdbHelperUtil.updateInfo(DBHelper.DOWNLOADPAUSE, url);
		}
		postDownloadNotify();
	}

	/**
	 * 删除
	 * 
	 * @param url
	 */
	public synchronized void stopDownload(String url) {
		File localFile = new File(Utilities.APK_ROOT
				+ Utilities.getFileNameFromUrl(url));
		// 删除
		if (tasks.get(url) != null) {
			// Deletion cancels any running task, then removes the row and the local APK file, so
			// the url no longer counts as queued.
			tasks.get(url).setState(2);
			tasks.get(url).cancel(true);
		}
		// Storing null instead of removing the key still reads as "no task" for every get() check.
		tasks.put(url, null);
		mdbHelperUtil.delete(url);
		if (localFile.exists())
			localFile.delete();
		postDownloadNotify();
	}

	/**
	 * 恢复
	 * 
	 * @param url
	 */
	public synchronized void continueDownload(String url) {
		// Acts only when no task is running for the url; it builds a fresh task, marks the row
		// DOWNLOADING and refreshes the notification.
		if (tasks.get(url) == null) {
			try {
				tasks.put(url, new DownloadTask(DownloadService.this,
						url, Utilities.APK_ROOT, downloadTaskListener));
			} catch (MalformedURLException e) {
				e.printStackTrace();
				mdbHelperUtil.updateInfo(DBHelper.DOWNLOADFAILED, url);
				return;
			}
			tasks.get(url).execute();
			mdbHelperUtil.updateInfo(DBHelper.DOWNLOADING, url);
			postDownloadNotify();
		}
	}

	/**
	 * 移除下载任务并安装
	 * 
	 * @param url
	 */
	public void installAPK(final String url) {
		// The map entry is dropped before the installer is launched, so the url no longer has a
		// running task.
		if (tasks.get(url) != null) {
			tasks.remove(url);
		}
		install(url);
	}
	
	/**
	 * 安装
	 * 
	 * @param url
	 */
	private void install(final String url) {
		// The APK path is the external storage directory plus a fixed folder and the file name
		// taken from the url. FLAG_ACTIVITY_NEW_TASK is required because the activity is started
		// from a non-activity context.
		final String path = Utilities.appendPathComponent(Environment.getExternalStorageDirectory().getAbsolutePath(), "7youxi/")
		+ Utilities.getFileNameFromUrl(url);
		final Uri uri = Uri.fromFile(new File(path));
		Intent installfile = new Intent(Intent.ACTION_VIEW);
		installfile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		installfile.setDataAndType(uri,
				"application/vnd.android.package-archive");
		getApplication().startActivity(installfile);
	}

	private DownloadTaskListener downloadTaskListener = new DownloadTaskListener() {
		// Shared by every task, so the 500 ms notification throttle applies across all downloads
		// together.
		private long updateIconTime = 0;
		@Override
		public void updateProgress(DownloadTask task) {
			// Progress is written only while the task is still mapped and not in state 2; a task
			// in state 1 is recorded as paused.
			if (tasks.get(task.getUrl()) != null
					&& task.getState() != 2) {
				int state = DBHelper.DOWNLOADING;
				if(task.getState() == 1)
					state = DBHelper.DOWNLOADPAUSE;
				mdbHelperUtil.updateInfo((int) task.getTotalSize(),
						(int) task.getDownloadSize(), state, task.getUrl());
				
				// 限制更新频率
				if(System.currentTimeMillis() - updateIconTime > 500) {
					postDownloadNotify();
					updateIconTime = System.currentTimeMillis();
				} 
			}
		}
		
		@Override
		public void finishDownload(DownloadTask task) {
			Log.i("TEST", task.getTotalSize() + " " + task.getTotalTime() +
					" " + task.getDownloadSpeed());
			FileInfo info = mdbHelperUtil.getInfo(task.getUrl());
			// Success requires the row to still exist and the task to report 100 percent; anything
			// else is recorded as DOWNLOADFAILED.
			if(info != null && task.getDownloadPercent() == 100) {
				CloudApi.putDownloadState(
						Integer.toString(info.getGameId()), DOWNLOAD_FINISH);
				
				// The installer is launched before the row is marked DOWNLOADED.
				installAPK(task.getUrl());
				mdbHelperUtil.updateInfo((int) task.getTotalSize(),
						(int) task.getDownloadSize(), DBHelper.DOWNLOADED, task.getUrl());
			} else {
				mdbHelperUtil.updateInfo((int) task.getTotalSize(),
						(int) task.getDownloadSize(), DBHelper.DOWNLOADFAILED, task.getUrl());
			}
			// The notification is recounted before the task leaves the map.
			postDownloadNotify();
			tasks.remove(task.getUrl());
			
		}
		
		@Override
		public void preDownload(DownloadTask task) {
			Log.i(TAG, "preDownload");
			postDownloadNotify();
		}
		
		@Override
		public void errorDownload(DownloadTask task, int error) {
			Log.i(TAG, "errorDownload");
			// A network error leaves the entry paused so it can be continued; lack of space is
			// recorded as DOWNLOADNOMEM, and every other error as DOWNLOADFAILED.
			if(error == DownloadTask.ERROR_NETWORK) {
				mdbHelperUtil.updateInfo(DBHelper.DOWNLOADPAUSE, task.getUrl());
			}else if (error == DownloadTask.ERROR_NO_SPACE) {
				mdbHelperUtil.updateInfo(DBHelper.DOWNLOADNOMEM, task.getUrl());
			} else {
				mdbHelperUtil.updateInfo(DBHelper.DOWNLOADFAILED,
						task.getUrl());
			}
			postDownloadNotify();
			tasks.remove(task.getUrl());

		}
		
		@Override
		public void cancelDownload(DownloadTask task) {
			// A cancelled task is recorded as paused; stopDownload has already deleted its row.
			mdbHelperUtil.updateInfo(DBHelper.DOWNLOADPAUSE, task.getUrl());
			postDownloadNotify();
			tasks.remove(task.getUrl());
		}
	};
	
    private class ApplicationsIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
        	// Broadcasts that arrive before the helpers exist are ignored.
        	if(mdbOpenHelper == null)
        		return ;
        	if(mdbHelperUtil == null)
        		return ;
        	// The package name is the scheme-specific part of the package: URI.
        	final String packageName = intent.getData().getSchemeSpecificPart();
        	final FileInfo info = mdbHelperUtil.getCacheInfoByPackageName(packageName);

            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            	// Every row for the package is marked installed; the install event is reported
            	// only if a cached row supplies the game id.
            	mdbHelperUtil.updateInfoByPackageName(DBHelper.DOWNLOADINSTALLED, packageName);
            	if(info != null) {
	            	CloudApi.putDownloadState(
	            			Integer.toString(info.getGameId()), DOWNLOAD_INSTALL);
            	}
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
            		&& !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
 				// On a real uninstall, where EXTRA_REPLACING is false, the APK file and the row
 				// are removed. During an upgrade, the row is kept.
 				if(info != null) {
 					// 删除安装包
					if(Utilities.isSDCardPresent()) {
						File file = new File(info.getPath());
						if(file.exists()) {
							file.delete();
						}
					}
					mdbHelperUtil.delete(info.getUrl());
				}
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
           		// 升级的安装
            	mdbHelperUtil.updateInfoByPackageName(DBHelper.DOWNLOADINSTALLED, packageName);
            	if(info != null) {
	            	CloudApi.putDownloadState(
	            			Integer.toString(info.getGameId()), DOWNLOAD_INSTALL);
            	}
            }
        }
    }
	
	/**
	 * Runs on the thread whose looper it was created with and maps each message code to the
	 * matching operation on msg.obj as the url; unknown codes are ignored.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			String url = (String) msg.obj;
			switch (msg.what) {
			case MSG_START_DOWNLOAD:
				startDownload(url);
				break;
			case MSG_PAUSE_DOWNLOAD:
				pauseDownload(url);

				break;
			case MSG_CONTINUE_DOWNLOAD:
				continueDownload(url);
				break;
			case MSG_STOP_DOWNLOAD:
				stopDownload(url);
				break;
			case MSG_INSTALL_APK:
				installAPK(url);
				break;
			default:
				break;
			}
		};
	};
}
