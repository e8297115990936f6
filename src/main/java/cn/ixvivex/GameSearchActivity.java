/*
 * Shows a paged list of games whose name matches a query passed in the launching intent. Each page
 * is requested through getItems as a cloud search. The reply comes back through onCloudEvent,
 * which hands the games and total count to updateListItems, or shows a network error on failure.
 */
package cn.ixvivex;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.ixvivex.event.CloudEvent;
import cn.ixvivex.model.internal.GameInfo;
import cn.ixvivex.model.internal.GameInfoBaseList;

import java.util.List;

public class GameSearchActivity extends GameBaseListActivity {

	public final static String EXTRA_IN_NAME = "name";

	private TextView mTitle_tv;

	private String mSearchName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_searchgames);
		// May be null if the intent lacks the extra; the same value serves as the title and the
		// search query.
		mSearchName = this.getIntent().getStringExtra(EXTRA_IN_NAME);
	}

	@Override
	public void initViews() {
		super.initViews();
		mTitle_tv = (TextView) findViewById(R.id.tv_title);
		mTitle_tv.setText(mSearchName);

		final View v = findViewById(R.id.back);
		if (v != null) v.setOnClickListener(this);
	}

	@Override
	protected void getItems(final int start, final int count) {
		CloudApi.getSearchGameList(mSearchName, false, start, count);
	}

	@Override
	protected void recordItemClick(int position, Object item) {
	}

	@Override
	public void onCloudEvent(CloudEvent e) {
		super.onCloudEvent(e);
		switch (e.id) {
		// search result list loaded
		case CloudEvent.EV_GET_GAMESEARCH:
			// The search box's suggestions come with the same id: they are no page of these results.
			if ("true".equals(e.valueForKey("autocomplete"))) {
				break;
			}
			if (!e.failed) {
				final GameInfoBaseList infoList = (GameInfoBaseList) e.data;
				final List<GameInfo> gameList = infoList.getGameInfos();
				updateListItems(gameList, infoList.getTotalCount());
				// Only a list of type recommend shows the no-result and recommend labels; any
				// other type hides both, and the change is posted to the UI thread because views
				// may only be touched there.
				final int showNoResult = infoList.getType().equals(
						"recommend") ? View.VISIBLE
						: View.GONE;
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						findViewById(R.id.tv_nosearchresult).setVisibility(
								showNoResult);
						findViewById(R.id.tv_recommend).setVisibility(
								showNoResult);
					}
				});
			} else {
				onLoad();
				errNetworkShown();
			}
			mLoading = false;
			break;

		default:
			break;
		}
		// Runs for every event, including skipped autocomplete replies and other ids.
		stopLoading();
	}
}
