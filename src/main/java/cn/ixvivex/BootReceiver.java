/*
 * Starts the same three services for both boot completion and the custom start action, so a start
 * after boot and a later app start follow one path.
 */
package cn.ixvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the background services (splash picture, push message, installed-app list) at boot and on
 * ACTION_START_SERVICE, which Game7 sends on every start. Each service checks the network itself.
 */
public class BootReceiver extends BroadcastReceiver {
	public static final String ACTION_START_SERVICE = "com.7youxi.START_SERVICE";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Any other action is ignored. A service that is already running gets onStartCommand again
		// rather than a second instance.
		if (ACTION_START_SERVICE.equals(action) || Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			context.startService(new Intent(context, GetLoadingImageService.class));
			context.startService(new Intent(context, PushMessageService.class));
			context.startService(new Intent(context, PostAppListService.class));
		}
	}
}
