/*
 * Drives the Today tab, its banners and the history screen through Robolectric against the test
 * server from AppTestBase, by editing that server's seed JSON and checking views, started intents
 * and the visits the server records. startToday builds the Game7 host and waits until both the
 * tiles and the three banners are bound, so every test begins from a loaded screen. The Before
 * step makes each test load from the server, not from data an earlier test left in a cache. Tests
 * that change the seed restore it in finally and mark the matching cache out of date again, so
 * later tests see the original data. rows, day and loadMoreButton read list contents back and are
 * also used by TopicsTest.
 */
package cn.ixvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvivex.event.CloudEventDispatcher;
import cn.ixvivex.model.internal.GameInfoLite;
import cn.ixvivex.util.DataCache;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.tfdroid.screen.ScrollScreen;

@RunWith(RobolectricTestRunner.class)
public class TodayTest extends AppTestBase {

    /**
     * Tile ids in screen order: TILES[i] is btn_(i+1), so indices 4 to 6 are the last three tiles.
     */
    private static final int[] TILES = { R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7 };

    /**
     * Runs before every test, so ads, today's games and history are fetched from the server
     * instead of coming from a cache an earlier test filled.
     */
    @Before
    public void firstStartOfTheDay() {
        DataCache.setAdOutOfDate();
        DataCache.setTodayOutOfDate();
        DataCache.setHistoryOutOfDate();
    }

