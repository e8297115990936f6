/*
 * Ignores the intent's action and fetches the push announcement on a new thread, with 10-second
 * connect and read timeouts. It posts a notification that opens Game7 when the announcement's
 * creation time differs from the one saved in its own preferences file. The saved time is
 * rewritten after every successful parse, even when nothing is shown. Network errors are only
 * printed and leave the saved time unchanged.
 */
package cn.ixvivex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.ixvivex.event.CloudEvent;
import cn.ixvivex.event.EventResultParser;
import cn.ixvivex.model.internal.Announcement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class UpdateReceiver extends BroadcastReceiver {
	
	private static final int TIMEOUT = 10 * 1000;
    private final String PREFS_NAME = "cn.ixvivex";
    private final String UPDATE_PUSHDATE = "push_date";

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// This is -1 when nothing is saved, so the first successful fetch shows its announcement
		// unless its creation time is also -1.
		long oldPushDate = settings.getLong(UPDATE_PUSHDATE, -1);
		
		new Thread() {
			@Override
			public void run() {
				URL u;
				try {
					u = new URL(CloudApi.getHttpEndpoint()+"/notice/push/msg");

					URLConnection connection=u.openConnection();
					connection.setConnectTimeout(TIMEOUT);
					connection.setReadTimeout(TIMEOUT);
					BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					String result="";
					String str="";
					try {
				
						while((str=br.readLine())!=null)
							result = result.concat(str);
				
					} finally {
						br.close();
					}
			
					final CloudEvent e = new CloudEvent();
					e.statusCode = 200;
				    e.id = CloudEvent.EV_GET_SYSPUSHANNO;
				    EventResultParser.processBody(result, e);
				    if(!e.failed){
				    	Announcement anno=(Announcement)e.data;
		    	
				    	String title = anno.getTitle();
				    	String message = anno.getContent();
				    	long push_date = anno.getCreateTime();
		    	
				    	if(push_date!=oldPushDate){
				    		// An empty title suppresses the notification, yet its time is still
				    		// saved below, so that announcement is never shown later.
				    		if(title.length()>0){
				    			showNotification(context,title,message);
				    		}
				    	}
		    	
				    	SharedPreferences.Editor editor = settings.edit();
				 	    editor.putLong(UPDATE_PUSHDATE, push_date);
				 	    editor.commit();
				    }
			
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	//显示通知栏信息
	public void showNotification(Context context,CharSequence contentTitle,CharSequence contentText) { 
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		
		int icon = R.drawable.ic_launcher;	
		long when = java.lang.System.currentTimeMillis();
		Notification notification = new Notification(icon,contentTitle,when);
		
		Intent notificationIntent = new Intent(context, Game7.class);
		// SINGLE_TOP reuses a Game7 already at the top of its task instead of starting another
		// one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
		notificationIntent, 0);

		notification.setLatestEventInfo(context, 
		contentTitle, contentText, contentIntent); 

		// The layout resource id serves as the notification id, so each new announcement replaces
		// the last one posted here.
		mNotificationManager.notify(R.layout.game7, notification);
	}
}
