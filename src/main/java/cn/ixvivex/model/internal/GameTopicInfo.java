/*
 * Parses a topic page: a name and description, a total count, and the topic's games as full
 * GameInfo entries. The name and description are read at the top level first and then replaced
 * from the nested "topic_info" object when it exists. Each element of "items" goes through
 * GameInfo.fromJson.
 */
package cn.ixvivex.model.internal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameTopicInfo {
    private static final String KEY_TOTAL_COUNT = "total_count";
    private static final String KEY_TOPIC_INFO = "topic_info";
    private static final String KEY_NAME = "topic_name";
    private static final String KEY_DESC = "topic_desc";
    private static final String KEY_ITEMS = "items";

    /**
     * The count reported by the JSON, which can differ from the size of the parsed list.
     */
    private int mTotalCount;
    private String mName;
    private String mDesc;
    List<GameInfo> mGameInfos;

    public static final GameTopicInfo fromJson(final JSONObject dict){
    	GameTopicInfo info = new GameTopicInfo();
        info.setTotalCount(dict.optInt(KEY_TOTAL_COUNT));
        info.setName(dict.optString(KEY_NAME));
        info.setDesc(dict.optString(KEY_DESC));
        // When "topic_info" is absent or not an object, getJSONObject throws; the exception is
        // logged and the top-level name and description stay. When it is present, any key it lacks
        // overwrites the matching field with "".
        try {
            JSONObject tempDict = dict.getJSONObject(KEY_TOPIC_INFO);
            if (tempDict != null) {
                info.setName(tempDict.optString(KEY_NAME));
                info.setDesc(tempDict.optString(KEY_DESC));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray tempArray = dict.optJSONArray(KEY_ITEMS);
        // Without "items" the game list stays null; elements that are not objects are logged and
        // skipped.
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

    public void setTotalCount(int totalCount) {
        mTotalCount = totalCount;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setDesc(String desc) {
        mDesc = desc;
    }

    public String getDesc() {
        return mDesc;
    }

    public List<GameInfo> getGameInfos() {
        return mGameInfos;
    }

    public void setGameInfos(List<GameInfo> gameInfos) {
        mGameInfos = gameInfos;
    }
}
