/*
 * Tests the More tab's share, About page, recommended apps list and activity page. Each is reached
 * by building Game7, switching to More and clicking a row, then building the started activity from
 * the recorded intent. Shares go through a chooser whose EXTRA_INTENT carries a plain-text send.
 * ownIcons and aLateIconStaysOffARowBoundAgain are package-level helpers for the late-icon check.
 * The latter reads the private task map of Global's image manager by reflection, to know when icon
 * downloads have drained.
 */
package cn.ixvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.ixvivex.model.internal.GameInfo;

import java.util.Map;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Items 6, 7 and 8: the More tab's share, About, recommended apps and my activity. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest extends AppTestBase {

    /** The intent the More tab's row starts. */
    private static Intent moreRow(int position) {
        // A new Game7 per call, so each row click starts from a fresh More tab.
        Game7 game7 = Robolectric.buildActivity(Game7.class).setup().get();
        game7.findViewById(R.id.btn_more).performClick();
        Activity more = game7.getLocalActivityManager().getCurrentActivity();
        shadowOf((ListView) more.findViewById(R.id.lv_more)).performItemClick(position);
        return nextStarted();
    }

    private static void assertSharesTheAppsText(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("推荐一个每天都有好游戏的应用，快来一起玩吧！", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void moreAndAboutShareTheAppAndAboutOpensTheHomepage() throws Exception {
        // Row 6 shares the app, and About's share button sends the same text.
        assertSharesTheAppsText(moreRow(6));
        Activity about = Robolectric.buildActivity(GameAboutActivity.class, moreRow(9)).setup().get();
        about.findViewById(R.id.btn_sharegame).performClick();
        assertSharesTheAppsText(nextStarted());
        about.findViewById(R.id.btn_webpage).performClick();
        Intent home = nextStarted();
        assertEquals(Intent.ACTION_VIEW, home.getAction());
        assertEquals("http://homepage.example", home.getDataString());
    }

    @Test
    public void recommendedAppsLoadMoreAndARowOpensItsPage() throws Exception {
        // The seed has two apps, and 30 copies make 32: a first page of 25 and a second of 7.
        addCopies("apps", 30); // 32 apps, a page of 25 and the rest
        Activity apps = Robolectric.buildActivity(GameRecommendAppListActivity.class, moreRow(8)).setup().get();
        final ListView list = (ListView) apps.findViewById(R.id.xListView);
        waitFor(() -> rowCount(list) == 25);
        assertEquals("七七助手", ((GameInfo) list.getItemAtPosition(1)).getName());
        tapLoadMore(list);
        waitFor(() -> rowCount(list) == 32);
        // Position 32 is the last row after the second page.
        assertEquals("七七助手29", ((GameInfo) list.getItemAtPosition(32)).getName());
        shadowOf(list).performItemClick(2);
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Clicking row 2 opens that app's APK address in a view intent.
        assertEquals("http://127.0.0.1:" + sServer.getPort() + "/apk/battery-502.apk", page.getDataString());
    }

    /** Gives the seed's entries under key from the index on icons of their own, so each is fetched when its row first shows. */
    static void ownIcons(String key, int from) throws Exception {
        // The query suffix i gives each entry a distinct icon URL, so each entry needs its own
        // fetch.
        JSONArray list = sServer.getSeed().getJSONArray(key);
        for (int i = from; i < list.length(); i++) {
            list.getJSONObject(i).put("icon", "icon_blue.png?" + i);
        }
    }

    /** The last row's view waits for its icon, is bound to the first row's held icon, and keeps it when the other comes. */
    static void aLateIconStaysOffARowBoundAgain(ListView list, int iconView) throws Exception {
        // An image's broadcast is sent before its task leaves this map.
        final Map<?, ?> downloads = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(Global.class, "sImageManager"), "mTasks");
        // Binding row 1 starts its icon fetch; the wait leaves that icon held once the fetch is
        // done.
        list.getAdapter().getView(1, null, list);
        waitFor(() -> downloads.isEmpty());
        // A fresh view for the last row starts a fetch for that row's own icon.
        View row = list.getAdapter().getView(rowCount(list), null, list);
        ImageView icon = row.findViewById(iconView);
        // Rebinding the same view to row 1 shows row 1's held icon at once.
        list.getAdapter().getView(1, row, list);
        Drawable shown = icon.getDrawable();
        // Once the last row's fetch has left the map, idling the looper delivers its completion.
        waitFor(() -> downloads.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // The drawable is unchanged: the late icon did not overwrite a view now bound to another
        // row.
        assertSame(shown, icon.getDrawable());
    }

    @Test
    public void anAppsIconComingLateStaysOffARowShowingAnotherApp() throws Exception {
        addCopies("apps", 30);
        // The first two entries keep the original icon, so row 1's icon can be held while the
        // later rows fetch their own.
        ownIcons("apps", 2);
        Activity apps = Robolectric.buildActivity(GameRecommendAppListActivity.class, moreRow(8)).setup().get();
        final ListView list = (ListView) apps.findViewById(R.id.xListView);
        waitFor(() -> rowCount(list) == 25);
        aLateIconStaysOffARowBoundAgain(list, R.id.iv_topic_icon);
    }

    @Test
    public void myActivityOpensTheActivityPage() throws Exception {
        // Row 2 carries the activity page address in its url extra, and the web view loads exactly
        // that address.
        Intent intent = moreRow(2);
        String page = "http://www.gamehub.example/activity/activity.html";
        assertEquals(page, intent.getStringExtra("url"));
        Activity web = Robolectric.buildActivity(GameWebActivity.class, intent).setup().get();
        assertEquals(page, shadowOf((WebView) web.findViewById(R.id.game_wv)).getLastLoadedUrl());
    }
}
