/*
 * Tests the search tab hosted inside Game7. It covers the hot-tag grid leading to a tag's paged
 * game list, suggestions while typing, saved search history, results that page, and the no-result
 * view with recommendations. openSearchTab must run first in each test, because it sets mTab and
 * mBox, which the rest of the test reads. Tests that call addCopies("games", 30) grow the data
 * past a first page of 25 rows, so a load-more tap has something to fetch.
 */
package cn.ixvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvivex.model.internal.GameInfo;
import cn.ixvivex.util.DataCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestBase {

    /**
     * Both fields are null until openSearchTab runs and are replaced on every call.
     */
    private Activity mTab;
    private AutoCompleteTextView mBox;

    private void openSearchTab() {
        Game7 game7 = Robolectric.buildActivity(Game7.class).setup().get();
        game7.findViewById(R.id.btn_search).performClick();
        // The tab is a child activity run by Game7's LocalActivityManager rather than started by
        // an intent, so it is read from the manager after the click.
        mTab = game7.getLocalActivityManager().getCurrentActivity();
        mBox = (AutoCompleteTextView) mTab.findViewById(R.id.autotv_search);
    }

    /** Opens the game of the list's last row and checks that its detail is what starts. */
    private static void openLast(ListView list) {
        // The last row sits at the position equal to rowCount, the same index the tag test reads
        // with getItemAtPosition(37) for 37 rows, so item positions here start at 1.
        shadowOf(list).performItemClick(rowCount(list));
        Intent detail = nextStarted();
        assertEquals(GameDetailInfoActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent must carry the clicked row's game id in the "game_id" extra. Reading
        // it with a default of 0 makes a missing extra fail the comparison.
        assertEquals(((GameInfo) list.getItemAtPosition(rowCount(list))).getGameId(), detail.getIntExtra("game_id", 0));
    }

    @Test
    public void aHotTagOpensItsGamesWhichLoadMoreAndOpenADetail() throws Exception {
        addCopies("games", 30); // tag 3 (休闲) then has 37 games
        openSearchTab();
        final ListView grid = (ListView) mTab.findViewById(R.id.xListView);
        // Hot tags arrive as one grid row holding several tag buttons. The row is built straight
        // from the adapter at position 1 so its buttons can be inspected and clicked.
        waitFor(() -> rowCount(grid) == 1);
        View row = grid.getAdapter().getView(1, null, grid);
        assertEquals("经典", row.findViewById(R.id.btn_4).getContentDescription());
        row.findViewById(R.id.btn_1).performClick();

        Activity tag = Robolectric.buildActivity(GameTagActivity.class, nextStarted()).setup().get();
        assertEquals("休闲", ((TextView) tag.findViewById(R.id.tv_title)).getText().toString());
        final ListView list = (ListView) tag.findViewById(R.id.xListView);
        // The first page holds 25 games. One load-more tap must add the remaining 12, bringing the
        // list to 37.
        waitFor(() -> rowCount(list) == 25);
        tapLoadMore(list);
        waitFor(() -> rowCount(list) == 37);
        assertEquals("五子棋", ((GameInfo) list.getItemAtPosition(37)).getName());
        openLast(list);
    }

    @Test
    public void aGamesIconComingLateStaysOffARowShowingAnotherGame() throws Exception {
        addCopies("games", 30);
        // Gives 17 games icons of their own. The late-icon check is then shared with MoreTest, run
        // on this tag list's iv_gameicon views.
        MoreTest.ownIcons("games", 17);
        openSearchTab();
        final ListView grid = (ListView) mTab.findViewById(R.id.xListView);
        waitFor(() -> rowCount(grid) == 1);
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.btn_1).performClick();
        Activity tag = Robolectric.buildActivity(GameTagActivity.class, nextStarted()).setup().get();
        final ListView list = (ListView) tag.findViewById(R.id.xListView);
        waitFor(() -> rowCount(list) == 25);
        MoreTest.aLateIconStaysOffARowBoundAgain(list, R.id.iv_gameicon);
    }

    @Test
    public void afterTheTagsFailedATapOnTheImageLoadsThemAndTypingStillSuggests() throws Exception {
        // Marks the cached tags stale so the tab must fetch them. Pointing the API port at 1 makes
        // that fetch fail, which should show the retry image.
        DataCache.setTagsOutOfDate();
        System.setProperty("game7.api.port", "1");
        openSearchTab();
        final ImageView retry = (ImageView) mTab.findViewById(R.id.iv_nonetwork);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        // Restores the real server's port before the tap, so the retry's fetch succeeds and fills
        // the grid.
        System.setProperty("game7.api.port", String.valueOf(sServer.getPort()));
        retry.performClick();
        final ListView grid = (ListView) mTab.findViewById(R.id.xListView);
        waitFor(() -> rowCount(grid) == 1);
        // Suggestions must still work after the failed first load.
        mBox.setText("方块");
        waitFor(() -> mBox.isPopupShowing());
    }

    @Test
    public void typingSuggestsNamesAndSearchSavesTheWordAndOpensResultsThatLoadMore() throws Exception {
        addCopies("games", 30); // 31 names with 方块
        openSearchTab();
        mBox.setText("方块");
        // All 31 names match, but the suggestion list must hold exactly 10, so suggestions are
        // capped.
        waitFor(() -> mBox.isPopupShowing() && mBox.getAdapter().getCount() == 10);
        assertEquals("方块消消乐", mBox.getAdapter().getItem(0));
        mTab.findViewById(R.id.btn_search).performClick();
        // The word is saved to history when search is clicked, before the results screen is built.
        assertEquals("方块", PrefManager.getSearchHistory(mTab));

        Activity results = Robolectric.buildActivity(GameSearchActivity.class, nextStarted()).setup().get();
        assertEquals("方块", ((TextView) results.findViewById(R.id.tv_title)).getText().toString());
        final ListView list = (ListView) results.findViewById(R.id.xListView);
        waitFor(() -> rowCount(list) == 25);
        tapLoadMore(list);
        // 25 on the first page plus 6 after one load-more tap gives 31.
        waitFor(() -> rowCount(list) == 31);
        // The no-result text stays hidden whenever results exist.
        assertEquals(View.GONE, results.findViewById(R.id.tv_nosearchresult).getVisibility());
        openLast(list);
    }

    @Test
    public void anEmptyBoxShowsRecentSearchesOneCanBeDeletedAndSearchesNothing() throws Exception {
        openSearchTab();
        // Searches two words in turn. Each waits for its single suggestion first. nextStarted
        // consumes each results intent, so the later null check only sees what the empty search
        // starts.
        for (final String word : new String[] {"数独", "坦克"}) {
            mBox.setText(word);
            waitFor(() -> mBox.isPopupShowing() && mBox.getAdapter().getCount() == 1
                    && mBox.getAdapter().getItem(0).toString().startsWith(word));
            mTab.findViewById(R.id.btn_search).performClick();
            nextStarted();
        }
        mBox.setText("");
        // With an empty box the popup lists the two past searches, newest first: 坦克 was searched
        // second and comes at index 0.
        waitFor(() -> mBox.isPopupShowing() && mBox.getAdapter().getCount() == 2);
        assertEquals("坦克", mBox.getAdapter().getItem(0));
        mTab.findViewById(R.id.btn_search).performClick();
        // Searching with an empty box must start no activity.
        assertNull(nextStarted());

        // The delete icon belongs to the row view built from the adapter. Removing the word must
        // update both the popup list and the history stored in PrefManager.
        mBox.getAdapter().getView(0, null, null).findViewById(R.id.iv_search_delete).performClick();
        waitFor(() -> mBox.getAdapter().getCount() == 1);
        assertEquals("数独", mBox.getAdapter().getItem(0));
        assertEquals("数独", PrefManager.getSearchHistory(mTab));
    }

    @Test
    public void aWordWithNoMatchShowsNoResultOverRecommendationsThatALateSuggestionLeaves() throws Exception {
        openSearchTab();
        mBox.setText("象棋大战");
        mTab.findViewById(R.id.btn_search).performClick();
        final Activity results = Robolectric.buildActivity(GameSearchActivity.class, nextStarted()).setup().get();
        final ListView list = (ListView) results.findViewById(R.id.xListView);
        // An unmatched word gives 17 rows of recommendations under a visible no-result text.
        waitFor(() -> rowCount(list) == 17 && results.findViewById(R.id.tv_nosearchresult).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, results.findViewById(R.id.tv_recommend).getVisibility());

        // The box's suggestions (here for a word typed under the results) are no page of results.
        mBox.setText("中国");
        // Once the late suggestion popup appears, the results screen must keep its no-result text
        // and its 17 rows unchanged.
        waitFor(() -> mBox.isPopupShowing());
        assertEquals(View.VISIBLE, results.findViewById(R.id.tv_nosearchresult).getVisibility());
        assertEquals(17, rowCount(list));
    }
}
