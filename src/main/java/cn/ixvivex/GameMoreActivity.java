/*
 * Shows a fixed menu list built from two parallel resource-id arrays, where a -1 entry becomes an
 * empty separator row and the rows next to separators get top or bottom backgrounds so each group
 * looks like a block. Taps are routed by list position to other screens, a share chooser, or a
 * version check through Game7. The activity adds itself to CloudEventDispatcher in onCreate and
 * removes itself in onDestroy. It answers version-check events by posting to its Handler either a
 * list refresh, which re-evaluates the "new" badge, or a toast.
 */
package cn.ixvivex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvivex.download.DownloadManager;
import cn.ixvivex.event.CloudEvent;
import cn.ixvivex.event.CloudEventDispatcher;
import cn.ixvivex.event.CloudEventListener;
import cn.ixvivex.model.internal.Version;

public class GameMoreActivity extends Activity implements CloudEventListener,
		OnItemClickListener {

	// -1 entries are empty separator rows
	private int[] itemNameIds = new int[] { R.string.game_more_download,
			R.string.game_more_favor,
			R.string.game_more_activity, -1,  
			R.string.game_more_version, R.string.game_more_feedback,
			R.string.game_more_share, -1, R.string.game_more_app, R.string.game_more_about };

	/**
	 * Must keep the same length and the same separator positions as itemNameIds, because getView
	 * reads both arrays with one position; the -1 icon slots are never read.
	 */
	private int[] itemIconIds = new int[] {
			R.drawable.game_more_download_manager,
			R.drawable.game_more_favorite, R.drawable.game_more_activity, -1,
			R.drawable.game_more_version, R.drawable.game_more_feedback,
			R.drawable.game_more_share, -1,
			R.drawable.game_more_apps,
			R.drawable.game_more_about };
	
	/**
	 * Passed as the "url" extra to GameWebActivity when the third row is tapped.
	 */
	private final String MYACTIVITY_URL =  "http://www.gamehub.example/activity/activity.html";

	private ListView mMore_lv;
	private MoreAdapter mAdapter;
	private Handler mHandler;

	/**
	 * Set in onDestroy so that any event reaching onCloudEvent after teardown is ignored instead
	 * of touching released views.
	 */
	private boolean mDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_game_more);
		init();
		initViews();
	}

	@Override
	protected void onDestroy() {
		CloudEventDispatcher.getInstance().remove(this);
		mDestroyed = true;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back is handed to Game7 rather than finishing this activity itself.
		Game7.getInstance().onBackPressed();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	private void init() {
		CloudEventDispatcher.getInstance().add(this);
	}

	public void initViews() {
		mAdapter = new MoreAdapter();
		// Created on the UI thread during onCreate, so the runnables that onCloudEvent posts to it
		// run there, where the adapter and toasts can be touched.
		mHandler = new Handler();
		mMore_lv = (ListView) findViewById(R.id.lv_more);
		mMore_lv.setAdapter(mAdapter);
		mMore_lv.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The list has no header, so position indexes itemNameIds directly; separator rows do
		// nothing.
		if (itemNameIds[position] == -1) {
			return;
		} 
		else {
			 // Case numbers are array indices: 3 and 7 are separators and have no case, so if the
			 // arrays are reordered these numbers must move with them.
			 switch (position) {
			 case 0:
				 Intent intent=new Intent(this,DownloadManager.class);
				 startActivity(intent);
				 break;
			 case 1:
				Utilities.startActivity(this, GameFavoriteActivity.class);
				break;
			 case 2: {//我的活动
				 Intent intent_MyActivity = new Intent(this, GameWebActivity.class);
				 intent_MyActivity.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				 intent_MyActivity.putExtra("url", MYACTIVITY_URL);
				 startActivity(intent_MyActivity);
				 break;
			 }
			 case 4:
				 // The check reports back asynchronously as an EV_GET_VERSION event, which
				 // onCloudEvent below handles.
				 Game7.getInstance().checkVersion();
				 break;
			 case 5:
				 Utilities.startActivity(this, GameFeedbackActivity.class);
				 break;
			 case 6:
				 shareGame();
				 break;
			 case 8: //应用推荐
				 Utilities.startActivity(this, GameRecommendAppListActivity.class);
				 break;
			 case 9:
				 Utilities.startActivity(this, GameAboutActivity.class);
				 break;
			 }
		}
	}

	private void shareGame() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		String sharetext = getString(R.string.game_more_share_text);
		intent.putExtra(Intent.EXTRA_TEXT, sharetext);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, "分享"));
	}

	@Override
	public void onCloudEvent(CloudEvent e) {
		if (mDestroyed)
			return;

		switch (e.id) {
		case CloudEvent.EV_GET_VERSION: // version check result
			// A failed request, or a result with an empty version or an empty url, gets no
			// reaction at all.
			if (e.failed) {
				return;
			}
			Version ver = (Version) e.data;
			if (ver.getVersion().length() == 0
					|| ver.getUrl().length() == 0) {
				return;
			}
			String curver = Global.VERSION;
			// Compared part by part as numbers. For example, "1.3.0" against "1.10.0" gives a
			// negative result, which counts as a newer version.
			int result = Game7.compareVersion(curver, ver.getVersion());
			// A negative result means the server's version is newer; refreshing the adapter makes
			// getView re-check Game7's mNewVersionUrl and show the badge, while any other result
			// gets a "no new version" toast.
			if (result < 0) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mAdapter.notifyDataSetChanged();
					}
				});
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Utilities.toast(R.string.game_more_nonewvertion);
					}
				});
			}

			break;
		}
	}

	private class MoreAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count includes the separator rows, so the list shows 10 rows, 2 of them empty.
			return itemNameIds.length;
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions give null; getView relies on this at the first and last rows,
			// where its previous and next lookups fall off the ends.
			if (position < itemNameIds.length && position >= 0)
				return itemNameIds[position];

			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object object = getItem(position);
			// The neighbours decide whether this row gets a divider and which background shape it
			// uses.
			Object objectNext = getItem(position + 1);
			Object objectPrev = getItem(position - 1);
			if (object instanceof Integer) {
				int textId = (Integer) object;
				// Real string ids are positive, so only the -1 entries reach the empty-layout
				// branch.
				if (textId > 0) {
					// A recycled separator view carries no holder tag, so it is replaced with a
					// fresh item layout.
					if (convertView == null
							|| !(convertView.getTag() instanceof MoreItemViewHolder)) {
						convertView = LayoutInflater.from(
								GameMoreActivity.this).inflate(
								R.layout.list_item_more, null);
						MoreItemViewHolder vh = new MoreItemViewHolder();

						vh.im_icon = (ImageView) convertView
								.findViewById(R.id.iv_more_icon);
						vh.im_new = (ImageView) convertView
								.findViewById(R.id.iv_more_new);
						vh.im_indicator = (ImageView) convertView
								.findViewById(R.id.iv_more_indicator);
						vh.im_divider = (ImageView) convertView
								.findViewById(R.id.iv_divider);
						vh.tv_title = (TextView) convertView
								.findViewById(R.id.tv_more_name);

						convertView.setTag(vh);
					}
					MoreItemViewHolder vh = (MoreItemViewHolder) convertView
							.getTag();

					int iconid = itemIconIds[position];
					vh.im_icon.setImageResource(iconid);

					vh.tv_title.setText(itemNameIds[position]);

                    // The badge appears only on the version row, and only while Game7 holds a
                    // non-empty mNewVersionUrl.
                    if (itemNameIds[position] == R.string.game_more_version
                            && !TextUtils.isEmpty(Game7.getInstance().mNewVersionUrl)) {
                        vh.im_new.setVisibility(View.VISIBLE);
                    } else {
                        vh.im_new.setVisibility(View.INVISIBLE);
                    }

					// The last row of a group has no divider: at position 2 the next entry is -1,
					// so the divider is hidden.
					if (objectNext == null || ((Integer) objectNext) < 0) {
						vh.im_divider.setVisibility(View.INVISIBLE);
					} else {
						vh.im_divider.setVisibility(View.VISIBLE);
					}
					// Worked through: position 0 has a null previous entry and gets the top
					// background, position 1 gets the center one, and position 2, followed by -1,
					// gets the bottom one. A row between two separators would get the top
					// background, because this check comes first.
					if (objectPrev == null || ((Integer) objectPrev) < 0) {
						convertView.setBackgroundResource( R.drawable.list_moreitem_top_bg);
					} else if (objectNext == null || ((Integer) objectNext) < 0) {
						convertView.setBackgroundResource(R.drawable.list_moreitem_bottom_bg);
					} else {
						convertView.setBackgroundResource(R.drawable.list_moreitem_center_bg);
					}
				} else {
					// Separator rows always inflate a new view and set no tag, so they are never
					// reused as item rows.
					convertView = LayoutInflater.from(GameMoreActivity.this)
							.inflate(R.layout.list_item_more_empty, null);
				}
			}

			return convertView;
		}
	}

	/**
	 * Holds the child views looked up once per inflated item row; it is stored as the row's tag.
	 */
	private static final class MoreItemViewHolder {
		ImageView im_icon;
		ImageView im_new;
		ImageView im_indicator;
		TextView tv_title;

		ImageView im_divider;
	}

}
