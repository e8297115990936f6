/*
 * Tests the topics tab, with its recommended topic above the list, and the topic page, by opening
 * them through the Game7 host against the test server and editing that server's seed. openTopics
 * clicks the tab and waits until both the list rows and the recommended title are bound. topicRows
 * and games read the list back through its adapter, and rows, day and loadMoreButton come from
 * TodayTest. Tests that edit the ads or the racing topic's games save them first and put them back
 * in finally.
 */
package cn.ixvivex;

import static cn.ixvivex.TodayTest.day;
import static cn.ixvivex.TodayTest.loadMoreButton;
import static cn.ixvivex.TodayTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvivex.model.internal.GameInfo;
import cn.ixvivex.util.ApiCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TopicsTest extends AppTestBase {

    /**
     * The topics screen becomes the host's current activity once its tab button is clicked.
     */
    private static GameTopicListActivity openTopics() throws Exception {
        Game7 game7 = Robolectric.buildActivity(Game7.class).setup().get();
        game7.findViewById(R.id.btn_topic).performClick();
        final GameTopicListActivity topics = (GameTopicListActivity) game7.getLocalActivityManager().getCurrentActivity();
        final ListView list = topics.findViewById(R.id.xListView);
        waitFor(() -> rowCount(list) > 0
                && ((TextView) topics.findViewById(R.id.tv_recommend_title)).getText().length() > 0);
        return topics;
    }

    /**
     * Positions 1 to rowCount hold one topic each; the recommended topic is shown above the list,
     * not among these rows.
     */
    private static List<String> topicRows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 1; i <= rowCount(list); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_topic_name)).getText().toString());
        }
        return rows;
    }

    /**
     * The recommended image is what opens the recommended item; returns the intent it started, or
     * null if none.
     */
    private static Intent tapRecommended(GameTopicListActivity topics) {
        topics.findViewById(R.id.iv_recommend_image).performClick();
        return shadowOf(topics).getNextStartedActivity();
    }

    @Test
    public void topicsShowTheRecommendedTopicAboveTheOthersAndEachOpensItsPage() throws Exception {
        GameTopicListActivity topics = openTopics();
        ListView list = topics.findViewById(R.id.xListView);
        assertEquals("烧脑时光", ((TextView) topics.findViewById(R.id.tv_recommend_title)).getText().toString());
        assertEquals(Arrays.asList("极速狂飙", "棋牌经典"), topicRows(list));

        int seen = sServer.getRecords().size();
        // Position 2 is the second row, topic 9. Its intent carries the topic's name and
        // description, and the server records a topic page visit for it.
        list.performItemClick(null, 2, 0);
        Intent row = shadowOf(topics).getNextStartedActivity();
        assertEquals(GameTopicActivity.class.getName(), row.getComponent().getClassName());
        assertEquals(9, row.getIntExtra("topic_id", 0));
        assertEquals("棋牌经典", row.getStringExtra("topic_name"));
        assertEquals("老少皆宜的棋牌合集。", row.getStringExtra("topic_desc"));
        waitFor(() -> recorded(seen, "page", "topic", "topic_id", "9"));

        Intent recommended = tapRecommended(topics);
        assertEquals(GameTopicActivity.class.getName(), recommended.getComponent().getClassName());
        assertEquals(8, recommended.getIntExtra("topic_id", 0));
        assertEquals("烧脑时光", recommended.getStringExtra("topic_name"));
    }

    @Test
    public void aRecommendedPageOrGameOpensIt() throws Exception {
        JSONArray ads = sServer.getSeed().getJSONArray("ads");
        // The ads are saved as text, so the finally block can rebuild them even after objects
        // inside were changed in place.
        String before = ads.toString();
        try {
            // The weekend page also on the topics tab.
            ads.put(new JSONObject(ads.getJSONObject(2).toString()).put("home_page", 1));
            Intent web = tapRecommended(openTopics());
            assertEquals(GameWebActivity.class.getName(), web.getComponent().getClassName());
            assertTrue(web.getStringExtra("url").endsWith("/activity/holiday.html"));

            // Then game 104 alone.
            ads.getJSONObject(5).put("home_page", 2);
            ads.getJSONObject(4).put("home_page", 2);
            // Without clearing the API cache, the second opening could reuse the first answer
            // instead of the edited ads.
            ApiCache.clearCache();
            Intent game = tapRecommended(openTopics());
            assertEquals(GameDetailInfoActivity.class.getName(), game.getComponent().getClassName());
            assertEquals(104, game.getIntExtra("game_id", 0));
        } finally {
            // A new array parsed from the saved text replaces the edited one as a whole.
            sServer.getSeed().put("ads", new JSONArray(before));
        }
    }

    @Test
    public void aTopicAloneOnTheTopicsTabIsRecommendedAndOpens() throws Exception {
        JSONArray ads = sServer.getSeed().getJSONArray("ads");
        String before = ads.toString();
        try {
            ads.getJSONObject(3).put("home_page", 2);
            GameTopicListActivity topics = openTopics();
            assertEquals("烧脑时光", ((TextView) topics.findViewById(R.id.tv_recommend_title)).getText().toString());
            Intent topic = tapRecommended(topics);
            assertEquals(GameTopicActivity.class.getName(), topic.getComponent().getClassName());
            assertEquals(8, topic.getIntExtra("topic_id", 0));
            assertEquals("烧脑时光", topic.getStringExtra("topic_name"));
            // In this case the recommended topic's intent carries an empty description.
            assertEquals("", topic.getStringExtra("topic_desc"));
        } finally {
            sServer.getSeed().put("ads", new JSONArray(before));
        }
    }

    @Test
    public void moreTopicsLoadUntilAllAreHeld() throws Exception {
        // addCopies adds 30 more topics, more than one page holds; the first page shows 24 rows.
        addCopies("topics", 30);
        GameTopicListActivity topics = openTopics();
        final ListView list = topics.findViewById(R.id.xListView);
        assertEquals(24, topicRows(list).size());
        tapLoadMore(list);
        // One load more brings all 32 listed topics, after which the load-more footer is hidden.
        waitFor(() -> topicRows(list).size() == 32);
        assertEquals(View.GONE, loadMoreButton(list).getVisibility());
        // The recommended topic stays out of the list even after every page is loaded, and the
        // last copy is in it.
        assertTrue(!topicRows(list).contains("烧脑时光") && topicRows(list).contains("极速狂飙29"));
    }

    @Test
    public void aTopicsIconComingLateStaysOffARowShowingAnotherTopic() throws Exception {
        addCopies("topics", 30);
        // The icon checks come from MoreTest; on this screen the row icon is iv_topic_icon.
        MoreTest.ownIcons("topics", 3);
        MoreTest.aLateIconStaysOffARowBoundAgain((ListView) openTopics().findViewById(R.id.xListView), R.id.iv_topic_icon);
    }

    @Test
    public void aTopicPageShowsItsDescriptionAndGamesByDateAndAGameOpens() throws Exception {
        GameTopicListActivity topics = openTopics();
        ((ListView) topics.findViewById(R.id.xListView)).performItemClick(null, 1, 0);
        // Position 1 is the first topic, and its page is built from the intent the click started.
        GameTopicActivity topic = Robolectric.buildActivity(GameTopicActivity.class, shadowOf(topics).getNextStartedActivity())
                .setup().get();
        final ListView list = topic.findViewById(R.id.xListView);
        // The page lists four games, each under its own date row, eight rows in all.
        waitFor(() -> rows(list).size() == 8);
        assertEquals("极速狂飙", ((TextView) topic.findViewById(R.id.tv_title)).getText().toString());
        // The description is read from the view's mText field by reflection.
        assertEquals("最刺激的赛车游戏都在这里。", ReflectionHelpers.getField(topic.findViewById(R.id.tv_desc), "mText"));
        assertEquals(Arrays.asList(day(0), "极速飞车", day(1), "山地越野", day(3), "狂野摩托", day(8), "城市赛车"), rows(list));

        int seen = sServer.getRecords().size();
        // Position 4 is the second game, a day back, with id 105.
        list.performItemClick(null, 4, 0);
        Intent detail = shadowOf(topic).getNextStartedActivity();
        assertEquals(GameDetailInfoActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(105, detail.getIntExtra("game_id", 0));
        waitFor(() -> recorded(seen, "from", "topic", "game_id", "105"));
    }

    @Test
    public void aTopicPageAsksForTheNextGamesAfterThoseHeld() throws Exception {
        // The copy is the topic at index 3, the one opened below as id 1000.
        addCopies("topics", 1);
        JSONArray games = new JSONArray();
        for (int i = 0; i < 30; i++) {
            // Ids cycle through 101 to 117, so i = 17 gives 101 again: the same id appears more
            // than once, yet the page must still reach 30 games.
            games.put(101 + i % 17);
        }
        sServer.getSeed().getJSONArray("topics").getJSONObject(3).put("games", games);
        Robolectric.buildActivity(Game7.class).setup();
        GameTopicActivity topic = Robolectric.buildActivity(GameTopicActivity.class,
                new Intent().putExtra("topic_id", 1000).putExtra("topic_name", "极速狂飙0")).setup().get();
        final ListView list = topic.findViewById(R.id.xListView);
        // The first page holds 25 games; the second brings the last 5, and then the footer hides.
        waitFor(() -> games(list) == 25);
        tapLoadMore(list);
        waitFor(() -> games(list) == 30);
        assertEquals(View.GONE, loadMoreButton(list).getVisibility());
    }

    @Test
    public void aDayAcrossTheTopicPageBoundaryHasOneHeader() throws Exception {
        JSONObject racing = sServer.getSeed().getJSONArray("topics").getJSONObject(0);
        JSONArray before = racing.getJSONArray("games");
        try {
            // 20 games of a day ago, then 10 of today: today spans the 25-game page boundary.
            JSONArray games = new JSONArray();
            for (int i = 0; i < 30; i++) {
                games.put(i < 20 ? 105 : 102);
            }
            racing.put("games", games);
            Robolectric.buildActivity(Game7.class).setup();
            GameTopicActivity topic = Robolectric.buildActivity(GameTopicActivity.class,
                    new Intent().putExtra("topic_id", 7).putExtra("topic_name", "极速狂飙")).setup().get();
            final ListView list = topic.findViewById(R.id.xListView);
            waitFor(() -> games(list) == 25);
            tapLoadMore(list);
            waitFor(() -> games(list) == 30);
            List<String> rows = rows(list);
            // Index 0 is the header for a day ago and index 21 the header for today, after the 20
            // older games. 30 games plus two headers make 32; a second today header after the page
            // boundary would make 33.
            assertEquals(Arrays.asList(day(1), day(0)), Arrays.asList(rows.get(0), rows.get(21)));
            assertEquals(32, rows.size());
        } finally {
            // The saved array was replaced, not edited, so putting it back restores the topic.
            racing.put("games", before);
        }
    }

    /**
     * Counts only GameInfo items, so date rows are left out of the total.
     */
    private static int games(ListView list) {
        int games = 0;
        for (int i = 1; i <= rowCount(list); i++) {
            if (list.getAdapter().getItem(i) instanceof GameInfo) {
                games++;
            }
        }
        return games;
    }
}
