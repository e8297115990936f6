/*
 * Tests Game7's five tabs. The four arrays are indexed by tab, so they must stay aligned. The test
 * clicks tabs in the order 1, 2, 3, 4, 1, 0. After each click it checks the hosted activity's type
 * and that its decor view is the container's first child. It also checks that only that tab's
 * button is selected and only its mark visible. A second visit to tab 1 must return the same
 * activity instance. Finally every page name must have both page-view records in the server log.
 */
package cn.ixvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabsTest extends AppTestBase {

    private static final int[] BUTTONS = { R.id.btn_today, R.id.btn_topic, R.id.btn_category, R.id.btn_search, R.id.btn_more };
    private static final int[] MARKS = { R.id.iv_selected1, R.id.iv_selected2, R.id.iv_selected3, R.id.iv_selected4, R.id.iv_selected5 };
    private static final Class<?>[] SCREENS = { GameTodayActivity.class, GameTopicListActivity.class,
            GameCategoryActivity.class, GameTagSearchActivity.class, GameMoreActivity.class };
    private static final String[] PAGES = { "today", "topiclist", "category", "search", "more" };

    @Test
    public void eachTabShowsItsScreenMarksItsButtonAndRecordsThePageView() throws Exception {
        // Counts the records from before this Game7, so the checks at the end consider only newer
        // ones.
        int seen = sServer.getRecords().size();
        Game7 game7 = Robolectric.buildActivity(Game7.class).setup().get();
        ViewGroup container = game7.findViewById(R.id.containerBody);
        Activity topics = null;
        // Visits every tab and returns to tab 1, so the reuse check gets a second visit.
        for (int tab : new int[] { 1, 2, 3, 4, 1, 0 }) {
            game7.findViewById(BUTTONS[tab]).performClick();
            waitFor(() -> true);
            Activity screen = game7.getLocalActivityManager().getCurrentActivity();
            assertTrue(SCREENS[tab].isInstance(screen));
            assertSame(screen.getWindow().getDecorView(), container.getChildAt(0));
            for (int i = 0; i < BUTTONS.length; i++) {
                assertEquals(i == tab, game7.findViewById(BUTTONS[i]).isSelected());
                assertEquals(i == tab ? View.VISIBLE : View.GONE, game7.findViewById(MARKS[i]).getVisibility());
            }
            if (tab == 1) {
                // A tab seen before comes back as it was left.
                if (topics != null) {
                    assertSame(topics, screen);
                }
                topics = screen;
            }
        }
        for (String page : PAGES) {
            // Each page name needs two records newer than seen, one ending in "start" and one
            // ending in "stop".
            waitFor(() -> recorded(seen, "page", page, "start", "start") && recorded(seen, "page", page, "start", "stop"));
        }
    }
}
