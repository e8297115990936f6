/*
 * Holds the full description of one game parsed from JSON: id, download and icon URLs, version,
 * package, size, category, the first evaluator's name, icon and text, screenshot URL lists, tags
 * and share text. fromJson reads plain fields with opt calls and walks the nested category object
 * and the evaluators, screenshots and tags arrays, logging and skipping any part that fails to
 * parse. The comparator orders games newest first, getDetail builds and caches a "category |
 * sizeMB" label, and compareTo checks field-by-field equality.
 */
package cn.ixvivex.model.internal;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameInfo {
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_ICONURL = "icon";
    private static final String KEY_URL = "download_url";
    private static final String KEY_PACKAGE = "package_id";
    private static final String KEY_VERSION = "version_no";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_SIZE = "size";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_EVALUATORS = "evaluators";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_SCREENSHOTS= "screenshots";
    private static final String KEY_TAGS= "tags";
    private static final String KEY_SMALL="small";
    private static final String KEY_BIG="big";
    private static final String KEY_IDATE = "idate";
    private static final String KEY_SCREENSHOT_HR = "screenshot_hr";
    private static final String KEY_SHARE_CONTENT = "share_content";

    private int mGameId;
    private String mUrl;
    private String mName;
    private String mIconUrl;
    private String mUserName;
    private String mUserIcon;
    private String mVersion;
    private String mCategory;
    private String mSize;
    private String mDetail;
    private String mPackage;
    private String mDescription;
    /**
     * Read from "idate"; the only value the put-date comparator looks at.
     */
    private int mPutDate;
    /**
     * Defaults to true when "screenshot_hr" is absent.
     */
    private boolean mScreenshot_hr;
    private String mShareContent;

    /**
     * Created once and never reassigned: the screenshot setters copy into these lists, so their
     * getters return non-null lists.
     */
    private List<String> mScreenshots_small = new ArrayList<String>();
    private List<String>mScreenshots_big = new ArrayList<String>();
    /**
     * Unlike the screenshot lists, kept by reference, and null until fromJson meets at least one
     * entry in a "tags" array.
     */
    private List<String> mTags;
    
    /**
     * Sorts by put date in descending order; for example, dates 200 and 100 put the 200 game
     * first, and equal dates compare as 0. Using > and < instead of subtraction avoids int
     * overflow.
     */
    public static Comparator<GameInfo> sPutDateComparator = new Comparator<GameInfo>() {

        @Override
        public int compare(GameInfo first, GameInfo second) {
            return first.getPutDate() > second.getPutDate() ? -1
                    : (first.getPutDate() < second.getPutDate() ? 1 : 0);
        }
    };

    /**
     * mShareContent starts as "" so an instance built without fromJson still returns a non-null
     * share text.
     */
    public GameInfo() {
        super();
        mShareContent = "";
    }

    /**
     * The top-level description is read first and then replaced by the first evaluator's
     * description whenever an "evaluators" array exists, even with "" if that evaluator has none.
     * A missing string key gives "" and a missing id gives 0.
     */
    public static final GameInfo fromJson(final JSONObject dict){
        GameInfo info = new GameInfo();
        info.setGameId(dict.optInt(KEY_ID));
        info.setName(dict.optString(KEY_NAME));
        info.setUrl(dict.optString(KEY_URL));
        info.setIconUrl(dict.optString(KEY_ICONURL));
        info.setVersion(dict.optString(KEY_VERSION));
        info.setPackage(dict.optString(KEY_PACKAGE));
        info.setSize(dict.optString(KEY_SIZE));
        info.setPutDate(dict.optInt(KEY_IDATE, 0));
        info.setScreenshot_hr(dict.optBoolean(KEY_SCREENSHOT_HR, true));
        info.setDescription(dict.optString(KEY_DESCRIPTION));
        JSONObject tempDict;
        // getJSONObject throws when "category" is absent or not an object; the exception is logged
        // and the category stays null, which later makes getDetail return "".
        try {
            tempDict = dict.getJSONObject(KEY_CATEGORY);
            if (tempDict != null) {
                info.setCategory(tempDict.optString(KEY_NAME));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray tempArray =dict.optJSONArray(KEY_EVALUATORS);
        if (tempArray != null) {
            try {
                // Only the first evaluator is read; an empty array makes getJSONObject(0) throw,
                // which leaves the user name and icon unset.
                tempDict = tempArray.getJSONObject(0);
                info.setUserName(tempDict.optString(KEY_USERNAME));
                info.setUserIcon(tempDict.optString(KEY_ICONURL));
                info.setDescription(tempDict.optString(KEY_DESCRIPTION));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        tempArray = dict.optJSONArray(KEY_SCREENSHOTS);
        List<String> small = new ArrayList<String>();
        List<String> big  = new ArrayList<String>();
        if (tempArray != null) {
            for (int i = 0, count = tempArray.length(); i < count; i++) {
                try {
                    tempDict = tempArray.getJSONObject(i);
                    // getString throws on a missing key, so an item lacking "small" is skipped
                    // entirely. An item lacking only "big" still contributes its small URL, so the
                    // two lists can differ in length.
                    String url = tempDict.getString(KEY_SMALL);
                    if (url != null && url.length() > 0) {
                        small.add(url);
                    }
                    url = tempDict.getString(KEY_BIG);
                    if (url != null && url.length() > 0) {
                        big.add(url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Each pass copies the working lists into the instance's own lists; when the array
                // is absent or empty, those lists stay empty.
                info.setScreenshots_small(small);
                info.setScreenshots_big(big);
            }
        }

        tempArray = dict.optJSONArray(KEY_TAGS);
        List<String> tags = new ArrayList<String>();
        if (tempArray != null) {
            for (int i = 0, count = tempArray.length(); i < count; i++) {
                try {
                    tempDict = tempArray.getJSONObject(i);
                    // Tags are the entries' "name" strings; entries that are not objects or have
                    // no name are logged and skipped, and empty names are dropped.
                    String tag = tempDict.getString(KEY_NAME);
                    if (tag != null && tag.length() > 0) {
                        tags.add(tag);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                info.setTags(tags);
            }
        }
        
        info.setShareContent(dict.optString(KEY_SHARE_CONTENT));

        return info;
    }

    /**
     * Despite the name, this returns a boolean: true only when the ids and every listed string and
     * screenshot list are equal. It also calls getDetail on both sides, which may fill their
     * cached labels.
     */
    public boolean compareTo(GameInfo another) {
        return this.getGameId() == another.getGameId()
                && this.getUrl().equals(another.getUrl())
                && this.getName().equals(another.getName())
                && this.getIconUrl().equals(another.getIconUrl())
                && this.getDetail().equals(another.getDetail())
                && this.getPackage().equals(another.getPackage())
                && this.getDescription().equals(another.getDescription())
                && this.getScreenshots_big().equals(another.getScreenshots_big())
                && this.getScreenshots_small().equals(another.getScreenshots_small());
    }

    public void setGameId(int gameId) {
        mGameId = gameId;
    }

    public int getGameId() {
        return mGameId;
    }

    public int getPutDate() {
        return mPutDate;
    }

    public void setPutDate(int putDate) {
        mPutDate = putDate;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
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

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setSize(String size) {
        mSize = size;
    }

    public String getSize() {
        return mSize;
    }

    public void setDetail(String detail) {
        mDetail = detail;
    }

    /**
     * Returns a set or cached label if it is non-empty; otherwise it builds one, so category
     * "Puzzle" and size "12" give "Puzzle | 12MB". If either part is empty it stores "", so the
     * label is rebuilt on the next call.
     */
    public String getDetail() {
        if (!TextUtils.isEmpty(mDetail)) {
            return mDetail;
        }
        if (TextUtils.isEmpty(mCategory) || TextUtils.isEmpty(mSize)) {
            mDetail = "";
        } else {
            mDetail = mCategory + " | " + mSize + "MB";
        }
        return mDetail;
    }

    public String getUserName() {
        return mUserName;
    }
    
    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getUserIcon() {
        return mUserIcon;
    }
    
    public void setUserIcon(String userIcon) {
        mUserIcon = userIcon;
    }

    public String getPackage() {
        return mPackage;
    }

    public void setPackage(String packageName) {
        mPackage = packageName;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public List<String> getScreenshots_small() {
        return mScreenshots_small;
    }

    /**
     * Copies the given entries into the existing list instead of keeping the caller's list, so
     * later changes to the argument do not reach this object.
     */
    public void setScreenshots_small(List<String> screenshots_small) {
        mScreenshots_small.clear();
        mScreenshots_small.addAll(screenshots_small);
    }

    public List<String> getScreenshots_big() {
        return mScreenshots_big;
    }

    public void setScreenshots_big(List<String> screenshots_big) {
        mScreenshots_big.clear();
        mScreenshots_big.addAll(screenshots_big);
    }

    public void setScreenshot_hr(boolean screenshot_hr) {
        mScreenshot_hr = screenshot_hr;
    }

    public boolean isScreenshot_hr() {
        return mScreenshot_hr;
    }
    
    public String getShareContent() {
    	return mShareContent;
    }
    
    public void setShareContent(String content) {
    	mShareContent = content;
    }
    
    public List<String> getTags() {
    	return mTags;
    }
    
    public void setTags(List<String> tags) {
    	mTags = tags;
    }
}
