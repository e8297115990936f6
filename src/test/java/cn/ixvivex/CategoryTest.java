/*
 * Tests the category screen opened from Game7. The category buttons come from the server, and the
 * grid shows games three to a row. Picking a category shows its games and sends a record, tapping
 * a game opens its detail, and paging loads the rest. A first category with no games is shown
 * empty. The @Before marks category data in DataCache as out of date and clears its map, so each
 * test fetches from the server instead of reusing an earlier test's data.
 */
package cn.ixvivex;

import static cn.ixvivex.TodayTest.loadMoreButton;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvivex.util.DataCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest extends AppTestBase {

    /**
     * The three name views of a grid row, one for each cell.
     */
    private static final int[] NAMES = { R.id.tv_gamename_1, R.id.tv_gamename_2, R.id.tv_gamename_3 };

    @Before
    public void firstStartOfTheDay() {
        DataCache.setCategoryOutOfDate();
        DataCache.sGameCategoryMap.clear();
        // Categories 1 to 4 are the seed's four; the third test marks its added category 5 the
        // same way.
        for (int id = 1; id <= 4; id++) {
            DataCache.setCategoryItemOutOfDate(id);
        }
    }

    private static GameCategoryActivity openCategories() throws Exception {
        Game7 game7 = Robolectric.buildActivity(Game7.class).setup().get();
        game7.findViewById(R.id.btn_category).performClick();
        // The category screen runs as a local activity inside Game7, so it is taken from the
        // LocalActivityManager, not from a started intent.
        final GameCategoryActivity categories = (GameCategoryActivity) game7.getLocalActivityManager().getCurrentActivity();
        final ListView grid = categories.findViewById(R.id.xListView);
        waitFor(() -> rowCount(grid) > 0);
        return categories;
    }

    /** The names in the grid, three a row. */
    private static List<String> games(ListView grid) {
        List<String> names = new ArrayList<String>();
        // Starting at 1 skips the header; stopping at rowCount leaves out the footer.
        for (int i = 1; i <= rowCount(grid); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            for (int id : NAMES) {
                TextView name = row.findViewById(id);
                // A short last row hides its unused cells; five games give rows of three and two,
                // with one hidden name.
                if (name.getVisibility() == View.VISIBLE) {
                    names.add(name.getText().toString());
                }
            }
        }
        return names;
    }

    @Test
    public void categoriesShowPickingOneShowsItsGamesAndAGameOpens() throws Exception {
        GameCategoryActivity categories = openCategories();
        ViewGroup left = categories.findViewById(R.id.layout_left);
        List<String> buttons = new ArrayList<String>();
        // The left column holds other views besides buttons, so only Buttons are counted.
        for (int i = 0; i < left.getChildCount(); i++) {
            if (left.getChildAt(i) instanceof Button) {
                buttons.add(((Button) left.getChildAt(i)).getText().toString());
            }
        }
        assertEquals(Arrays.asList("益智", "赛车", "动作", "棋牌"), buttons);
        final ListView grid = categories.findViewById(R.id.xListView);
        assertEquals(Arrays.asList("方块消消...", "数独大师", "泡泡龙", "宝石迷阵", "连连看"), games(grid));

        // seen marks the records kept so far, so recorded checks only what the click below sends.
        int seen = sServer.getRecords().size();
        // Index 2 is the second category's button; the third test's ten children for five
        // categories show two children per category.
        left.getChildAt(2).performClick();
        waitFor(() -> games(grid).equals(Arrays.asList("极速飞车", "山地越野", "狂野摩托", "城市赛车")));
        waitFor(() -> recorded(seen, "category_id", "2", "path", "/record/game/event"));

        // Position 2 is the second row, so its first icon is the category's fourth game, expected
        // to be id 112.
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.iv_gameicon_1).performClick();
        Intent detail = shadowOf(categories).getNextStartedActivity();
        assertEquals(GameDetailInfoActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(112, detail.getIntExtra("game_id", 0));
        waitFor(() -> recorded(seen, "from", "category", "game_id", "112"));
    }

    @Test
    public void moreGamesOfACategoryLoadUntilAllAreHeld() throws Exception {
        // 31 copies of the seed's first game plus the category's five make 36, more than the first
        // page's 30.
        addCopies("games", 31);
        final ListView grid = openCategories().findViewById(R.id.xListView);
        assertEquals(30, games(grid).size());
        tapLoadMore(grid);
        waitFor(() -> games(grid).size() == 36);
        // Once all 36 are held, the load-more button hides.
        assertEquals(View.GONE, loadMoreButton(grid).getVisibility());
    }

    @Test
    public void aFirstCategoryWithNoGamesShowsNoneAndTheNextShowsItsGames() throws Exception {
        DataCache.setCategoryItemOutOfDate(5);
        JSONArray categories = sServer.getSeed().getJSONArray("categories");
        try {
            // The array is replaced by one holding only category 5, then the old entries are
            // appended, so the new category comes first; finally puts the original back.
            sServer.getSeed().put("categories", new JSONArray("[{\"id\": 5, \"name\": \"新品\"}]"));
            for (int i = 0; i < categories.length(); i++) {
                sServer.getSeed().getJSONArray("categories").put(categories.get(i));
            }
            Game7 game7 = Robolectric.buildActivity(Game7.class).setup().get();
            game7.findViewById(R.id.btn_category).performClick();
            GameCategoryActivity shown = (GameCategoryActivity) game7.getLocalActivityManager().getCurrentActivity();
            final ListView grid = shown.findViewById(R.id.xListView);
            final ViewGroup left = shown.findViewById(R.id.layout_left);
            // An empty category gives no row to wait for, so the test waits for all ten children,
            // a visible grid and a hidden loading view.
            waitFor(() -> left.getChildCount() == 10 && grid.getVisibility() == View.VISIBLE
                    && shown.findViewById(R.id.layout_loadingCategory).getVisibility() == View.GONE);
            assertEquals(0, rowCount(grid));
            assertEquals(View.GONE, loadMoreButton(grid).getVisibility());
            left.getChildAt(2).performClick();
            // The second button is now the seed's former first category.
            waitFor(() -> games(grid).equals(Arrays.asList("方块消消...", "数独大师", "泡泡龙", "宝石迷阵", "连连看")));
        } finally {
            sServer.getSeed().put("categories", categories);
        }
    }
}
