/*
 * Holds process-wide state as static fields: the application context, screen size in pixels,
 * storage directories, package name, a lazily read distribution channel and one image download
 * manager. init must run first: it captures the context and display metrics, starts the network
 * watcher, device info, API and data caches, the image manager and the cloud event dispatcher, and
 * registers an interceptor with that dispatcher. For successful events of nine request kinds, the
 * interceptor writes the raw response into DataCache when the cached copy has expired. Several
 * accessors return null or do nothing while the fields init sets are still unset.
 */
package cn.ixvivex;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Button;

import cn.ixvivex.download.ImageDownloadManager;
import cn.ixvivex.event.CloudEvent;
import cn.ixvivex.event.CloudEventDispatcher;
import cn.ixvivex.event.CloudEventInterceptor;
import cn.ixvivex.model.internal.GameInfo;
import cn.ixvivex.model.internal.GameInfoCategoryList;
import cn.ixvivex.util.ApiCache;
import cn.ixvivex.util.DataCache;
import cn.ixvivex.util.NetworkWatcher;

import java.io.File;
import java.lang.reflect.Method;

public class Global {

    protected static final String VERSION = "1.3.0";

    public static final String NAME = "cn.ixvivex";

    public static final boolean DEBUG = true;

    public static final String CHANNEL_UNKNOWN = "unknown";

    /**
     * Manifest meta-data key read by getSystemChannel.
     */
    static final String META_CHANNEL = "com.wiyun.sdk.channel";

    private static Context sContext;

    private static Object sLock = new Object();

    static File sFilesDir;

    private static File sCacheDir;

    /**
     * Null until getFileDir first finds external storage mounted, and reset to null whenever it
     * finds storage unmounted, so the path is rebuilt on the next mount.
     */
    private static File sSdcardDir;

    static String sPkg;

    static int sWidth;

    static int sHeight;

    /**
     * Set by the first getChannel call; once set, including to CHANNEL_UNKNOWN, it is not looked
     * up again.
     */
    private static String sChannel;

    public static final String DIR_ROOT = "7youxi/";

    public static final String DIR_DOWNLOADING = DIR_ROOT + "Downloading/";

    public static final String DIR_DOWNLOADED = DIR_ROOT + "Downloaded/";

    private static ImageDownloadManager sImageManager;

    private static PendingIntent sSender;

    public static String LOADINGFILE = "loading.jpg";

    private static PendingIntent sVersionCheckSender;

    private static Canvas sCanvas = new Canvas();

    /**
     * Eight entries with Sunday at both index 0 and index 7, while sCalColor has seven.
     */
    public static int[] sCalWeek = { R.string.Sun, R.string.Mon, R.string.Tue,
            R.string.Wed, R.string.Thu, R.string.Fri, R.string.Sat,
            R.string.Sun };

    public static int[] sCalColor = { Color.argb(255, 13, 126, 228),
            Color.argb(255, 13, 126, 228), Color.argb(255, 13, 126, 228),
            Color.argb(255, 13, 126, 228), Color.argb(255, 13, 126, 228),
            Color.argb(255, 13, 126, 228), Color.argb(255, 13, 126, 228) };

    public static int sTodayCalColor = Color.argb(255, 197, 200, 202);

    /**
     * Display size is read once, so a later rotation leaves sWidth and sHeight unchanged.
     * sInterceptor is a static field initialized when the class loads, so it is already non-null
     * when it is added here even though it is declared further down.
     */
    static void init(Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        sWidth = dm.widthPixels;
        sHeight = dm.heightPixels;
        sContext = context.getApplicationContext();
        sFilesDir = context.getFilesDir();
        sCacheDir = context.getCacheDir();
        sSdcardDir = null;
        sPkg = context.getPackageName();

        NetworkWatcher.setup(sContext, null);
        DeviceInfo.updateInfo(sContext);

        ApiCache.enableCache();
        DataCache.enableCache();

        sImageManager = new ImageDownloadManager(sContext);
        sImageManager.start();
        CloudEventDispatcher.getInstance().startDispatching();
        CloudEventDispatcher.getInstance().addInterceptor(sInterceptor);

    }

    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Clears the stored context only when the given context has the same hash as the stored
     * application context; the lock makes the check and the clear one step.
     */
    public static void destroy(Context context) {
        synchronized (sLock) {
            if (sContext != null && context.hashCode() == sContext.hashCode()) {
                sContext = null;
            }
        }
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * The broadcast is silently dropped when no context is stored, e.g. after destroy.
     */
    public static void sendBroadcast(Intent intent) {
        if (sContext != null)
            sContext.sendBroadcast(intent);
    }

    public static File getCacheDir() {
        return sCacheDir;
    }

    /**
     * Chooses the root on every call: with external storage mounted it returns the external root
     * plus DIR_ROOT, built on first use; otherwise it falls back to the cache directory, which is
     * null before init.
     */
    public static File getFileDir() {
        File dir = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            if (sSdcardDir == null) {
                initSdcardDir();
            }
            dir = sSdcardDir;
        } else {
            sSdcardDir = null;
            dir = sCacheDir;
        }

        return dir;
    }

