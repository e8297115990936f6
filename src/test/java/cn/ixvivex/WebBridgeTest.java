/*
 * Tests the bridge through which the page in GameWebActivity's web view calls the app. Each ajax
 * call takes a path, a method, form-encoded params and a tag, and its answer returns to the page
 * as a javascript: URL carrying that tag and a status. Some paths are handled in the app (toasts,
 * dialogs, installed packages, detail and gallery screens, downloads); any other path is sent to
 * the test server. lastUrl reads the web view's last loaded URL, which is where each answer shows
 * up, and openPage builds the page screen the way a web banner opens it.
 */
package cn.ixvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import cn.ixvivex.download.DBHelperUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import org.tfdroid.screen.ScrollScreen;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest extends AppTestBase {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Encodes values for the params string; UTF-8 keeps non-ASCII text intact when it is decoded.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private String server() {
        return "http://127.0.0.1:" + sServer.getPort();
    }

    /** The stand-in's activity page, as a web banner opens it. */
    private GameWebActivity openPage() {
        Global.init(mApp);
        // Full setup runs the whole start-up lifecycle, unlike the create-only build in the last
        // test.
        return Robolectric.buildActivity(GameWebActivity.class,
                new Intent(mApp, GameWebActivity.class).putExtra("url", server() + "/activity/holiday.html")).setup().get();
    }

    /**
     * Answers are loaded into the web view as javascript: URLs, so this is the latest answer, or
     * the page URL if no answer has come yet.
     */
    private static String lastUrl(GameWebActivity web) {
        return shadowOf((WebView) web.findViewById(R.id.game_wv)).getLastLoadedUrl();
    }

    /** Job: Today's web banner opens the web page on its URL. */
    @Test
    public void webBannerOpensItsPage() throws Exception {
        Game7 game7 = Robolectric.buildActivity(Game7.class).setup().get();
        Activity today = game7.getLocalActivityManager().getCurrentActivity();
        ScrollScreen banner = today.findViewById(R.id.scroll_screen_ad);
        waitFor(() -> banner.getChildCount() == 3);
        // snapToScreen(2) moves to the web banner, and the DOWN/UP pair 50 ms apart then taps it.
        banner.snapToScreen(2);
        long t = SystemClock.uptimeMillis();
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent intent = shadowOf(today).getNextStartedActivity();
        assertEquals(GameWebActivity.class.getName(), intent.getComponent().getClassName());
        GameWebActivity web = Robolectric.buildActivity(GameWebActivity.class, intent).setup().get();
        assertEquals(server() + "/activity/holiday.html", lastUrl(web));
    }

    /** /showinfo and /showerror toast their message; /showdialog answers the page's tag on OK; /hasapp answers per package. */
    @Test
    public void messagesToastAndCommandsAnswerThePage() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.blockpop";
        // Installing the package in the shadow package manager lets /hasapp find it.
        shadowOf(mApp.getPackageManager()).installPackage(installed);
        GameWebActivity web = openPage();
        web.ajax("/showinfo", "GET", "msg=" + enc("报名成功"), "i1");
        assertEquals("报名成功", ShadowToast.getTextOfLatestToast());
        web.ajax("/showerror", "GET", "msg=" + enc("活动已结束"), "e1");
        assertEquals("活动已结束", ShadowToast.getTextOfLatestToast());

        web.ajax("/showdialog", "GET", "title=" + enc("抽奖") + "&message=" + enc("确定参加？") + "&btn_ok=" + enc("参加")
                + "&btn_cancel=" + enc("算了"), "d1");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("确定参加？", shadowOf(dialog).getMessage().toString());
        assertEquals("算了", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // On OK, the page gets the dialog's tag, status 200 and an empty body. The main looper is
        // run before the check so that the posted answer has been loaded.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:wigame_response('d1',200,'')", lastUrl(web));

        // The answer gives true or false for each package, in the order asked: false for the first
        // package, true for the installed one.
        web.ajax("/hasapp", "GET", "packages=com.example.none,com.example.blockpop", "h1");
        assertEquals("javascript:wigame_response('h1',200,'false,true')", lastUrl(web));
    }

    /** /gameDetail opens the game's detail (nothing without a game id); /imagegallary opens the gallery on the given picture. */
    @Test
    public void commandsOpenTheDetailAndTheGallery() throws Exception {
        GameWebActivity web = openPage();
        // An empty gameId starts no screen.
        web.ajax("/gameDetail", "GET", "gameId=", "g0");
        assertNull(shadowOf(web).getNextStartedActivity());
        web.ajax("/gameDetail", "GET", "gameId=101", "g1");
        Intent intent = shadowOf(web).getNextStartedActivity();
        assertEquals(GameDetailInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(101, intent.getIntExtra("game_id", 0));

        String a = server() + "/images/shot_a.png";
        String b = server() + "/images/shot_b.png";
        // The image URLs are joined with ; into one value, and index 1 makes the second picture
        // the start.
        web.ajax("/imagegallary", "GET", "images=" + enc(a + ";" + b) + "&index=1", "p1");
        intent = shadowOf(web).getNextStartedActivity();
        List<String> urls = new ArrayList<String>();
        // The cast is unchecked. Each Screenshot's big image URL must match the URLs passed, in
        // the same order.
        for (Screenshot s : (ArrayList<Screenshot>) intent.getSerializableExtra("screenshots")) {
            urls.add(s.getBigImageUrl());
        }
        assertEquals(List.of(a, b), urls);
        assertEquals(1, intent.getIntExtra("start", 0));
    }

    /** /download starts the download; /downloadStatus answers each game's state, running then done. */
    @Test
    public void downloadStartsAndStatusAnswers() throws Exception {
        GameWebActivity web = openPage();
        String url = server() + "/apk/citycar-112.apk";
        web.ajax("/download", "GET", "url=" + enc(url) + "&name=" + enc("城市赛车") + "&id=112&iconUrl=&size=20"
                + "&category=" + enc("赛车") + "&package=com.example.citycar", "x1");
        DBHelperUtil db = new DBHelperUtil(mApp);
        // The record exists at once, with state 0.
        assertEquals(0, db.getInfo(url).getState());
        // The status answer has one digit per id, in the order asked: 0 for 112, running, and 6
        // for 111, which has no download. Its format, with double quotes and spaces, differs from
        // the other answers.
        web.ajax("/downloadStatus", "GET", "gameIds=112;111", "s1");
        assertEquals("javascript:wigame_response(\"s1\", 200, 06);", lastUrl(web));
        waitFor(() -> db.getInfo(url).getState() == 1);
        // Once the record reaches state 1, the digit for 112 becomes 1.
        web.ajax("/downloadStatus", "GET", "gameIds=112;111", "s2");
        assertEquals("javascript:wigame_response(\"s2\", 200, 16);", lastUrl(web));
    }

    /** Any other path goes to the server; its answer, or its failure, reaches the page under the page's tag. */
    @Test
    public void otherPathsAnswerThePageFromTheServer() throws Exception {
        GameWebActivity web = openPage();
        // Lower-case methods are accepted, and the server's reply body, a JSON array, is passed on
        // with status 200.
        web.ajax("/game/category", "get", "nocache=true", "c1");
        waitFor(() -> String.valueOf(lastUrl(web)).startsWith("javascript:wigame_response('c1',200,[{"));
        assertEquals(true, lastUrl(web).contains("\"name\":\"益智\""));
        // An unknown path passes on the server's 404 and its message.
        web.ajax("/no/such", "post", "a=1", "c2");
        waitFor(() -> lastUrl(web).startsWith("javascript:wigame_response('c2'"));
        assertEquals("javascript:wigame_response('c2',404,'unknown api /no/such')", lastUrl(web));
        // A path containing a space gives status 500 with an empty body.
        web.ajax("/game/a b", "get", "a=1", "c3");
        waitFor(() -> lastUrl(web).startsWith("javascript:wigame_response('c3'"));
        assertEquals("javascript:wigame_response('c3',500,'')", lastUrl(web));
    }

    /** A call without params goes to the server all the same. */
    @Test
    public void aCallWithoutParamsAnswersThePage() throws Exception {
        GameWebActivity web = openPage();
        web.ajax("/game/category", "get", null, "c0");
        waitFor(() -> String.valueOf(lastUrl(web)).startsWith("javascript:wigame_response('c0',200,[{"));
    }

    /** /hasapp, called on the bridge's own thread, gives its answer to the page on the UI thread. */
    @Test
    public void aCommandOnTheBridgeThreadAnswersOnTheUiThread() throws Exception {
        GameWebActivity web = openPage();
        // ajax runs on a plain thread here, as the bridge's calls would, and the test waits for it
        // to end.
        Thread bridge = new Thread(() -> web.ajax("/hasapp", "GET", "packages=com.example.none", "h2"));
        bridge.start();
        bridge.join();
        // After the thread ends, the web view still shows the page: the answer is queued on the
        // main looper and loads only once that looper runs.
        assertEquals(server() + "/activity/holiday.html", lastUrl(web));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:wigame_response('h2',200,'false')", lastUrl(web));
    }

    /** /downloadStatus asked before the download service is bound answers "not downloaded" (6). */
    @Test
    public void downloadStatusBeforeTheServiceIsBoundAnswersNotDownloaded() throws Exception {
        Global.init(mApp);
        // Only create runs, so the later steps of the start-up lifecycle never happen.
        GameWebActivity web = Robolectric.buildActivity(GameWebActivity.class,
                new Intent(mApp, GameWebActivity.class).putExtra("url", server() + "/activity/holiday.html")).create().get();
        web.ajax("/downloadStatus", "GET", "gameIds=112", "s0");
        // The single id gets the digit 6, not downloaded.
        assertEquals("javascript:wigame_response(\"s0\", 200, 6);", lastUrl(web));
    }
}
