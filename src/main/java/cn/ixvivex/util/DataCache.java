/*
 * Keeps server responses as JSON files under a cache directory and turns them back into model
 * objects held in public static fields. Each kind of data has the same four steps: saveX writes
 * the raw body, isXOutOfDate tests whether the file was written today, loadX parses the file
 * through EventResultParser and stores the result, and setXOutOfDate deletes the file and clears
 * the stored value. Category items and game info are kept per id in separate files and HashMaps.
 * Turning the cache off makes every loader return null without reading files or changing fields.
 */
package cn.ixvivex.util;

import android.text.TextUtils;

import cn.ixvivex.Global;
import cn.ixvivex.Utilities;
import cn.ixvivex.event.CloudEvent;
import cn.ixvivex.event.EventResultParser;
import cn.ixvivex.model.internal.GameInfo;
import cn.ixvivex.model.internal.GameInfoCategoryList;
import cn.ixvivex.model.internal.GameInfoHistroyList;
import cn.ixvivex.model.internal.GameInfoLite;
import cn.ixvivex.model.internal.GameSysNotice;
import cn.ixvivex.model.internal.GameTopicListInfo;
import cn.ixvivex.model.internal.GameTopicListItemInfo;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DataCache {
	/**
	 * Per-id kinds add "_" and the decimal id to these names, so category tag 7 is stored in
	 * categoryitem.json_7 and app 42 in gameinfo.json_42.
	 */
	private final static String FILE_AD = "ad.json";
	private final static String FILE_TODAY = "today.json";
	private final static String FILE_HISTORY = "history.json";
	private final static String FILE_TOPIC = "topic.json";
	private final static String FILE_CATEGORY = "category.json";
	private final static String FILE_CATEGORYITEM = "categoryitem.json";
	private final static String FILE_SYSNOTICE = "sysnotice.json";
	private final static String FILE_GAMEINFO = "gameinfo.json";
	private final static String FILE_TAGS = "tags.json";

	private static String DATA_CACHE_DIR = Utilities.APK_ROOT + "cache";
	private static String DATA_TEST_CACHE_DIR = Utilities.APK_ROOT + "testcache";
	/**
	 * When false, every loadX returns null at once and leaves its static field or map untouched;
	 * save, delete and freshness checks still work.
	 */
	private static boolean sEnableCache = true;
	/**
	 * Each single-value field holds the last result of its loader and is replaced with null when
	 * that load fails or its setXOutOfDate runs.
	 */
	public static List<GameInfoLite> sAds = null;
	public static List<GameInfoLite> sGameTodayList = null;
	public static List<GameTopicListItemInfo> sGameTopicList = null;
	/**
	 * Starts non-null because loadHistory fills it. setHistoryOutOfDate sets it to null,
	 * and from then on loadHistory returns null until it is reassigned.
	 */
	public static LinkedList<Object> sHistoryListItems = new LinkedList<Object>();
	public static List<GameInfoLite> sGameCategoryList = null;
	/**
	 * Entries are added only by a successful per-id load and removed only by the matching
	 * setOutOfDate call; a failed load keeps any older entry.
	 */
	public static HashMap<Integer, GameInfoCategoryList> sGameCategoryMap = new HashMap<Integer, GameInfoCategoryList>();
	public static HashMap<Integer, GameInfo> sGameInfoMap = new HashMap<Integer, GameInfo>();
	public static List<GameInfoLite> sGameTags = null;
	public static GameSysNotice sGameSysNotice = null;

	public static void enableCache() {
		sEnableCache = true;
	}

	public static void disableCache() {
		sEnableCache = false;
	}

	/**
	 * Every cache path in this class is built from this value, so changing it moves all cache
	 * files at once.
	 */
	public static String getCacheDir() {
		String cacheDir = DATA_TEST_CACHE_DIR;
		// the app name always matches the release name in this build
		if ("gamestore.example".compareTo("gamestore.example") == 0) {
			cacheDir = DATA_CACHE_DIR;
		}
		return cacheDir;
	}

	/**
	 * @param file
	 *            the cache file which need check out of date
	 * @return true if the cache is out of date, false -else
	 */
	public static boolean isOutOfDate(File file) {
		// A missing file, or a path that is a directory, counts as out of date.
		boolean isOutOfDate = true;
		if (file.exists() && file.isFile()) {
			long lastModified = file.lastModified();
			Date today = new Date();
			Date lastModifiedDate = new Date(lastModified);
			boolean testModeFresh = true;
			// In test mode the minute of the hour must also match, so a file written at 10:05 is
			// fresh at 10:05 and stale at 10:06. Only the minute field is compared, so 11:05 on
			// the same day also counts as fresh.
			if (Global.isTestMode()) {
				testModeFresh = today.getMinutes() == lastModifiedDate
						.getMinutes();
			}

			// Fresh means written on the same local calendar day: a file written at 23:59 is out
			// of date at 00:01 the next day, one minute later.
			isOutOfDate = !(today.getYear() == lastModifiedDate.getYear()
					&& today.getMonth() == lastModifiedDate.getMonth()
					&& today.getDate() == lastModifiedDate.getDate() && testModeFresh);
		}
		return isOutOfDate;
	}

	/**
	 * Returns an event with failed still true when the file is absent, so callers must check
	 * failed before reading data.
	 */
	public static CloudEvent getData(File file, int id) {
		CloudEvent e = new CloudEvent();
		e.failed = true;
		if (file.exists() && file.isFile()) {
			byte[] data = Utilities.dataOfFile(file);
			String json = Utilities.getUTF8String(data);
			// The file body is handed over as a successful 200 response with the caller's event
			// id, and EventResultParser decides how it is parsed and may set failed again.
			e.failed = false;
			e.statusCode = 200;
			e.id = id;
			EventResultParser.processBody(json, e);
			// A file that no longer parses is deleted, so the next freshness check reports it out
			// of date and it is not read again.
			if (e.failed) {
				file.delete();
			}
		}
		return e;
	}

	public static boolean isAdOutOfDate() {
		File file = new File(getCacheDir(), FILE_AD);
		return isOutOfDate(file);
	}

	/**
	 * After this call isAdOutOfDate returns true and loadAd yields null until saveAd writes a new
	 * file.
	 */
	public static void setAdOutOfDate() {
		File file = new File(getCacheDir(), FILE_AD);
		if (file.exists()) {
			file.delete();
		}
		sAds = null;
	}

	public static void saveAd(String data) {
		// A null or empty body writes nothing and leaves any earlier file in place.
		if (!TextUtils.isEmpty(data)) {
			File file = new File(getCacheDir(), FILE_AD);
			Utilities.saveToFile(file, data.getBytes());
		}
	}

	public static List<GameInfoLite> loadAd() {
		if (sEnableCache) {
			File file = new File(getCacheDir(), FILE_AD);
			CloudEvent e = getData(file, CloudEvent.EV_GET_AD);
			if (!e.failed) {
				// The cast is unchecked; it relies on EventResultParser producing a list for
				// EV_GET_AD.
				sAds = (List<GameInfoLite>) e.data;
			} else {
				sAds = null;
			}
			return sAds;
		}
		return null;
	}

	public static boolean isTodayOutOfDate() {
		File file = new File(getCacheDir(), FILE_TODAY);
		return isOutOfDate(file);
	}

	public static void setTodayOutOfDate() {
		File file = new File(getCacheDir(), FILE_TODAY);
		if (file.exists()) {
			file.delete();
		}
		sGameTodayList = null;
	}

	public static void saveToday(String data) {
		if (!TextUtils.isEmpty(data)) {
			File file = new File(getCacheDir(), FILE_TODAY);
			Utilities.saveToFile(file, data.getBytes());
		}
	}

	public static List<GameInfoLite> loadToday() {
		if (sEnableCache) {
			File file = new File(getCacheDir(), FILE_TODAY);
			CloudEvent e = getData(file, CloudEvent.EV_GET_GAMETODAY);
			if (!e.failed) {
				sGameTodayList = (List<GameInfoLite>) e.data;
			} else {
				sGameTodayList = null;
			}
			return sGameTodayList;
		}
		return null;
	}

	public static boolean isTopicOutOfDate() {
		// Topics are never treated as fresh, whether or not the file exists.
		return true;
	}

	public static void setTopicOutOfDate() {
		File file = new File(getCacheDir(), FILE_TOPIC);
		if (file.exists()) {
			file.delete();
		}
		sGameTopicList = null;
	}

	public static void saveTopic(String data) {
		if (!TextUtils.isEmpty(data)) {
			File file = new File(getCacheDir(), FILE_TOPIC);
			Utilities.saveToFile(file, data.getBytes());
		}
	}

	public static List<GameTopicListItemInfo> loadTopic() {
		if (sEnableCache) {
			File file = new File(getCacheDir(), FILE_TOPIC);
			CloudEvent e = getData(file, CloudEvent.EV_GET_GAMETOPICLIST);
			if (!e.failed) {
				GameTopicListInfo list = (GameTopicListInfo) e.data;
				// The parsed object is a wrapper, and only its item list is kept.
				sGameTopicList = list.getGameTopicListInfos();
			} else {
				sGameTopicList = null;
			}
			return sGameTopicList;
		}
		return null;
	}

	public static boolean isHistoryOutOfDate() {
		File file = new File(getCacheDir(), FILE_HISTORY);
		return isOutOfDate(file);
	}

	public static void setHistoryOutOfDate() {
		File file = new File(getCacheDir(), FILE_HISTORY);
		if (file.exists()) {
			file.delete();
		}
		sHistoryListItems = null;
	}

	public static void saveHistory(String data) {
		if (!TextUtils.isEmpty(data)) {
			File file = new File(getCacheDir(), FILE_HISTORY);
			Utilities.saveToFile(file, data.getBytes());
		}
	}

	public static LinkedList<Object> loadHistory() {
		if (sEnableCache) {
			File file = new File(getCacheDir(), FILE_HISTORY);
			CloudEvent e = getData(file, CloudEvent.EV_GET_GAMEHISTORY);
			// Nothing is parsed into the list when it is null. Parsed items replace whatever the
			// list already holds.
			if (sHistoryListItems != null && !e.failed) {
				GameInfoHistroyList historyInfo = (GameInfoHistroyList) e.data;
				List<GameInfo> list = historyInfo.getGameInfos();
				// Sorts the parser's list in place by put date before the headers are inserted.
				Collections.sort(list, GameInfo.sPutDateComparator);
				// Starts at 0 so the first item always gets a header unless its put date is itself
				// 0.
				int idate = 0;
				// Readers that lock on the same list never see it partly rebuilt.
				synchronized (sHistoryListItems) {
					sHistoryListItems.clear();
					for (GameInfo info : list) {
						// A date string is inserted each time the put date changes: dates 20, 20,
						// 19 give ["20", g1, g2, "19", g3].
						if (idate != info.getPutDate()) {
							idate = info.getPutDate();
							sHistoryListItems.add(Integer.toString(idate));
						}
						sHistoryListItems.add(info);
					}
				}
				return sHistoryListItems;
			}
		}
		return null;
	}

	public static boolean isCategoryOutOfDate() {
		File file = new File(getCacheDir(), FILE_CATEGORY);
		return isOutOfDate(file);
	}

	public static void setCategoryOutOfDate() {
		File file = new File(getCacheDir(), FILE_CATEGORY);
		if (file.exists()) {
			file.delete();
		}
		sGameCategoryList = null;
	}

	public static void saveCategory(String data) {
		if (!TextUtils.isEmpty(data)) {
			File file = new File(getCacheDir(), FILE_CATEGORY);
			Utilities.saveToFile(file, data.getBytes());
		}
	}

	public static List<GameInfoLite> loadCategory() {
		if (sEnableCache) {
			File file = new File(getCacheDir(), FILE_CATEGORY);
			CloudEvent e = getData(file, CloudEvent.EV_GET_GAMECATEGORY);
			if (!e.failed) {
				sGameCategoryList = (List<GameInfoLite>) e.data;
			} else {
				sGameCategoryList = null;
			}
			return sGameCategoryList;
		}
		return null;
	}

	public static boolean isCategoryItemOutOfDate(int tag) {
		File file = new File(getCacheDir(), FILE_CATEGORYITEM + "_"
				+ Integer.toString(tag));
		return isOutOfDate(file);
	}

	public static void setCategoryItemOutOfDate(int tag) {
		File file = new File(getCacheDir(), FILE_CATEGORYITEM + "_"
				+ Integer.toString(tag));
		if (file.exists()) {
			file.delete();
		}
		// Only this tag's entry is removed; other tags keep their files and map entries.
		sGameCategoryMap.remove(tag);
	}

	public static void saveCategoryItem(String data, int tag) {
		if (!TextUtils.isEmpty(data)) {
			File file = new File(getCacheDir(), FILE_CATEGORYITEM + "_"
					+ Integer.toString(tag));
			Utilities.saveToFile(file, data.getBytes());
		}
	}

	public static GameInfoCategoryList loadCategoryItem(int tag) {
		if (sEnableCache) {
			File file = new File(getCacheDir(), FILE_CATEGORYITEM + "_"
					+ Integer.toString(tag));
			CloudEvent e = getData(file, CloudEvent.EV_GET_GAMECATEGORYITEM);
			// Unlike the single-value loaders, a failure here returns null without removing an
			// older map entry.
			if (!e.failed) {
				GameInfoCategoryList lists = (GameInfoCategoryList) e.data;
				sGameCategoryMap.put(tag, lists);
				return lists;
			}
			return null;
		}
		return null;
	}

	public static boolean isSysNoticeOutOfDate() {
		File file = new File(getCacheDir(), FILE_SYSNOTICE);
		return isOutOfDate(file);
	}

	public static void setSysNoticeOutOfDate() {
		File file = new File(getCacheDir(), FILE_SYSNOTICE);
		if (file.exists()) {
			file.delete();
		}
		sGameSysNotice = null;
	}

	public static void saveSysNotice(String data) {
		if (!TextUtils.isEmpty(data)) {
			File file = new File(getCacheDir(), FILE_SYSNOTICE);
			Utilities.saveToFile(file, data.getBytes());
		}
	}

	public static GameSysNotice loadSysNotice() {
		if (sEnableCache) {
			File file = new File(getCacheDir(), FILE_SYSNOTICE);
			CloudEvent e = getData(file, CloudEvent.EV_GET_SYSNOTICE);
			if (!e.failed) {
				sGameSysNotice = (GameSysNotice) e.data;
			} else {
				sGameSysNotice = null;
			}
			return sGameSysNotice;
		}
		return null;
	}

	public static boolean isGameInfoOutOfDate(int appID) {
		File file = new File(getCacheDir(), FILE_GAMEINFO + "_"
				+ Integer.toString(appID));
		return isOutOfDate(file);
	}

	public static void setGameInfoOutOfDate(int appID) {
		File file = new File(getCacheDir(), FILE_GAMEINFO + "_"
				+ Integer.toString(appID));
		if (file.exists()) {
			file.delete();
		}
		// Removes only the cached object for this appID.
		sGameInfoMap.remove(appID);
	}

	public static void saveGameInfo(String data, int appID) {
		if (!TextUtils.isEmpty(data)) {
			File file = new File(getCacheDir(), FILE_GAMEINFO + "_"
					+ Integer.toString(appID));
			Utilities.saveToFile(file, data.getBytes());
		}
	}

	public static GameInfo loadGameInfo(int appID) {
		if (sEnableCache) {
			File file = new File(getCacheDir(), FILE_GAMEINFO + "_"
					+ Integer.toString(appID));
			CloudEvent e = getData(file, CloudEvent.EV_GET_GAMEINFO);
			if (!e.failed) {
				GameInfo info = (GameInfo) e.data;
				sGameInfoMap.put(appID, info);
				return info;
			}
			return null;
		}
		return null;
	}

	public static boolean isTagsOutOfDate() {
		File file = new File(getCacheDir(), FILE_TAGS);
		return isOutOfDate(file);
	}

	public static void setTagsOutOfDate() {
		File file = new File(getCacheDir(), FILE_TAGS);
		if (file.exists()) {
			file.delete();
		}
		sGameTags = null;
	}

	public static void saveTags(String data) {
		if (!TextUtils.isEmpty(data)) {
			File file = new File(getCacheDir(), FILE_TAGS);
			Utilities.saveToFile(file, data.getBytes());
		}
	}

	public static List<GameInfoLite> loadTags() {
		if (sEnableCache) {
			File file = new File(getCacheDir(), FILE_TAGS);
			CloudEvent e = getData(file, CloudEvent.EV_GET_GAMETAGS);
			if (!e.failed) {
				// Tags are parsed into the same wrapper type as category items, and only its game
				// list is kept.
				GameInfoCategoryList tags = (GameInfoCategoryList) e.data;
				sGameTags = tags.getGameInfos();
			} else {
				sGameTags = null;
			}
			return sGameTags;
		}
		return null;
	}
}
