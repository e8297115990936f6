/*
 * Base for game screens that swap a body layout with a network-status image. Subclasses call
 * initViews after setting their content and supply hasCache. When cached data exists, failures
 * show a toast instead of hiding the body. That toast goes out only while the activity is resumed.
 */
package cn.ixvivex;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

public abstract class GameBaseActivity extends Activity {

	protected View mBody_layout;
	protected ImageView mNoNetworkImage;
	/**
	 * True only between onResume and onPause, and it gates the toast messages.
	 */
	private boolean mShown = false;

	@Override
	protected void onResume() {
		super.onResume();
		mShown = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mShown = false;
	}

	protected void initViews() {
		mBody_layout = findViewById(R.id.layout_body);
		mNoNetworkImage = (ImageView) findViewById(R.id.iv_nonetwork);
	}
	
	/**
	 * 没网络时是否已显示
	 * 
	 * @return
	 */
	public boolean noNetworkShown() {
		// Offline with a cache posts a toast, and offline without one shows the no-network image.
		// Online restores the body by passing -1, and the method returns true only when offline.
		boolean connected = Utilities.isNetworkAvailable(getApplicationContext());
		int id = R.drawable.no_network;
		if (!connected) {
			if (hasCache()) {
				if(mShown){
					Message msg = handler.obtainMessage();
					msg.arg1 = 1;
					msg.arg2 = R.string.game_no_network;
					handler.sendMessage(msg);
				}
			} else {
				showNoNetwork(id);
			}
		} else {
			showNoNetwork(-1);
		}
		return !connected;
	}

	/**
	 * Always treats the call as a failure: without a cache it shows err_network when connected, or
	 * no_network when offline. With a cache it posts the matching message instead.
	 */
	public boolean errNetworkShown() {
		boolean connected = Utilities.isNetworkAvailable(getApplicationContext());
		int id = R.drawable.err_network;
		if (!connected)
			id = R.drawable.no_network;
		if (hasCache()) {
			int messageId = connected ? R.string.game_err_network : R.string.game_no_network;
			if(mShown){
				Message msg = handler.obtainMessage();
				msg.arg1 = 1;
				msg.arg2 = messageId;
				handler.sendMessage(msg);
			}
		} else {
			showNoNetwork(id);
		}
		return !connected;
	}

	protected abstract boolean hasCache();

	public void showNoNetwork(final int id) {
		// Silently does nothing until initViews has bound both views.
		if (mNoNetworkImage == null || mBody_layout == null)
			return;
		// Posted to the UI thread so network checks may call it from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any non-positive id, such as -1, hides the image and shows the body again.
				if (id > 0) {
					mNoNetworkImage.setImageResource(id);
					mNoNetworkImage.setVisibility(View.VISIBLE);
					mBody_layout.setVisibility(View.GONE);
				} else {
					mNoNetworkImage.setVisibility(View.GONE);
					mBody_layout.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Bound to the thread that creates the activity. arg1 equal to 1 requests a toast, and arg2
	 * carries its string resource id.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1)
				Utilities.toast(msg.arg2);
		};
	};
}