    /**
     * Today is the host's current embedded activity right after setup. The wait needs both the
     * last tile's tag, which holds its game id once bound, and all three banner screens, so
     * callers never get a half-filled screen.
     */
    private static GameTodayActivity startToday() throws Exception {
        final GameTodayActivity today = (GameTodayActivity) Robolectric.buildActivity(Game7.class).setup().get()
                .getLocalActivityManager().getCurrentActivity();
        waitFor(() -> today.findViewById(R.id.btn_7).getTag() != null
                && ((ViewGroup) today.findViewById(R.id.scroll_screen_ad)).getChildCount() == 3);
        return today;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void todayShowsTheDateTilesWithIconsAndRotatingBanners() throws Exception {
        final GameTodayActivity today = startToday();
        View card = today.findViewById(R.id.layout_calendar_today);
        Calendar now = Calendar.getInstance();
        // The date card shows the day of the month with two digits, e.g. 05, and the month as
        // yyyy/MM.
        assertEquals(String.format("%02d", now.get(Calendar.DATE)), text(card, R.id.tv_date));
        assertEquals(new SimpleDateFormat("yyyy/MM").format(now.getTime()), text(card, R.id.tv_month));
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting one gives an index from 0 into
        // sCalWeek.
        assertEquals(today.getString(Global.sCalWeek[now.get(Calendar.DAY_OF_WEEK) - 1]), text(card, R.id.tv_week));

        // Until a tile's icon arrives its drawable is made from icon_big, so this waits until none
        // of the seven tiles still shows that resource.
        waitFor(() -> Arrays.stream(TILES).allMatch(id -> shadowOf(((ImageView) today.findViewById(id)).getDrawable())
                .getCreatedFromResId() != R.drawable.icon_big));

        final ScrollScreen banners = today.findViewById(R.id.scroll_screen_ad);
        // The titles are read only once the wy_panel of all three banner screens is GONE.
        waitFor(() -> banners.getChildAt(0).findViewById(R.id.wy_panel).getVisibility() == View.GONE
                && banners.getChildAt(1).findViewById(R.id.wy_panel).getVisibility() == View.GONE
                && banners.getChildAt(2).findViewById(R.id.wy_panel).getVisibility() == View.GONE);
        assertEquals("方块消消乐 全新上线", text(banners.getChildAt(0), R.id.tv_ad_title));
        assertEquals("周末狂欢活动", text(banners.getChildAt(2), R.id.tv_ad_title));
        // The timer's steps go back and forth across the banners.
        final List<Integer> shown = new ArrayList<Integer>();
        // The listener collects each screen index the ScrollScreen moves to.
        banners.setOnScreenChangedListener(shown::add);
        // The rotation step is run directly instead of by its timer. Starting on screen 0 with
        // three banners, the steps go to 1 and 2, turn at the end to 1 and 0, then turn again to
        // 1.
        AdRotateTask rotate = new AdRotateTask(today);
        for (int i = 0; i < 5; i++) {
            rotate.run();
        }
        // The screen changes reach the listener after run returns, so the list is compared only
        // once all five are in.
        waitFor(() -> shown.size() == 5);
        assertEquals(Arrays.asList(1, 2, 1, 0, 1), shown);
    }

    @Test
    public void aTileOpensItsGameAndABannerOpensAGameATopicOrAPageByItsType() throws Exception {
        GameTodayActivity today = startToday();
        // Server record count before any click; recorded takes it along with the expected pairs,
        // so the check concerns the visits these clicks cause.
        int seen = sServer.getRecords().size();
        View tile = today.findViewById(R.id.btn_3);
        // Tile 3 opens the detail of the game whose id the tile carries as its tag, and the server
        // is told the visit came from Home3.
        tile.performClick();
        Intent detail = shadowOf(today).getNextStartedActivity();
        assertEquals(GameDetailInfoActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(tile.getTag(), detail.getIntExtra("game_id", 0));
        waitFor(() -> recorded(seen, "from", "Home3", "game_id", tile.getTag().toString()));

        ScrollScreen banners = today.findViewById(R.id.scroll_screen_ad);
        // Banner 0 is a game, banner 1 a topic and banner 2 a web page, so one tap on each covers
        // every banner type.
        Intent game = tapBanner(today, banners, 0);
        assertEquals(GameDetailInfoActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(101, game.getIntExtra("game_id", 0));
        Intent topic = tapBanner(today, banners, 1);
        assertEquals(GameTopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(7, topic.getIntExtra("topic_id", 0));
        assertEquals("极速狂飙专题", topic.getStringExtra("topic_name"));
        Intent web = tapBanner(today, banners, 2);
        assertEquals(GameWebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/activity/holiday.html"));
        // The banner and topic page visits reach the server after the taps, hence the wait.
        waitFor(() -> recorded(seen, "from", "banner", "game_id", "7") && recorded(seen, "page", "topic", "topic_id", "7"));
    }

    /** A rotation step that finds the ad list just emptied moves nothing. */
    @Test
    public void aRotationStepOverAnEmptyAdListMovesNothing() throws Exception {
        GameTodayActivity today = startToday();
        final List<Integer> shown = new ArrayList<Integer>();
        today.mScrollScreen.setOnScreenChangedListener(shown::add);
        // Emptied after loading, so the step meets an ad list of size zero while the three banner
        // screens remain.
        today.mAds = new ArrayList<GameInfoLite>();
        new AdRotateTask(today).run();
        // Running the main looper's queue lets any screen change the step posted take place before
        // the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shown.size());
    }

    /**
     * Puts the banner directly on the given screen, then sends a DOWN and an UP at the same point
     * 50 ms apart, which the ScrollScreen takes as a tap; returns the intent that tap started, or
     * null if none.
     */
    private static Intent tapBanner(GameTodayActivity today, ScrollScreen banners, int screen) {
        banners.setToScreen(screen);
        long t = SystemClock.uptimeMillis();
        banners.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        banners.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        return shadowOf(today).getNextStartedActivity();
    }

    @Test
    public void refreshLoadsTodayAgain() throws Exception {
        final GameTodayActivity today = startToday();
        final ViewGroup banners = today.findViewById(R.id.scroll_screen_ad);
        // The ad objects in the seed are edited in place, so the next request to the server
        // returns the new name.
        JSONObject ad = sServer.getSeed().getJSONArray("ads").getJSONObject(0);
        String name = ad.getString("name");
        try {
            ad.put("name", "新游戏周");
            // The wait succeeds only when the refresh has fetched the ads again and banner 0 shows
            // the changed name.
            today.findViewById(R.id.btn_refresh).performClick();
            waitFor(() -> banners.getChildCount() == 3 && "新游戏周".equals(text(banners.getChildAt(0), R.id.tv_ad_title)));
        } finally {
            // Restoring the name and marking the ad cache out of date keeps later tests from
            // seeing the changed name, either from the server or from the cache.
            ad.put("name", name);
            DataCache.setAdOutOfDate();
        }
    }

    /** A refresh that brings fewer games than tiles shows no tile of a game no longer listed. */
    @Test
    public void aShorterListAfterARefreshLeavesNoOldTile() throws Exception {
        final GameTodayActivity today = startToday();
        JSONArray games = sServer.getSeed().getJSONArray("games");
        String name = games.getJSONObject(0).getString("name");
        try {
            games.getJSONObject(0).put("name", "新游戏");
            // days_ago of 9 takes games 4 to 6 out of today's list, leaving four games for seven
            // tiles.
            for (int i = 4; i < 7; i++) {
                games.getJSONObject(i).put("days_ago", 9);
            }
            today.findViewById(R.id.btn_refresh).performClick();
            // The renamed game appearing as some tile's content description shows the refreshed
            // list has been bound.
            waitFor(() -> Arrays.stream(TILES).anyMatch(id -> "新游戏".equals(today.findViewById(id).getContentDescription())));
            for (int i = 4; i < 7; i++) {
                // Tiles 5 to 7 must not stay visible with the games they showed before the
                // refresh.
                assertTrue(today.findViewById(TILES[i]).getVisibility() != View.VISIBLE);
            }
        } finally {
            games.getJSONObject(0).put("name", name);
            // days_ago goes back to 0 and the today cache is marked out of date for the tests that
            // follow.
            for (int i = 4; i < 7; i++) {
                games.getJSONObject(i).put("days_ago", 0);
            }
            DataCache.setTodayOutOfDate();
        }
    }

    @Test
    public void withNoNetworkTheRetryImageShowsAndATapOnItLoads() throws Exception {
        // With no network on the first load, the retry image appears in place of the body.
        setNetwork(false);
        Game7 game7 = Robolectric.buildActivity(Game7.class).setup().get();
        final GameTodayActivity today = (GameTodayActivity) game7.getLocalActivityManager().getCurrentActivity();
        final ImageView retry = today.findViewById(R.id.iv_nonetwork);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.no_network, shadowOf(retry.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, today.findViewById(R.id.layout_body).getVisibility());

        // Once the network is back, one tap on the retry image loads the screen; the last tile's
        // tag appearing shows the load finished.
        setNetwork(true);
        retry.performClick();
        waitFor(() -> today.findViewById(R.id.btn_7).getTag() != null);
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(View.VISIBLE, today.findViewById(R.id.layout_body).getVisibility());
    }

    /** Each row's text: a date row as "dd weekday", a game row as its name. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        // Positions run from 1 to rowCount, skipping position 0 and the footer that loadMoreButton
        // reads at rowCount + 1. A row counts as a date row when it has a tv_week view.
        for (int i = 1; i <= rowCount(list); i++) {
            // Each row is built fresh through the adapter with no recycled view, so its text
            // follows the current data whether or not the list has been laid out.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(row.findViewById(R.id.tv_week) != null ? text(row, R.id.tv_date) + " " + text(row, R.id.tv_week)
                    : text(row, R.id.tv_title));
        }
        return rows;
    }

    /** The date row of the day so many days back. */
    static String day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls across month ends: day(1) on the 1st of March gives the last day of
        // February with that day's weekday, in the dd weekday form rows produces.
        c.add(Calendar.DATE, -daysAgo);
        return String.format("%02d ", c.get(Calendar.DATE))
                + RuntimeEnvironment.getApplication().getString(Global.sCalWeek[c.get(Calendar.DAY_OF_WEEK) - 1]);
    }

    static View loadMoreButton(ListView list) {
        // The footer is a ViewGroup whose first child is the load-more button.
        return ((ViewGroup) list.getAdapter().getView(rowCount(list) + 1, null, list)).getChildAt(0);
    }

    private static GameHistoryActivity openHistory() throws Exception {
        return historyOpened().get();
    }

    /**
     * Returns the controller, not the activity, so a test can pause, stop and destroy the history
     * screen. It is built from the intent Today started on the tap.
     */
    private static ActivityController<GameHistoryActivity> historyOpened() throws Exception {
        GameTodayActivity today = startToday();
        today.findViewById(R.id.layout_history).performClick();
        return Robolectric.buildActivity(GameHistoryActivity.class, shadowOf(today).getNextStartedActivity()).setup();
    }

    /** The history list of a screen opened again, once it shows rows. */
    private static List<String> historyAgain() throws Exception {
        // Built without an intent, as a second opening of the screen.
        final ListView list = Robolectric.buildActivity(GameHistoryActivity.class).setup().get().findViewById(R.id.xListView);
        waitFor(() -> rowCount(list) > 0);
        return rows(list);
    }

    @Test
    public void historyGroupsPastDaysUnderDateRowsLoadsOlderDaysAndOpensAGame() throws Exception {
        GameHistoryActivity history = openHistory();
        final ListView list = history.findViewById(R.id.xListView);
        // The first page holds the days 1 to 3 back, each date row followed by its games: seven
        // rows in all.
        waitFor(() -> rows(list).size() == 7);
        assertEquals(Arrays.asList(day(1), "山地越野", "欢乐斗地主", day(2), "宝石迷阵", day(3), "狂野摩托"), rows(list));

        tapLoadMore(list);
        // Load more appends days 4 to 6, six more rows, 13 in all.
        waitFor(() -> rows(list).size() == 13);
        assertEquals(Arrays.asList(day(4), "中国象棋", day(5), "僵尸突围", day(6), "连连看"), rows(list).subList(7, 13));

        int seen = sServer.getRecords().size();
        // Position 3 is the third row, the second game of the day before; it opens id 106, and the
        // visit is recorded as from history.
        list.performItemClick(null, 3, 0);
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(GameDetailInfoActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(106, detail.getIntExtra("game_id", 0));
        waitFor(() -> recorded(seen, "from", "history", "game_id", "106"));
    }

    @Test
    public void aFailedHistoryLoadSaysSoAndTheNextAsksForTheSameDays() throws Exception {
        GameHistoryActivity history = openHistory();
        final ListView list = history.findViewById(R.id.xListView);
        waitFor(() -> rows(list).size() == 7);

        // With port 1 as the API port the next load fails, so the error toast shows and the list
        // keeps its seven rows.
        System.setProperty("game7.api.port", "1");
        tapLoadMore(list);
        waitFor(() -> "网络错误，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(7, rows(list).size());

        System.setProperty("game7.api.port", String.valueOf(sServer.getPort()));
        // Once the port is restored, the next load must start again at day 4. Had the failed
        // request moved the position on, day 7 would be listed and day 4 missing.
        tapLoadMore(list);
        waitFor(() -> rows(list).size() == 13);
        assertEquals(Arrays.asList(day(4), "中国象棋"), rows(list).subList(7, 9));
        assertFalse(rows(list).contains(day(7)));
    }

    @Test
    public void aClosedHistoryLeavesTheDownloadServiceAndOpensAgainWithAllItsDays() throws Exception {
        ActivityController<GameHistoryActivity> history = historyOpened();
        final ListView list = history.get().findViewById(R.id.xListView);
        waitFor(() -> rows(list).size() == 7);
        tapLoadMore(list);
        waitFor(() -> rows(list).size() == 13);
        List<String> held = rows(list);
        // The download service's mCallbacks is read by reflection to count its registered
        // callbacks before the screen closes.
        RemoteCallbackList<?> callbacks = ReflectionHelpers.getField(mDownloadService.get(), "mCallbacks");
        int heard = callbacks.getRegisteredCallbackCount();
        history.pause().stop().destroy();
        // Destroying the screen must take its own callback off the list, leaving one fewer than
        // before.
        assertEquals(heard - 1, callbacks.getRegisteredCallbackCount());
        // A new history screen must show all 13 rows held before, not only the first page.
        assertEquals(held, historyAgain());
    }

    @Test
    public void aHistoryClosedBeforeTheNextDaysReplyShowsEachGameOnceWhenOpenedAgain() throws Exception {
        ActivityController<GameHistoryActivity> history = historyOpened();
        final ListView list = history.get().findViewById(R.id.xListView);
        waitFor(() -> rows(list).size() == 7);
        List<String> days = rows(list);
        history.pause().stop().destroy();
        // Dating the cache file a day back makes the history count as out of date, so the next
        // screen fetches it again.
        new File(DataCache.getCacheDir(), "history.json").setLastModified(System.currentTimeMillis() - 24 * 3600 * 1000L);
        // The reply waits until the screen that asked for it is gone.
        synchronized (ReflectionHelpers.getField(CloudEventDispatcher.getInstance(), "mQueue")) {
            Robolectric.buildActivity(GameHistoryActivity.class).setup().pause().stop().destroy();
        }
        // The reply has been handled once the history is no longer out of date. The short sleep
        // gives any work that follows it time to finish before the comparison.
        waitFor(() -> !DataCache.isHistoryOutOfDate());
        Thread.sleep(300);
        // The reopened screen must match the earlier rows exactly, with no game listed twice.
        assertEquals(days, historyAgain());
    }
}
