/*
 * Turns one JSON announcement object into a plain holder of create time, title, content and icon
 * URL, read from the keys "push_date", "title", "message" and "icon". fromJson fills every field
 * except the id, which stays null until setId is called.
 */
package cn.ixvivex.model.internal;

import org.json.JSONObject;

public class Announcement {
    private static final String KEY_ID = "id";
    private static final String KEY_CREATETIME = "push_date";
    private static final String KEY_TITLE = "title";
    private static final String KEY_CONTENT = "message";
    private static final String KEY_ICONURL = "icon";

    private String mId;
    private long mCreateTime;
    private String mTitle;
    private String mContent;
    private String mIconUrl;

    /**
     * Missing keys never throw here: an absent string becomes "" and an absent or non-numeric
     * push_date becomes 0, so any JSONObject yields a filled-in instance.
     */
    public static final Announcement fromJson(final JSONObject dict){
        Announcement info = new Announcement();
        info.setCreateTime(dict.optLong(KEY_CREATETIME, 0));
        info.setTitle(dict.optString(KEY_TITLE, ""));
        info.setContent(dict.optString(KEY_CONTENT, ""));
        info.setIconUrl(dict.optString(KEY_ICONURL, ""));
        return info;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(long createTime) {
        mCreateTime = createTime;
    }

    public String getTitle() {
        return mTitle;
    }
    public void setTitle(String title) {
        mTitle = title;
    }
    public String getContent() {
        return mContent;
    }
    public void setContent(String content) {
        mContent = content;
    }

    public void setIconUrl(final String iconUrl) {
        mIconUrl = iconUrl;
    }

    public String getIconUrl() {
        return mIconUrl;
    }
}
