/*
 * Wraps the app's default SharedPreferences with a static getter and setter per key. When a key is
 * absent, getters return a fixed default: 0 for longs, false for the boolean and an empty string
 * for strings. Each setter writes one key and commits synchronously, discarding the commit result.
 * PostAppListService uses the temporary and saved app list pair: after a successful upload it
 * copies the temporary value into the saved one and then clears the temporary value.
 */
package cn.ixvivex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefManager {

    /**
     * These strings are the stored key names; changing one makes data saved under the old name
     * unreadable through these methods.
     */
    private static final String sLastUpdateTime = "pref.alert.lastUpdateTime";

    private static final String sTempAppList = "pref.tempapplist";

    private static final String sAppList = "pref.applist";

    /**
     * Holds a long despite its list-like name; storing another type under this key would make
     * getLong throw ClassCastException.
     */
    private static final String sLastAppList = "pref.alert.lastAppList";

    // 是否是第一次运行七游戏
    private static final String sInited = "pref.inited";

    private static final String sPrefPushDate = "pref.alert.pushDate";

    private static final String sLoadingImageDate = "pref.loadingImageDate";

    private static final String sGameComment = "pref.gamecomment";

    private static final String sGameNickname = "pref.gamenickname";

    private static final String sGameuserqq = "pref.gameuserqq";

    private static final String sGameusermobile = "pref.gameusermobile";
    
    private static final String sSearchHistory = "pref.searchhistory";

    /**
     * Returns 0 when the key has never been written.
     */
    public static long getLastUpdateTime(Context context) {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(context);
        return p.getLong(sLastUpdateTime, 0);
    }

    public static void setLastUpdateTime(Context context, long lastAlertTime) {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = p.edit();
        ed.putLong(sLastUpdateTime, lastAlertTime);
        ed.commit();
    }

    /**
     * A pending list that becomes the saved list only after an upload succeeds. It is empty when
     * nothing is pending or after PostAppListService clears it.
     */
    public static String getTempAppListString(Context context) {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(context);
        return p.getString(sTempAppList, "");
    }

    public static void setTempAppListString(Context context, String appList) {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = p.edit();
        ed.putString(sTempAppList, appList);
        ed.commit();
    }

    /**
     * The baseline that PostAppListService diffs installed packages against; an empty string means
     * no baseline has been saved yet.
     */
    public static String getAppListString(Context context) {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(context);
        return p.getString(sAppList, "");
    }

    public static void setAppListString(Context context, String appList) {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = p.edit();
        ed.putString(sAppList, appList);
        ed.commit();
    }

    public static long getLastAppList(Context context) {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(context);
        return p.getLong(sLastAppList, 0);
    }

    public static void setLastAppList(Context context, long lastAppList) {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = p.edit();
        ed.putLong(sLastAppList, lastAppList);
        ed.commit();
    }

    /**
     * Returns 0 when no push date has been stored.
     */
    public static long getPushDate(Context context) {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(context);
        return p.getLong(sPrefPushDate, 0);
    }

    public static void setPushDate(Context context, long date) {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = p.edit();
        ed.putLong(sPrefPushDate, date);
        ed.commit();
    }

    /**
     * False until setInited stores true, so a fresh install or cleared app data reads as not
     * inited.
     */
    public static boolean isInited(Context context) {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(context);
        return p.getBoolean(sInited, false);
    }

    public static void setInited(Context context, boolean inited) {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = p.edit();
        ed.putBoolean(sInited, inited);
        ed.commit();
    }

    /**
     * Stored as a plain string in whatever format the caller writes; an empty string means none
     * was saved.
     */
    public static String getLoadingImageDate(Context context) {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(context);
        return p.getString(sLoadingImageDate, "");
    }

    public static void setLoadingImageDate(Context context, String date) {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = p.edit();
        ed.putString(sLoadingImageDate, date);
        ed.commit();
    }

    /**
     * A single comment string that each set replaces rather than extends.
     */
    public static String getGameComment(Context context) {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(context);
        return p.getString(sGameComment, "");
    }

    public static void setGameComment(Context context, String comment) {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = p.edit();
        ed.putString(sGameComment, comment);
        ed.commit();
    }
    
    /**
     * Nickname, mobile and QQ each default to an empty string, which callers cannot tell apart
     * from a value saved as empty.
     */
    public static String getUserNickname(Context context) {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(context);
        return p.getString(sGameNickname, "");
    }
    
    public static void setUserNickname(Context context, String nickname) {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = p.edit();
        ed.putString(sGameNickname, nickname);
        ed.commit();
    }

    public static void setUserMobile(Context context, String mobile) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = p.edit();
        ed.putString(sGameusermobile, mobile);
        ed.commit();
    }

    public static String getUserMobile(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getString(sGameusermobile, "");
    }
    
    public static void setUserQQ(Context context, String qq) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = p.edit();
        ed.putString(sGameuserqq, qq);
        ed.commit();
    }

    public static String getUserQQ(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getString(sGameuserqq, "");
    }
    
    /**
     * Search history is one string; any splitting into entries is left to the caller, and
     * setSearchHistory replaces the whole value.
     */
    public static String getSearchHistory(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getString(sSearchHistory, "");
    }

    public static void setSearchHistory(Context context, String history) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = p.edit();
        ed.putString(sSearchHistory, history);
        ed.commit();
    }

}
