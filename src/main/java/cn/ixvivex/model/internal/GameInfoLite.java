/*
 * Parses a compact listing entry with id, name, link URL, one kind of image and a numeric type.
 * fromJson takes the image from the first present of "icon", "adv_icon" or the nested "pic"
 * object. setType maps the JSON type string onto TYPE_GAME, TYPE_ACTIVITY or TYPE_TOPIC.
 */
package cn.ixvivex.model.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class GameInfoLite {
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_ICONURL = "icon";
    private static final String KEY_ADVICON = "adv_icon";
    private static final String KEY_ADVURL = "url";
    private static final String KEY_HOMEPIC = "pic";
    private static final String KEY_BIG = "big";
    private static final String KEY_SMALL = "small";
    private static final String KEY_TYPE = "type";

    private static final String VALUE_ACTIVITY = "active";
    private static final String VALUE_GAME = "game";
    private static final String VALUE_TOPIC = "topic";

    /**
     * The numeric codes held in mType; setType chooses among them.
     */
    public static final int TYPE_GAME = 1;
    public static final int TYPE_ACTIVITY = 2;
    public static final int TYPE_TOPIC = 3;

    private int mGameId;
    private String mName;
    private String mIconUrl;
    /**
     * Filled only from the "pic" object, so both stay null whenever "icon" or "adv_icon" is
     * present.
     */
    private String mHomeBigUrl;
    private String mHomeSmallUrl;
    private String mActivityUrl;
    private int mType;

    public static final GameInfoLite fromJson(final JSONObject dict){
        GameInfoLite info = new GameInfoLite();
        info.setGameId(dict.optInt(KEY_ID));
        info.setName(dict.optString(KEY_NAME));
        info.setActivityUrl(dict.optString(KEY_ADVURL));
        // The branches are exclusive: a present "icon" wins even if it is empty, and the home
        // picture URLs are read only when neither icon key exists.
        if (dict.has(KEY_ICONURL)) {
            info.setIconUrl(dict.optString(KEY_ICONURL));
        } else if (dict.has(KEY_ADVICON)) {
            info.setIconUrl(dict.optString(KEY_ADVICON));
        } else if (dict.has(KEY_HOMEPIC)) {
            try {
                // getJSONObject throws when "pic" is not an object; the exception is logged and
                // both home URLs stay null.
                JSONObject tempDict = dict.getJSONObject(KEY_HOMEPIC);
                if (tempDict != null) {
                    info.setHomeBigUrl(tempDict.optString(KEY_BIG));
                }
                info.setHomeSmallUrl(tempDict.optString(KEY_SMALL));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // optString gives "" for a missing type, which setType maps to TYPE_GAME.
        info.setType(dict.optString(KEY_TYPE));
        return info;
    }

    public void setGameId(int gameId) {
        mGameId = gameId;
    }

    public int getGameId() {
        return mGameId;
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

    public void setHomeBigUrl(String homeBigUrl) {
        mHomeBigUrl = homeBigUrl;
    }

    public String getHomeBigUrl() {
        return mHomeBigUrl;
    }

    public void setHomeSmallUrl(String homeSmallUrl) {
        mHomeSmallUrl = homeSmallUrl;
    }

    public String getHomeSmallUrl() {
        return mHomeSmallUrl;
    }

    public int getType() {
        return mType;
    }

    /**
     * Only "active" and "topic" are matched exactly; any other string, including "game" and "",
     * becomes TYPE_GAME. For example, "topic" gives 3 and "Topic" gives 1.
     */
    public void setType(String type) {
        if (type.equals(VALUE_ACTIVITY)) {
            mType = TYPE_ACTIVITY;
        } else if (type.equals(VALUE_TOPIC)) {
            mType = TYPE_TOPIC;
        } else {
            mType = TYPE_GAME;
        }
    }

    public String getActivityUrl() {
        return mActivityUrl;
    }

    public void setActivityUrl(final String activityUrl) {
        mActivityUrl = activityUrl;
    }
}
