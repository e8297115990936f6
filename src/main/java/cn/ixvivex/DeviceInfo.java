/*
 * Holds device values in static fields that updateInfo fills from system services and that the
 * getters then read. Until updateInfo runs, each getter returns its initial default. Every lookup
 * falls back instead of throwing: an empty or failing id becomes the literal unknown, the MAC hash
 * falls back to the device id, and the location stays at 0,0 when no last fix is known.
 */
package cn.ixvivex;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

/**
 * Device values sent with every API call. The getters are safe before updateInfo runs: they
 * return defaults, never null or empty, because CloudApi signs each value into the request.
 */
public class DeviceInfo {

	private static final String UNKNOWN = "unknown";

	private static int sScreenDpi = DisplayMetrics.DENSITY_DEFAULT;
	private static String sDeviceId = UNKNOWN;
	private static String sIMSI = UNKNOWN;
	private static String sMacAddressMd5 = Utilities.md5(UNKNOWN);
	/**
	 * Stays 0 until a last known location is found.
	 */
	private static double sLatitude;
	private static double sLongitude;

	public static void updateInfo(Context context) {
		sScreenDpi = context.getResources().getDisplayMetrics().densityDpi;
		// Phone ids need READ_PHONE_STATE and are withheld on newer systems; ANDROID_ID stands in.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String id = null;
		// Any exception, such as a missing permission, leaves id null, so the ANDROID_ID fallback
		// below applies.
		try {
			id = tm.getDeviceId();
		} catch (Exception e) {
		}
		if (TextUtils.isEmpty(id))
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		sDeviceId = TextUtils.isEmpty(id) ? UNKNOWN : id;
		String imsi = null;
		try {
			imsi = tm.getSubscriberId();
		} catch (Exception e) {
		}
		sIMSI = TextUtils.isEmpty(imsi) ? UNKNOWN : imsi;
		String mac = null;
		try {
			WifiInfo wi = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			mac = wi == null ? null : wi.getMacAddress();
		} catch (Exception e) {
		}
		// Without a Wi-Fi MAC the hash is taken of the device id, so it is never the hash of an
		// empty string. It runs after sDeviceId is set, so the fallback uses the fresh id.
		sMacAddressMd5 = Utilities.md5(TextUtils.isEmpty(mac) ? sDeviceId : mac);
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// The network fix is tried first and GPS only when that is null. A failure or a
			// missing fix keeps the previous coordinates, which start at 0.
			Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (loc == null)
				loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc != null) {
				sLatitude = loc.getLatitude();
				sLongitude = loc.getLongitude();
			}
		} catch (Exception e) {
		}
	}

	public static String getBrand() {
		return TextUtils.isEmpty(Build.BRAND) ? UNKNOWN : Build.BRAND;
	}

	public static String getModel() {
		return TextUtils.isEmpty(Build.MODEL) ? UNKNOWN : Build.MODEL;
	}

	public static int getScreenDpi() {
		return sScreenDpi;
	}

	public static String getDeviceId() {
		return sDeviceId;
	}

	public static String getMacAddressMd5() {
		return sMacAddressMd5;
	}

	public static String getIMSI() {
		return sIMSI;
	}

	public static double getLatitude() {
		return sLatitude;
	}

	public static double getLongitude() {
		return sLongitude;
	}
}
