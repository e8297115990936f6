/*
 * Builds a topic list from a JSON object. The total count is read directly, and each element of
 * the items array goes through GameTopicListItemInfo.fromJson, keeping array order.
 */
package cn.ixvivex.model.internal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameTopicListInfo {
	private static final String KEY_TOTAL_COUNT = "total_count";
	private static final String KEY_ITEMS = "items";
	private int mTotalCount;
	private List<GameTopicListItemInfo> mTopicListItemInfos;
	
	public static final GameTopicListInfo fromJson(JSONObject dict){
		GameTopicListInfo result = new GameTopicListInfo();
		// A missing or non-numeric total_count becomes 0.
		result.setTotalCount(dict.optInt(KEY_TOTAL_COUNT));
		
		JSONArray tempArray = dict.optJSONArray(KEY_ITEMS);
		// With no items array the list stays null rather than empty, so callers of
		// getGameTopicListInfos must check for null.
		if(tempArray != null){
			ArrayList<GameTopicListItemInfo> topicInfos = new ArrayList<GameTopicListItemInfo>();
			for(int i=0; i<tempArray.length(); i++){
				try {
					GameTopicListItemInfo info = GameTopicListItemInfo.fromJson(tempArray.getJSONObject(i));
					topicInfos.add(info);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			result.setGameTopicListInfos(topicInfos);
		}
		return result;
	}

	public void setTotalCount(int totalCount) {
		mTotalCount = totalCount;
	}

	public int getTotalCount() {
		return mTotalCount;
	}

	public List<GameTopicListItemInfo> getGameTopicListInfos() {
		return mTopicListItemInfos;
	}

	public void setGameTopicListInfos(List<GameTopicListItemInfo> topicInfos) {
		mTopicListItemInfos = topicInfos;
	}
	
}
