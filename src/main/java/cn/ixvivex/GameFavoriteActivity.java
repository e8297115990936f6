/*
 * Lists the games saved as favorites in a local database, with an expandable row that can remove a
 * favorite or open the game's details. The list is built synchronously: FavoriteAdapter reads all
 * favorites from DBHelperUtil and turns a slice of them into GameInfo objects, and getItems hands
 * these to the base list screen together with the total count. Each onResume and each removal
 * reloads the database list and redraws from the first row. mCurrentMoreInfoId names the single
 * row whose extra buttons are shown, and MoreInfoResultAdapter applies it when rows are drawn.
 */
package cn.ixvivex;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.ixvivex.download.DBHelperUtil;
import cn.ixvivex.download.FileInfo;
import cn.ixvivex.model.internal.GameInfo;
import cn.ixvivex.model.internal.GameInfoBaseList;

import java.util.ArrayList;
import java.util.List;

public class GameFavoriteActivity extends GameBaseListActivity {
    private DBHelperUtil mdbHelperUtil;
    private FavoriteAdapter mFavorAdapter;
    /**
     * Number of rows requested on each reload from position 0.
     */
    private static int FAVOR_COUNT = 100;
    /**
     * Game id of the row whose extra buttons are shown, or -1 when none is.
     */
    private int mCurrentMoreInfoId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_favoritegames);
    }

    @Override
    public void init() {
        super.init();
        mdbHelperUtil = new DBHelperUtil(getApplicationContext());
        // The adapter's constructor reads the database, so mdbHelperUtil must be set before this
        // line.
        mFavorAdapter = new FavoriteAdapter();
        // This screen loads its rows itself, in onResume.
        mGetDataOnPostCreate = false;
    }

    @Override
    public void initViews() {
        super.initViews();
        mAdapter = new MoreInfoResultAdapter();
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the favorites, so changes made on other screens show when the user returns.
        mFavorAdapter.init();
        clearListItems();
        getItems(0, FAVOR_COUNT);
    }

    @Override
    protected void getItems(final int start, final int count) {
        // Served from the in-memory list, with no network request.
        GameInfoBaseList infoList = mFavorAdapter.getGameInfo(start, count);
        List<GameInfo> gameList = infoList.getGameInfos();
        updateListItems(gameList, infoList.getTotalCount());
        // The empty-state text follows this page's size, so a start past the end also shows it.
        if (gameList.size() == 0) {
            findViewById(R.id.tv_favor_nogame).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tv_favor_nogame).setVisibility(View.GONE);
        }
        // The page is in: the next load-more may ask again.
        mLoading = false;
        stopLoading();
    }

    @Override
    protected void recordItemClick(int position, Object object) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        View moreInfoView = v.findViewById(R.id.layout_moreinfo);
        if (moreInfoView != null) {
            // Tapping the expanded row collapses it; tapping another row expands that one instead,
            // so at most one row is open.
            if (moreInfoView.getVisibility() == View.VISIBLE){
                mCurrentMoreInfoId = -1;
            } else {
                View leftView = v.findViewById(R.id.iv_moreinfo_left);
                // The game id comes from the Integer tag on the row's left button.
                int gameId = (Integer)leftView.getTag();
                mCurrentMoreInfoId = gameId;
            }
            // Redraws all rows so that getView applies the new mCurrentMoreInfoId.
            mAdapter.notifyDataSetChanged();
        }
    }

    View.OnClickListener mMoreLeftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int gameId = (Integer)v.getTag();
            // Removes the favorite by the game id tagged on the button, then reloads from the
            // database and redraws from row 0.
            mdbHelperUtil.removeGameFavorite(gameId);
            mFavorAdapter.init();
            clearListItems();
            getItems(0, FAVOR_COUNT);
        }
    };

    View.OnClickListener mMoreRightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int gameId = (Integer) v.getTag();
            Utilities.startGameDetailInfoActivity(GameFavoriteActivity.this, gameId);
        }
    };

    /**
     * Adds the remove and details handlers to each row drawn by the download adapter, and shows
     * the extra buttons only on the row matching mCurrentMoreInfoId.
     */
    class MoreInfoResultAdapter extends DownloadResultAdapter{
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            DownloadItemViewHolder vh = (DownloadItemViewHolder) view.getTag();
            vh.im_more_left.setOnClickListener(mMoreLeftClickListener);
            vh.im_more_right.setOnClickListener(mMoreRightClickListener);
            int gameId = (Integer)vh.im_more_left.getTag();
            if (mCurrentMoreInfoId == gameId) {
                vh.layout_moreinfo.setVisibility(View.VISIBLE);
            } else {
                vh.layout_moreinfo.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Holds a snapshot of the favorites list that only init() refreshes.
     */
    class FavoriteAdapter {
        List<FileInfo> mFileInfoList;

        public FavoriteAdapter() {
            init();
        }

        void init() {
            mFileInfoList = mdbHelperUtil.getGameFavoriteList();
        }

        /**
         * The total is the whole list size, and the loop stops at start + count or at the list
         * end: with 30 favorites, start 0 and count 100 give 30 games, while start 40 gives none.
         */
        public GameInfoBaseList getGameInfo(final int start, final int count) {
            GameInfoBaseList infoList = new GameInfoBaseList();

            infoList.setTotalCount(mFileInfoList.size());

            ArrayList<GameInfo> gameList = new ArrayList<GameInfo>();
            for (int i = start; i < start + count && i < mFileInfoList.size(); ++i) {
                GameInfo gameInfo = createGameInfoFromFileInfo(mFileInfoList.get(i));
                gameList.add(gameInfo);
            }
            infoList.setGameInfos(gameList);
            return infoList;
        }

        private GameInfo createGameInfoFromFileInfo(FileInfo fileInfo) {
            GameInfo gameInfo = new GameInfo();
            gameInfo.setGameId(fileInfo.getGameId());
            gameInfo.setName(fileInfo.getName());
            gameInfo.setIconUrl(fileInfo.getIconUrl());
            gameInfo.setUrl(fileInfo.getUrl());
            gameInfo.setPackage(fileInfo.getPackageName());
            // The raw file size is formatted for display by Utilities.size.
            gameInfo.setSize(Utilities.size(fileInfo.getFileSize()));
            gameInfo.setDetail(fileInfo.getDetail());
            return gameInfo;
        }

    }
}
