/*
 * Parses a system notice's text and link from JSON into two strings.
 */
package cn.ixvivex.model.internal;

import org.json.JSONObject;

public class GameSysNotice {
    private static final String KEY_CONTENT = "content";
    private static final String KEY_LINK = "link";

    private String mContent;
    private String mLink;

    /**
     * Both fields default to "" when their keys are absent, so a notice without a link still holds
     * an empty link string.
     */
    public static final GameSysNotice fromJson(final JSONObject dict){
    	GameSysNotice info = new GameSysNotice();
        info.setContent(dict.optString(KEY_CONTENT, ""));
        info.setLink(dict.optString(KEY_LINK, ""));
        return info;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getContent() {
        return mContent;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public String getLink() {
        return mLink;
    }
}
