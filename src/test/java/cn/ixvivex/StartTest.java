/*
 * Tests what happens as Game7 starts and on its top-level controls. It covers the splash drawn
 * from the cached loading picture, which hides after about three seconds or on a tap. It also
 * covers the launcher shortcut broadcast sent only on the first start, back pressed twice to exit,
 * and the options menu items.
 */
package cn.ixvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import cn.ixvivex.download.DownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void splashShowsTheSavedPictureForThreeSecondsOrUntilTapped() throws Exception {
        File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), Global.LOADINGFILE);
        // Copies the served picture, by a path relative to the working directory, into the cache
        // file Game7 reads, before the activity is built.
        Files.copy(Paths.get("stubs/server/images/loading.png"), saved.toPath());
        long start = System.currentTimeMillis();
        Game7 game7 = Robolectric.buildActivity(Game7.class).setup().get();
        final View splash = game7.findViewById(R.id.iv_loadingimage);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertTrue(splash.getBackground() instanceof BitmapDrawable);
        waitFor(() -> splash.getVisibility() == View.GONE);
        // Requires at least 2900 ms, leaving slack below three seconds for timer granularity.
        assertTrue(System.currentTimeMillis() - start >= 2900);

        // The cached file is still there, so a second start shows the splash again. This time it
        // must hide once the tap's posted work runs on the idled main looper.
        View again = Robolectric.buildActivity(Game7.class).setup().get().findViewById(R.id.iv_loadingimage);
        assertEquals(View.VISIBLE, again.getVisibility());
        again.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, again.getVisibility());
    }

    @Test
    public void firstStartAddsTheShortcutOnce() {
        // Starts Game7 twice. Exactly one shortcut broadcast shows that the first start is
        // remembered.
        Robolectric.buildActivity(Game7.class).setup();
        Robolectric.buildActivity(Game7.class).setup();
        Intent shortcut = null;
        int count = 0;
        // Scans every broadcast sent so far and counts only the shortcut action.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                shortcut = i;
                count++;
            }
        }
        assertEquals(1, count);
        assertEquals("游戏7", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Game7.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void backTwiceInARowExits() {
        Game7 game7 = Robolectric.buildActivity(Game7.class).setup().get();
        // One back press must only warn with a toast, not finish.
        pressBack(game7);
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        assertFalse(game7.isFinishing());
        // Any other key starts the count again.
        game7.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        pressBack(game7);
        assertFalse(game7.isFinishing());
        pressBack(game7);
        assertTrue(game7.isFinishing());
    }

    private static void pressBack(Game7 game7) {
        // Sends a full press, down then up, as a real key does.
        game7.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game7.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void optionsMenuOpensDownloadsAndFeedbackAndExits() {
        Game7 game7 = Robolectric.buildActivity(Game7.class).setup().get();
        // Calls create and then prepare on a RoboMenu, in the order the framework uses, so the
        // menu holds its items before selection.
        Menu menu = new RoboMenu(game7);
        game7.onCreateOptionsMenu(menu);
        game7.onPrepareOptionsMenu(menu);
        assertEquals("下载管理", menu.getItem(0).getTitle().toString());
        game7.onOptionsItemSelected(menu.getItem(0));
        // getNextStartedActivity consumes the intent, so the feedback check reads only the next
        // one.
        assertEquals(DownloadManager.class.getName(), shadowOf(game7).getNextStartedActivity().getComponent().getClassName());
        game7.onOptionsItemSelected(menu.getItem(1));
        assertEquals(GameFeedbackActivity.class.getName(), shadowOf(game7).getNextStartedActivity().getComponent().getClassName());
        assertFalse(game7.isFinishing());
        // The third item must finish Game7.
        game7.onOptionsItemSelected(menu.getItem(2));
        assertTrue(game7.isFinishing());
    }
}
