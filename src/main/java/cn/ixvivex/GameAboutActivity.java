/*
 * Shows an about screen with two buttons, both handled by the single onClick. One opens a fixed
 * web address with ACTION_VIEW. The other sends the game's share text as plain text through a
 * system chooser.
 */
package cn.ixvivex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class GameAboutActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_game_about);
		
		init();
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void init() {
	}

	private void initViews(){
		View v = findViewById(R.id.btn_webpage);
		v.setOnClickListener(this);

		v = findViewById(R.id.btn_sharegame);
		v.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// The view id identifies which button was pressed, and any other view falls through to
		// default.
		switch (v.getId()) {
		case R.id.btn_webpage:
			String webaddress = "http://homepage.example";
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(webaddress));
			startActivity(intent);
			break;
			
		case R.id.btn_sharegame:
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String sharetext = getString(R.string.game_more_share_text);
			intent.putExtra(Intent.EXTRA_TEXT, sharetext);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Wrapping the intent in a chooser makes the user pick the target app each time
			// instead of a remembered default.
			startActivity(Intent.createChooser(intent, "分享"));
			break;

		default:
			break;
		}
	}


}
