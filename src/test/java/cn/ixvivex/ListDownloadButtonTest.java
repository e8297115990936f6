/*
 * Checks the download button on game rows in three lists: a tag's games reached from search, the
 * history list reached from Today, and a topic. Each test opens Game7 on a tab and follows one
 * click to the list activity. downloadPauseResume then walks one row's button through its labels
 * while another row's button stays on the start label.
 */
package cn.ixvivex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Item 3: a game row's download button in the game lists, history and topics. */
@RunWith(RobolectricTestRunner.class)
public class ListDownloadButtonTest extends AppTestBase {

    private static Button button(ListView list, int position) {
        // A null convert view makes the adapter build a new row, so every call reads the button's
        // current state.
        return (Button) list.getAdapter().getView(position, null, list).findViewById(R.id.btn_left);
    }

    private static String label(ListView list, int position) {
        return button(list, position).getText().toString();
    }

    /** The row's button downloads, pauses (which holds) and resumes till the APK is in, its label following; the other row's stays. */
    private static void downloadPauseResume(final ListView list, final int row, int other) throws Exception {
        // Waits until the other row exists as well.
        waitFor(() -> rowCount(list) > other);
        assertEquals("下载", label(list, row));
        button(list, row).performClick();
        assertEquals("暂停", label(list, row));
        button(list, row).performClick();
        // The pause is applied asynchronously, so its label is polled.
        waitFor(() -> label(list, row).equals("继续"));
        // Half a second of wall clock checks that the paused download does not move on by itself.
        final long later = System.currentTimeMillis() + 500; // a moment between taps
        waitFor(() -> System.currentTimeMillis() > later);
        assertEquals("继续", label(list, row));
        button(list, row).performClick();
        // The resumed download runs until the label becomes the install label.
        waitFor(() -> label(list, row).equals("安装"));
        assertEquals("下载", label(list, other));
    }

    private static Activity tab(int button) {
        Game7 game7 = Robolectric.buildActivity(Game7.class).setup().get();
        game7.findViewById(button).performClick();
        return game7.getLocalActivityManager().getCurrentActivity();
    }

    @Test
    public void inATagsGamesAfterAnOfflineTapThatStartsNothing() throws Exception {
        final ListView grid = (ListView) tab(R.id.btn_search).findViewById(R.id.xListView);
        waitFor(() -> rowCount(grid) == 1);
        // Row 1 of the search tab's list holds tag buttons; btn_1 opens that tag's games.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.btn_1).performClick();
        Activity tag = Robolectric.buildActivity(GameTagActivity.class, nextStarted()).setup().get();
        final ListView list = (ListView) tag.findViewById(R.id.xListView);
        waitFor(() -> rowCount(list) > 2);
        // Offline, the tap only shows the no-network toast; downloadPauseResume then finds the
        // start label, showing nothing began.
        setNetwork(false);
        button(list, 1).performClick();
        waitFor(() -> tag.getString(R.string.game_no_network).equals(ShadowToast.getTextOfLatestToast()));
        setNetwork(true);
        downloadPauseResume(list, 1, 2);
    }

    @Test
    public void inHistory() throws Exception {
        tab(R.id.btn_today).findViewById(R.id.layout_history).performClick();
        Activity history = Robolectric.buildActivity(GameHistoryActivity.class, nextStarted()).setup().get();
        downloadPauseResume((ListView) history.findViewById(R.id.xListView), 2, 3); // under the date row
    }

    @Test
    public void inATopic() throws Exception {
        final ListView topics = (ListView) tab(R.id.btn_topic).findViewById(R.id.xListView);
        waitFor(() -> rowCount(topics) > 0);
        // Clicks row 1 of the topics list to open that topic.
        topics.performItemClick(null, 1, 0);
        Activity topic = Robolectric.buildActivity(GameTopicActivity.class, nextStarted()).setup().get();
        downloadPauseResume((ListView) topic.findViewById(R.id.xListView), 2, 4); // each under its date row
    }
}
