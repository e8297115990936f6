/*
 * Covers favourites end to end: games are favourited from their detail or written straight into
 * the DBHelperUtil database. The favourites screen is then opened from the More tab's row at
 * position 1. openFavourites builds that activity from the intent the row records, and rowAction
 * expands a row before tapping one of its two actions. Rows are counted with rowCount and read by
 * position, with game rows starting at position 1.
 */
package cn.ixvivex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvivex.download.DBHelperUtil;
import cn.ixvivex.download.FileInfo;
import cn.ixvivex.model.internal.GameInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Item 4: favourites, from a game's detail to More → favourites. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteTest extends AppTestBase {

    /**
     * More becomes the current local activity once its tab button is clicked; row 1 of lv_more
     * starts the favourites screen.
     */
    private static Activity openFavourites() {
        Game7 game7 = Robolectric.buildActivity(Game7.class).setup().get();
        game7.findViewById(R.id.btn_more).performClick();
        Activity more = game7.getLocalActivityManager().getCurrentActivity();
        shadowOf((ListView) more.findViewById(R.id.lv_more)).performItemClick(1);
        return Robolectric.buildActivity(GameFavoriteActivity.class, nextStarted()).setup().get();
    }

    private static String name(ListView list, int position) {
        return ((GameInfo) list.getItemAtPosition(position)).getName();
    }

    /** Taps the row open and then one of its two actions. */
    private static void rowAction(ListView list, int position, int action) throws Exception {
        // A row's action views can be used only after its layout_moreinfo has become visible
        // following the click.
        shadowOf(list).performItemClick(position);
        waitFor(() -> list.getChildAt(position).findViewById(R.id.layout_moreinfo).getVisibility() == View.VISIBLE);
        list.getChildAt(position).findViewById(action).performClick();
    }

    @Test
    public void gamesFavouritedInTheirDetailShowAndARowOpensItsDetailOrGoes() throws Exception {
        // Favourited in the order 101 then 104, and the list shows them in that order at positions
        // 1 and 2.
        openDetail(101).findViewById(R.id.btn_left).performClick();
        openDetail(104).findViewById(R.id.btn_left).performClick();
        Activity favourites = openFavourites();
        final ListView list = (ListView) favourites.findViewById(R.id.xListView);
        waitFor(() -> rowCount(list) == 2);
        assertEquals("方块消消乐", name(list, 1));
        assertEquals("暗影忍者", name(list, 2));
        TextView none = (TextView) favourites.findViewById(R.id.tv_favor_nogame);
        assertEquals(View.GONE, none.getVisibility());

        // The right action opens the row's detail, here game 104.
        rowAction(list, 2, R.id.iv_moreinfo_right);
        assertEquals(104, nextStarted().getIntExtra("game_id", 0));
        // The left action removes the favourite; the remaining game moves up to position 1.
        rowAction(list, 1, R.id.iv_moreinfo_left);
        waitFor(() -> rowCount(list) == 1);
        assertEquals("暗影忍者", name(list, 1));
        rowAction(list, 1, R.id.iv_moreinfo_left);
        waitFor(() -> rowCount(list) == 0);
        // With no rows left, the empty label shows and the database holds no favourites.
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals(0, new DBHelperUtil(favourites).getGameFavoriteList().size());
    }

    @Test
    public void moreThanAHundredFavouritesLoadPageByPage() throws Exception {
        DBHelperUtil db = new DBHelperUtil(RuntimeEnvironment.getApplication());
        // 130 favourites are written directly; the list loads 100 first and then pages of 25,
        // giving 100, 125 and then 130 rows.
        for (int i = 1; i <= 130; i++) {
            db.addGameFavorite(new FileInfo(i, "游戏" + i, "http://127.0.0.1:1/apk/" + i + ".apk", "", "", "", 0, 0, 6, "p" + i));
        }
        final ListView list = (ListView) openFavourites().findViewById(R.id.xListView);
        waitFor(() -> rowCount(list) == 100);
        tapLoadMore(list);
        waitFor(() -> rowCount(list) == 125);
        // Position 101 is the first row of the second page, the 101st game.
        assertEquals("游戏101", name(list, 101));
        tapLoadMore(list);
        waitFor(() -> rowCount(list) == 130);
    }
}
