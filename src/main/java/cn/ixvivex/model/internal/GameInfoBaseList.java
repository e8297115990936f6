/*
 * Parses a list of full GameInfo entries, with a total count and a type string, from one JSON
 * object, passing each element of "items" to GameInfo.fromJson.
 */
package cn.ixvivex.model.internal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameInfoBaseList {
    /**
     * One type value; fromJson stores whatever string arrives under "type" without checking it
     * against this constant.
     */
    public static final String TYPE_RECOMMEND = "recommend";

    private static final String KEY_TOTAL_COUNT = "total_count";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_TYPE = "type";

    protected int mTotalCount;
    protected List<GameInfo> mGameInfos;
    protected String mType;

    /**
     * The total count defaults to 0 and the type to "" when absent. mGameInfos stays null without
     * an "items" array; elements that are not objects are logged and skipped, so the list can hold
     * fewer games than the array.
     */
    public static final GameInfoBaseList fromJson(final JSONObject dict){
    	GameInfoBaseList info = new GameInfoBaseList();
        info.setTotalCount(dict.optInt(KEY_TOTAL_COUNT));
        info.setType(dict.optString(KEY_TYPE));
        JSONArray tempArray = dict.optJSONArray(KEY_ITEMS);
        if (tempArray != null) {
        	List<GameInfo> gameInfos = new ArrayList<GameInfo>();
            for (int i = 0, count = tempArray.length(); i < count; i++) {
                try {
                	GameInfo gameInfo = GameInfo.fromJson(tempArray.getJSONObject(i));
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

    public List<GameInfo> getGameInfos() {
        return mGameInfos;
    }

    public void setGameInfos(List<GameInfo> gameInfos) {
        mGameInfos = gameInfos;
    }

    public void setTotalCount(int totalCount) {
        mTotalCount = totalCount;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }
}
