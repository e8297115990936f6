/*
 * Shows a paged list of topics under a single recommended banner. onPostCreate posts getData,
 * which asks for the ad list. When EV_GET_TOPIC_AD arrives, the banner is chosen and the first
 * page of topics is requested. Each EV_GET_GAMETOPICLIST result is filtered, merged into
 * mTopicItems without duplicate ids, and copied into mTopicItemsCopy on the UI thread; the adapter
 * reads only that copy. Icons not yet in mIcons show a placeholder, and their ImageView is
 * registered by image id so the download broadcast receiver can fill them in later.
 */
package cn.ixvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvivex.event.CloudEvent;
import cn.ixvivex.event.CloudEventDispatcher;
import cn.ixvivex.event.CloudEventListener;
import cn.ixvivex.model.internal.GameInfoLite;
import cn.ixvivex.model.internal.GameTopicListInfo;
import cn.ixvivex.model.internal.GameTopicListItemInfo;
import cn.ixvivex.util.ApiCache;
import cn.ixvivex.util.BitmapUtil;
import cn.ixvivex.util.DataCache;
import cn.ixvivex.widget.TextViewMultilineEllipse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

public class GameTopicListActivity extends GameBaseActivity implements
		XListView.IXListViewListener, View.OnClickListener, CloudEventListener, AdapterView.OnItemClickListener {

    /**
     * Held in each row view's tag so getView can reuse the row's child views without looking them
     * up again.
     */
    private static final class TopicItemViewHolder {
    	ImageView im_icon;
		TextView tv_topic_name;
		TextViewMultilineEllipse tv_topic_desc;
	}

	private Handler mHandler;
	
	/**
	 * Set in onDestroy so that onCloudEvent drops any event delivered after teardown.
	 */
	private boolean mDestroyed = false;
	/**
	 * Blocks a second load while one is running; it is cleared in onCloudEvent once mAds is set,
	 * since mTopicItems is never null after init.
	 */
	private boolean mLoading = false;
    /**
     * Whether another page can be fetched; onLoad passes it to setPullLoadEnable.
     */
    private boolean mMore = true; 
    private List<GameInfoLite> mAds = null;
    /**
     * The merged topic list, written by addListItems under its own lock from whichever thread
     * delivers the cloud event.
     */
    private List<GameTopicListItemInfo> mTopicItems = null;
    /**
     * The display list, rebuilt on the UI thread from mTopicItems, so the adapter never reads a
     * list that is half merged.
     */
    private List<GameTopicListItemInfo> mTopicItemsCopy = null;
    /**
     * Bitmap cache handed to the Utilities image lookups; the receiver checks it for the broadcast
     * id, and releaseBitmaps recycles its values.
     */
    private HashMap<String, Bitmap> mIcons;
	/**
	 * Maps an image id to the one view waiting for it; a second view with the same icon replaces
	 * the first entry.
	 */
	private HashMap<String, WeakReference<ImageView>> mImageViewsRef;

	private GameInfoLite mRecommendGameInfo = null;
	
	/**
	 * Number of topics requested for each page.
	 */
	private static int TOPICCOUNT = 25;

    private class TopicResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
        	return mTopicItemsCopy != null ? mTopicItemsCopy.size() : 0;
        }

        @Override
        public Object getItem(int position) {
        	// Returns null past the end, and getView then hands back convertView unchanged.
        	return mTopicItemsCopy != null && mTopicItemsCopy.size() > position ? mTopicItemsCopy.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	Object object = getItem(position);
        	if (object instanceof GameTopicListItemInfo) {
        		GameTopicListItemInfo entry = (GameTopicListItemInfo) getItem(position);
	            // A recycled view is reused only if its tag is this holder; otherwise a fresh row
	            // is inflated.
	            if (convertView == null || !(convertView.getTag() instanceof TopicItemViewHolder)) {
	                convertView = LayoutInflater.from(GameTopicListActivity.this).inflate(R.layout.list_item_topic2, null);
	                TopicItemViewHolder vh = new TopicItemViewHolder();
	                vh.im_icon = (ImageView)convertView.findViewById(R.id.iv_topic_icon);
	                vh.tv_topic_name = (TextView)convertView.findViewById(R.id.tv_topic_name);
	                vh.tv_topic_desc = (TextViewMultilineEllipse) convertView.findViewById(R.id.tv_topic_desc);
	                vh.tv_topic_desc.setTextColor(0xff7d7d7d);
	                // The description size is 12 dip converted to pixels before it is applied.
	                int px = Utilities.dip2px(GameTopicListActivity.this, 12);
	                vh.tv_topic_desc.setTextSize(px);
	                convertView.setTag(vh);
	            }
	            
	            // Rows alternate backgrounds by position, so row 0 gets bg1 and row 1 gets bg2.
	            if (position % 2 == 0) {
	            	convertView.setBackgroundResource(R.drawable.list_topicitem_selected_bg1);
	            } else {
	            	convertView.setBackgroundResource(R.drawable.list_topicitem_selected_bg2);
	            }
	
	            TopicItemViewHolder vh = (TopicItemViewHolder) convertView.getTag();
	            vh.tv_topic_name.setText(entry.getName());
	            // A 25-character description shows as its first 20 characters plus "...", 23
	            // characters in all.
	            if (entry.getDesc().length() > 20) {
	            	vh.tv_topic_desc.setText(entry.getDesc().substring(0, 20) + "...");
	            } else {
	            	vh.tv_topic_desc.setText(entry.getDesc());
	            }
	            // A cached icon is converted with the same BitmapUtil call the receiver applies to
	            // topic icons, so both paths look the same.
	            Bitmap bitmap = Utilities.getImage(mIcons, false, "gii_", entry.getIconUrl());
	            if (bitmap != null) {
	            	bitmap = BitmapUtil.convertBitmap(bitmap, 10.0f);
	            	vh.im_icon.setImageBitmap(bitmap);
	            	// A late broadcast for the entry this view showed before no longer matches it.
	            	vh.im_icon.setTag(entry);
	            } else {
	            	// The view's previous entry is unregistered first, so a recycled row no longer
	            	// waits for the old icon's download.
	            	vh.im_icon.setImageResource(R.drawable.topiclist_icon_bg);
	            	String id = Utilities.getImageId("gii_", entry.getIconUrl());
	            	if (vh.im_icon.getTag() != null) {
						String oldIconUrl = ((GameTopicListItemInfo) vh.im_icon.getTag()).getIconUrl();
						String oldId = Utilities.getImageId("gii_", oldIconUrl);
						mImageViewsRef.remove(oldId);
	            	}
	            	mImageViewsRef.put(id, new WeakReference<ImageView>(vh.im_icon));
	            	vh.im_icon.setTag(entry);
	            }
        	}
            return convertView;
        }
    }
    
    private TopicResultAdapter mAdapter;
    
    private XListView mListView;

	/**
	 * Fills in a registered view when the image it waits for has downloaded. It returns early if
	 * the id is not in mIcons, if no view is registered for it, or if the view has been collected.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if("com.7youxi.IMAGE_DOWNLOADED".equals(action)) {
            	String id = intent.getStringExtra("image_id");
            	if (!mIcons.containsKey(id)) {
            		return;
            	}
            	
    			WeakReference<ImageView> imageViewReference = mImageViewsRef.get(id);
    			if (imageViewReference == null) {
    				return;
    			}

    			ImageView imageView = imageViewReference.get();
    			if (imageView == null) {
    				return;
    			}

				// The tag is a topic entry for list rows or a GameInfoLite for the banner. The id
				// is recomputed from the tag's current URL, and the bitmap is set only if it
				// equals the broadcast id, so a recycled view never gets a stale image.
				Object obj = imageView.getTag();
				String icon_url = null;
				if (obj instanceof GameTopicListItemInfo) {
					icon_url = ((GameTopicListItemInfo) imageView.getTag()).getIconUrl();
				} else if (obj instanceof GameInfoLite) {
					icon_url = ((GameInfoLite) imageView.getTag()).getIconUrl();
				}

				String tag_id = Utilities.getImageId("gii_", icon_url);

    			if (tag_id.equals(id)) {
    				Bitmap bitmap = Utilities.getImageById(mIcons, false, id, icon_url);
					// Only list icons get the conversion; the banner image is shown as loaded.
					if (obj instanceof GameTopicListItemInfo) {
    					bitmap = BitmapUtil.convertBitmap(bitmap, 10.0f);
    				}
    				if (bitmap != null) {
    					imageView.setImageBitmap(bitmap);
    				}
    			}
            }
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, as Android requires window features to be requested
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_game_topiclist);
        
        // init comes first because it creates the collections the adapter and receiver use;
        // initViews creates mHandler, which onPostCreate needs.
        init();

        initViews();
        
        // The loading indicator stays up until onCloudEvent sees the ad list.
        Game7.getInstance().startLoading();
        
    }
    
    /**
     * Starts the load chain: the ad event handler then requests the first topic page.
     */
    void getData() {
    	CloudApi.getTopicAd();
    }
    
    private void getTopicListItems(int skip, int take) {
    	// Requests with a negative skip or a take of zero or less are dropped silently.
    	if (skip >=0 && take > 0) {
    		CloudApi.getGameTopicList(skip, take);
    	}
    }
    
    @Override
    protected void onDestroy() {
		// Listeners are removed and mDestroyed is set before the lists are cleared; bitmaps are
		// recycled only after the adapter is detached and the receiver unregistered.
		CloudEventDispatcher.getInstance().remove(this);
    	mDestroyed = true;
    	if (mTopicItems != null) {
    		mTopicItems.clear();
    	}
    	if (mTopicItemsCopy != null) {
    		mTopicItemsCopy.clear();
    	}
    	mImageViewsRef.clear();
		mListView.setAdapter(null);
		unregisterReceiver(mReceiver);
    	releaseBitmaps();
    	super.onDestroy();
    }

    @Override
    public void onBackPressed() {
    	// Back handling goes to the Game7 singleton instead of the default finish.
    	Game7.getInstance().onBackPressed();
    }

    private void releaseBitmaps() {
    	for (Bitmap b : mIcons.values()) {
    		if (b != null && !b.isRecycled()) {
    			b.recycle();
    		}
    	}
    	mIcons.clear();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
    	// Posting makes getData run after onPostCreate returns, once the views are set up.
    	mHandler.post(new Runnable() {
            @Override
            public void run() {
            	getData();
            }
    	});
    }

	private void init() {
		CloudEventDispatcher.getInstance().add(this);
    	mIcons = new HashMap<String, Bitmap>();
    	mImageViewsRef = new HashMap<String, WeakReference<ImageView>>();
    	mTopicItems = new ArrayList<GameTopicListItemInfo>();
    	mTopicItemsCopy = new ArrayList<GameTopicListItemInfo>();

		IntentFilter filter = new IntentFilter("com.7youxi.IMAGE_DOWNLOADED");
		registerReceiver(mReceiver, filter);
	}
    
	public void initViews() {
		super.initViews();
        mAdapter = new TopicResultAdapter();
        mListView = (XListView) findViewById(R.id.xListView);
        mListView.setPullRefreshEnable(false);
        mListView.setPullLoadEnable(false);
        mListView.setShowBackground(false);
        mListView.setAdapter(mAdapter);
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setFootTextColorId(R.color.black);
        mHandler = new Handler();
        View recommendView = findViewById(R.id.iv_recommend_image);
        recommendView.setOnClickListener(this);
	}

	@Override
	public boolean hasCache() {
		// True once at least one topic has been copied into the display list.
		return mTopicItemsCopy != null && mTopicItemsCopy.size() > 0;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Position 0 is skipped and the rest are shifted by one: position 1 opens index 0, and a
		// position equal to the size opens the last item.
		if(position <= mTopicItemsCopy.size() && position > 0) {
		Object obj = mTopicItemsCopy.get(position - 1);
			if (obj != null && !(obj instanceof String) && obj instanceof GameTopicListItemInfo) {
				GameTopicListItemInfo entry = (GameTopicListItemInfo) obj;
    			startTopicActivity(entry);
    		}
		}
	}

	private void startTopicActivity(GameTopicListItemInfo info) {
		// The selection is recorded before GameTopicActivity starts with the id, name and
		// description extras.
		CloudApi.recordTopicSelect(Integer.toString(info.getTopicId()));
		Intent intent = new Intent(this, GameTopicActivity.class);
		intent.putExtra("topic_id", info.getTopicId());
		intent.putExtra("topic_name", info.getName());
		intent.putExtra("topic_desc", info.getDesc());
		startActivity(intent);
	}

	/**
	 * Picks the banner. The first type 2 wins at once; otherwise the first type 3, then the first
	 * type 1. For types [1,3,3,2], the 1 is replaced by the first 3, the second 3 is ignored, and
	 * the 2 ends the loop as the choice.
	 */
	private void showRecommendTopic() {
		GameInfoLite targetInfo = null;
		for (GameInfoLite info : mAds) {
			if (info.getType() == 2) { // web
				targetInfo = info; 
				break;
			} else if (info.getType() == 3) { // topic
				if (targetInfo == null || targetInfo.getType() != 3) {
					targetInfo = info; 
				}
			} else if (info.getType() == 1) {
				if (targetInfo == null) {
					targetInfo = info; 
				}
			}
		}
        if (targetInfo != null) {
			TextView tv = (TextView)findViewById(R.id.tv_recommend_title);
			tv.setText(targetInfo.getName());
			tv.setTextSize(14.0f);
            ImageView imageView = (ImageView)findViewById(R.id.iv_recommend_image);
			Bitmap bitmap = Utilities.getImage(mIcons, false, "gii_", targetInfo.getIconUrl());
			// Set whenever a target is found; onClick and filterTopic both read it.
			mRecommendGameInfo = targetInfo;
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setImageResource(R.drawable.topiclist_icon_bg);
            	String id = Utilities.getImageId("gii_", targetInfo.getIconUrl());
            	if (imageView.getTag() != null) {
					// Only the banner view is tagged in this method, so its tag is always a
					// GameInfoLite.
					String oldIconUrl = ((GameInfoLite) imageView.getTag()).getIconUrl();
					String oldId = Utilities.getImageId("gii_", oldIconUrl);
					mImageViewsRef.remove(oldId);
            	}
            	mImageViewsRef.put(id, new WeakReference<ImageView>(imageView));
            	imageView.setTag(targetInfo);
			}
        }
	}

	/**
	 * Adds each incoming topic whose id is not already in mTopicItems. Two topics with the same id
	 * in one batch also collapse, because the first is already added when the second is checked.
	 * The display copy is then rebuilt on the UI thread.
	 */
	private void addListItems(List<GameTopicListItemInfo> infoList) {
		synchronized (mTopicItems) {
			for (GameTopicListItemInfo info : infoList) {
				boolean found = false;
				for (GameTopicListItemInfo oldinfo : mTopicItems) {
					if (info.getTopicId() == oldinfo.getTopicId()) {
						found = true;
					}
				}
				if (!found) {
					mTopicItems.add(info);
				}
			}
		}
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	mTopicItemsCopy.clear();
            	synchronized (mTopicItems) {
            		mTopicItemsCopy.addAll(mTopicItems);
            	}
            	mAdapter.notifyDataSetChanged();
            }
		});
	}

	@Override
	public void onClick(View v) {
		// Tapping the no-network image while idle shows the loader. If the no-network state is
		// still shown, the loader stops after 500 ms; otherwise caches are cleared and loading
		// restarts from getData.
		if (v == mNoNetworkImage) {
        	if (!mLoading) {
        		Game7.getInstance().startLoading();
        		if (noNetworkShown()) {
        			mHandler.postDelayed(new Runnable() {
        	            @Override
        	            public void run() {
        	            	mLoading = false;
            	            Game7.getInstance().stopLoading();
        	            }
            		}, 500);
        		} else {
        			mLoading = true;
        			// Image downloads are aborted, the topic data is marked out of date and the
        			// API cache is cleared before the data is requested again.
        			Global.abortAllImageDownloading();
        	        DataCache.setTopicOutOfDate();
        	        ApiCache.clearCache();
        			getData();
        		}
        	}
		} else if (v.getId() == R.id.iv_recommend_image) {
        	if (mRecommendGameInfo != null) {
				//topic=3、game=1、web=2
				if (mRecommendGameInfo.getType() == 3) { // open topic
					CloudApi.recordTopicSelect(Integer.toString(mRecommendGameInfo.getGameId()));
					Intent intent = new Intent(this, GameTopicActivity.class);
					intent.putExtra("topic_id", mRecommendGameInfo.getGameId());
					intent.putExtra("topic_name", mRecommendGameInfo.getName());
                    intent.putExtra("topic_desc","");
					startActivity(intent);
				} else if (mRecommendGameInfo.getType() == 2) { // open web
					Intent intent = new Intent(this, GameWebActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("url", mRecommendGameInfo.getActivityUrl());
					startActivity(intent);
				} else {
					Utilities.startGameDetailInfoActivity(this, mRecommendGameInfo.getGameId());
				}
        	}
		}
	}

	/**
	 * When the banner is a topic, that topic is taken out of the page and the total is reduced by
	 * one, so it does not appear twice.
	 */
	private void filterTopic(GameTopicListInfo gameTopicListInfo) {
		if (mRecommendGameInfo != null && mRecommendGameInfo.getType() == 3) {
			gameTopicListInfo.setTotalCount((gameTopicListInfo.getTotalCount() - 1));
			List<GameTopicListItemInfo> info = gameTopicListInfo.getGameTopicListInfos();
			for (GameTopicListItemInfo itemInfo : info) {
				if (itemInfo.getTopicId() == mRecommendGameInfo.getGameId()) {
					// Breaking right after the remove stops the for-each before it can throw
					// ConcurrentModificationException.
					info.remove(itemInfo);
					break;
				}
			}
		}
	}

	@Override
	public void onCloudEvent(CloudEvent e) {
    	if (mDestroyed) {
    		return;
    	}
		switch (e.id) {
		case CloudEvent.EV_GET_TOPIC_AD: {
    		if (!e.failed) {
    			mAds = (List<GameInfoLite>) e.data;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	// The banner is chosen first, so mRecommendGameInfo is set before
                    	// filterTopic handles the first page, which is requested from skip 0.
                    	showRecommendTopic();
                    	getTopicListItems(0, TOPICCOUNT);
                    }
				});
    		} else {
    			onLoad();
    			errNetworkShown();
    		}
			break;
		}
		case CloudEvent.EV_GET_GAMETOPICLIST: {
    		if (!e.failed) {
    			GameTopicListInfo gameTopicListInfo = (GameTopicListInfo) e.data;
    			filterTopic(gameTopicListInfo);
    			List<GameTopicListItemInfo> infoList = gameTopicListInfo.getGameTopicListInfos();
    			addListItems(infoList);
    			// With a total of 60, two pages of 25 give 50 < 60, so more is true; a third page
    			// of 10 reaches 60, so it turns false. An empty page also ends paging.
    			mMore = (mTopicItems.size() < gameTopicListInfo.getTotalCount() && infoList.size() > 0);
    			onLoad();
    		} else {
    			onLoad();
    			errNetworkShown();
    		}
			break;
		}
		}
		
		// Fires once mAds is set and then on every later event, which hides the loader and allows
		// new loads.
		if (mAds != null && mTopicItems != null) {
			Game7.getInstance().stopLoading();
			mLoading = false;
		}
	}
	
	private void onLoad() {
		// List header and footer state must change on the UI thread, since this may be called from
		// the event thread.
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListView.stopRefresh();
                mListView.stopLoadMore();
                mListView.setRefreshTime("刚刚");
                mListView.setPullLoadEnable(mMore);
            }
		});
	}
	
    @Override
    public void onRefresh() {
        // Pull-refresh is disabled in initViews, and a refresh only loads the next page.
        onLoadMore();
    }

    @Override
    public void onLoadMore() {
    	// When offline, only the list state is reset. Otherwise, after 100 ms, the next page is
    	// requested from skip = mTopicItems.size() unless a load is already running.
    	if (noNetworkShown()) {
    		onLoad();
    	} else {
    		mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	if (!mLoading) {
    	                mLoading = true;
                		getTopicListItems(mTopicItems.size(), TOPICCOUNT);
                	}
                }
    		}, 100);
    	}
    }
}
