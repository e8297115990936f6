/*
 * Sends feedback through the More tab's row at position 5 and checks what the test server receives
 * and the toasts shown. openFeedbackAndSend builds the feedback activity only on its first call
 * and keeps it in mFeedback. Later calls in the same test therefore refill and commit the same
 * screen, which lets one test try both empty-field cases in turn.
 */
package cn.ixvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Item 5: feedback from More goes to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends AppTestBase {

    /**
     * Null until the first send; JUnit makes a new instance for each test, so every test starts
     * with a fresh screen.
     */
    private Activity mFeedback;

    private void openFeedbackAndSend(String contact, String text) {
        if (mFeedback == null) {
            Game7 game7 = Robolectric.buildActivity(Game7.class).setup().get();
            game7.findViewById(R.id.btn_more).performClick();
            Activity more = game7.getLocalActivityManager().getCurrentActivity();
            shadowOf((ListView) more.findViewById(R.id.lv_more)).performItemClick(5);
            mFeedback = Robolectric.buildActivity(GameFeedbackActivity.class, nextStarted()).setup().get();
        }
        ((EditText) mFeedback.findViewById(R.id.et_contact)).setText(contact);
        ((EditText) mFeedback.findViewById(R.id.et_feedback)).setText(text);
        mFeedback.findViewById(R.id.btn_commit).performClick();
    }

    @Test
    public void feedbackIsSentWithItsContactCutTo140AndTheScreenCloses() throws Exception {
        final int before = sServer.getFeedback().size();
        StringBuilder text = new StringBuilder();
        // Entries 0 to 9 are 7 characters each and 10 to 19 are 8, giving 150 characters, so the
        // sent text is cut to its first 140.
        for (int i = 0; i < 20; i++) {
            text.append("第").append(i).append("关太难了。");
        }
        openFeedbackAndSend("qq 10001", text.toString());
        waitFor(() -> sServer.getFeedback().size() == before + 1);
        Map<String, String> sent = sServer.getFeedback().get(before);
        assertEquals("qq 10001", sent.get("contact"));
        assertEquals(text.substring(0, 140), sent.get("feedback"));
        assertEquals("1.3.0", sent.get("Version"));
        waitFor(() -> "反馈已提交，谢谢".equals(ShadowToast.getTextOfLatestToast()));
        // The screen finishes about a second of looper time after the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(mFeedback.isFinishing());
    }

    @Test
    public void anEmptyContactOrTextGivesItsToastAndSendsNothing() throws Exception {
        int before = sServer.getFeedback().size();
        openFeedbackAndSend("", "闪退了");
        assertEquals("请填写联系方式", ShadowToast.getTextOfLatestToast());
        openFeedbackAndSend("qq 10001", "");
        assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());
        // Half a second of wall clock gives any stray asynchronous post time to reach the server
        // before the count is compared.
        final long later = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(before, sServer.getFeedback().size());
    }
}
