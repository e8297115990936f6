/*
 * Shows a paged list of games for one tag, whose id and display name arrive as intent extras.
 * getItems requests each page by tag id. onCloudEvent takes the tag game list reply and passes its
 * games and total count to updateListItems, or shows a network error on failure.
 */
package cn.ixvivex;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cn.ixvivex.event.CloudEvent;
import cn.ixvivex.model.internal.GameInfo;
import cn.ixvivex.model.internal.GameTopicInfo;

import java.util.List;

public class GameTagActivity extends GameBaseListActivity {
	public final static String EXTRA_IN_TAGID = "tagid";
	public final static String EXTRA_IN_TAGNAME = "tagname";

	private TextView mTitle_tv;
	private String mTagTitle;

	private int mTagId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_taggames);
		final Intent intent = getIntent();
		// Defaults to 0 when the extra is missing, and that 0 is still sent in every page request.
		mTagId = intent.getIntExtra(EXTRA_IN_TAGID, 0);

		mTagTitle = intent.getStringExtra(EXTRA_IN_TAGNAME);
	}

	@Override
	public void initViews() {
		super.initViews();
		mTitle_tv = (TextView) findViewById(R.id.tv_title);
		mTitle_tv.setText(mTagTitle);
	}

	@Override
	protected void getItems(final int start, final int count) {
		CloudApi.getTagGameList(mTagId, start, count);
	}

	@Override
	protected void recordItemClick(int position, Object item) {
	}

	@Override
	public void onCloudEvent(CloudEvent e) {
		super.onCloudEvent(e);

		switch (e.id) {
		// tag game list loaded
		case CloudEvent.EV_GET_TAGGAMELIST:
			if (!e.failed) {
				final GameTopicInfo infoList = (GameTopicInfo) e.data;
				final List<GameInfo> gameList = infoList.getGameInfos();
				updateListItems(gameList, infoList.getTotalCount());
			} else {
				onLoad();
				errNetworkShown();
			}
			// Cleared whether the request succeeded or failed.
			mLoading = false;
			break;
		}
		// Called for every event id, not only the tag list reply.
		stopLoading();
	}
}