    private static void initSdcardDir() {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStorageDirectory().getPath()).append(
                "/" + DIR_ROOT);

        String extDir = sb.toString();

        ensureDirExists(extDir);

        sSdcardDir = new File(extDir);
    }

    /**
     * Returns true when the directory was just created or already exists as a directory. A plain
     * file at the path gives false, as does a failed mkdirs, which may still have created some
     * parent directories.
     */
    public static boolean ensureDirExists(String dirString) {
        File dir = new File(dirString);
        if (!dir.exists()) {
            return dir.mkdirs();
        } else {
            return dir.isDirectory();
        }
    }

    static void abortImageDownloading(String url) {
        if (sImageManager != null) {
            sImageManager.abort(url);
        }
    }

    static void abortAllImageDownloading() {
        if (sImageManager != null) {
            sImageManager.abortAll();
        }
    }

    static Bitmap tryLoadBitmap(String id, String url, int defaultId) {
        return sImageManager == null ? null : sImageManager
                .tryLoad(id, url, defaultId);
    }

    /**
     * Label, background and text colour all come from one string id through the two lookups below,
     * which group ids identically. Example: R.string.install gives btn_action_left with colour
     * 0xff756105.
     */
    public static void setButtonState(Button btn, int textId) {
        btn.setText(textId);
        btn.setBackgroundResource(getButtonIdByTextId(textId));
        btn.setTextColor(getTextColorByTextId(textId));
    }
    
    /**
     * Grey 0xff666666 for cancel, download, uninstall and delete; 0xff756105 for pause, run,
     * resume, restart and install; white for any other id.
     */
    static int getTextColorByTextId(int textId) {
        final int color;
        switch (textId) {
        case R.string.cancel:
        case R.string.download:
        case R.string.uninstall:
        case R.string.delete:
            color = 0xff666666;
            break;
        case R.string.pause:
        case R.string.run:
        case R.string.resume:
        case R.string.restart:
        case R.string.install:
            color = 0xff756105;
            break;
        default:
            color = Color.WHITE;
            break;
        }
        return color;
    }

    /**
     * The groups match getTextColorByTextId: the first maps to btn_action_right, the second to
     * btn_action_left, and anything else to btn_download.
     */
    static int getButtonIdByTextId(int textId) {
        final int buttonId;
        switch (textId) {
        case R.string.cancel:
        case R.string.download:
        case R.string.uninstall:
        case R.string.delete:
            buttonId = R.drawable.btn_action_right;
            break;
        case R.string.pause:
        case R.string.run:
        case R.string.resume:
        case R.string.restart:
        case R.string.install:
            buttonId = R.drawable.btn_action_left;
            break;
        default:
            buttonId = R.drawable.btn_download;
            break;
        }
        return buttonId;
    }

    /**
     * Both literals are identical, so compareTo returns 0 and this returns false.
     */
    public static boolean isTestMode() {
        return ("7youxi.cn".compareTo("7youxi.cn") != 0);
    }
    
    /**
     * Durations are in seconds. A month is taken as 30 days (2,592,000 s) and a year as 12 such
     * months (31,104,000 s), not 365 days.
     */
    private static final long SEC_TIME = 1;

    private static final long MIN_TIME = 60 * SEC_TIME;

    private static final long HOUR_TIME = 60 * MIN_TIME;

    private static final long DAY_TIME = 24 * HOUR_TIME;

    private static final long MONTH_TIME = 30 * DAY_TIME;

    private static final long YEAR_TIME = 12 * MONTH_TIME;

    // Stores fresh API responses in the data cache when the cached copy is stale
    private static final CloudEventInterceptor sInterceptor = new CloudEventInterceptor() {

        // For each recognised id, event.data2 carries the raw response string. It is saved only
        // when the cached copy has expired, then loaded back so the in-memory copy matches what
        // was stored. Failed events and unlisted ids pass through untouched.
        @Override
        public void onInterceptCloudEvent(CloudEvent event) {
            if (!event.failed) {
                if (event.id == CloudEvent.EV_GET_AD) {
                    if (DataCache.isAdOutOfDate()) {
                        String result = (String) event.data2;
                        DataCache.saveAd(result);
                        DataCache.loadAd();
                    }
                } else if (event.id == CloudEvent.EV_GET_GAMETODAY) {
                    if (DataCache.isTodayOutOfDate()) {
                        String result = (String) event.data2;
                        DataCache.saveToday(result);
                        DataCache.loadToday();
                    }
                } else if (event.id == CloudEvent.EV_GET_GAMEHISTORY) {
                    if (DataCache.isHistoryOutOfDate()) {
                        String result = (String) event.data2;
                        DataCache.saveHistory(result);
                        DataCache.loadHistory();
                    }
                } else if (event.id == CloudEvent.EV_GET_GAMECATEGORY) {
                    if (DataCache.isCategoryOutOfDate()) {
                        String result = (String) event.data2;
                        DataCache.saveCategory(result);
                        DataCache.loadCategory();
                    }
                } else if (event.id == CloudEvent.EV_GET_GAMECATEGORYITEM) {
                    // Category items are cached per category id, taken from the parsed list in
                    // event.data, so a list for category 5 refreshes only category 5's entry.
                    GameInfoCategoryList list = (GameInfoCategoryList) event.data;
                    int categoryId = list.getCategoryId();
                    if (DataCache.isCategoryItemOutOfDate(categoryId)) {
                        String result = (String) event.data2;
                        DataCache.saveCategoryItem(result, categoryId);
                        DataCache.loadCategoryItem(categoryId);
                    }
                } else if (event.id == CloudEvent.EV_GET_SYSNOTICE) {
                    if (DataCache.isSysNoticeOutOfDate()) {
                        String result = (String) event.data2;
                        DataCache.saveSysNotice(result);
                        DataCache.loadSysNotice();
                    }
                } else if (event.id == CloudEvent.EV_GET_GAMEINFO) {
                    // Game info is cached per game id in the same way, using the GameInfo in
                    // event.data.
                    GameInfo info = (GameInfo) event.data;
                    int gameId = info.getGameId();
                    if (DataCache.isGameInfoOutOfDate(gameId)) {
                        String result = (String) event.data2;
                        DataCache.saveGameInfo(result, gameId);
                        DataCache.loadGameInfo(gameId);
                    }
                } else if (event.id == CloudEvent.EV_GET_GAMETOPICLIST) {
                    if (DataCache.isTopicOutOfDate()) {
                        String result = (String) event.data2;
                        DataCache.saveTopic(result);
                        DataCache.loadTopic();
                    }
                } else if (event.id == CloudEvent.EV_GET_GAMETAGS) {
                    if (DataCache.isTagsOutOfDate()) {
                        String result = (String) event.data2;
                        DataCache.saveTags(result);
                        DataCache.loadTags();
                    }
                }
            }
        }
    };

    /**
     * Returns the channel, read from the meta-data in AndroidManifest.xml or
     * from the system property ro.jq.channel.name
     * 
     * @return Channel string or {@link #CHANNEL_UNKNOWN} if neither is set
     */
    public static String getChannel() {
        if (sChannel == null) {
            sChannel = getSystemChannel();
        }

        return sChannel;
    }

    /**
     * Manifest meta-data is tried first; a failed package lookup, or a missing meta-data bundle
     * that makes ai.metaData null, throws and is swallowed, leaving channel null. A null or empty
     * result defaults to CHANNEL_UNKNOWN, which a non-empty system property then replaces. Without
     * a stored context the manifest step is skipped.
     */
    static String getSystemChannel() {
        String channel = null;
        if (sContext != null) {
            try {
                PackageManager pm = sContext.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(
                        sContext.getPackageName(), PackageManager.GET_META_DATA);
                channel = (String) ai.metaData.get(META_CHANNEL);
            } catch (Exception e) {
            }
        }

        if (TextUtils.isEmpty(channel)) {
            channel = CHANNEL_UNKNOWN;

            try {
                Class<?> klass = Class.forName("android.os.SystemProperties");
                Method method = klass.getMethod("get", String.class);
                // SystemProperties.get is static, so the receiver passed to invoke is ignored.
                String property = (String) method.invoke(klass, "ro.jq.channel.name");
                if (!TextUtils.isEmpty(property)) {
                    channel = property;
                }
            } catch (Exception e) {
            }
        }

        return channel;
    }
}
