/*
 * Tests the background services and receivers the way the app starts them. run starts Game7, takes
 * the intent Game7 started for the given service, and drives the service with it until it stops
 * itself. runAlone drives a service without that intent. answerWith points the app's API port at a
 * local HttpServer that returns one fixed body for every path, and stopOther shuts that server
 * down after each test. sServer provides the seed data the tests compare against and records the
 * app lists posted to it.
 */
package cn.ixvivex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Issue 12, item 4: the background services and receivers, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends AppTestBase {

    /**
     * JUnit creates a new instance for each test, so these are fresh per test.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final NotificationManager mNm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Starts Game7 and returns the intents of the services that got started. */
    private List<Intent> startGame7() {
        Robolectric.buildActivity(Game7.class).setup();
        return startedServices();
    }

    private List<Intent> startedServices() {
        // Idles the main looper so queued work that starts services has run before the list is
        // drained.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<Intent>();
        // getNextStartedService removes each intent it returns. Draining the list means a later
        // call sees only services started since then.
        for (Intent i; (i = shadowOf(mApp).getNextStartedService()) != null; ) {
            started.add(i);
        }
        return started;
    }

    private static Set<String> classes(List<Intent> intents) {
        Set<String> names = new HashSet<String>();
        for (Intent i : intents) {
            // Short class names are relative to the package, such as ".PushMessageService".
            names.add(i.getComponent().getShortClassName());
        }
        return names;
    }

    /** Runs the service Game7's start asked for, as the system does, until it stops itself. */
    private <T extends Service> void run(Class<T> cls) throws Exception {
        Intent intent = null;
        // Keeps the last matching intent. If Game7 started no such service, intent stays null and
        // the service gets a null intent.
        for (Intent i : startGame7()) {
            if (i.getComponent().getClassName().equals(cls.getName())) {
                intent = i;
            }
        }
        // Calls onStartCommand with flags 0 and start id 1, as a first start would.
        ServiceController<T> service = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    private HttpServer mOther;

    /** Points the app at a server answering every path with the body: replies the stand-in never gives. */
    private void answerWith(String body) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        mOther = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mOther.createContext("/", x -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, not the character count, because the
            // bodies contain Chinese text.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        mOther.start();
        // The app reads its API port from this system property, so every request goes to this
        // server.
        System.setProperty("game7.api.port", String.valueOf(mOther.getAddress().getPort()));
    }

    @After
    public void stopOther() {
        if (mOther != null) {
            mOther.stop(0);
        }
    }

    /** Starts the service alone, as the system does, and waits until it stops itself. */
    private <T extends Service> void runAlone(Class<T> cls) throws Exception {
        ServiceController<T> service = Robolectric.buildService(cls).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void theServicesStopOnAReplyThatIsNotJson() throws Exception {
        // Both services must stop themselves even when the reply is not JSON. Otherwise the wait
        // in runAlone is never satisfied.
        answerWith("<html>busy</html>");
        runAlone(PushMessageService.class);
        runAlone(GetLoadingImageService.class);
    }

    @Test
    public void anAnnouncementWithoutAnIconShowsOnce() throws Exception {
        // An announcement with an empty icon must still be shown. cancelAll clears it, so the
        // second null means the service chose not to post it again.
        answerWith("[{\"push_date\":5,\"title\":\"新游\",\"message\":\"快来看看\",\"icon\":\"\"}]");
        runAlone(PushMessageService.class);
        assertNotNull(pushShown());
        mNm.cancelAll();
        runAlone(PushMessageService.class);
        assertNull(pushShown());
    }

    private static byte[] get(String path) throws Exception {
        // Reads the file straight from the server, to compare its bytes with what the service
        // saved.
        try (InputStream in = new URL("http://127.0.0.1:" + sServer.getPort() + path).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void game7sStartAndTheBootStartTheThreeServices() throws Exception {
        Set<String> three = new HashSet<String>(Arrays.asList(".GetLoadingImageService", ".PushMessageService",
                ".PostAppListService"));
        // containsAll allows Game7 to start other services too, but the boot broadcast must start
        // exactly these three.
        assertTrue(classes(startGame7()).containsAll(three));
        // startGame7 already drained the started list, so the next read holds only what the boot
        // broadcast started.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(three, classes(startedServices()));
    }

    @Test
    public void theLoadingPictureIsSavedOnceForTheNextStartsSplash() throws Exception {
        run(GetLoadingImageService.class);
        File saved = new File(mApp.getCacheDir(), Global.LOADINGFILE);
        assertArrayEquals(get("/images/loading.png"), Files.readAllBytes(saved.toPath()));
        // Stamps the file with a marker time of 1000. It still reads 1000 after the second run,
        // which shows the saved file was not written again.
        assertTrue(saved.setLastModified(1000));
        run(GetLoadingImageService.class);
        assertEquals(1000, saved.lastModified());

        Game7 next = Robolectric.buildActivity(Game7.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View splash = next.findViewById(R.id.iv_loadingimage);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // The splash must show the saved file: its bitmap width must equal the served picture's
        // width of 240.
        assertEquals(240, ((BitmapDrawable) splash.getBackground()).getBitmap().getWidth());
    }

    @Test
    public void aLoadingPictureTheServerLacksIsNotSaved() throws Exception {
        // The seed is shared across tests, so the finally block restores the image name even if
        // the run fails.
        JSONObject loading = sServer.getSeed().getJSONObject("loading");
        loading.put("image", "missing.png");
        try {
            run(GetLoadingImageService.class);
        } finally {
            loading.put("image", "loading.png");
        }
        assertFalse(new File(mApp.getCacheDir(), Global.LOADINGFILE).exists());
    }

    private String[] pushShown() {
        android.app.Notification n = shadowOf(mNm).getNotification(PushMessageService.NOTIFICATION_ID);
        if (n == null) {
            return null;
        }
        // Inflates the notification's RemoteViews to read its title and text. Every call also
        // asserts that tapping it opens Game7.
        View v = n.contentView.apply(mApp, null);
        assertEquals(Game7.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        return new String[] { ((TextView) v.findViewById(R.id.title)).getText().toString(),
                ((TextView) v.findViewById(R.id.text)).getText().toString() };
    }

    @Test
    public void thePushAnnouncementShowsOnceAndOpensGame7() throws Exception {
        JSONObject push = sServer.getSeed().getJSONObject("push");
        run(PushMessageService.class);
        assertArrayEquals(new String[] { push.getString("title"), push.getString("message") }, pushShown());
        mNm.cancelAll();
        run(PushMessageService.class);
        assertNull(pushShown());
    }

    /** What the stand-in was sent last: added and removed packages. */
    private Set<String>[] lastAppList() throws Exception {
        List<Map<String, String>> posts = sServer.getAppLists();
        // The last post's "apps" field is a JSON object. Its "addapps" and "delapps" arrays hold
        // objects with a "package" name.
        JSONObject apps = new JSONObject(posts.get(posts.size() - 1).get("apps"));
        @SuppressWarnings("unchecked")
        Set<String>[] both = new Set[] { new HashSet<String>(), new HashSet<String>() };
        for (int k = 0; k < 2; k++) {
            JSONArray list = apps.getJSONArray(k == 0 ? "addapps" : "delapps");
            for (int i = 0; i < list.length(); i++) {
                both[k].add(list.getJSONObject(i).getString("package"));
            }
        }
        return both;
    }

    @Test
    public void theInstalledAppListIsSentOnceThenOnlyChanges() throws Exception {
        shadowOf(mApp.getPackageManager()).addPackage("com.example.blockpop");
        shadowOf(mApp.getPackageManager()).addPackage("com.example.speedcar");
        run(PostAppListService.class);
        // The first post lists installed packages as added, so containsAll tolerates packages
        // beyond the two added here. Nothing is removed yet.
        assertTrue(lastAppList()[0].containsAll(Arrays.asList("com.example.blockpop", "com.example.speedcar")));
        assertEquals(new HashSet<String>(), lastAppList()[1]);

        run(PostAppListService.class);
        // A run with no package changes must post an empty added list.
        assertEquals(new HashSet<String>(), lastAppList()[0]);
        shadowOf(mApp.getPackageManager()).removePackage("com.example.speedcar");
        shadowOf(mApp.getPackageManager()).addPackage("com.example.sudoku");
        run(PostAppListService.class);
        // After one removal and one addition, only that difference is sent.
        assertEquals(new HashSet<String>(Arrays.asList("com.example.sudoku")), lastAppList()[0]);
        assertEquals(new HashSet<String>(Arrays.asList("com.example.speedcar")), lastAppList()[1]);
    }

    /** Sends a connection change and waits until UpdateReceiver's fetch, off the main thread, is done. */
    private void connectionChanged() throws Exception {
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits until no live thread has a class nested in UpdateReceiver, which marks the fetch
        // as finished.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getEnclosingClass() == UpdateReceiver.class));
    }

    @Test
    public void updateReceiverShowsTheAnnouncementWhenTheConnectionChanges() throws Exception {
        JSONObject push = sServer.getSeed().getJSONObject("push");
        connectionChanged();
        // UpdateReceiver posts under the id R.layout.game7 and builds a standard notification, so
        // title and text are read from the extras, not from a content view.
        android.app.Notification n = shadowOf(mNm).getNotification(R.layout.game7);
        assertEquals(push.getString("title"), n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertEquals(push.getString("message"), n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        assertEquals(Game7.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        Robolectric.buildActivity(Game7.class).setup(); // Game7 clears it
        assertNull(shadowOf(mNm).getNotification(R.layout.game7));
        // Once Game7 has cleared the announcement, a later connection change must not post it
        // again.
        connectionChanged();
        assertNull(shadowOf(mNm).getNotification(R.layout.game7));
    }
}
