/*
 * Checks the error report reached from the game detail's error-report entry. It covers what the
 * detail puts into the report intent, what GameErrorReportActivity posts to the test server, and
 * how the info extra names the step by download state. reportIntent is the shared path: it taps
 * the entry, and each test builds the report activity from the returned intent, since the click
 * only records it. Download and install state are set up before openDetail, through DBHelperUtil
 * and the package manager's shadow.
 */
package cn.ixvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixvivex.download.DBHelperUtil;
import cn.ixvivex.download.FileInfo;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest extends AppTestBase {

    /**
     * Asserts the entry shows the error-report label, taps it and returns the intent the detail
     * recorded.
     */
    private static Intent reportIntent(GameDetailInfoActivity detail) {
        TextView entry = detail.findViewById(R.id.textView3);
        assertEquals(detail.getString(R.string.error_report), entry.getText().toString());
        entry.performClick();
        return shadowOf(detail).getNextStartedActivity();
    }

    /** Job: from the detail, the report posts contact, game id and the failed step, then closes with its toast; a second tap on send posts nothing more. */
    @Test
    public void reportFromTheDetailIsPostedOnce() throws Exception {
        GameDetailInfoActivity detail = openDetail(106);
        TextView comments = detail.findViewById(R.id.tv_comment);
        // The test waits for the comment count to read (0) before using the detail's entry.
        waitFor(() -> comments.getText().toString().endsWith("(0)"));
        Intent intent = reportIntent(detail);
        assertEquals(106, intent.getIntExtra("gameid", 0));
        GameErrorReportActivity report = Robolectric.buildActivity(GameErrorReportActivity.class, intent).setup().get();
        ((EditText) report.findViewById(R.id.et_contact)).setText("QQ 12345");
        int before = sServer.getErrorReports().size();
        // Two taps in a row on send; the count check below allows exactly one report to reach the
        // server.
        report.findViewById(R.id.btn_left).performClick();
        report.findViewById(R.id.btn_left).performClick();
        // The finish toast shows first; the activity finishes only after about another second of
        // looper time.
        waitFor(() -> report.getString(R.string.game_gameerror_finish).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(report.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(report.isFinishing());

        assertEquals(before + 1, sServer.getErrorReports().size());
        Map<String, String> sent = sServer.getErrorReports().get(before);
        assertEquals("QQ 12345", sent.get("contact"));
        assertEquals("106", sent.get("game_id"));
        // With no download record for game 106, the failed step is the download string.
        assertEquals(report.getString(R.string.game_gameerror_download), sent.get("error_info"));
        assertEquals(DeviceInfo.getModel(), sent.get("Model"));
    }

    /** The info names the step by the detail's download state: install once downloaded, run once installed. */
    @Test
    public void infoFollowsTheDownloadState() throws Exception {
        String url = "http://127.0.0.1:" + sServer.getPort() + "/apk/gems-107.apk";
        // A download record for 107 is saved first, so the detail treats the game as downloaded
        // and the info names the install step.
        new DBHelperUtil(RuntimeEnvironment.getApplication()).saveInfo(
                new FileInfo(107, "宝石迷阵", url, "", "", "", 100, 100, 1, "com.example.gems"));
        GameDetailInfoActivity detail = openDetail(107);
        assertEquals(detail.getString(R.string.game_gameerror_install), reportIntent(detail).getStringExtra("info"));

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.xiangqi";
        // Installing a package under this name makes game 109 count as installed, so its info
        // names the run step.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        detail = openDetail(109);
        assertEquals(detail.getString(R.string.game_gameerror_run), reportIntent(detail).getStringExtra("info"));
    }
}
