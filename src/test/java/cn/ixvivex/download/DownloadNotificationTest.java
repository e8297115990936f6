/*
 * Checks what the download service does on its own while no screen is bound: the ongoing
 * notification and its alarm, opening the installer for each finished APK, and stopping itself
 * when idle. It also checks the package receiver, which moves a record to installed on a package
 * install and drops the record and its APK on a real removal. Records come from
 * DownloadServiceTest.record, and state() reads them back from the database. Broadcasts and
 * service callbacks are delivered by idling the main looper or by polling.
 */
package cn.ixvivex.download;

import static cn.ixvivex.download.DownloadServiceTest.apkFile;
import static cn.ixvivex.download.DownloadServiceTest.game;
import static cn.ixvivex.download.DownloadServiceTest.install;
import static cn.ixvivex.download.DownloadServiceTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import cn.ixvivex.AppTestBase;
import cn.ixvivex.DownloadEmptyReceiver;
import cn.ixvivex.Global;
import cn.ixvivex.R;
import cn.ixvivex.Utilities;
import cn.ixvivex.model.internal.GameInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Issue 12, item 2: the downloading notification, the installer, and the service's package receiver. */
@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationTest extends AppTestBase {

    private final Context mApp = RuntimeEnvironment.getApplication();
    private DownloadService mService;

    @Before
    public void started() {
        // The service is taken from the base class already created. The shared context must be set
        // first, because the downloads and the notification code read it.
        Global.setContext(mApp); // as Game7's start does
        mService = mDownloadService.get();
    }

    private int state(String url) {
        // A missing record counts as DOWNLOADREMOVE, so a deleted row and a removed state compare
        // equal.
        FileInfo info = new DBHelperUtil(mApp).getCacheInfo(url);
        return info == null ? DBHelper.DOWNLOADREMOVE : info.getState();
    }

    @Test
    public void whileDownloadingANotificationOpensTheManagerThenTheInstallerOpens() throws Exception {
        IDownloadService binder = IDownloadService.Stub.asInterface(mService.onBind(null));
        GameInfo a = game(108), b = game(109);
        Utilities.downloadApk(binder, mApp, a, true);
        Utilities.downloadApk(binder, mApp, b, true);
        // Unbinding the last client must not stop the service while the two downloads are still
        // running.
        mService.onUnbind(null); // the screen that asked has gone; the downloads go on
        assertFalse(shadowOf(mService).isStoppedBySelf());

        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the layout id it is posted under. Its text carries the
        // number of running downloads, 2 here.
        Notification n = shadowOf(nm).getNotification(R.layout.notification_downloading);
        assertEquals("2 个游戏正在下载", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(DownloadManager.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // An alarm aimed at DownloadEmptyReceiver is scheduled while downloads run. The end of the
        // test checks it is cancelled once both finish.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(DownloadEmptyReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        waitFor(() -> state(a.getUrl()) == DBHelper.DOWNLOADED && state(b.getUrl()) == DBHelper.DOWNLOADED);
        Set<Uri> installed = new HashSet<Uri>();
        // Every activity started on the application is drained until none is left. Collecting the
        // URIs in a set accepts the two installers in either order while still requiring exactly
        // these two.
        for (Intent installer; (installer = shadowOf((Application) mApp).getNextStartedActivity()) != null; ) {
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            installed.add(installer.getData());
        }
        assertEquals(new HashSet<Uri>(Arrays.asList(Uri.fromFile(apkFile(a)), Uri.fromFile(apkFile(b)))), installed);
        // Once nothing is downloading, the notification is cancelled and the service stops itself.
        assertNull(shadowOf(nm).getNotification(R.layout.notification_downloading));
        assertTrue(shadowOf(mService).isStoppedBySelf());
        assertNull(shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void aPackageInstalledOrRemovedMovesOrDropsItsRecord() throws Exception {
        FileInfo done = record(102, DBHelper.DOWNLOADED);
        FileInfo other = record(103, DBHelper.DOWNLOADED);
        install(done.getPackageName());
        // The broadcast names the package in a package: URI. Only the record whose package matches
        // moves to DOWNLOADINSTALLED, and the other record is left as it was.
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", done.getPackageName(), null)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DBHelper.DOWNLOADINSTALLED, state(done.getUrl()));
        assertEquals(DBHelper.DOWNLOADED, state(other.getUrl()));
        waitFor(() -> recorded(0, "game_id", "102", "status", "install"));

        // an update of the game sends a removal with EXTRA_REPLACING; the game stays installed
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", done.getPackageName(), null))
                .putExtra(Intent.EXTRA_REPLACING, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DBHelper.DOWNLOADINSTALLED, state(done.getUrl()));
        assertTrue(new java.io.File(done.getPath()).exists());

        // The package is removed from the package manager before the broadcast, so the receiver
        // sees it gone from the device. Only then are the record and the APK file deleted.
        shadowOf(mApp.getPackageManager()).removePackage(done.getPackageName());
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", done.getPackageName(), null)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DBHelper.DOWNLOADREMOVE, state(done.getUrl()));
        assertFalse(new java.io.File(done.getPath()).exists());
        assertEquals(DBHelper.DOWNLOADED, state(other.getUrl()));
    }
}
