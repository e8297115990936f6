/*
 * Builds a page of game comments from a response whose comment items sit inside a nested "context"
 * object, and keeps the game id and a total count alongside the parsed list. fromJson reads the
 * top-level fields first, then the nested object, and passes each item to GameComment.fromJson.
 */
package cn.ixvivex.model.internal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameCommentList {
	private static final String KEY_TOTALCOUNT = "total_count";
	private static final String KEY_ITEMS = "items";
	private static final String KEY_CONTEXT = "context";
	private static final String KEY_GAMEID = "game_id";
	
	/**
	 * Comes from the JSON count, not from the size of mGameComments.
	 */
	int mTotalCount;
	int mGameId;
	/**
	 * Stays null when the context or its items array is absent; an empty items array gives an
	 * empty list instead.
	 */
	List<GameComment> mGameComments;
	
    /**
     * Comments and their total_count are read from the "context" object; without one, only the
     * top-level total_count and game_id are kept.
     */
    public static final GameCommentList fromJson(final JSONObject dict){
    	GameCommentList info = new GameCommentList();
    	info.setTotalCount(dict.optInt(KEY_TOTALCOUNT, 0));
    	info.setGameId(dict.optInt(KEY_GAMEID, 0));
    	JSONObject contextDict = dict.optJSONObject(KEY_CONTEXT);
    	if (contextDict == null) {
    		return info;
    	}
        JSONArray tempArray =contextDict.optJSONArray(KEY_ITEMS);
        // A total_count in context replaces the top-level one read above, which stays otherwise.
        info.setTotalCount(contextDict.optInt(KEY_TOTALCOUNT, info.getTotalCount()));
        if (tempArray != null) {
        	List<GameComment> comments = new ArrayList<GameComment>();
            for (int i = 0, count = tempArray.length(); i < count; i++) {
                try {
                	// An entry that is not a JSON object makes getJSONObject throw; it is logged
                	// and skipped, so the list can be shorter than the array.
                	GameComment comment = GameComment.fromJson(tempArray.getJSONObject(i));
                	comments.add(comment);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            info.setGameComments(comments);
            return info;
        }
        return info;
    }
    
    public List<GameComment> getGameComments() {
    	return mGameComments;
    }
    
    public void setGameComments(List<GameComment> comments) {
   	 mGameComments = comments;
   }
    
    public int getTotalCount() {
    	return mTotalCount;
    }
    
    public void setTotalCount(int totalCount) {
    	mTotalCount = totalCount;
    }
    
    public int getGameId() {
    	return mGameId;
    }
    
    public void setGameId(int gameId) {
    	mGameId = gameId;
    }
}
