/*
 * Tests the comment page of a game's detail: listing with a count and paging, posting a comment,
 * and refusing an empty one while Back keeps the draft. Comments are seeded through
 * CloudApi.postGameComments and checked against GameServer.getComments, whose order the list must
 * match. The comment screen is built from the intent the detail starts, so its result can be seen
 * on the same detail.
 */
package cn.ixvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentTest extends AppTestBase {

    /** The detail's comment page, with the list's own rows (no header or footer). */
    private static Adapter showComments(GameDetailInfoActivity detail) {
        detail.findViewById(R.id.tv_comment).performClick();
        // Unwraps the header adapter, so counts and positions are the comment rows alone.
        return ((HeaderViewListAdapter) ((XListView) detail.findViewById(R.id.xListView)).getAdapter()).getWrappedAdapter();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static GameCommentActivity writeComment(GameDetailInfoActivity detail) {
        detail.findViewById(R.id.btn_comment).performClick();
        // Robolectric records the started intent but does not run it, so the test builds the
        // activity from it.
        return Robolectric.buildActivity(GameCommentActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
    }

    /** Job: the comment page lists the server's comments, newest first, with their count, and loads more. */
    @Test
    public void listsCommentsWithTheirCountAndLoadsMore() throws Exception {
        Global.init(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 12; i++) {
            // Every third comment (i = 0, 3, 6, 9) has an empty nickname, to test the anonymous
            // label.
            CloudApi.postGameComments("103", i % 3 == 0 ? "" : "玩家" + i, "M" + i, "第" + i + "条");
        }
        // Posts are sent in the background, so the test waits until the server holds all 12.
        waitFor(() -> sServer.getComments(103).size() == 12);
        GameDetailInfoActivity detail = openDetail(103);
        Adapter rows = showComments(detail);
        // The first page holds 10 of the 12.
        waitFor(() -> rows.getCount() == 10);
        assertEquals(detail.getString(R.string.game_comment) + "(12)",
                ((TextView) detail.findViewById(R.id.tv_comment)).getText().toString());

        XListView list = detail.findViewById(R.id.xListView);
        // The footer is the last position of the full adapter.
        ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        footer.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> rows.getCount() == 12);
        // Once all 12 are held, the footer's button hides.
        assertEquals(View.GONE, footer.getChildAt(0).getVisibility());
        List<Map<String, String>> comments = sServer.getComments(103);
        for (int i = 0; i < 12; i++) {
            View row = rows.getView(i, null, list);
            Map<String, String> c = comments.get(i);
            assertEquals(c.get("comment"), text(row, R.id.tv_comment));
            assertEquals(c.get("nickname").isEmpty() ? detail.getString(R.string.game_comment_annoymous) : c.get("nickname"),
                    text(row, R.id.tv_nickname));
            assertEquals(c.get("device"), text(row, R.id.tv_comment_phone));
            // The stored time is epoch milliseconds, shown as MM-dd HH:mm in the default time
            // zone.
            assertEquals(new SimpleDateFormat("MM-dd HH:mm").format(new Date(Long.parseLong(c.get("time")))),
                    text(row, R.id.tv_comment_time));
        }
    }

    /** Job: a comment without a nickname is posted, the screen closes with its toast, and the detail lists it. */
    @Test
    public void postedCommentShowsOnTheDetail() throws Exception {
        GameDetailInfoActivity detail = openDetail(102);
        Adapter rows = showComments(detail);
        int before = sServer.getComments(102).size();
        waitFor(() -> rows.getCount() == before);

        GameCommentActivity page = writeComment(detail);
        ((EditText) page.findViewById(R.id.et_comment)).setText("  赛道很多，推荐！ ");
        page.findViewById(R.id.btn_commit).performClick();
        waitFor(() -> page.isFinishing());
        // Entry 0 is the newest, the one just posted.
        Map<String, String> posted = sServer.getComments(102).get(0);
        assertEquals("赛道很多，推荐！", posted.get("comment"));
        assertEquals("", posted.get("nickname"));
        assertEquals(DeviceInfo.getModel(), posted.get("device"));
        assertEquals(page.getString(R.string.game_comment_finish), ShadowToast.getTextOfLatestToast());
        // A successful post clears the saved draft.
        assertEquals("", PrefManager.getGameComment(page));

        // The open detail's list gains the new comment without being reopened.
        waitFor(() -> rows.getCount() == before + 1);
        View row = rows.getView(0, null, detail.findViewById(R.id.xListView));
        assertEquals("赛道很多，推荐！", text(row, R.id.tv_comment));
        assertEquals(page.getString(R.string.game_comment_annoymous), text(row, R.id.tv_nickname));
    }

    /** An empty comment gets its toast and posts nothing; Back keeps the draft for the next visit. */
    @Test
    public void emptyCommentIsRefusedAndBackKeepsTheDraft() throws Exception {
        GameDetailInfoActivity detail = openDetail(104);
        GameCommentActivity page = writeComment(detail);
        ((EditText) page.findViewById(R.id.et_nick)).setText("阿七");
        ((EditText) page.findViewById(R.id.et_comment)).setText("   ");
        page.findViewById(R.id.btn_commit).performClick();
        // Runs the queued main-thread tasks so the toast is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getString(R.string.game_comment_no_content), ShadowToast.getTextOfLatestToast());
        // The commit button stays enabled, so the user can retry.
        assertTrue(page.findViewById(R.id.btn_commit).isEnabled());
        assertFalse(page.isFinishing());

        ((EditText) page.findViewById(R.id.et_comment)).setText("第二关怎么过？");
        // Back saves the nickname and comment, and the next comment screen for this detail shows
        // them.
        page.onBackPressed();
        assertTrue(page.isFinishing());
        page = writeComment(detail);
        assertEquals("阿七", ((EditText) page.findViewById(R.id.et_nick)).getText().toString());
        assertEquals("第二关怎么过？", ((EditText) page.findViewById(R.id.et_comment)).getText().toString());
        assertTrue(sServer.getComments(104).isEmpty());
    }
}
