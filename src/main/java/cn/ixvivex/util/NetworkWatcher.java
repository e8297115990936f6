/*
 * Keeps the application context from setup and answers the Wi-Fi and proxy questions by asking the
 * system on each call, so no connectivity state is cached. A listener passed to setup is told of
 * each connectivity broadcast through a receiver that stays registered on the application context.
 */
package cn.ixvivex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;

import org.apache.http.HttpHost;

/**
 * Connectivity and proxy state, read live from the system. Before setup runs there is no
 * context: no Wi-Fi and no proxy are reported.
 */
public class NetworkWatcher {

	public interface NetworkListener {
		void onNetworkChanged();
	}

	private static Context sContext;

	public static void setup(Context context, final NetworkListener listener) {
		// The application context is kept so that the static field does not hold an Activity.
		sContext = context.getApplicationContext();
		if (listener != null) {
			sContext.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					// Called on every connectivity broadcast, with no detail; the listener has to
					// query the state itself.
					listener.onNetworkChanged();
				}
			}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	public static boolean isWifiConnected() {
		if (sContext == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Needs an active network that is Wi-Fi and connected, not just connecting.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
	}

	/** The system's HTTP proxy (e.g. a WAP APN's). */
	public static boolean hasProxy() {
		// Needs both a host and a port above 0; Proxy.getDefaultPort gives -1 when no proxy is
		// set.
		return sContext != null && !TextUtils.isEmpty(Proxy.getDefaultHost()) && Proxy.getDefaultPort() > 0;
	}

	public static HttpHost getProxy() {
		// Null whenever hasProxy is false.
		return hasProxy() ? new HttpHost(Proxy.getDefaultHost(), Proxy.getDefaultPort()) : null;
	}
}
