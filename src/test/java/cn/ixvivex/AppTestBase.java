/*
 * Base for the app's Robolectric tests. Before each test it starts GameServer once per JVM, points
 * the game7.api host and port properties at it, and clears static state that would leak between
 * tests: the API cache, the toast timer, the download records, the APK folder and the service
 * binding. After each test it destroys the DownloadService, drops CloudEventDispatcher listeners,
 * waits for DownloadTask's executor to drain and restores the seed lists that addCopies changed.
 * The helpers edit the server's seed, switch the network, open a game detail, drive XListView
 * paging, search the server's records and wait by pumping the main looper.
 */
package cn.ixvivex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvivex.download.DBHelperUtil;
import cn.ixvivex.download.DownloadService;
import cn.ixvivex.download.DownloadTask;
import cn.ixvivex.event.CloudEventDispatcher;
import cn.ixvivex.util.ApiCache;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.GameServer;

/** The job tests' base: one server stand-in a JVM, and CloudApi's setting pointed at it. */
public abstract class AppTestBase {

    protected static GameServer sServer;

    @Before
    public void startServer() throws Exception {
        if (sServer == null) {
            sServer = GameServer.start(0);
            System.setProperty("game7.api.host", "127.0.0.1");
            System.setProperty("game7.api.port", String.valueOf(sServer.getPort()));
        }
        ApiCache.clearCache();
        // A toast of the last test shown within 3 s would hide this test's same toast.
        ReflectionHelpers.setStaticField(Utilities.class, "sLastToastTime", 0L);
        // Written again for every test because setNetwork(false) points the port at 1; this makes
        // the server reachable again.
        System.setProperty("game7.api.port", String.valueOf(sServer.getPort()));
        // The download records' static cache goes with the test's database.
        Field records = DBHelperUtil.class.getDeclaredField("sDataList");
        records.setAccessible(true);
        records.set(null, null);
        // Each test has a new external storage: the APK folder, computed once, follows it.
        Utilities.APK_ROOT = Environment.getExternalStorageDirectory().getPath() + "/7youxi/";
        // Robolectric binds no service by itself: bindService gets a real DownloadService, as on a device.
        mDownloadService = Robolectric.buildService(DownloadService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        // Maps the service's component to the binder of this test's DownloadService, so the app's
        // bindService calls connect to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                mDownloadService.get().onBind(null));
        // Reports external storage as mounted, so the APK folder under it is treated as usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Created anew in every startServer and destroyed by stopDownloadService.
     */
    protected ServiceController<DownloadService> mDownloadService;

    @After
    public void stopDownloadService() {
        mDownloadService.destroy();
    }

    /** The screens a test leaves open hear no later test's server replies. */
    @After
    public void dropListeners() {
        CloudEventDispatcher.getInstance().clearAll();
    }

    /** Downloads (images too) still running end in their own test, not in the next one's start. */
    @After
    public void finishDownloads() throws Exception {
        final ThreadPoolExecutor downloads = ReflectionHelpers.getStaticField(DownloadTask.class, "sExecutor");
        // Both conditions are needed, because a task still in the queue is not yet counted as
        // active.
        waitFor(() -> downloads.getActiveCount() == 0 && downloads.getQueue().isEmpty());
    }

    /** Network off or on: what the app reads of it, and whether the server stand-in can be reached. */
    protected static void setNetwork(boolean up) {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setDefaultNetworkActive(up);
        // Points requests at port 1 instead of the server's port while the network is reported
        // down.
        System.setProperty("game7.api.port", up ? String.valueOf(sServer.getPort()) : "1");
    }

    /**
     * Holds the original of each seed list that addCopies touched. JUnit makes a new instance for
     * each test, so only this test's changes are restored.
     */
    private final Map<String, Object> mSeedBefore = new HashMap<String, Object>();

    /** Adds n copies of the first entry of the stand-in's seed list key (ids 1000 up, names numbered), for lists past a page. */
    protected void addCopies(String key, int n) throws Exception {
        JSONArray list = sServer.getSeed().getJSONArray(key);
        // putIfAbsent keeps the first original when a key is extended twice; the toString round
        // trip makes a copy, because the list itself is changed below.
        mSeedBefore.putIfAbsent(key, new JSONArray(list.toString()));
        for (int i = 0; i < n; i++) {
            JSONObject copy = new JSONObject(list.getJSONObject(0).toString());
            // For n 3 it adds ids 1000, 1001 and 1002, named after the first entry's name with 0,
            // 1 and 2 appended.
            list.put(copy.put("id", 1000 + i).put("name", copy.getString("name") + i));
        }
    }

    @After
    public void putSeedBack() throws Exception {
        for (Map.Entry<String, Object> e : mSeedBefore.entrySet()) {
            sServer.getSeed().put(e.getKey(), e.getValue());
        }
    }

    /** A game's detail as a list row opens it (Global set up as Game7 does), once its info is shown. */
    protected static GameDetailInfoActivity openDetail(int gameId) throws Exception {
        Global.init(RuntimeEnvironment.getApplication());
        GameDetailInfoActivity detail = Robolectric.buildActivity(GameDetailInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameDetailInfoActivity.class).putExtra("game_id", gameId))
                .setup().get();
        // Lets delayed main-thread tasks of the new activity run before waiting for the name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView name = detail.findViewById(R.id.tv_game_name);
        waitFor(() -> name.getText().length() > 0);
        return detail;
    }

    /** The rows of an XListView, without its header and load-more footer. */
    protected static int rowCount(ListView list) {
        // For an adapter count of 12, this gives 10 rows.
        return list.getAdapter().getCount() - 2;
    }

    /** Taps an XListView's load-more footer (which acts only while it shows) and lets the list ask. */
    protected static void tapLoadMore(ListView list) {
        ((ViewGroup) list.getAdapter().getView(rowCount(list) + 1, null, list)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Whether the server stand-in kept, past its first seen records, a record with both fields. */
    protected static boolean recorded(int seen, String key, String value, String key2, String value2) {
        List<Map<String, String>> records = sServer.getRecords();
        // Records from before the action are skipped by starting at seen, which must not exceed
        // the list's size.
        for (Map<String, String> r : records.subList(seen, records.size())) {
            // A record missing either key never matches, since null does not equal the given
            // value.
            if (value.equals(r.get(key)) && value2.equals(r.get(key2))) {
                return true;
            }
        }
        return false;
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the main looper until the app's background work makes the condition true. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A 20-second wall-clock deadline, after which the test fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs the queued main-thread tasks, so results posted from background threads land
            // before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Gives background threads time before the next round.
            Thread.sleep(20);
        }
    }
}
