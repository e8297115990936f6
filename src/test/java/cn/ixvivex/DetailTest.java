/*
 * Drives the game detail screen on Robolectric against the test server from AppTestBase, checking
 * each assertion against the server's seed JSON rather than fixed values. Each test builds
 * GameDetailInfoActivity from the intent a Today tile records, through openDetail, or from a
 * hand-made intent with a game_id extra. It then idles the main looper and polls with waitFor
 * until the asynchronous load has filled the views. Tests that edit a seed game restore it in a
 * finally block and call DataCache.setGameInfoOutOfDate before and after, so the edit is fetched
 * fresh and later tests do not read a cached copy.
 */
package cn.ixvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvivex.download.DBHelperUtil;
import cn.ixvivex.util.DataCache;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import org.tfdroid.screen.ScrollScreen;

@RunWith(RobolectricTestRunner.class)
public class DetailTest extends AppTestBase {

    /**
     * Linear search of the seed array under key for the entry whose id matches. It returns that
     * live JSONObject, which the tests below edit in place and expect the detail to show. It
     * returns null when no entry has that id.
     */
    private static JSONObject seed(String key, int id) throws Exception {
        JSONArray list = sServer.getSeed().getJSONArray(key);
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("id") == id) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Sends a DOWN and, 50 ms later, an UP at (5, 5) in the view's own coordinates, for views such
     * as ScrollScreen that react to raw touches rather than performClick; both events carry the
     * same down time t.
     */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Job: a Today tile opens its game's detail with name, category and size, evaluator, tags and screenshots. */
    @Test
    public void todayTileOpensTheGamesDetail() throws Exception {
        // setup runs the whole create, start and resume cycle, after which Today is the current
        // local activity.
        Game7 game7 = Robolectric.buildActivity(Game7.class).setup().get();
        Activity today = game7.getLocalActivityManager().getCurrentActivity();
        View tile = today.findViewById(R.id.btn_1);
        // The tile gets its tag only once Today's data has loaded; the tag is the game id used
        // below to find the seed entry.
        waitFor(() -> tile.getTag() != null);
        tile.performClick();
        // The click only records the intent on the shadow, so the detail activity is built by hand
        // from that intent.
        GameDetailInfoActivity detail = Robolectric.buildActivity(GameDetailInfoActivity.class,
                shadowOf(today).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        JSONObject game = seed("games", (Integer) tile.getTag());
        TextView name = detail.findViewById(R.id.tv_game_name);
        waitFor(() -> name.getText().length() > 0);
        assertEquals(game.getString("name"), name.getText().toString());
        // The line joins the category name and the size with " | " and appends MB; e.g. a category
        // named X and a size of "35" give "X | 35MB".
        assertEquals(seed("categories", game.getInt("category")).getString("name") + " | " + game.getString("size") + "MB",
                ((TextView) detail.findViewById(R.id.tv_game_detail)).getText().toString());
        assertEquals(detail.getString(R.string.gamedetail_evaluator) + "小七编辑",
                ((TextView) detail.findViewById(R.id.tv_evaluator)).getText().toString());
        int[] tagViews = { R.id.tv_game_tag1, R.id.tv_game_tag2, R.id.tv_game_tag3 };
        JSONArray tags = game.getJSONArray("tags");
        for (int i = 0; i < tagViews.length; i++) {
            TextView tag = detail.findViewById(tagViews[i]);
            // Only as many tag views as the game has tags are visible; with two tags, tag1 and
            // tag2 show and tag3 does not.
            assertEquals(i < tags.length(), tag.getVisibility() == View.VISIBLE);
            if (i < tags.length()) {
                assertEquals(seed("tags", tags.getInt(i)).getString("name"), tag.getText().toString());
            }
        }
        ScrollScreen strip = detail.findViewById(R.id.scroll_screen_thumb);
        // One thumbnail per screenshot; the test then waits for the first thumbnail's wy_panel to
        // be hidden, which it takes as its picture having arrived.
        assertEquals(game.getJSONArray("shots").length(), strip.getChildCount());
        waitFor(() -> strip.getChildAt(0).findViewById(R.id.wy_panel).getVisibility() == View.GONE);
    }

    /** A game the server doesn't know: the detail page shows the network error image instead of its body. */
    @Test
    public void unknownGameShowsTheNetworkErrorImage() throws Exception {
        // The detail is built directly rather than through openDetail, so Global is initialised
        // here first.
        Global.init(RuntimeEnvironment.getApplication());
        GameDetailInfoActivity detail = Robolectric.buildActivity(GameDetailInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameDetailInfoActivity.class).putExtra("game_id", 999))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View page = detail.findViewById(R.id.tv_game_name);
        // Climbs from the name view to the ancestor that is a direct child of vPager, the page
        // that holds both the error image and the body.
        while (page.getParent() != detail.findViewById(R.id.vPager)) {
            page = (View) page.getParent();
        }
        ImageView error = page.findViewById(R.id.iv_nonetwork);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.err_network, shadowOf(error.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, page.findViewById(R.id.layout_body).getVisibility());
    }

