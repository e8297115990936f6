/*
 * Drives a game download from the detail's action button against the test server. The label
 * (tv_gamedetail_center_btn) and the bar width (view_progress) must follow each step: download,
 * pause, resume, finish, install and run. DBHelperUtil holds the download's record under its URL.
 * A second test makes the server fail the file and checks that the button offers a restart that
 * then succeeds.
 */
package cn.ixvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.ixvivex.download.DBHelperUtil;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetailDownloadTest extends AppTestBase {

    private final Application mApp = RuntimeEnvironment.getApplication();

    private static String label(GameDetailInfoActivity detail) {
        return ((TextView) detail.findViewById(R.id.tv_gamedetail_center_btn)).getText().toString();
    }

    private static int bar(GameDetailInfoActivity detail) {
        // The bar's width is set from its layout params as progress changes, so it is read there
        // and not from the drawn size.
        return detail.findViewById(R.id.view_progress).getLayoutParams().width;
    }

    /** Job: download, pause, resume, finish and install from the detail; the button and bar follow. */
    @Test
    public void downloadPauseResumeFinishInstall() throws Exception {
        Global.init(mApp);
        GameDetailInfoActivity detail = Robolectric.buildActivity(GameDetailInfoActivity.class,
                new Intent(mApp, GameDetailInfoActivity.class).putExtra("game_id", 113)).setup().get();
        View action = detail.findViewById(R.id.btn_action);
        // setup returns before the game's info arrives, so this tap comes before the game is
        // loaded.
        action.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView name = detail.findViewById(R.id.tv_game_name);
        waitFor(() -> name.getText().length() > 0);
        // Built from the server's port and the seed's file name for game 113.
        String url = "http://127.0.0.1:" + sServer.getPort() + "/apk/kungfukid-113.apk";
        DBHelperUtil db = new DBHelperUtil(mApp);
        assertFalse("a tap before the game has loaded starts nothing", db.hasInfo(url));

        action.performClick();
        waitFor(() -> bar(detail) > 0);
        assertEquals(detail.getString(R.string.gamedetail_pause), label(detail));
        action.performClick();
        waitFor(() -> label(detail).equals(detail.getString(R.string.gamedetail_resume)));
        int paused = bar(detail);
        // Paused short of the button's full width, so the file was not finished.
        assertTrue(paused < detail.findViewById(R.id.btn_action).getWidth());
        // Waits a second with the looper pumped; the stored state must be 2 and the bar unchanged,
        // so a paused download must not advance.
        long later = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(2, db.getInfo(url).getState());
        assertEquals(paused, bar(detail));

        action.performClick();
        waitFor(() -> label(detail).equals(detail.getString(R.string.gamedetail_install)));
        // The bar is reset to 0 once the button offers install.
        assertEquals(0, bar(detail));
        Intent installer = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The file was fully written: 32 KiB.
        assertEquals(32 * 1024, new File(installer.getData().getPath()).length());
        // Tapping install again starts the installer for the same file.
        action.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(installer.getData(), shadowOf(mApp).getNextStartedActivity().getData());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.kungfukid";
        // Registers the package and broadcasts PACKAGE_ADDED, after which the detail must offer to
        // run the game.
        shadowOf(mApp.getPackageManager()).installPackage(installed);
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.kungfukid")));
        waitFor(() -> label(detail).equals(detail.getString(R.string.gamedetail_run)));
        // The records for game 113 must include start, finish and install statuses.
        waitFor(() -> sServer.getRecords().stream().filter(r -> "113".equals(r.get("game_id")))
                .map(r -> r.get("status")).toList().containsAll(List.of("start", "finish", "install")));
    }

    /** A download the server fails: the button offers a restart, which then downloads the file. */
    @Test
    public void failedDownloadRestarts() throws Exception {
        GameDetailInfoActivity detail = openDetail(114);
        JSONArray games = sServer.getSeed().getJSONArray("games");
        JSONObject game = games.getJSONObject(games.length() - 1);
        // Game 114 is the seed's last entry; this checks that the edit below targets it.
        assertEquals(114, game.getInt("id"));
        // The server then knows the file under another name, and answers 404.
        game.put("package", "com.example.gone");
        try {
            detail.findViewById(R.id.btn_action).performClick();
            waitFor(() -> label(detail).equals(detail.getString(R.string.gamedetail_restart)));
        } finally {
            // Put back in finally, so later tests see the original seed, and before the restart,
            // so the second download finds the file.
            game.put("package", "com.example.gomoku");
        }
        detail.findViewById(R.id.btn_action).performClick();
        waitFor(() -> label(detail).equals(detail.getString(R.string.gamedetail_install)));
    }
}
