/*
 * Checks the profile screen end to end: it finds this package's launcher activities and picks the
 * one for GameMyActivityFragment, then starts it with that launcher intent and opens its dialog
 * fragment tagged "dialog". The save helper fills the dialog's three fields and clicks save. Two
 * invalid saves must each raise a toast and leave the dialog open. A valid save must close the
 * dialog and store trimmed values in PrefManager. The comment screen, reached from a game's
 * detail, must then prefill the stored nickname.
 */
package cn.ixvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Item 9: the profile screen, its own launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class MyActivityTest extends AppTestBase {

    /**
     * Overwrites all three fields on every call, then clicks save, so each call is a complete
     * submission. It returns the same view so calls can be chained.
     */
    private static View save(View dialog, String nickname, String mobile, String qq) {
        ((EditText) dialog.findViewById(R.id.et_nickname)).setText(nickname);
        ((EditText) dialog.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditText) dialog.findViewById(R.id.et_qq)).setText(qq);
        dialog.findViewById(R.id.btn_save).performClick();
        return dialog;
    }

    @Test
    public void theLauncherStartsItAndItsDialogSavesWhatTheCommentScreenOffers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own launcher activities, so the count below is
        // not affected by other installed apps.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo entry = null;
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        for (ResolveInfo r : entries) {
            // Keeps the last entry whose class matches. If none matches, entry stays null and the
            // label check fails with a NullPointerException rather than an assertion.
            entry = r.activityInfo.name.equals(GameMyActivityFragment.class.getName()) ? r : entry;
        }
        assertEquals(2, entries.size()); // Game7 and this
        assertEquals("我的资料", entry.loadLabel(app.getPackageManager()).toString());

        FragmentActivity profile = Robolectric.buildActivity(GameMyActivityFragment.class,
                launcher.setClassName(app, entry.activityInfo.name)).setup().get();
        profile.findViewById(R.id.show_dialog).performClick();
        // The dialog appears through the fragment manager, so the test waits for the "dialog" tag
        // before reading the fragment.
        waitFor(() -> profile.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment dialog = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("dialog");
        // A nickname of a single space is rejected like an empty one, so the check runs on trimmed
        // text.
        save(dialog.getView(), " ", "13800000000", "");
        assertEquals("请填写昵称", ShadowToast.getTextOfLatestToast());
        save(dialog.getView(), "小七", " ", "");
        assertEquals("请填写手机号码", ShadowToast.getTextOfLatestToast());
        // Neither rejected save may dismiss the dialog.
        assertTrue(dialog.isVisible());
        // The spaces around the nickname must be dropped before storing, as the next assertions
        // show.
        save(dialog.getView(), " 小七 ", "13800000000", "10001");
        waitFor(() -> profile.getSupportFragmentManager().findFragmentByTag("dialog") == null);
        assertEquals("小七", PrefManager.getUserNickname(app));
        assertEquals("13800000000", PrefManager.getUserMobile(app));
        assertEquals("10001", PrefManager.getUserQQ(app));

        // The saved nickname must reach another screen: the detail of game 101 opens the comment
        // screen, which is built from the intent it started.
        GameDetailInfoActivity detail = openDetail(101);
        detail.findViewById(R.id.btn_comment).performClick();
        GameCommentActivity comment = Robolectric.buildActivity(GameCommentActivity.class, nextStarted()).setup().get();
        assertEquals("小七", ((TextView) comment.findViewById(R.id.et_nick)).getText().toString());
    }
}
