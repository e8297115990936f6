/*
 * Serializable holder for one screenshot's small and big image URLs and its name, built from a
 * JSON object by fromJson.
 */
package cn.ixvivex;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class Screenshot implements Serializable {

	/**
	 * Set explicitly, so the serialization id stays the same when the class is edited.
	 */
	private static final long serialVersionUID = 1L;
	private String mSmallImageUrl;
    private String mBigImageUrl;
    private String mName;
    static final private String KEY_SMALL = "small";
    static final private String KEY_BIG = "big";
    static final private String KEY_NAME = "name";

    /**
     * Returns null unless both "small" and "big" are non-empty, so callers must check for null.
     * optString gives "" for a missing key, so {"small":"a"} yields null, while a missing name
     * simply becomes "".
     */
    public static final Screenshot fromJson(JSONObject dict) {
        Screenshot s = new Screenshot();
        String small = dict.optString(KEY_SMALL);
        String big = dict.optString(KEY_BIG);
        if(!TextUtils.isEmpty(small) && !TextUtils.isEmpty(big))
        {
            s.setSmallImageUrl(small);
            s.setBigImageUrl(big);
            s.setName(dict.optString(KEY_NAME));
        }
        else {
            s = null;
        }
        return s;
    }


    public String getSmallImageUrl() {
        return mSmallImageUrl;
    }

    public void setSmallImageUrl(String smallImageUrl) {
        mSmallImageUrl = smallImageUrl;
    }

    public String getBigImageUrl() {
        return mBigImageUrl;
    }

    public void setBigImageUrl(String bigImageUrl) {
        mBigImageUrl = bigImageUrl;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
