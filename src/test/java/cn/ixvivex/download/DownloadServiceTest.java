/*
 * Checks DownloadService end to end against the local test server: fetching an APK with progress
 * notes, pausing and resuming into the same partial file, URLs with a query or no scheme, and a
 * database upgrade. bind() starts and binds the service and registers a callback that appends
 * every note to mNotes. The tests then poll lastState() or progress() until the download reaches a
 * state. The static helpers game, get, apkFile, record and install are shared with the other
 * download tests to fetch game data, seed database records with partial or whole APK files, and
 * install packages.
 */
package cn.ixvivex.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import cn.ixvivex.AppTestBase;
import cn.ixvivex.Global;
import cn.ixvivex.R;
import cn.ixvivex.Utilities;
import cn.ixvivex.model.internal.GameInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Issue 5: a game's APK through DownloadService's own entry, and pause then resume. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest extends AppTestBase {

    private final Context mApp = RuntimeEnvironment.getApplication();
    private IDownloadService mService;
    /** What the service's callback told: {fileSize, completeSize, state}. */
    private final List<int[]> mNotes = new CopyOnWriteArrayList<int[]>();

    /** Binds the service as the app's screens do and listens as DownloadManager does. */
    @Before
    public void bind() throws Exception {
        Global.setContext(mApp); // as Game7's start does
        // Starting the service before binding keeps it alive apart from this binding, as the app's
        // screens do.
        DownloadService.startService(mApp);
        mApp.bindService(new Intent(mApp, DownloadService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IDownloadService.Stub.asInterface(service);
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected only runs once the main looper is idled. Without this step mService
        // would still be null at registerCallback.
        shadowOf(Looper.getMainLooper()).idle();
        mService.registerCallback(new IDownloadCallback.Stub() {
            public void downloadNotify(String url, int fileSize, int completeSize, int state) {
                mNotes.add(new int[] { fileSize, completeSize, state });
            }
        });
    }

    static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    static GameInfo game(int id) throws Exception {
        // Game data comes from the local server's game endpoint on the port the base class's
        // server listens on. The download URL in it also points at that server.
        return GameInfo.fromJson(new JSONObject(new String(get("http://127.0.0.1:" + sServer.getPort()
                + "/api/game?game_id=" + id), StandardCharsets.UTF_8)));
    }

    static File apkFile(GameInfo game) {
        // The file name is derived from the download URL, so the helper finds the same file the
        // service writes.
        return new File(Utilities.APK_ROOT + Utilities.getFileNameFromUrl(game.getUrl()));
    }

    /** The size of the stand-in's APKs. */
    static final int APK_SIZE = 32 * 1024;

    /** A record left by an earlier run of the app, with as much of its APK as that state implies. */
    static FileInfo record(int gameId, int state) throws Exception {
        GameInfo g = game(gameId);
        // Finished and installed records get the whole size, and any other state gets a quarter.
        // For a paused record that is 32768 / 4 = 8192 bytes, and the record's complete size
        // matches the file.
        int size = state == DBHelper.DOWNLOADED || state == DBHelper.DOWNLOADINSTALLED ? APK_SIZE : APK_SIZE / 4;
        // Creating APK_ROOT first lets Files.write succeed on a fresh test file system.
        apkFile(g).getParentFile().mkdirs();
        Files.write(apkFile(g).toPath(), new byte[size]);
        FileInfo info = new FileInfo(gameId, g.getName(), g.getUrl(), g.getIconUrl(), apkFile(g).getPath(),
                g.getDetail(), APK_SIZE, size, state, g.getPackage());
        new DBHelperUtil(RuntimeEnvironment.getApplication()).saveInfo(info);
        return info;
    }

    /** Puts a package with a launcher activity on the device. */
    static void install(String pkg) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addPackage(pkg);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    private int lastState() {
        // Gives -1 until the first note arrives, then the state of the newest note.
        return mNotes.isEmpty() ? -1 : mNotes.get(mNotes.size() - 1)[2];
    }

    /** The sizes the progress calls reported. */
    private List<Integer> progress() {
        List<Integer> sizes = new ArrayList<Integer>();
        for (int[] n : mNotes) {
            // Only DOWNLOADING notes with bytes already received count. That leaves out a start
            // note at 0 and the final DOWNLOADED note.
            if (n[2] == DBHelper.DOWNLOADING && n[1] > 0) {
                sizes.add(n[1]);
            }
        }
        return sizes;
    }

    @Test
    public void downloadsAGamesApkToAFinishedFileWithProgress() throws Exception {
        GameInfo game = game(101);
        Utilities.downloadApk(mService, mApp, game, true);
        assertEquals(game.getName() + mApp.getString(R.string.add_downloading), ShadowToast.getTextOfLatestToast());

        waitFor(() -> lastState() == DBHelper.DOWNLOADED);
        byte[] apk = get(game.getUrl());
        // A first progress size below the full length shows progress was reported during the
        // transfer, not just at the end.
        assertTrue(progress().get(0) < apk.length);
        assertEquals(apk.length, (int) progress().get(progress().size() - 1));
        assertArrayEquals(apk, Files.readAllBytes(apkFile(game).toPath()));
        assertEquals(DBHelper.DOWNLOADED, mService.getDownloadStatus(101));
        waitFor(() -> recorded(0, "game_id", "101", "status", "start") && recorded(0, "game_id", "101", "status", "finish"));
    }

    @Test
    public void pauseThenResumeContinuesThePartialFile() throws Exception {
        GameInfo game = game(102);
        Utilities.downloadApk(mService, mApp, game, true);
        waitFor(() -> !progress().isEmpty());
        // Progress has been seen, so the pause interrupts a transfer under way and leaves a
        // partial file behind.
        mService.downloadOperation(game.getUrl(), DownloadService.MSG_PAUSE_DOWNLOAD);
        // the task's end (cancelDownload) lands before the resume
        waitFor(() -> ((ThreadPoolExecutor) DownloadTask.sExecutor).getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DBHelper.DOWNLOADPAUSE, mService.getDownloadStatus(102));
        byte[] apk = get(game.getUrl());
        long partial = apkFile(game).length();
        assertTrue(partial > 0 && partial < apk.length);

        // Clearing the notes makes progress() see only the resumed transfer. A first size above
        // the partial length shows it continued from the existing bytes and did not start over
        // from zero.
        mNotes.clear();
        mService.downloadOperation(game.getUrl(), DownloadService.MSG_CONTINUE_DOWNLOAD);
        waitFor(() -> lastState() == DBHelper.DOWNLOADED);
        assertTrue(progress().get(0) > partial);
        assertArrayEquals(apk, Files.readAllBytes(apkFile(game).toPath()));
    }

    @Test
    public void anApkAddressWithASlashInItsQuerySavesTheApkUnderItsName() throws Exception {
        GameInfo game = game(101);
        // The query adds a slash after the file name. The APK must still be saved under the name
        // apkFile derives from the URL without the query.
        mService.addDownload(101, game.getName(), game.getUrl() + "?from=today/banner", game.getIconUrl(),
                game.getDetail(), game.getPackage(), true);
        waitFor(() -> lastState() == DBHelper.DOWNLOADED);
        assertArrayEquals(get(game.getUrl()), Files.readAllBytes(apkFile(game).toPath()));
    }

    @Test
    public void aMalformedUrlFailsTheDownloadAndItsResume() throws Exception {
        // "game201.apk" has no scheme, so the download fails at once, without waiting for any
        // task.
        mService.addDownload(201, "无名游戏", "game201.apk", "", "", "com.example.noname", true);
        assertEquals(DBHelper.DOWNLOADFAILED, mService.getDownloadStatus(201));
        // Resuming a failed download whose URL cannot be opened leaves it failed and starts
        // nothing new.
        mService.downloadOperation("game201.apk", DownloadService.MSG_CONTINUE_DOWNLOAD);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DBHelper.DOWNLOADFAILED, mService.getDownloadStatus(201));
    }

    @Test
    public void anUpgradeOtherThanOneToTwoStartsBothTablesAfresh() throws Exception {
        FileInfo done = record(101, DBHelper.DOWNLOADED);
        new DBHelperUtil(mApp).addGameFavorite(done);
        DBHelper helper = new DBHelper(mApp);
        // Upgrading from 2 to 3, anything but 1 to 2, must empty both the download table and the
        // favourites table.
        helper.onUpgrade(helper.getWritableDatabase(), 2, 3);
        helper.close();
        assertEquals(0, new DBHelperUtil(mApp).getLoadInfoCount());
        assertTrue(new DBHelperUtil(mApp).getGameFavoriteList().isEmpty());
    }
}
