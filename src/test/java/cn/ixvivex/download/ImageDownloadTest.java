/*
 * Checks that opening a game's detail screen fetches its icon and first small screenshot into the
 * cache directory, under names built from a type prefix and the URL. Each fetch is announced
 * through the ACTION_IMAGE_DOWNLOADED broadcast that listen() records, and the shown image comes
 * from the cached file. Reopening the screen submits no new tasks to the shared executor, because
 * the executor's task count stays the same. A fetch the server cannot serve leaves no file and
 * sends no broadcast. Starting Game7 prunes cached images older than a week but keeps the splash
 * picture.
 */
package cn.ixvivex.download;

import static cn.ixvivex.download.DownloadServiceTest.game;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import cn.ixvivex.AppTestBase;
import cn.ixvivex.Game7;
import cn.ixvivex.GameDetailInfoActivity;
import cn.ixvivex.R;
import cn.ixvivex.Utilities;
import cn.ixvivex.model.internal.GameInfo;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 12, item 3: images named by the stand-in's data, fetched once, cached, and the screens told. */
@RunWith(RobolectricTestRunner.class)
public class ImageDownloadTest extends AppTestBase {

    private final Context mApp = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts may be recorded while the test thread reads, so a copy-on-write list is used.
     */
    private final List<String> mBroadcast = new CopyOnWriteArrayList<String>();

    @Before
    public void listen() {
        mApp.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                mBroadcast.add(intent.getStringExtra(ImageDownloadManager.EXTRA_OUT_IMAGE_ID));
            }
        }, new IntentFilter(ImageDownloadManager.ACTION_IMAGE_DOWNLOADED));
    }

    private File cached(String type, String url) {
        // The cache file name is the image id built from the type prefix and the URL, the same id
        // the broadcast carries.
        return new File(mApp.getCacheDir(), Utilities.getImageId(type, url));
    }

    private static void waitForTasks() throws InterruptedException {
        // Unlike the other tests' helper, this one does not idle the main looper afterwards.
        waitFor(() -> ((ThreadPoolExecutor) DownloadTask.sExecutor).getActiveCount() == 0);
    }

    @Test
    public void aDetailsIconAndScreenshotAreFetchedOnceCachedAndShown() throws Exception {
        GameInfo game = game(101);
        File icon = cached("gii_", game.getIconUrl());
        File shot = cached("bscr_", game.getScreenshots_small().get(0));
        GameDetailInfoActivity detail = openDetail(101);
        waitFor(() -> mBroadcast.contains(icon.getName()) && mBroadcast.contains(shot.getName()));
        assertTrue(icon.length() > 0 && shot.length() > 0);
        Bitmap shown = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.iv_gameicon)).getDrawable()).getBitmap();
        // Comparing widths with the decoded cache file shows the view now holds the fetched image
        // rather than its placeholder.
        assertEquals(BitmapFactory.decodeFile(icon.getPath()).getWidth(), shown.getWidth()); // not the 48 px placeholder
        assertEquals(View.GONE, detail.findViewById(R.id.wy_panel).getVisibility());

        waitForTasks();
        // The executor's task count covers every task ever submitted. Equal counts before and
        // after reopening mean the second opening fetched nothing.
        long fetches = ((ThreadPoolExecutor) DownloadTask.sExecutor).getTaskCount();
        GameDetailInfoActivity again = openDetail(101);
        waitForTasks();
        assertEquals(fetches, ((ThreadPoolExecutor) DownloadTask.sExecutor).getTaskCount());
        assertEquals(View.GONE, again.findViewById(R.id.wy_panel).getVisibility());
    }

    @Test
    public void anImageTheServerLacksLeavesNoFileAndNoBroadcast() throws Exception {
        JSONObject seed = sServer.getSeed().getJSONArray("games").getJSONObject(0);
        String icon = seed.getString("icon");
        // The seed is shared with every test through the static server, so the original icon is
        // put back in the finally block.
        seed.put("icon", "gone.png");
        try {
            GameInfo game = game(seed.getInt("id"));
            File shot = cached("bscr_", game.getScreenshots_small().get(0));
            openDetail(seed.getInt("id"));
            // Waiting for the screenshot's broadcast shows the detail screen has loaded and
            // started its fetches. Draining the executor then lets the failed icon fetch finish.
            waitFor(() -> mBroadcast.contains(shot.getName()));
            waitForTasks();
            assertFalse(mBroadcast.contains(Utilities.getImageId("gii_", game.getIconUrl())));
            // Matching on the id as a prefix also catches any partly written file whose name
            // extends that id.
            assertEquals(0, mApp.getCacheDir().list((dir, name) -> name.startsWith(
                    Utilities.getImageId("gii_", game.getIconUrl()))).length);
        } finally {
            seed.put("icon", icon);
        }
    }

    @Test
    public void theAppsStartDropsImagesAWeekOldButTheSplashPicture() throws Exception {
        // Eight days back is 8 × 24 × 3600 × 1000 = 691,200,000 ms, past the one-week limit. The L
        // suffix keeps the subtraction in long arithmetic.
        long old = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L;
        File stale = new File(mApp.getCacheDir(), "gii_stale");
        File splash = new File(mApp.getCacheDir(), "loading.jpg");
        File fresh = new File(mApp.getCacheDir(), "gii_fresh");
        for (File f : new File[] { stale, splash, fresh }) {
            assertTrue(f.createNewFile());
        }
        stale.setLastModified(old);
        splash.setLastModified(old);
        // The pruning happens during Game7's setup, so the files can be checked right after it
        // returns.
        Robolectric.buildActivity(Game7.class).setup();
        assertFalse(stale.exists());
        assertTrue(splash.exists() && fresh.exists());
    }
}
