/*
 * Drives the download manager screen through Game7's menu and checks its rows, buttons and dialogs
 * against the download records in the database. Each test first seeds records with
 * DownloadServiceTest.record, or starts a real download through the bound service. It then opens
 * the screen, so the list is built from that state. The helpers read the adapter's rows by title
 * and tap buttons inside a row view the adapter rebuilds. They also wait for the shared download
 * executor to drain and the main looper to run what it posted before checking the database or the
 * file system.
 */
package cn.ixvivex.download;

import static cn.ixvivex.download.DownloadServiceTest.apkFile;
import static cn.ixvivex.download.DownloadServiceTest.game;
import static cn.ixvivex.download.DownloadServiceTest.get;
import static cn.ixvivex.download.DownloadServiceTest.install;
import static cn.ixvivex.download.DownloadServiceTest.record;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvivex.AppTestBase;
import cn.ixvivex.Game7;
import cn.ixvivex.GameDetailInfoActivity;
import cn.ixvivex.R;
import cn.ixvivex.Utilities;
import cn.ixvivex.model.internal.GameInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 12, item 1: the download manager, opened from Game7's menu. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest extends AppTestBase {

    /**
     * The application context is shared by the helpers here and the static helpers in
     * DownloadServiceTest, so records and files seeded there are the ones this screen reads.
     */
    private final Context mApp = RuntimeEnvironment.getApplication();
    private Game7 mGame7;
    private ActivityController<DownloadManager> mController;
    private DownloadManager mManager;
    private ListView mList;

    @Before
    public void startGame7() {
        // setup() runs Game7 through create, start and resume, so its options menu exists before
        // open() clicks an item in it.
        mGame7 = Robolectric.buildActivity(Game7.class).setup().get();
    }

    private void open() {
        // The menu click only records the intent Game7 starts. The next line builds
        // DownloadManager from that same intent, so the screen gets whatever extras Game7 put in
        // it.
        shadowOf(mGame7).clickMenuItem(Game7.MENU_DOWNLOAD_LIST);
        mController = Robolectric.buildActivity(DownloadManager.class, shadowOf(mGame7).getNextStartedActivity())
                .setup();
        mManager = mController.get();
        // Idling the main looper lets work the screen posted during setup run before the list is
        // read, such as loading rows or binding the service.
        shadowOf(Looper.getMainLooper()).idle();
        mList = (ListView) mManager.findViewById(R.id.xListView);
    }

    /** The rows' titles: section headers and game names. */
    private List<String> rows() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < mList.getAdapter().getCount(); i++) {
            TextView title = (TextView) row(i).findViewById(R.id.tv_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private View row(int position) {
        // A fresh view is built for each call with no convertView, so it reflects the adapter's
        // current data. Taps on it reach the adapter's listeners, but it is never attached to the
        // list.
        return mList.getAdapter().getView(position, null, mList);
    }

    /** The list position of a row by its title, after the list's own header row. */
    private int position(String title) {
        return rows().indexOf(title) + 1;
    }

    /** Taps the button of the game's row. */
    private void tap(String name, int button) {
        row(position(name)).findViewById(button).performClick();
        // Idling after the click lets toasts, dialogs and list refreshes posted by the click
        // handler appear before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String label(String name, int id) {
        return ((TextView) row(position(name)).findViewById(id)).getText().toString();
    }

    private int state(String url) {
        // A missing record is reported as DOWNLOADREMOVE, so "dropped from the database" and
        // "marked removed" look the same to the assertions.
        FileInfo info = new DBHelperUtil(mApp).getCacheInfo(url);
        return info == null ? DBHelper.DOWNLOADREMOVE : info.getState();
    }

    private static void waitForTasks() throws InterruptedException {
        // The active count only falls to zero after a task's run method returns. The following
        // idle then runs whatever those tasks posted to the main thread, such as state changes or
        // list refreshes.
        waitFor(() -> ((ThreadPoolExecutor) DownloadTask.sExecutor).getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network the connectivity shadow lists is switched, so whichever one the app checks
        // reads as connected or disconnected.
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        }
    }

    private IDownloadService service() {
        // This binds straight to the service the base class created and does not go through
        // bindService. The binder is in-process, so its calls run on the calling thread.
        return IDownloadService.Stub.asInterface(mDownloadService.get().onBind(null));
    }

    @Test
    public void showsTheSectionsWithCountsCollapsesThemAndOpensAGame() throws Exception {
        FileInfo paused = record(101, DBHelper.DOWNLOADPAUSE);
        FileInfo failed = record(104, DBHelper.DOWNLOADFAILED);
        FileInfo done = record(102, DBHelper.DOWNLOADED);
        FileInfo installed = record(103, DBHelper.DOWNLOADINSTALLED);
        open();
        // Seeded paused and failed records fall under the first section and give it the count 2.
        // Each section lists its games in the order they were saved.
        assertEquals(Arrays.asList("正在下载(2)", paused.getName(), failed.getName(), "下载完成(1)", done.getName(),
                "已经安装(1)", installed.getName()), rows());
        assertEquals("继续", label(paused.getName(), R.id.btn_left));
        assertEquals("重试", label(failed.getName(), R.id.btn_left));
        // record() writes APK_SIZE / 4 = 8192 of the 32768 bytes for a paused record. The detail
        // therefore shows 8192 / 32768 = 25% and the total size of 32KB.
        assertEquals("25%(32KB)", label(paused.getName(), R.id.tv_detail));

        // Clicking a section header collapses it. The 7 rows drop to 5, losing the two games, and
        // a second click expands it again.
        mList.performItemClick(null, position("正在下载(2)"), 0);
        assertEquals(Arrays.asList("正在下载(2)", "下载完成(1)", done.getName(), "已经安装(1)", installed.getName()), rows());
        mList.performItemClick(null, position("正在下载(2)"), 0);
        assertEquals(7, rows().size());

        mList.performItemClick(null, position(done.getName()), 0);
        Intent detail = shadowOf(mManager).getNextStartedActivity();
        assertEquals(GameDetailInfoActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(102, detail.getIntExtra("game_id", 0));
        // The analytics event is logged off the main thread, so the test polls for it.
        waitFor(() -> recorded(0, "from", "downloadmanager", "game_id", "102"));
    }

    @Test
    public void pausesAndResumesADownload() throws Exception {
        GameInfo game = game(105);
        open();
        // Starting a real download while the screen is open means the row arrives through the
        // service callback, not from the database read at open time.
        Utilities.downloadApk(service(), mApp, game, true);
        assertEquals("暂停", label(game.getName(), R.id.btn_left));

        tap(game.getName(), R.id.btn_left);
        assertEquals("暂停" + game.getName(), ShadowToast.getTextOfLatestToast());
        // The pause only takes effect once the download task ends, so the record is checked after
        // the executor drains.
        waitForTasks();
        assertEquals(DBHelper.DOWNLOADPAUSE, state(game.getUrl()));
        assertEquals("继续", label(game.getName(), R.id.btn_left));

        tap(game.getName(), R.id.btn_left);
        assertEquals("继续" + game.getName(), ShadowToast.getTextOfLatestToast());
        // Polling until the row moves to the completed section shows the resumed download ran to
        // the end and the list was refreshed from the callback.
        waitFor(() -> rows().equals(Arrays.asList("正在下载(0)", "下载完成(1)", game.getName(), "已经安装(0)")));
        assertArrayEquals(get(game.getUrl()), Files.readAllBytes(apkFile(game).toPath()));
    }

    @Test
    public void restartsAFailedDownloadOnlyWithANetworkAndCancelDropsIt() throws Exception {
        FileInfo failed = record(106, DBHelper.DOWNLOADFAILED);
        open();
        network(false);
        // With no network, the retry button only shows a toast. The record stays failed and
        // nothing is started.
        tap(failed.getName(), R.id.btn_left);
        assertEquals(mApp.getString(R.string.game_no_network), ShadowToast.getTextOfLatestToast());
        assertEquals(DBHelper.DOWNLOADFAILED, state(failed.getUrl()));

        network(true);
        tap(failed.getName(), R.id.btn_left);
        assertEquals("重试" + failed.getName(), ShadowToast.getTextOfLatestToast());
        // With the network back, the record turns DOWNLOADING as soon as the tap is handled,
        // before any task has run.
        assertEquals(DBHelper.DOWNLOADING, state(failed.getUrl()));
        assertEquals("暂停", label(failed.getName(), R.id.btn_left));

        // The right button cancels. The row goes at once, while the record and the partial file
        // are removed only after the running task ends, so the test waits for the executor.
        tap(failed.getName(), R.id.btn_right);
        assertFalse(rows().contains(failed.getName()));
        waitForTasks();
        assertEquals(DBHelper.DOWNLOADREMOVE, state(failed.getUrl()));
        assertFalse(new File(failed.getPath()).exists());
    }

    @Test
    public void installsOrDeletesADownloadedApkAfterTheConfirm() throws Exception {
        FileInfo done = record(107, DBHelper.DOWNLOADED);
        open();
        // The left action button of a completed row opens the system installer on the APK's file
        // URI with the package-archive MIME type.
        tap(done.getName(), R.id.btn_action_left);
        Intent installer = shadowOf(mManager).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(new File(done.getPath())), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());

        tap(done.getName(), R.id.btn_action_right);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.delete_apk), shadowOf(confirm).getMessage().toString());
        // The negative button dismisses the confirmation and keeps the APK. Only the positive
        // button in the second round deletes the file and drops the row, leaving the three section
        // headers empty.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(done.getPath()).exists());

        tap(done.getName(), R.id.btn_action_right);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(done.getPath()).exists());
        assertEquals(Arrays.asList("正在下载(0)", "下载完成(0)", "已经安装(0)"), rows());
    }

    @Test
    public void runsOrUninstallsAnInstalledGame() throws Exception {
        FileInfo installed = record(103, DBHelper.DOWNLOADINSTALLED);
        // install() gives the package a launcher activity named pkg + ".Main". The open button
        // resolves that activity, which is what the class-name check below expects.
        install(installed.getPackageName());
        open();
        assertEquals("打开", label(installed.getName(), R.id.btn_action_left));
        assertEquals("今天安装", label(installed.getName(), R.id.tv_installtime));
        tap(installed.getName(), R.id.btn_action_left);
        Intent run = shadowOf(mManager).getNextStartedActivity();
        assertEquals(installed.getPackageName() + ".Main", run.getComponent().getClassName());

        tap(installed.getName(), R.id.btn_action_right);
        Intent uninstall = shadowOf(mManager).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + installed.getPackageName(), uninstall.getDataString());
    }

    @Test
    public void aDownloadSavedTwiceIsListedOnce() throws Exception {
        FileInfo paused = record(101, DBHelper.DOWNLOADPAUSE);
        // The same game saved twice must still give one row and a count of 1, so duplicate saves
        // of one game collapse.
        record(101, DBHelper.DOWNLOADPAUSE);
        open();
        assertEquals(Arrays.asList("正在下载(1)", paused.getName(), "下载完成(0)", "已经安装(0)"), rows());
    }

    @Test
    public void aDownloadAskedForOnAnotherThreadChangesTheRowsOnTheListsThread() throws Exception {
        FileInfo paused = record(101, DBHelper.DOWNLOADPAUSE);
        open();
        Thread webPage = new Thread(() -> {
            try {
                // Calling addDownload from a thread other than the main one imitates a request
                // coming from outside the list's thread.
                service().addDownload(101, paused.getName(), paused.getUrl(), paused.getIconUrl(), paused.getDetail(),
                        paused.getPackageName(), false);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        });
        webPage.start();
        webPage.join();
        // Laying out before the idle catches a change to the adapter's data made on the worker
        // thread, because the list would then meet new data before the posted update has told it.
        mList.layout(0, 0, 480, 800); // the list lays out before the UI thread runs what was posted
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("正在下载(1)", paused.getName(), "下载完成(0)", "已经安装(0)"), rows());
    }

    @Test
    public void closingTheManagerLeavesTheServiceNoCallbackIntoIt() throws Exception {
        open();
        // Opening the screen registers exactly one callback with the service. Destroying the
        // controller must unregister it, or the service would keep calling into a dead activity.
        assertEquals(1, mDownloadService.get().mCallbacks.getRegisteredCallbackCount());
        mController.destroy();
        assertEquals(0, mDownloadService.get().mCallbacks.getRegisteredCallbackCount());
    }
}
