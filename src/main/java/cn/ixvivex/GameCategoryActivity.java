/*
 * Shows a left column of category buttons and a list of games for the selected category, three
 * games per row. The category list comes from DataCache's static field or from
 * DataCache.loadCategory, and CloudApi is asked for fresh data when the cache is out of date.
 * Responses arrive through onCloudEvent, which either rebuilds the buttons or merges a page of
 * games into mGameCategoryMap. Games are fetched 30 at a time from an offset, and mMore decides
 * whether pull-to-load is offered. Icons not yet available show a placeholder and are filled in
 * when a download broadcast names their image id.
 */
package cn.ixvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvivex.event.CloudEvent;
import cn.ixvivex.event.CloudEventDispatcher;
import cn.ixvivex.event.CloudEventListener;
import cn.ixvivex.model.internal.GameInfoCategoryList;
import cn.ixvivex.model.internal.GameInfoLite;
import cn.ixvivex.util.ApiCache;
import cn.ixvivex.util.BitmapUtil;
import cn.ixvivex.util.DataCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * Acts as the XListView listener for load-more, as the click listener for the no-network image,
 * and as a cloud event listener registered in init and removed in onDestroy.
 */
public class GameCategoryActivity extends GameBaseActivity implements XListView.IXListViewListener,
        View.OnClickListener, CloudEventListener {
    /**
     * Minimum icon width and height in pixels; createFitBitmap scales a smaller bitmap up to 72 by
     * 72.
     */
    private static final int ICON_SIZE = 72;

    private ViewGroup mButtons_layout;
    private TextView mTitleText;
    private XListView mListView;
    private CategoryResultAdapter mAdapter;

    private View mProgressbar_layout;
    /**
     * mGameInfoList is the list object held inside the current category's GameInfoCategoryList, so
     * games merged into that entry show up in it; the adapter reads only mGameInfoListCopy.
     */
    private List<GameInfoLite> mGameInfoList;
    private List<GameInfoLite> mGameInfoListCopy;
    /**
     * Categories are held as GameInfoLite objects whose getGameId value is used as the category
     * id.
     */
    private List<GameInfoLite> mGameCategoryList;
    
    /**
     * Set in onDestroy so that onCloudEvent ignores responses arriving after teardown.
     */
    private boolean mDestroyed = false;
    /**
     * Becomes false once the total count is not above the number of loaded games; onLoad passes it
     * to setPullLoadEnable.
     */
    private boolean mMore = true;
    /**
     * -1 means no category is selected yet, in which case addLeftButtons selects the first one.
     */
    private int mCurrentCategoryId = -1;
    /**
     * Loaded pages keyed by category id; entries grow as pages merge and are copied into
     * DataCache.sGameCategoryMap.
     */
    private HashMap<Integer, GameInfoCategoryList> mGameCategoryMap;
    /**
     * Blocks repeated retry taps; cleared by the category list response or by the 500 ms delayed
     * reset in onClick.
     */
    private boolean mLoading = false;

    /**
     * Icon bitmaps keyed by image id, filled through Utilities.getImage and recycled in
     * releaseBitmaps.
     */
    private HashMap<String, Bitmap> mIcons;
    /**
     * Maps an image id to the view waiting for it; weak references keep recycled rows and the
     * destroyed activity from being held.
     */
    private HashMap<String, WeakReference<ImageView>> mImageViewsRef;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_category);
        // init must run before initViews and onPostCreate; initViews creates mHandler, which
        // onPostCreate posts to.
        init();
        initViews();
        Game7.getInstance().startLoading();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Posting defers getData until onPostCreate has returned and the layout is set up.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getData();
            }
        });
    }

    /**
     * Uses the in-memory category list if present, otherwise the loaded cache; a null result
     * leaves the buttons empty until the network response arrives.
     */
    private void getData() {
        if (DataCache.sGameCategoryList != null) {
            mGameCategoryList = DataCache.sGameCategoryList;
        } else {
            mGameCategoryList = DataCache.loadCategory();
        }

        if (mGameCategoryList != null) {
            addLeftButtons();
        }

        // Requested even when a cached list was shown; the EV_GET_GAMECATEGORY response rebuilds
        // the buttons.
        if (DataCache.isCategoryOutOfDate()) {
            CloudApi.getGameCategory();
        }

        // With nothing to show, the indicator stays on until onCloudEvent calls stopLoading.
        if (mGameCategoryList != null) {
            Game7.getInstance().stopLoading();
        }
    }

    /**
     * Loads the selected category from DataCache's map or its loaded cache, shows it, and, if it
     * is out of date, requests the first 30 games again.
     */
    private void getItemData() {
        GameInfoCategoryList item = null;
        if ((DataCache.sGameCategoryMap != null) && DataCache.sGameCategoryMap.containsKey(mCurrentCategoryId)) {
            item = DataCache.sGameCategoryMap.get(mCurrentCategoryId);
        } else {
            item = DataCache.loadCategoryItem(mCurrentCategoryId);
        }

        if (item != null) {
            mGameCategoryMap.put(mCurrentCategoryId, item);
            mGameInfoList = item.getGameInfos();
            if (mGameInfoList != null) {
                // For example, a total count of 45 with 30 games loaded leaves mMore true; 30 of
                // 30 sets it false.
                if (mGameCategoryMap.get(mCurrentCategoryId).getTotalCount() <= mGameInfoList.size()) {
                    mMore = false;
                } else {
                    mMore = true;
                }
            }
            // The shared copy is changed only on the UI thread, right before notifyDataSetChanged,
            // so the adapter never sees it change between notifications.
            runOnUiThread(new Runnable() {                
                @Override
                public void run() {
                    mGameInfoListCopy.clear();
                    mGameInfoListCopy.addAll(mGameInfoList);
                    mAdapter.notifyDataSetChanged();
                    onLoad();
                }
            });
        }

        if (DataCache.isCategoryItemOutOfDate(mCurrentCategoryId)) {
            // Dropping the stale entry makes the response be stored as a fresh entry rather than
            // merged into old data, and makes onLoadMore start again at offset 0.
            mGameCategoryMap.remove(mCurrentCategoryId);
            CloudApi.getGameCategoryItem(mCurrentCategoryId, 0, 30);
            runOnUiThread(new Runnable() {                
                @Override
                public void run() {
                    mProgressbar_layout.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters first and sets mDestroyed so that no late event or broadcast touches views
        // being torn down.
        CloudEventDispatcher.getInstance().remove(this);
        mDestroyed = true;
        mImageViewsRef.clear();
        mListView.setAdapter(null);
        unregisterReceiver(mReceiver);
        // Bitmaps are recycled only after the adapter is detached, so the list no longer binds
        // them.
        releaseBitmaps();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Game7.getInstance().onBackPressed();
    }

    /**
     * Recycles every cached icon that is not already recycled, then empties the map.
     */
    private void releaseBitmaps() {
        for (Bitmap bitmap : mIcons.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        mIcons.clear();
    }

    /**
     * Handles download notices: it looks up the view waiting for the image id and sets the fitted
     * bitmap on it.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.7youxi.IMAGE_DOWNLOADED".equals(action)) {
                String id = intent.getStringExtra("image_id");
                if (mIcons.containsKey(id)) {
                    WeakReference<ImageView> imageViewReference = mImageViewsRef.get(id);
                    if (imageViewReference != null) {
                        ImageView btn = imageViewReference.get();
                        if (btn != null) {
                            GameInfoLite info = (GameInfoLite) btn.getTag();
                            String oldId = Utilities.getImageId("gii_", info.getIconUrl());
                            // A recycled row may now show another game; the icon is applied only
                            // if the view's current game still maps to this id.
                            if (oldId.equals(id)) {
                                Bitmap tempBitmap = Utilities.getImageById(mIcons, false, id, info.getIconUrl());
                                Bitmap bitmap = createFitBitmap(tempBitmap);
                                // createFitBitmap may return a new bitmap; the intermediate is
                                // then recycled to free its memory.
                                if (bitmap != tempBitmap) {
                                    tempBitmap.recycle();
                                }
                                if (bitmap != null) {
                                    btn.setImageBitmap(bitmap);
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Registers for cloud events and download broadcasts, and creates the maps that later
     * callbacks use.
     */
    void init() {
        CloudEventDispatcher.getInstance().add(this);
        mIcons = new HashMap<String, Bitmap>();
        mImageViewsRef = new HashMap<String, WeakReference<ImageView>>();
        mGameCategoryMap = new HashMap<Integer, GameInfoCategoryList>();
        mGameInfoListCopy = new ArrayList<GameInfoLite>();

        IntentFilter filter = new IntentFilter("com.7youxi.IMAGE_DOWNLOADED");
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void initViews() {
        super.initViews();
        mButtons_layout = (ViewGroup) findViewById(R.id.layout_left);
        mTitleText = (TextView) findViewById(R.id.tv_title);
        mProgressbar_layout = findViewById(R.id.layout_loadingCategory);
        mAdapter = new CategoryResultAdapter();
        mListView = (XListView) findViewById(R.id.xListView);
        // Both pull gestures start off; onLoad turns load-more on when mMore is true.
        mListView.setPullRefreshEnable(false);
        mListView.setPullLoadEnable(false);
        mListView.setAdapter(mAdapter);
        mListView.setXListViewListener(this);
        mListView.setFootTextId(R.string.xlistview_footer_hint_normal2);
        mHandler = new Handler();
    }

    @Override
    public boolean hasCache() {
        return mGameCategoryList != null;
    }

    /**
     * Rebuilds the category column with one button and one separator per category, then loads the
     * selected category or the first one.
     */
    private void addLeftButtons() {
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // The view removal and each addView go through runOnUiThread, so this method can
                // run on another thread, as it does from onCloudEvent.
                mButtons_layout.removeAllViews();
            }
        });
        for (int i = 0; i < mGameCategoryList.size(); i++) {
            final Button btn = new Button(this);
            btn.setText(mGameCategoryList.get(i).getName());
            btn.setTextColor(0xffffffff);
            btn.setTextSize(14);
            btn.setTag(mGameCategoryList.get(i));
            // The first button starts highlighted; updateLeftButtons recolors the buttons after
            // each selection.
            if (i == 0) {
                btn.setBackgroundResource(R.drawable.left_bg_hover);
            } else {
                btn.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
            btn.setOnClickListener(mCategoryTypeListener);
            final LinearLayout.LayoutParams llp_btn = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp_btn.topMargin = 3;            
            runOnUiThread(new Runnable() {                
                @Override
                public void run() {
                    mButtons_layout.addView(btn, llp_btn); 
                }
            });

            final ImageView sep = new ImageView(this);
            sep.setBackgroundResource(R.drawable.category_separator);
            // The separator width is 78 dp converted to pixels; for example, at density 2.0 it is
            // 156 px.
            final LinearLayout.LayoutParams llp_line = new LinearLayout.LayoutParams(
                    (int) (78 * getResources().getDisplayMetrics().density),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            runOnUiThread(new Runnable() {                
                @Override
                public void run() {
                    mButtons_layout.addView(sep, llp_line);                    
                }
            });

            // On first load the first category is selected; after a refresh the still-selected
            // category is reloaded when its button is reached.
            if (mCurrentCategoryId < 0) {
                if (i == 0) {
                    mCurrentCategoryId = mGameCategoryList.get(i).getGameId();
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            getItemData();
                        }
                    });
                }
            } else if (mCurrentCategoryId == ((GameInfoLite) btn.getTag()).getGameId()) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        getItemData();
                    }
                });
            }
        }
    }

    /**
     * Highlights the button whose category id equals mCurrentCategoryId and clears the others.
     */
    private void updateLeftButtons() {
        int count = mButtons_layout.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = mButtons_layout.getChildAt(i);
            // Separators are ImageViews and are skipped, since only buttons carry a GameInfoLite
            // tag.
            if (v instanceof Button) {
                final Button btn = (Button) v;
                Integer tag = ((GameInfoLite) btn.getTag()).getGameId();
                if (tag.intValue() == mCurrentCategoryId) {
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            btn.setBackgroundResource(R.drawable.left_bg_hover);
                        }
                    });
                    
                } else {
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            btn.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        }
                    });
                }
            }
        }
    }

    private View.OnClickListener mCategoryTypeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Negative ids are ignored; a valid tap records the selection and updates the
            // highlight before the data is shown.
            int categoryId = ((GameInfoLite) v.getTag()).getGameId();
            if (categoryId >= 0) {
                mCurrentCategoryId = categoryId;
                CloudApi.recordCategorySelect(Integer.toString(categoryId));
                updateLeftButtons();
                // A category already loaded in this activity is shown at once with no request;
                // otherwise getItemData checks the caches and the network.
                if (mGameCategoryMap.containsKey(categoryId)) {
                    mGameInfoList = mGameCategoryMap.get(categoryId).getGameInfos();
                    if (mGameCategoryMap.get(mCurrentCategoryId).getTotalCount() <= mGameInfoList.size()) {
                        mMore = false;
                    } else {
                        mMore = true;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mGameInfoListCopy.clear();
                            mGameInfoListCopy.addAll(mGameInfoList);
                            mAdapter.notifyDataSetChanged();
                            onLoad();
                        }
                    });
                } else {
                    getItemData();
                }
            }
        }
    };

    private View.OnClickListener mCategoryItemListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each game icon is tagged with its GameInfoLite in setButtonInfo; a valid id is
            // recorded and opens the detail screen.
            int gameId = ((GameInfoLite) v.getTag()).getGameId();
            if (gameId >= 0) {
                CloudApi.recordTracing("category", "", Integer.toString(gameId));
                Utilities.startGameDetailInfoActivity(GameCategoryActivity.this, gameId);
            }
        }
    };

    /**
     * Holds the three icon and name views of one row so that bindings avoid repeated findViewById
     * lookups.
     */
    private static final class CategoryItemViewHolder {
        ImageView[] iv_icon;
        TextView[] tv_name;
    }

    private class CategoryResultAdapter extends BaseAdapter {

        // Each row shows three games.
        @Override
        public int getCount() {
            // Rounds up: 7 games give 7/3 + 1 = 3 rows, while 6 give exactly 2.
            return mGameInfoListCopy == null ? 0 : (mGameInfoListCopy.size() % 3 == 0 ? mGameInfoListCopy.size() / 3
                    : mGameInfoListCopy.size() / 3 + 1);
        }

        @Override
        public Object getItem(int position) {
            GameInfoLite[] itemList;
            // Returns the row's three games, using null for slots past the end; with 7 games, row
            // 2 is [game 6, null, null].
            if ((mGameInfoListCopy != null) && (position < mGameInfoListCopy.size())) {
                itemList = new GameInfoLite[3];
                for (int i = 0; i < 3; i++) {
                    if (position * 3 + i >= mGameInfoListCopy.size()) {
                        itemList[i] = null;
                    } else {
                        itemList[i] = mGameInfoListCopy.get(position * 3 + i);
                    }
                }
            } else {
                itemList = null;
            }
            return itemList;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one game slot: a cached icon if there is one, otherwise a placeholder plus
         * registration for the download broadcast, and then a shortened name and a click tag.
         */
        private void setButtonInfo(GameInfoLite info, ImageView imageView, TextView textView) {
            if ((imageView != null) && (textView != null)) {
                if (info != null) {
                    Drawable d;
                    Bitmap b;
                    String id;

                    // A null result means the icon is not in mIcons yet, so the else branch shows
                    // icon_small and waits for the broadcast.
                    Bitmap bitmap = Utilities.getImage(mIcons, false, "gii_", info.getIconUrl());
                    if (bitmap != null) {
                        Bitmap tempBitmap = BitmapUtil.convertBitmap(bitmap, 10.0f);
                        bitmap = createFitBitmap(tempBitmap);
                        if (bitmap != tempBitmap) {
                            tempBitmap.recycle();
                        }
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    } else {
                        d = getResources().getDrawable(R.drawable.icon_small);
                        b = ((BitmapDrawable) d).getBitmap();
                        imageView.setImageBitmap(b);
                        id = Utilities.getImageId("gii_", info.getIconUrl());
                        // When the view is reused, its old image id is unregistered so that a
                        // later broadcast for the previous game does not target it.
                        if (imageView.getTag() != null) {
                            String oldId = Utilities.getImageId("gii_", ((GameInfoLite) imageView.getTag()).getIconUrl());
                            mImageViewsRef.remove(oldId);
                        }
                        mImageViewsRef.put(id, new WeakReference<ImageView>(imageView));
                    }
                    // Shorten long names; non-Latin characters count as two units.
                    String name = info.getName();
                    // Trace: for "abcdefghij" the count reaches 8 at i = 7, giving "abcdefgh...";
                    // four non-Latin characters also reach 8 at i = 3.
                    int i = 0;
                    int count = 0;
                    for (; i < name.length(); i++) {
                        if (name.charAt(i) < 255) {
                            count++;
                        } else {
                            count += 2;
                        }
                        if (count >= 8) {
                            break;
                        }
                    }
                    // No suffix is added when the name ends at the break point; an 8-letter Latin
                    // name is shown whole.
                    if (count >= 8 && i + 1 < name.length()) {
                        name = name.substring(0, i + 1) + "...";
                    }
                    textView.setText(name);
                    imageView.setOnClickListener(mCategoryItemListener);
                    textView.setTextColor(Color.BLACK);
                    // The tag is read by the click listener, by the download receiver, and by the
                    // next binding of this view.
                    imageView.setTag(info);
                } else {
                    // Empty slots in the last row are hidden so the row keeps its three-column
                    // layout.
                    imageView.setVisibility(View.INVISIBLE);
                    textView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row holds up to three games from getItem; a null item returns convertView
            // unchanged.
            Object object = getItem(position);
            if (object instanceof GameInfoLite[]) {
                GameInfoLite[] itemList = (GameInfoLite[]) getItem(position);
                if ((convertView == null) || !(convertView.getTag() instanceof CategoryResultAdapter)) {
                    convertView = LayoutInflater.from(GameCategoryActivity.this).inflate(R.layout.list_item_category,
                            null);
                    CategoryItemViewHolder vh = new CategoryItemViewHolder();
                    vh.iv_icon = new ImageView[3];
                    vh.iv_icon[0] = (ImageView) convertView.findViewById(R.id.iv_gameicon_1);
                    vh.iv_icon[1] = (ImageView) convertView.findViewById(R.id.iv_gameicon_2);
                    vh.iv_icon[2] = (ImageView) convertView.findViewById(R.id.iv_gameicon_3);
                    vh.tv_name = new TextView[3];
                    vh.tv_name[0] = (TextView) convertView.findViewById(R.id.tv_gamename_1);
                    vh.tv_name[1] = (TextView) convertView.findViewById(R.id.tv_gamename_2);
                    vh.tv_name[2] = (TextView) convertView.findViewById(R.id.tv_gamename_3);
                    convertView.setTag(vh);
                }

                // Binds all three slots; setButtonInfo hides any slot whose game is null.
                CategoryItemViewHolder vh = (CategoryItemViewHolder) convertView.getTag();
                for (int i = 0; i < 3; i++) {
                    setButtonInfo(itemList[i], vh.iv_icon[i], vh.tv_name[i]);
                }
            }
            return convertView;
        }
    }

    /**
     * Scales a bitmap up to ICON_SIZE when either side is smaller, then passes it through
     * BitmapUtil.convertBitmap with 10.0f; it returns null for null input.
     */
    private Bitmap createFitBitmap(Bitmap orgBitmap) {
        if (orgBitmap == null) {
            return null;
        }

        Bitmap bitmap = orgBitmap;
        if (orgBitmap.getWidth() < ICON_SIZE || orgBitmap.getHeight() < ICON_SIZE) {
            bitmap = BitmapUtil.getZoomRotateBitmap(bitmap, 0, ICON_SIZE, ICON_SIZE);
        }
        return BitmapUtil.convertBitmap(bitmap, 10.0f);
    }

    /**
     * Adds a page to the category: games whose id is already present are skipped, and a category
     * not yet stored takes the incoming list object itself.
     */
    private void mergeGameInfos(GameInfoCategoryList categoryList) {
        int categoryId = categoryList.getCategoryId();
        synchronized (mGameCategoryMap) {
            if (mGameCategoryMap.containsKey(categoryId)) {
                List<GameInfoLite> oldGames = mGameCategoryMap.get(categoryId).getGameInfos();
                List<GameInfoLite> newGames = categoryList.getGameInfos();
                List<GameInfoLite> addGames = new ArrayList<GameInfoLite>();
                for (GameInfoLite newGameInfo : newGames) {
                    boolean found = false;
                    for (GameInfoLite oldGameInfo : oldGames) {
                        if (newGameInfo.getGameId() == oldGameInfo.getGameId()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        addGames.add(newGameInfo);
                    }
                }
                // Appends to the existing list object in place, so mGameInfoList, which may point
                // at it, sees the new games.
                mGameCategoryMap.get(categoryId).getGameInfos().addAll(addGames);
            } else {
                mGameCategoryMap.put(categoryId, categoryList);
            }
        }
    }

    /**
     * Handles responses after the activity is created and before it is destroyed; each one ends
     * with stopLoading.
     */
    @Override
    public void onCloudEvent(CloudEvent e) {
        if (!mDestroyed) {
            switch (e.id) {
                case CloudEvent.EV_GET_GAMECATEGORY: // category list response
                    if (!e.failed) {
                        mGameCategoryList = (List<GameInfoLite>) e.data;
                        addLeftButtons();
                    } else {
                        errNetworkShown();
                    }
                    mLoading = false;
                    break;
                case CloudEvent.EV_GET_GAMECATEGORYITEM: // category item response
                    if (!e.failed) {
                        GameInfoCategoryList categoryList = (GameInfoCategoryList) e.data;
                        int categoryId = categoryList.getCategoryId();
                        mergeGameInfos(categoryList);                        
                        // An empty page means the server has no more games, so the total is capped
                        // at the loaded size and mMore becomes false.
                        if ((categoryList.getGameInfos().size() == 0) && mGameCategoryMap.containsKey(categoryId)) {
                            mGameCategoryMap.get(categoryId).setTotalCount(mGameCategoryMap.get(categoryId).getGameInfos().size());                            
                        }
                        // The merged entry is written back to the shared cache so a later visit
                        // can show it without a request.
                        DataCache.sGameCategoryMap.put(categoryId, mGameCategoryMap.get(categoryId));
                        // A response for a category the user has moved away from is stored but not
                        // displayed.
                        if (mCurrentCategoryId == categoryId) {
                            mGameInfoList = mGameCategoryMap.get(mCurrentCategoryId).getGameInfos();
                            if (mGameCategoryMap.get(mCurrentCategoryId).getTotalCount() <= mGameInfoList.size()) {
                                mMore = false;
                            } else {
                                mMore = true;
                            }
                            runOnUiThread(new Runnable() {                
                                @Override
                                public void run() {
                                    mGameInfoListCopy.clear();
                                    mGameInfoListCopy.addAll(mGameInfoList);
                                    mAdapter.notifyDataSetChanged();                            
                                    onLoad();                            
                                }
                            });
                        }
                    } else {
                        // On failure the spinner is hidden and the list is restored before the
                        // network error view is shown.
                        runOnUiThread(new Runnable() {                            
                            @Override
                            public void run() {
                                mProgressbar_layout.setVisibility(View.GONE);
                                onLoad();                            
                            }
                        });
                        errNetworkShown();
                    }
                    break;
            }
            Game7.getInstance().stopLoading();
        }
    }

    @Override
    public void onClick(View v) {
        // Retry tap on the no-network image, ignored while a reload is already running.
        if (v == mNoNetworkImage && !mLoading) {
            Game7.getInstance().startLoading();
            // If noNetworkShown() is true, no reload is started; the loading state is cleared
            // again after 500 ms.
            if (noNetworkShown()) {
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mLoading = false;
                        Game7.getInstance().stopLoading();
                    }
                }, 500);
            } else {
                // A forced reload: image downloads are aborted and caches invalidated, so getData
                // asks CloudApi for the categories again.
                mLoading = true;
                Global.abortAllImageDownloading();
                DataCache.setCategoryOutOfDate();
                ApiCache.clearCache();
                Game7.getInstance().startLoading();
                getData();
            }
        }
    }

    /**
     * Ends the list's refresh and load-more states, offers pull-to-load only when mMore is true,
     * and swaps the spinner for the list.
     */
    private void onLoad() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListView.stopRefresh();
                mListView.stopLoadMore();
                mListView.setRefreshTime("刚刚");
                mListView.setPullLoadEnable(mMore);
                mListView.setVisibility(View.VISIBLE);                
                mProgressbar_layout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Pull-to-refresh is disabled in initViews; if it fires, it requests the next page in the same
     * way as load-more.
     */
    @Override
    public void onRefresh() {
        onLoadMore();
    }

    @Override
    public void onLoadMore() {
        if (noNetworkShown()) {
            onLoad();
        } else {
            // The offset is the number of games already loaded; for example, 30 loaded games
            // request games 30 to 59.
            if (mGameCategoryMap.containsKey(mCurrentCategoryId)) {
                int currentCount = mGameInfoList.size();
                CloudApi.getGameCategoryItem(mCurrentCategoryId, currentCount, 30);
            } else {
                CloudApi.getGameCategoryItem(mCurrentCategoryId, 0, 30);
            }
        }
    }
}
