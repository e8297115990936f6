/*
 * Runs as a started service that fetches one push announcement from the cloud endpoint on a
 * background thread and, if it was not shown before, posts it as a notification that opens Game7.
 * getPushMessage parses the reply and compares its creation time with the one PrefManager stored.
 * It then either downloads the icon through DownloadThread, whose callbacks lead to
 * sendNotification, or notifies at once. The static mLoading flag makes later starts do nothing
 * until onDestroy clears it.
 */
package cn.ixvivex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.widget.RemoteViews;

import cn.ixvivex.download.DownloadThread;
import cn.ixvivex.download.DownloadThreadListener;
import cn.ixvivex.event.CloudEvent;
import cn.ixvivex.event.EventResultParser;
import cn.ixvivex.model.internal.Announcement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class PushMessageService extends Service implements DownloadThreadListener {
   
	 public final static int NOTIFICATION_ID = 999118;
	 public static boolean mLoading=false;
	private NotificationManager mNM;
	
	private String mTitle="";
	private String mText="";
	private String mUrl="";
	private long mCreateTime=0L;
	private DownloadThread mThread;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId){
		// Set before the fetch thread starts, so that sendNotification can use it when reached
		// from that thread or from a download callback.
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		if (Utilities.isNetworkAvailable(this)) {
			
			final Thread thread=new Thread()
			{
				@Override
				public void run() {
					getPushMessage();
				}
			};
			thread.start();
			return super.onStartCommand(intent, flags, startId);
		}
		else
		{
			// With no network the service stops at once, and START_NOT_STICKY keeps the system
			// from restarting it for this start.
			stopSelf();
			
			return super.START_NOT_STICKY;
		}
		
	}
	
	public void onDestroy() {
		if(mThread!=null){
			mThread.removeListener();
			mThread.stop();
			
		}
		
		// Cleared only here, so a later start can fetch again once this service has ended.
		mLoading=false;
		
        super.onDestroy();
    }

   private void sendNotification(boolean defaultImage){
	   // Saving the creation time first marks this announcement as shown, so a later fetch with
	   // the same time stops without notifying.
	   PrefManager.setPushDate(this, mCreateTime);
	   Notification notification = new Notification(R.drawable.icon, "",
				System.currentTimeMillis());	
		
		Intent intent = new Intent(this, Game7.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		notification.contentIntent=contentIntent;
	
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.push_notification);
		contentView.setImageViewResource(R.id.image, R.drawable.icon);
		if(!defaultImage){
				// icon downloaded into the cache directory
				Bitmap bm=BitmapFactory.decodeFile(getCacheDir().getAbsolutePath()+"/push_icon");
				// If the file is missing or is not an image, decodeFile returns null and the app
				// icon set above stays.
				if(bm!=null)
					contentView.setImageViewBitmap(R.id.image, bm);	
				
		}
	
		contentView.setTextViewText(R.id.title, mTitle);
		contentView.setTextViewText(R.id.text, mText);
		notification.contentView = contentView;
		
	   notification.defaults = Notification.DEFAULT_SOUND;	
	   notification.flags |= Notification.FLAG_AUTO_CANCEL;
	   // Cancel and notify use one fixed id, so a new announcement replaces the previous one.
	   mNM.cancel(NOTIFICATION_ID);
	   mNM.notify(NOTIFICATION_ID, notification);	
	   stopSelf();   
	   
	}
	
	public void  getPushMessage() {
		if(!mLoading){
			mLoading=true;
			URL u;
			
			try {
				u = new URL(CloudApi.getHttpEndpoint()+"/notice/push/msg");
				
				URLConnection connection=u.openConnection();
				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				// Lines are joined with no separator, so line breaks in the reply are dropped
				// before parsing.
				String result="";
				String str="";
				try {
					
					while((str=br.readLine())!=null)
						result = result.concat(str);
					
				} finally {
					br.close();
				}
				
				// The CloudEvent is filled in by hand with status 200 and the announcement event
				// id, so the shared parser handles the body as that reply. On success its data is
				// cast to Announcement.
				final CloudEvent e = new CloudEvent();
				e.statusCode = 200;
			    e.id = CloudEvent.EV_GET_SYSPUSHANNO;
			    EventResultParser.processBody(result, e);
			    if(!e.failed){
			    	Announcement anno=(Announcement)e.data;
			    	if(anno!=null){
			    		long lastdate=PrefManager.getPushDate(this);
			    		// Example: a stored time of 100 and an announcement time of 100 stop the
			    		// service. A time of 120 with a non-empty title is shown.
			    		if((lastdate!=anno.getCreateTime())&&(anno.getTitle().length()>0	)){
			    			mTitle=anno.getTitle();
			    			mText=anno.getContent();
			    			mUrl=anno.getIconUrl();
			    			mCreateTime=anno.getCreateTime();
			    			// The prefix check also admits https. Any other icon value, including
			    			// an empty one, uses the app icon.
			    			if(mUrl.startsWith("http")){
			    				mThread=new DownloadThread(this,this,mUrl,"push_icon");
			    				mThread.start();
			    			}
			    			else
			    				sendNotification(true);
			    			
			    		}
			    		else
			    			stopSelf();
			    	}
			    	else
			    		stopSelf();
			    }
			    else
			    	stopSelf();
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
				stopSelf();
			} 
			catch (IOException e) {
				e.printStackTrace();
				stopSelf();
			}
		}
	}

	public void downloadFinished(String filename) {
	    sendNotification(false);
		
	}

	public void downloadFailed(String filename) {
		// A failed icon download still shows the announcement, using the app icon.
		sendNotification(true);
		
	}
	
}
