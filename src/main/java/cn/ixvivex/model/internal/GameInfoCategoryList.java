/*
 * Parses one category's page of games into lightweight GameInfoLite entries, keeping the category
 * id and total count read from the same object.
 */
package cn.ixvivex.model.internal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameInfoCategoryList {
	private static final String KEY_TOTALCOUNT = "total_count";
	private static final String KEY_ITEMS = "items";
	private static final String KEY_CATEGORYID = "category_id";
	
	/**
	 * The count reported by the JSON, not the number of parsed entries.
	 */
	int mTotalCount;
	/**
	 * Null when "items" is missing, and empty for an empty array.
	 */
	List<GameInfoLite> mGameInfos;
	int mCategoryId;
	
    /**
     * total_count and category_id default to 0. Each array element goes through
     * GameInfoLite.fromJson; an element that is not an object is logged and skipped, so the list
     * may be shorter than the array or the total count.
     */
    public static final GameInfoCategoryList fromJson(final JSONObject dict){
    	GameInfoCategoryList info = new GameInfoCategoryList();
    	info.setTotalCount(dict.optInt(KEY_TOTALCOUNT, 0));
    	info.setCategoryId(dict.optInt(KEY_CATEGORYID, 0));
        JSONArray tempArray =dict.optJSONArray(KEY_ITEMS);
        if (tempArray != null) {
        	List<GameInfoLite> gameInfos = new ArrayList<GameInfoLite>();
            for (int i = 0, count = tempArray.length(); i < count; i++) {
                try {
                	GameInfoLite gameInfo = GameInfoLite.fromJson(tempArray.getJSONObject(i));
                	gameInfos.add(gameInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            info.setGameInfos(gameInfos);
            return info;
        }
        return info;
    }
    
    public List<GameInfoLite> getGameInfos() {
    	return mGameInfos;
    }
    
    public void setGameInfos(List<GameInfoLite> gameInfos) {
   	 mGameInfos = gameInfos;
   }
    
    public int getTotalCount() {
    	return mTotalCount;
    }
    
    public void setTotalCount(int totalCount) {
    	mTotalCount = totalCount;
    }
    
    public int getCategoryId() {
    	return mCategoryId;
    }
    
    public void setCategoryId(int categoryId) {
    	mCategoryId = categoryId;
    }
}
