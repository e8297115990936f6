/*
 * Receives an alarm broadcast and does nothing; the delivery of the broadcast is its whole effect.
 */
package cn.ixvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of DownloadService's 15-second RTC_WAKEUP alarm while downloads run: the alarm only has to
 * wake the device so the downloads go on, so there is nothing to do here.
 */
public class DownloadEmptyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
