/*
 * Holds one push notification parsed from JSON. fromJson fills the date, title, message and icon
 * from fixed keys using opt lookups, so missing keys give 0 or empty strings instead of
 * exceptions.
 */
package cn.ixvivex.model.internal;

import org.json.JSONObject;

public class PushMessage {
	private static final String KEY_PUSHDATE = "push_date";
	private static final String KEY_TITLE = "title";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_ICONURL = "icon";
	/**
	 * Kept exactly as received; no unit conversion is done here.
	 */
	private int mPushDate;
	private String mTitle;
	private String mMessage;
	private String mIconUrl;
	
	public static final PushMessage fromJson(JSONObject dict){
		PushMessage result = new PushMessage();
		// A missing or non-numeric push_date falls back to the explicit default of 0.
		result.setPushDate(dict.optInt(KEY_PUSHDATE, 0));
		result.setTitle(dict.optString(KEY_TITLE));
		result.setMessage(dict.optString(KEY_MESSAGE));
		result.setIconUrl(dict.optString(KEY_ICONURL));
		
		return result;
	}

	public int getPushDate() {
		return mPushDate;
	}
	
	public void setPushDate(int pushDate) {
		mPushDate = pushDate;
	}
	
	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setIconUrl(String iconUrl) {
		mIconUrl = iconUrl;
	}

	public String getIconUrl() {
		return mIconUrl;
	}
	
	
}