    /** Job: the review shows three lines; a tap on it expands it, a tap on the arrow collapses it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reviewExpandsAndCollapses() throws Exception {
        // Game 103's review is made ten times longer so it needs more than the three collapsed
        // lines.
        JSONObject game = seed("games", 103);
        String review = game.getString("review");
        game.put("review", review.repeat(10));
        try {
            // Drops the cached info so the edited review is fetched.
            DataCache.setGameInfoOutOfDate(103);
            GameDetailInfoActivity detail = openDetail(103);
            View text = ((ViewGroup) detail.findViewById(R.id.tv_game_evaluate_scrollview)).getChildAt(0);
            // laidOut always returns true, so calling it in the condition advances the clock 100
            // ms on every poll and gives layout a chance to run before the height is read.
            waitFor(() -> laidOut() && text.getHeight() > 0);
            int collapsed = text.getHeight();

            // A tap on the text expands it; only the arrow collapses it, back to exactly the first
            // height.
            text.performClick();
            laidOut();
            assertTrue(text.getHeight() > collapsed);
            detail.findViewById(R.id.iv_game_evaluate_expand).performClick();
            laidOut();
            assertEquals(collapsed, text.getHeight());
        } finally {
            // Restores the original review and drops the cache again so other tests see the seed
            // unchanged.
            game.put("review", review);
            DataCache.setGameInfoOutOfDate(103);
        }
    }

    /** Lets the main looper's clock run on to the next layout pass. */
    private static boolean laidOut() {
        // Returns true unconditionally so it can sit inside a waitFor condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return true;
    }

    /** Job: a screenshot opens the gallery on that picture; previous/next stop with a toast at either end; back closes. */
    @Test
    public void screenshotOpensGalleryOnThatPicture() throws Exception {
        GameDetailInfoActivity detail = openDetail(101);
        ScrollScreen strip = detail.findViewById(R.id.scroll_screen_thumb);
        // Snapping to index 1 makes the tap open the gallery on the second screenshot.
        strip.snapToScreen(1);
        tap(strip);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        List<String> urls = new ArrayList<String>();
        // The extra carries the whole screenshot list in strip order, not just the tapped picture.
        for (Screenshot s : (ArrayList<Screenshot>) intent.getSerializableExtra("screenshots")) {
            urls.add(s.getBigImageUrl());
        }
        String base = "http://127.0.0.1:" + sServer.getPort() + "/images/";
        assertEquals(List.of(base + "shot_a.png", base + "shot_b.png"), urls);
        // start is the tapped index; the default of -1 makes a missing extra fail the assertion.
        assertEquals(1, intent.getIntExtra("start", -1));

        FullImageGallery gallery = Robolectric.buildActivity(FullImageGallery.class, intent).setup().get();
        ImageView second = ((ViewGroup) gallery.findViewById(R.id.wy_workspace)).getChildAt(1).findViewById(R.id.wy_image);
        waitFor(() -> second.getDrawable() != null);
        // On the last of the two pictures, next only shows the already-last toast.
        gallery.findViewById(R.id.wy_b_next).performClick();
        assertEquals(gallery.getString(R.string.toast_already_last), ShadowToast.getTextOfLatestToast());
        gallery.findViewById(R.id.wy_b_prev).performClick();
        // Stepping back from the last picture shows no toast, so the count stays at one.
        assertEquals(1, ShadowToast.shownToastCount());
        // Now on the first picture, previous shows the already-first toast.
        gallery.findViewById(R.id.wy_b_prev).performClick();
        assertEquals(gallery.getString(R.string.toast_already_first), ShadowToast.getTextOfLatestToast());
        gallery.findViewById(R.id.wy_b_back).performClick();
        assertTrue(gallery.isFinishing());
    }

