package cn.ixvivex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import cn.ixvivex.model.internal.GameInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Items 6, 7 and 8: the More tab's share, About, recommended apps and my activity. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest extends AppTestBase {

    /** The intent the More tab's row starts. */
    private static Intent moreRow(int position) {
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
        addCopies("apps", 30); // 32 apps, a page of 25 and the rest
        Activity apps = Robolectric.buildActivity(GameRecommendAppListActivity.class, moreRow(8)).setup().get();
        final ListView list = (ListView) apps.findViewById(R.id.xListView);
        waitFor(() -> rowCount(list) == 25);
        assertEquals("七七助手", ((GameInfo) list.getItemAtPosition(1)).getName());
        tapLoadMore(list);
        waitFor(() -> rowCount(list) == 32);
        assertEquals("七七助手29", ((GameInfo) list.getItemAtPosition(32)).getName());
        shadowOf(list).performItemClick(2);
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://127.0.0.1:" + sServer.getPort() + "/apk/battery-502.apk", page.getDataString());
    }

    @Test
    public void myActivityOpensTheActivityPage() throws Exception {
        Intent intent = moreRow(2);
        String page = "http://www.gamehub.example/activity/activity.html";
        assertEquals(page, intent.getStringExtra("url"));
        Activity web = Robolectric.buildActivity(GameWebActivity.class, intent).setup().get();
        assertEquals(page, shadowOf((WebView) web.findViewById(R.id.game_wv)).getLastLoadedUrl());
    }
}
