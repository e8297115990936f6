/*
 * Fetches loading-image metadata from the API on a background thread. When its version differs
 * from the one saved in preferences, or the cached file is missing, it downloads the image into
 * the cache directory through DownloadThread. Every outcome ends in stopSelf, and the version is
 * saved only in downloadFinished, so a failed download is tried again on the next start. mLoading,
 * guarded by the class lock, prevents two fetches at once and is cleared in onDestroy.
 */
package cn.ixvivex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.ixvivex.download.DownloadThread;
import cn.ixvivex.download.DownloadThreadListener;
import cn.ixvivex.event.CloudEvent;
import cn.ixvivex.event.EventResultParser;
import cn.ixvivex.model.internal.GameLoadingPic;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class GetLoadingImageService extends Service implements DownloadThreadListener{
	
	/**
	 * Static so the guard spans service instances. It is cleared only in onDestroy, and a stuck
	 * true value would block all later fetches.
	 */
	public static boolean mLoading = false;
	private DownloadThread mThread;
	/**
	 * Holds the fetched version until downloadFinished saves it.
	 */
	public String mVersion;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
			
		// With no network the service stops at once, and START_NOT_STICKY keeps the system from
		// restarting it.
		if (Utilities.isNetworkAvailable(this)) {
			Thread thread = new Thread() {
				public void run() {
					getLoadingImage();
				}
			};
			thread.start();
			return super.onStartCommand(intent, flags, startId);
		} else {
			stopSelf();
			return START_NOT_STICKY;
		}
	}

	@Override
	public void onDestroy() {
		if(mThread != null){
			// The listener is detached first so the stopped thread cannot call back into a
			// destroyed service.
			mThread.removeListener();
			mThread.stop();
		}
		mLoading = false;
		super.onDestroy();
	}

	public void getLoadingImage() {
		synchronized (GetLoadingImageService.class) {
			if(mLoading){
				//already a background thread to check for update in progress, so quit
				return;
			}
			
			mLoading = true;
		}

		try {
			URL url = new URL(CloudApi.getHttpEndpoint() + "/game/simage");
			
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			
			String body = "";
			try {
				String s;
			    while ((s = reader.readLine()) != null) {
			         body = body.concat(s);
			    }
			} finally {
				reader.close();
			}
			
			CloudEvent e = new CloudEvent();
			e.statusCode = 200;
			e.id = CloudEvent.EV_GET_LOADINGPIC;

			EventResultParser.processBody(body, e);
			
			// The cast relies on processBody putting a GameLoadingPic in e.data for
			// EV_GET_LOADINGPIC.
			if (!e.failed) {
				GameLoadingPic pic = (GameLoadingPic) e.data;
				if (pic != null) {
					String prefVersion = PrefManager.getLoadingImageDate(this);
					File loadingFile = new File(getCacheDir(), Global.LOADINGFILE);
					mVersion = pic.getVersion();
					
					if (prefVersion.equals(pic.getVersion()) && loadingFile.exists()) {
						stopSelf();
					} else {
						// Only URLs starting with "http" are downloaded; any other value ends the
						// service without a fetch.
						if (pic.getUrl().startsWith("http")) {
							mThread = new DownloadThread(this, this, pic.getUrl(), Global.LOADINGFILE);
							mThread.start();
						} else {
							stopSelf();
						}
					}
				} else {
					stopSelf();
				}
			} else {
				stopSelf();
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			stopSelf();
		} catch (IOException e) {
			e.printStackTrace();
			stopSelf();
		} catch (Exception e) {
			e.printStackTrace();
			stopSelf();
		}
	}
	
	@Override
	public void downloadFinished(String key) {
		PrefManager.setLoadingImageDate(this,mVersion);
		stopSelf();
	}

	@Override
	public void downloadFailed(String key) {
		stopSelf();
	}
}
