/*
 * Checks that Today's tiles show only games the seed marks with days_ago 0, and as many of them as
 * exist up to the seven tiles.
 */
package cn.ixvivex;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Game7Test extends AppTestBase {

    /**
     * The seven Today tiles; a tile without a tag shows no game.
     */
    private static final int[] TILES = { R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5,
            R.id.btn_6, R.id.btn_7 };

    @Test
    public void startsOnTodayWithTheSeedsGamesOfToday() throws Exception {
        JSONArray games = sServer.getSeed().getJSONArray("games");
        Set<Object> today = new HashSet<Object>();
        for (int i = 0; i < games.length(); i++) {
            if (games.getJSONObject(i).getInt("days_ago") == 0) {
                today.add(games.getJSONObject(i).getInt("id"));
            }
        }

        Game7 game7 = Robolectric.buildActivity(Game7.class).setup().get();
        final GameTodayActivity tab = (GameTodayActivity) game7.getLocalActivityManager().getCurrentActivity();
        // btn_1 gets its tag once the data has arrived.
        waitFor(() -> tab.findViewById(R.id.btn_1).getTag() != null);
        Set<Object> shown = new HashSet<Object>();
        for (int id : TILES) {
            View tile = tab.findViewById(id);
            if (tile.getTag() != null) {
                shown.add(tile.getTag());
            }
        }
        // With ten games for today, seven tiles fill; with three, three do. Tags are compared as
        // sets, so tile order is not checked.
        assertEquals(today.size() > TILES.length ? TILES.length : today.size(), shown.size());
        assertEquals(true, today.containsAll(shown));
    }
}