    /** Job: favourite and unfavourite from the detail; a tap before the game has loaded does nothing. */
    @Test
    public void favouriteAndUnfavourite() throws Exception {
        Global.init(RuntimeEnvironment.getApplication());
        GameDetailInfoActivity detail = Robolectric.buildActivity(GameDetailInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameDetailInfoActivity.class).putExtra("game_id", 105))
                .setup().get();
        View button = detail.findViewById(R.id.btn_left);
        DBHelperUtil db = new DBHelperUtil(RuntimeEnvironment.getApplication());
        // Tapped before the looper has run, while the game info is still unloaded, so nothing may
        // be saved.
        button.performClick();
        assertFalse(db.isGameFavorite(105));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView name = detail.findViewById(R.id.tv_game_name);
        waitFor(() -> name.getText().length() > 0);
        button.performClick();
        assertTrue(db.isGameFavorite(105));
        // The stored favourite carries the loaded game's name.
        assertEquals("山地越野", db.getGameFavoriteList().get(0).getName());
        // The button's background follows the state: btn_favorite while favourited,
        // btn_not_favorite after removal.
        assertEquals(R.drawable.btn_favorite, shadowOf(button.getBackground()).getCreatedFromResId());
        button.performClick();
        assertFalse(db.isGameFavorite(105));
        assertEquals(R.drawable.btn_not_favorite, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    /** A game without screenshots shares its text alone. */
    @Test
    public void shareOfAGameWithoutScreenshotsSendsTheText() throws Exception {
        JSONObject game = seed("games", 113);
        JSONArray shots = game.getJSONArray("shots");
        try {
            // An empty shots array gives the game no screenshot to attach.
            game.put("shots", new JSONArray());
            DataCache.setGameInfoOutOfDate(113);
            GameDetailInfoActivity detail = openDetail(113);
            detail.findViewById(R.id.btn_right).performClick();
            // The click starts a chooser; the actual share intent is in its EXTRA_INTENT.
            Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("《功夫小子》"));
            assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        } finally {
            game.put("shots", shots);
            DataCache.setGameInfoOutOfDate(113);
        }
    }

    /** Job: share sends the text, and the first screenshot while it is cached; the share is recorded. */
    @Test
    public void shareSendsTextAndCachedScreenshot() throws Exception {
        GameDetailInfoActivity detail = openDetail(102);
        ScrollScreen strip = detail.findViewById(R.id.scroll_screen_thumb);
        // Waits for the first thumbnail's picture so it is present in the cache directory when
        // share is tapped.
        waitFor(() -> strip.getChildAt(0).findViewById(R.id.wy_panel).getVisibility() == View.GONE);
        String text = "我在7游戏发现了《极速飞车》，下载地址：http://127.0.0.1:" + sServer.getPort() + "/apk/speedcar-102.apk";

        detail.findViewById(R.id.btn_right).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
        // The stream URI's path points at the cached first screenshot; a non-zero length shows the
        // file holds data.
        File picture = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(picture.length() > 0);
        // The share is reported to the server as a record whose page is sharegame and whose
        // game_id is the string "102".
        waitFor(() -> sServer.getRecords().stream().anyMatch(r -> "sharegame".equals(r.get("page")) && "102".equals(r.get("game_id"))));

        // Deletes the cached big screenshot, whose file name comes from Utilities.getImageId with
        // the bscr_ prefix and the first thumbnail's tag, so the next share has no picture to
        // attach.
        new File(Global.getCacheDir(), Utilities.getImageId("bscr_", (String) strip.getChildAt(0).getTag())).delete();
        detail.findViewById(R.id.btn_right).performClick();
        share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
        // With the file gone, the share still sends the same text but no stream.
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
