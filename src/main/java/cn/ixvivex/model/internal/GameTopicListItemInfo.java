/*
 * Maps one topic entry's JSON object onto plain fields using optInt and optString, so absent keys
 * never throw: a missing id becomes 0 and a missing string becomes an empty string.
 */
package cn.ixvivex.model.internal;

import org.json.JSONObject;

public class GameTopicListItemInfo {
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_ICONURL = "icon";
	private static final String KEY_DESC = "desc";
	private int mTopicId;
	private String mName;
	private String mIconUrl;
	private String mDesc;
	
	/**
	 * The dict argument must be non-null. GameTopicListInfo calls this once for each element of
	 * its items array.
	 */
	public static final GameTopicListItemInfo fromJson(JSONObject dict){
		GameTopicListItemInfo result = new GameTopicListItemInfo();
		result.setTopicId(dict.optInt(KEY_ID));
		result.setName(dict.optString(KEY_NAME));
		result.setIconUrl(dict.optString(KEY_ICONURL));
		result.setDesc(dict.optString(KEY_DESC));
		
		return result;
	}
	public void setTopicId(int topicId) {
		mTopicId = topicId;
	}

	public int getTopicId() {
		return mTopicId;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setIconUrl(String iconUrl) {
		mIconUrl = iconUrl;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public void setDesc(String desc) {
		mDesc = desc;
	}

	public String getDesc() {
		return mDesc;
	}

	
}
