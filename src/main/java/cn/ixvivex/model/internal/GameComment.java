/*
 * Maps one JSON comment object onto a holder of nickname, comment text, device and time; fromJson
 * is the only place that reads the JSON keys.
 */
package cn.ixvivex.model.internal;

import org.json.JSONObject;

public class GameComment {
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_TIME = "time";
    private static final String KEY_COMMENT = "comment";
    private static final String KEY_DEVICE = "device";

    private String mNickname;
    private String mComment;
    private String mDevice;
    /**
     * Holds the "time" value exactly as read, with no unit conversion.
     */
    private long mTime;

    /**
     * Each string field defaults to "" when its key is missing; time uses optLong without a
     * default, which yields 0 for a missing or non-numeric value.
     */
    public static final GameComment fromJson(final JSONObject dict){
        GameComment info = new GameComment();
        info.setComment(dict.optString(KEY_COMMENT, ""));
        info.setDevice(dict.optString(KEY_DEVICE, ""));
        info.setNickname(dict.optString(KEY_NICKNAME, ""));
        info.setTime(dict.optLong(KEY_TIME));
        return info;
    }
    
    public void setDevice(String device) {
    	mDevice = device;
    }
    
    public String getDevice() {
    	return mDevice;
    }
    
    public void setComment(String comment) {
        mComment = comment;
    }
    
    public String getComment() {
        return mComment;
    }

    public String getNickname() {
        return mNickname;
    }
    
    public void setNickname(String nickname) {
        mNickname = nickname;
    }
    
    public long getTime() {
        return mTime;
    }
   
    public void setTime(long time) {
        mTime = time;
    }
}
