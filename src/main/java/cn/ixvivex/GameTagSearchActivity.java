/*
 * Shows the game tags as a list with four tag buttons per row, plus a search box that offers saved
 * search history when empty and name suggestions from the server while typing. getData fills
 * mTagInfoList from DataCache, copies it into mTagInfoListCopy for TagResultAdapter, and calls
 * CloudApi.getGameTags when the cache is stale; that reply comes back through onCloudEvent, which
 * refills the copy. A tag button with no cached icon shows a placeholder and is recorded weakly
 * under its image id, so the image-download broadcast receiver can set the real icon later. Search
 * history is stored in preferences as one ';'-separated string and mirrored, newest first, in
 * mHistoryList.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvivex.event.CloudEvent;
import cn.ixvivex.event.CloudEventDispatcher;
import cn.ixvivex.event.CloudEventListener;
import cn.ixvivex.model.internal.GameInfo;
import cn.ixvivex.model.internal.GameInfoBaseList;
import cn.ixvivex.model.internal.GameInfoCategoryList;
import cn.ixvivex.model.internal.GameInfoLite;
import cn.ixvivex.util.ApiCache;
import cn.ixvivex.util.BitmapUtil;
import cn.ixvivex.util.DataCache;
import cn.ixvivex.widget.ImageTextButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import me.maxwin.view.XListView;

public class GameTagSearchActivity extends GameBaseActivity implements
		XListView.IXListViewListener, View.OnClickListener, CloudEventListener {
	/**
	 * Icons smaller than this in either dimension are scaled up to this square size in
	 * createFitBitmap.
	 */
	private static final int ICON_SIZE = 72;
	/**
	 * Caches the four buttons of one list row; it is stored as the row view's tag.
	 */
	private static final class TagItemViewHolder {
		ImageTextButton ib_1;
		ImageTextButton ib_2;
		ImageTextButton ib_3;
		ImageTextButton ib_4;
	}

	private XListView mListView;
	private TagResultAdapter mAdapter;

	private Handler mHandler;
	/**
	 * Icon cache handed to Utilities.getImage; the receiver checks it by image id, and
	 * releaseBitmaps recycles it on destroy.
	 */
	private HashMap<String, Bitmap> mIcons;
	/**
	 * Buttons waiting for a downloaded icon, keyed by image id; weak references do not keep row
	 * views alive.
	 */
	private HashMap<String, WeakReference<ImageTextButton>> mImageViewsRef;
	private List<GameInfoLite> mTagInfoList;
	/**
	 * The adapter reads only this copy, so it changes only when a load result is copied in and the
	 * adapter is notified.
	 */
	private List<GameInfoLite> mTagInfoListCopy;
	/**
	 * Makes onCloudEvent ignore any event that arrives after onDestroy.
	 */
	private boolean mDestroyed = false;
	private boolean mMore = false;
	/**
	 * True while a retry reload runs: it blocks further retry taps and stops afterTextChanged from
	 * requesting suggestions; onCloudEvent clears it when the tags reply arrives.
	 */
	private boolean mLoading = false;
	
	private AutoCompleteTextView mSearch_autotv;
	private ArrayAdapter<String> mAutoCompleteAdapter;
	/**
	 * In-memory copy of the saved history; HistoryResultAdapter is built over this same list.
	 */
	private List<String> mHistoryList;	
	private HistoryResultAdapter mHistoryAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_tagsearch);
		
		// init views
		init();
		// Must run after init, because setHistoryAdapter inside it uses mHistoryList, which init
		// creates.
		initViews();

		// start loading view
		Game7.getInstance().startLoading();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
        		super.onPostCreate(savedInstanceState);
		// mHandler was created on the main thread in initViews, so getData runs there after
		// creation finishes.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				getData();
			}
		});
	}

	/**
	 * Uses the in-memory tag list, otherwise the persisted one; with neither, the list stays empty
	 * and the loading indicator stays up until onCloudEvent handles the network reply.
	 */
	private void getData() {
		if (DataCache.sGameTags != null) {
			mTagInfoList = DataCache.sGameTags;
		} else {
			mTagInfoList = DataCache.loadTags();
		}
		if (mTagInfoList != null) {
			mTagInfoListCopy.clear();
			mTagInfoListCopy.addAll(mTagInfoList);
			// update the adapter
			runOnUiThread(new Runnable() {
				public void run() {
					mAdapter.notifyDataSetChanged();
					onLoad();
				}
			});
		}

		// Even when cached tags were shown, a stale cache triggers a network fetch whose result
		// replaces them in onCloudEvent.
		if (DataCache.isTagsOutOfDate()) {
			CloudApi.getGameTags();
		}

		if (mTagInfoList != null) {
			Game7.getInstance().stopLoading();
		}
	}

	@Override
	protected void onDestroy() {
		// release the listener
		CloudEventDispatcher.getInstance().remove(this);
		// Set before the views are torn down so late cloud events return early instead of touching
		// them.
		mDestroyed = true;
		mImageViewsRef.clear();
    		mListView.setAdapter(null);
    		mSearch_autotv.setAdapter(null);
    		
		// unregister the broadcast receiver
		unregisterReceiver(mReceiver);

		// release bitmaps
		releaseBitmaps();

		super.onDestroy();
	}

    @Override    
    protected void onResume() {
		super.onResume(); 
		// No suggestion dropdown stays open when the screen returns to the foreground.
		mSearch_autotv.dismissDropDown();
    }
    
    @Override
    protected void onPause() {
		super.onPause();
		mSearch_autotv.dismissDropDown();
    }
    
	@Override
	public void onBackPressed() {
		Game7.getInstance().onBackPressed();
	}

	/**
	 * Recycles every cached icon and empties the cache; skips bitmaps already recycled.
	 */
	private void releaseBitmaps() {
		for (Bitmap bitmap : mIcons.values()) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		mIcons.clear();
	}

	void init() {
		// add cloud event listener
		CloudEventDispatcher.getInstance().add(this);

		mIcons = new HashMap<String, Bitmap>();
		mImageViewsRef = new HashMap<String, WeakReference<ImageTextButton>>();
		mTagInfoListCopy = new ArrayList<GameInfoLite>();
		mHistoryList = new LinkedList<String>();
		// Empty pieces of the ';'-separated history are skipped, so an empty saved string gives an
		// empty list.
		String[] historyItems = PrefManager.getSearchHistory(this).split(";");
		for (String item: historyItems) {
			if (item.length() > 0) {
				mHistoryList.add(item);
			}
		}

		// register broadcast receiver
		IntentFilter filter = new IntentFilter(
				"com.7youxi.IMAGE_DOWNLOADED");
		// Only download broadcasts with this action reach mReceiver.
		registerReceiver(mReceiver, filter);
	}

	public void initViews() {
		super.initViews();

		mAdapter = new TagResultAdapter();

		mListView = (XListView) findViewById(R.id.xListView);
		// Pull gestures start disabled; onLoad later enables load-more only when mMore is true.
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(false);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);

		mHandler = new Handler();

		mSearch_autotv = (AutoCompleteTextView) findViewById(R.id.autotv_search);
		// Starts empty; setAutoCompleteAdapter replaces it with each accepted suggestion list.
		mAutoCompleteAdapter = new ArrayAdapter<String>(
				GameTagSearchActivity.this, R.layout.list_item_autocomplete_search, 
				R.id.tv_search_name, new ArrayList<String>());
		setHistoryAdapter();
		mSearch_autotv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On finger-up, an empty box shows the history dropdown and the keyboard, and a
				// non-empty box asks for suggestions. Returning false lets the text view still
				// handle the touch itself.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// set history adapter
					if (mSearch_autotv.getText().toString().length() == 0) {
						setHistoryAdapter();
						mSearch_autotv.setAdapter(mHistoryAdapter);
						mSearch_autotv.showDropDown();
						showKeyboard();
					} else {
						getAutoCompleteString(mSearch_autotv.getText().toString());
					}
				}
				return false;
			}
		});
		mSearch_autotv.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// While a reload runs, text changes request neither history nor suggestions.
				if (!mLoading) {
					// set auto completion 
					String message = mSearch_autotv.getText().toString();
					if (message.length() == 0) {
						setHistoryAdapter();
						mSearch_autotv.setAdapter(mHistoryAdapter);
						mSearch_autotv.showDropDown();
					} else {
						getAutoCompleteString(message);
					}
				}
			}
		});
		// A threshold of 1 lets the dropdown show from the first typed character.
		mSearch_autotv.setThreshold(1);
		mSearch_autotv.setDropDownVerticalOffset(10);

		View view = findViewById(R.id.btn_search);
		view.setOnClickListener(this);
	}

	@Override
	public boolean hasCache() {
		return mTagInfoList != null && mTagInfoList.size() > 0;
	}

	/**
	 * Scales up only: 48x48 or 100x60 become 72x72, while 100x100 keeps its size. The result then
	 * gets rounded corners with radius 10.
	 */
	private Bitmap createFitBitmap(Bitmap orgBitmap) {
		// if the original bitmap null
		if (orgBitmap == null) return null;

		// zoom to the icon size
		Bitmap bitmap = orgBitmap;
		if (bitmap.getWidth() < ICON_SIZE || bitmap.getHeight() < ICON_SIZE) {
			bitmap = BitmapUtil.getZoomRotateBitmap(orgBitmap, 0,
					ICON_SIZE, ICON_SIZE);
		}
		// convert to round corner
		bitmap = BitmapUtil.convertBitmap(bitmap, 10.0F);
		return bitmap;
	}

	@Override
	public void onCloudEvent(CloudEvent e) {
		if (mDestroyed)
			return;

		switch (e.id) {
		case CloudEvent.EV_GET_GAMETAGS: {
			if (!e.failed) {
				// The reply replaces the list; the copy the adapter reads is refilled on the UI
				// thread before notifying.
				final GameInfoCategoryList result = (GameInfoCategoryList) e.data;
				mTagInfoList = result.getGameInfos();
				runOnUiThread(new Runnable() {
					public void run() {
						mTagInfoListCopy.clear();
						mTagInfoListCopy.addAll(mTagInfoList);
						mAdapter.notifyDataSetChanged();
						onLoad();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						onLoad();
					}
				});
				errNetworkShown();
			}
			// A retry tap may come again, and typing asks for suggestions again.
			mLoading = false;
			Game7.getInstance().stopLoading();
			break;
		}
			
		// Suggestions apply only if the first returned name starts with the current text, which
		// drops replies to older input: after typing "ab", a first name "axe" is ignored and "abc"
		// is accepted.
		case CloudEvent.EV_GET_GAMESEARCH: {
			if (!e.failed) {
				final GameInfoBaseList gameInfoBaseList = (GameInfoBaseList)e.data;
				final List<GameInfo> tempList = gameInfoBaseList.getGameInfos();
				// set auto completion string
				if (tempList != null && tempList.size() > 0 && tempList.get(0) != null 
						&& !TextUtils.isEmpty(tempList.get(0).getName()) && 
						mSearch_autotv.getText().toString().length() != 0) {
					final String tempName = tempList.get(0).getName();
					if (tempName.startsWith(mSearch_autotv.getText().toString())) {
						setAutoCompleteAdapter(tempList);
					}
				}
			} 
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Retry tap: offline, the loading indicator is shown for 500 ms and then hidden. Online,
		// image downloads are aborted, the caches are cleared and tags are reloaded.
		if (v == mNoNetworkImage) {
			if (!mLoading) {
				// start loading and check the network connection
				Game7.getInstance().startLoading();
				boolean offline = noNetworkShown();
				if (offline) {
					// be patient and wait a moment for the loading to
					// appear
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mLoading = false;
							Game7.getInstance().stopLoading();
						}
					}, 500);
				} else { 
					// set loading status
					mLoading = true;

					// clear the cache
					Global.abortAllImageDownloading();
					// Marking the tags stale makes getData call CloudApi.getGameTags even when
					// cached tags exist.
					DataCache.setTagsOutOfDate();
					ApiCache.clearCache();

					// start to load the data
					Game7.getInstance().startLoading();
					getData();
				}
			}
		} else if (v.getId() == R.id.btn_search) {
			// get text from EditView
			String searchText = mSearch_autotv.getText().toString();

			// An empty search does nothing; otherwise the text moves to the front of the history
			// and GameSearchActivity opens with it as "name".
			if (!TextUtils.isEmpty(searchText)) {
				// save into history
				saveHistory(searchText);
				v.requestFocus();

				// goto GameSearchActivity
				Intent intent = new Intent(GameTagSearchActivity.this, GameSearchActivity.class);
				intent.putExtra("name", searchText);
				startActivity(intent);
			}
		}
	}

	/**
	 * Posts to the UI thread, so it may be called from any thread. It ends both list indicators,
	 * sets the refresh label, applies mMore to load-more and shows the list.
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
			}
		});
	}

	@Override
	public void onRefresh() {
		// Pulling to refresh does the same as loading more: when offline, it just ends the list's
		// indicators.
		onLoadMore();
	}

	/**
	 * Only the offline case is handled here: the indicators are ended at once.
	 */
	@Override
	public void onLoadMore() {
		// check the connection
		boolean offline = noNetworkShown();
		if (offline) {
			onLoad();
		}
	}

	/**
	 * Rebuilt each time over the shared mHistoryList, so the dropdown shows the current entries.
	 */
	private void setHistoryAdapter() {
		mHistoryAdapter = new HistoryResultAdapter(this, R.layout.list_item_history_search,
				mHistoryList);
	}

	/**
	 * Puts the search first and drops its older copy: saved "b;a;c" with search "a" becomes
	 * "a;b;c", and mHistoryList is reordered the same way.
	 */
	private void saveHistory(String search) {
		if (!TextUtils.isEmpty(search)) {
			String history = PrefManager.getSearchHistory(this);
			if (!TextUtils.isEmpty(history)) {
				String[] historyItems = history.split(";");
				StringBuffer newHistory = new StringBuffer();
				newHistory.append(search);
				for (String item: historyItems) {
					if (!item.equals(search) && !TextUtils.isEmpty(search)) {
						newHistory.append(";").append(item);
					}
				}
				PrefManager.setSearchHistory(GameTagSearchActivity.this, newHistory.toString());
			} else {
				PrefManager.setSearchHistory(GameTagSearchActivity.this, search);
			}
			if (mHistoryList.contains(search)) {
				mHistoryList.remove(search);
			}
			mHistoryList.add(0, search);
		}
	}

	/**
	 * Rewrites the saved string without the item and writes ';' only between kept items: "a;b;c"
	 * without "b" becomes "a;c". With nothing saved, mHistoryList is left unchanged.
	 */
	private void removeHistory(String search) {
		String history = PrefManager.getSearchHistory(this);
		if (!TextUtils.isEmpty(history)) {
			String[] historyItems = history.split(";");
			StringBuffer newHistory = new StringBuffer();
			for (String item: historyItems) {
				if (!item.equals(search)) {
					if (newHistory.length() > 0) {
						newHistory.append(";").append(item);
					} else {
						newHistory.append(item);
					}
				}
			}
			PrefManager.setSearchHistory(GameTagSearchActivity.this, newHistory.toString());
			if (mHistoryList.contains(search)) {
				mHistoryList.remove(search);
			}
		} else {
			return;
		}
	}

	/**
	 * The reply arrives as EV_GET_GAMESEARCH in onCloudEvent.
	 */
	private void getAutoCompleteString(String name) {
		CloudApi.getSearchGameList(name, true, 0, 10);
	}

	/**
	 * Collects the non-empty names. A single name equal to the typed text closes the dropdown
	 * instead: with "Go" typed and only "Go" returned, nothing is shown.
	 */
	private void setAutoCompleteAdapter(List<GameInfo> data) {
		if (data == null || mSearch_autotv.getText().toString().length() == 0) return;
		final List<String> listName = new ArrayList<String>();
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i) != null && !TextUtils.isEmpty(data.get(i).getName())) {
				listName.add(data.get(i).getName());
			}
		}
		// if the only string equals the input string
		if (listName.size() == 1 && listName.get(0).compareTo(mSearch_autotv.getText().toString()) == 0) {
			mSearch_autotv.dismissDropDown();
			return;
		} else {
			mAutoCompleteAdapter = new ArrayAdapter<String>(
					this, R.layout.list_item_autocomplete_search, 
					R.id.tv_search_name, listName);
			// The adapter swap and dropdown go through mHandler, which was created on the main
			// thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mSearch_autotv.setAdapter(mAutoCompleteAdapter);
					mSearch_autotv.showDropDown();
				}
			});
		}

	}

	private void showKeyboard() {     
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);     
		if (imm != null)     
			imm.showSoftInput(mSearch_autotv, 0);     
	}

	/**
	 * Inflates a new row on every call. Each delete icon carries its history text as a tag, which
	 * mDelHistoryListener reads.
	 */
	private class HistoryResultAdapter extends ArrayAdapter<String> {
		private int resources;
		private LayoutInflater inflater;
		public HistoryResultAdapter(Context context, int resource, 
				List<String> objects) {
			super(context, resource, objects);
			this.resources = resource;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = inflater.inflate(resources, null);
			String his = getItem(position);
			if (his == null) {
				convertView = null;
			} else {
				TextView tv = (TextView) convertView.findViewById(R.id.tv_search_name);
				tv.setText(his);
				ImageView delView = (ImageView) convertView.findViewById(R.id.iv_search_delete);
				delView.setOnClickListener(mDelHistoryListener);
				delView.setTag(his);
			}

			return convertView;
		}
	}

	/**
	 * Each row holds four tags, so the row count is the tag count divided by four, rounded up: 9
	 * tags give 3 rows, 8 give 2.
	 */
	private class TagResultAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mTagInfoListCopy == null ? 0 : (mTagInfoListCopy.size() % 4 == 0 ? (mTagInfoListCopy.size() / 4)
					: (mTagInfoListCopy.size() / 4 + 1));
		}

		@Override
		public Object getItem(int position) {
			GameInfoLite[] itemList = null;
			// Slots past the end of the list are null: with 9 tags, row 2 is [tag 8, null, null,
			// null].
			if (mTagInfoListCopy != null && position < mTagInfoListCopy.size()) {
				itemList = new GameInfoLite[4];
				for (int i = 0; i < 4; ++i) {
					if ((position * 4 + i) >= mTagInfoListCopy.size()) {
						itemList[i] = null;
					} else {
						itemList[i] = mTagInfoListCopy.get((position * 4 + i));
					}
				}
			}
			return itemList;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A null info hides the button with INVISIBLE, so the row keeps its four-slot layout.
		 */
		private void setButtonInfo(GameInfoLite info, ImageTextButton btn) {

			if (btn == null) {
				return;
			}

			if (info != null) {
				// calculate the loading id of the icon
				Bitmap bitmap = Utilities.getImage(mIcons, false,
						"gii_", info.getIconUrl());
				// A cached icon is rounded and fitted; the intermediate bitmap is recycled only
				// when fitting produced a new one.
				if (bitmap != null) {
					Bitmap tempBitmap = BitmapUtil.convertBitmap(bitmap,
							10.0F);
					bitmap = createFitBitmap(tempBitmap);
					if (bitmap != tempBitmap) {
						tempBitmap.recycle();
					}
					if (bitmap != null) {
						btn.setIcon(bitmap);
					}
				} else {
					// Until the download arrives, the button shows a placeholder and is registered
					// under its image id. Any entry for the tag it showed before is removed, so
					// the map follows what the button shows now.
					Drawable drawable = getResources().getDrawable(R.drawable.icon_small);
					BitmapDrawable bd = (BitmapDrawable) drawable;
					Bitmap bm = bd.getBitmap();
					btn.setIcon(bm);

					String id = Utilities.getImageId(
							"gii_",
							info.getIconUrl());
					if (btn.getTag() != null) {
						String oldId = Utilities
								.getImageId(
										"gii_",
										((GameInfoLite) btn
												.getTag())
												.getIconUrl());
						mImageViewsRef.remove(oldId);
					}
					mImageViewsRef.put(id,
							new WeakReference<ImageTextButton>(btn));
				}

				// set the name, truncated once its display width reaches 8
				// (characters above 0xff count double)
				String name = info.getName();
				int lastIndex, i, count;
				lastIndex = 0;
				// Characters below 0xff count 1 and others count 2. "abcdefghij" reaches 8 at
				// index 7 and becomes "abcdefgh...", while an 8-character Latin name is shown
				// whole because index 7 is its last character.
				for (i = 0, count = 0; i < name.length(); ++i) {
					if (name.charAt(i) < 0xff) {
						++count;
					} else {
						count += 2;
					}
					if (count >= 8) {
						lastIndex = i;
						break;
					}
				}
				if (count < 8
						|| (count >= 8 && lastIndex + 1 >= name
								.length())) {
					btn.setText(name);
				} else {
					btn.setText(name.substring(0, lastIndex + 1) + "...");
				}

				// set the action
				btn.setOnClickListener(mTagItemListener);

				// set the color
				btn.setTextColor(Color.BLACK);

				// The tag is read back by mTagItemListener and the download receiver.
				btn.setTag(info);
			} else {
				btn.setVisibility(View.INVISIBLE);
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Object obj = getItem(position);
			if (obj instanceof GameInfoLite[]) {
				GameInfoLite[] itemList = (GameInfoLite[]) getItem(position);

				// Inflates a row of four buttons and caches them in a holder when there is no
				// reusable view.
				if (convertView == null
						|| !(convertView.getTag() instanceof TagResultAdapter)) {
					convertView = LayoutInflater.from(GameTagSearchActivity.this)
							.inflate(R.layout.list_item_tag, null);
					TagItemViewHolder vh = new TagItemViewHolder();
					vh.ib_1 = (ImageTextButton) convertView
							.findViewById(R.id.btn_1);
					vh.ib_2 = (ImageTextButton) convertView
							.findViewById(R.id.btn_2);
					vh.ib_3 = (ImageTextButton) convertView
							.findViewById(R.id.btn_3);
					vh.ib_4 = (ImageTextButton) convertView
							.findViewById(R.id.btn_4);
					convertView.setTag(vh);
				}

				TagItemViewHolder vh = (TagItemViewHolder) convertView
						.getTag();
				setButtonInfo(itemList[0], vh.ib_1);
				setButtonInfo(itemList[1], vh.ib_2);
				setButtonInfo(itemList[2], vh.ib_3);
				setButtonInfo(itemList[3], vh.ib_4);
			}
			return convertView;
		}
	}

	/*
	 * Received a broadcast when a new image is downloaded.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Sets the downloaded icon only when the id is in the icon cache, a live button is
		// registered for it, and the button's current tag still maps to that id, so a button
		// recycled for another tag is left alone.
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.7youxi.IMAGE_DOWNLOADED".equals(action)) {
				// if the image id is in the icon cache
				String id = intent.getStringExtra("image_id");
				if (mIcons.containsKey(id)) {
					WeakReference<ImageTextButton> imageViewReference = mImageViewsRef
							.get(id);
					if (imageViewReference != null) {
						ImageTextButton btn = imageViewReference.get();
						if (btn != null) {
							GameInfoLite info = (GameInfoLite) btn.getTag();
							String oldId = Utilities.getImageId(
									"gii_",
									info.getIconUrl());
							if (oldId.equals(id)) {
								Bitmap tempBitmap = Utilities.getImageById(
										mIcons, false, id, info.getIconUrl());
								Bitmap bitmap = createFitBitmap(tempBitmap);
								if (bitmap != tempBitmap) {
									tempBitmap.recycle();
								}
								if (bitmap != null) {
									btn.setIcon(bitmap);
								}
							}
						}
					}
				}
			}
		}
	};

	/*
	 * Listener when a Tag Button is clicked
	 */
	private View.OnClickListener mTagItemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// get the id of the tag
			int tagid = ((GameInfoLite) v.getTag()).getGameId();

			// Negative ids are ignored; otherwise GameTagActivity opens with the tag's id and
			// name.
			if (tagid >= 0) {
				Intent intent = new Intent(GameTagSearchActivity.this,
						GameTagActivity.class);
				intent.putExtra("tagid", tagid);
				intent.putExtra("tagname", ((GameInfoLite) v.getTag()).getName());

				startActivity(intent);
			}
		}
	};
	
	/**
	 * Removes the entry, then rebuilds and reattaches the history adapter so the open dropdown
	 * drops the deleted row.
	 */
	private View.OnClickListener mDelHistoryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String tag = (String)v.getTag(); 
			removeHistory(tag);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					setHistoryAdapter();
					mSearch_autotv.setAdapter(mHistoryAdapter);
					mHistoryAdapter.notifyDataSetChanged();
				}
			});
		}
	};
}
