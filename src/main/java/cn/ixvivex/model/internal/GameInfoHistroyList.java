/*
 * Parses a paged list of full GameInfo entries together with a flag that says whether more entries
 * exist.
 */
package cn.ixvivex.model.internal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameInfoHistroyList {
    private static final String KEY_HASMORE = "has_more";
    private static final String KEY_ITEMS = "items";

    boolean mMore;
    List<GameInfo> mGameInfos;

    public static final GameInfoHistroyList fromJson(final JSONObject dict) {
        GameInfoHistroyList info = new GameInfoHistroyList();
        // A missing "has_more" is read as true, not false.
        info.setMore(dict.optBoolean(KEY_HASMORE, true));
        JSONArray tempArray = dict.optJSONArray(KEY_ITEMS);
        // Without an "items" array the game list stays null; elements that are not objects are
        // logged and skipped.
        if (tempArray != null) {
            List<GameInfo> gameInfos = new ArrayList<GameInfo>();
            // Parsed entries keep the order of the JSON array.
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
    
    public boolean isMore() {
    	return mMore;
    }
    
    public void setMore(boolean hasMore) {
    	mMore = hasMore;
    }

}
