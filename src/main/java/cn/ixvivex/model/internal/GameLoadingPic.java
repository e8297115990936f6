/*
 * Parses a loading-picture entry: its URL and a version string taken from the "create_time" key.
 */
package cn.ixvivex.model.internal;

import org.json.JSONObject;

public class GameLoadingPic {
    private static final String KEY_VERSION = "create_time";
    private static final String KEY_URL = "url";

    /**
     * The text of "create_time" as received, or "" when it is missing, since optString is called
     * without a default.
     */
    private String mVersion;
    private String mUrl;

    public static final GameLoadingPic fromJson(final JSONObject dict){
        GameLoadingPic info = new GameLoadingPic();
        info.setVersion(dict.optString(KEY_VERSION));
        info.setUrl(dict.optString(KEY_URL));
        return info;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getVersion() {
        return mVersion;
    }
}
