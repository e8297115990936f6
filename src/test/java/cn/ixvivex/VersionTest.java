/*
 * Tests the update check against the version object in the test server's seed: the dialog on the
 * host's first start, the forced case, the numeric comparison of version parts and the check run
 * from the More tab. start builds the Game7 host and waits until the Today tiles are bound. The
 * After step puts the seed's version and force flag back, so every test starts from the same
 * offer.
 */
package cn.ixvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import cn.ixvivex.download.DBHelperUtil;
import cn.ixvivex.download.FileInfo;
import cn.ixvivex.util.ApiCache;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VersionTest extends AppTestBase {

    /**
     * The seed object is edited in place, so changes reach the next version request.
     */
    private JSONObject version() throws Exception {
        return sServer.getSeed().getJSONObject("version");
    }

    @After
    public void putTheVersionBack() throws Exception {
        version().put("version", "1.3.1").put("force", false);
    }

    private static Game7 start() throws Exception {
        final Game7 game7 = Robolectric.buildActivity(Game7.class).setup().get();
        waitFor(() -> game7.getLocalActivityManager().getCurrentActivity().findViewById(R.id.btn_7).getTag() != null);
        return game7;
    }

    @Test
    public void aNewerVersionOnTheDaysFirstStartBringsTheDialogAndOkDownloadsTheApk() throws Exception {
        start();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
        assertEquals(version().getString("info"), shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Not again the same day.
        start();
        // A second start on the same day shows no new dialog, leaving one shown in all.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // OK queues the apk download and confirms it with a toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "7游戏 已加入下载队列".equals(ShadowToast.getTextOfLatestToast()));
        final String apk = "http://127.0.0.1:" + sServer.getPort() + "/apk/game7-1.3.1.apk";
        final DBHelperUtil downloads = new DBHelperUtil(RuntimeEnvironment.getApplication());
        // Polls the download record for the apk URL until it exists and has state 1.
        waitFor(() -> {
            FileInfo info = downloads.getInfo(apk);
            return info != null && info.getState() == 1;
        });
    }

    @Test
    public void aForcedVersionOffersOnlyOk() throws Exception {
        version().put("force", true);
        start();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    /** Parts are numbers: 1.10.0 is newer than 1.3.0, at the start and in the More tab's check. */
    @Test
    public void aTwoDigitPartIsComparedAsANumber() throws Exception {
        // Compared part by part as numbers, 10 > 3 makes 1.10.0 newer. Compared as text, 1.10.0
        // would sort before 1.3.0 because 1 comes before 3.
        version().put("version", "1.10.0");
        Game7 game7 = start();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Dismissing the start-up dialog lets the More tab's check be counted as a second dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        game7.findViewById(R.id.btn_more).performClick();
        ListView more = game7.getLocalActivityManager().getCurrentActivity().findViewById(R.id.lv_more);
        // Position 4 of the More list runs the version check.
        more.performItemClick(null, 4, 0);
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertFalse("已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theMoreTabsCheckOffersANewerVersionOrSaysThereIsNone() throws Exception {
        Game7 game7 = start();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        game7.findViewById(R.id.btn_more).performClick();
        final ListView more = game7.getLocalActivityManager().getCurrentActivity().findViewById(R.id.lv_more);
        more.performItemClick(null, 4, 0);
        // While the seed's version is still newer, the check shows a second dialog.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);

        version().put("version", "1.3.0");
        // Clearing the cache makes the check ask the server again and see 1.3.0.
        ApiCache.clearCache();
        more.performItemClick(null, 4, 0);
        waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // No third dialog appears; the check only toasts.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
