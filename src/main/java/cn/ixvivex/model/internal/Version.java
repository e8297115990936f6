/*
 * Describes an available app version read from JSON: the version string, download url, release
 * notes and a force flag. Each field has an explicit default, so a partial object still yields a
 * complete instance.
 */
package cn.ixvivex.model.internal;

import org.json.JSONObject;

public class Version {
	private static final String KEY_VERSION = "version";
	private static final String KEY_URL = "url";
	private static final String KEY_INFO = "version_info";
	private static final String KEY_FORCEUPGRADE = "force";
	private String mVersion;
	private String mUrl;
	private String mInfo;
	private boolean mForceUpgrade;
	
	public static final Version fromJson(JSONObject dict){
		Version result = new Version();
		result.setVersion(dict.optString(KEY_VERSION, ""));
		result.setUrl(dict.optString(KEY_URL, ""));
		result.setInfo(dict.optString(KEY_INFO, ""));
		// A missing or non-boolean force value leaves the upgrade optional.
		result.setForceUpgrade(dict.optBoolean(KEY_FORCEUPGRADE, false));
		
		return result;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setVersion(String version) {
		mVersion = version;
	}

	public String getVersion() {
		return mVersion;
	}

	public String getInfo() {
		return mInfo;
	}

	public void setInfo(String info) {
		mInfo = info;
	}

	/**
	 * False unless the parsed JSON held a true force value.
	 */
	public boolean getForceUpgrade() {
		return mForceUpgrade;
	}

	public void setForceUpgrade(boolean forceUpgrade) {
		mForceUpgrade = forceUpgrade;
	}
	
}
