/*
 * Sends an error report for one game, with an optional contact text from the user and an info
 * string passed in by the caller. The game id and info come from the starting intent. The left
 * button posts through CloudApi.postGameError, and the answer arrives as an EV_POST_GAMEERROR
 * event from the cloud event dispatcher that this screen registers with. mErrorSending and
 * mErrorSuccess allow only one report in flight and none after a success. A success toasts and
 * closes the screen after one second; a failure toasts a network message and allows a retry.
 */
package cn.ixvivex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixvivex.event.CloudEvent;
import cn.ixvivex.event.CloudEventDispatcher;
import cn.ixvivex.event.CloudEventListener;

public class GameErrorReportActivity extends Activity
        implements CloudEventListener, View.OnClickListener {

    private TextView mHintText_tv;
    private EditText mContact_et;
    private View mProgressPanel;

    private boolean mDestroyed = false;
    /**
     * True from a left-button post until its answer arrives, which blocks a second post meanwhile.
     */
    private boolean mErrorSending = false;
    /**
     * Set after a successful report so later taps on the left button do nothing while the delayed
     * finish is pending.
     */
    private boolean mErrorSuccess = false;

    /**
     * Info string from the intent, or null when the extra is absent; it is sent as is and not
     * truncated.
     */
    private String mInfo;
    private int mGameId;

    /**
     * This key is "gameid", unlike the comment screen's "game_id", so callers must use this
     * constant.
     */
    static final String EXTRA_IN_GAMEID = "gameid";
    static final String EXTRA_IN_INFO = "info";

    static final String EXTRA_OUT_VALUE = "value";
    static final int MAX_INPUT_LENGTH = 140;

    /**
     * Shows a toast for messages whose arg1 is 1, taking arg2 as the string resource.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1) {
                Utilities.toast(msg.arg2);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_game_errorreport);
        init();
        initViews();
    }

    @Override
    protected void onDestroy() {
        mDestroyed = true;
        CloudEventDispatcher.getInstance().remove(this);
        super.onDestroy();
    }

    private void init() {
        CloudEventDispatcher.getInstance().add(this);
        Intent intent = getIntent();
        // Stays 0 when the starting intent carries no game id.
        mGameId = intent.getIntExtra(EXTRA_IN_GAMEID, 0);
        mInfo = intent.getStringExtra(EXTRA_IN_INFO);
    }

    private void initViews() {
        mProgressPanel = findViewById(R.id.progress_panel);

        mHintText_tv = (TextView) findViewById(R.id.tv_title);
        mContact_et = (EditText) findViewById(R.id.et_contact);
        mContact_et.setHint(R.string.game_feedback_contacthint);

        Button btn = (Button) findViewById(R.id.btn_left);
        btn.setOnClickListener(this);

        btn = (Button) findViewById(R.id.btn_right);
        btn.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_left:
                // The network check runs first, so its toast appears even when a report is already
                // sending or done.
                if (!noNetworkShown() && !mErrorSending && !mErrorSuccess) {
                    // Set before posting so that a quick second tap is ignored.
                    mErrorSending = true;
                    // The contact is not trimmed and may be empty; only its length is cut to 140.
                    String contact = mContact_et.getText().toString();
                    if (contact.length() > MAX_INPUT_LENGTH) {
                        contact = contact.substring(0, MAX_INPUT_LENGTH);
                    }
                    startLoading();
                    CloudApi.postGameError(contact, Integer.toString(mGameId), DeviceInfo.getModel(), mInfo);
                }
                break;
            case R.id.btn_right:
                finish();
                break;
        }
    }

    public boolean noNetworkShown() {
        boolean hasNetwork = Utilities.isNetworkAvailable(getApplicationContext());
        if (!hasNetwork) {
            Message msg = handler.obtainMessage();
            msg.arg1 = 1;
            msg.arg2 = R.string.game_no_network;
            handler.sendMessage(msg);
        }

        return !hasNetwork;
    }

    /**
     * Always queues a toast, no-network or a general network error; returns true only when no
     * network is available.
     */
    public boolean errNetworkShown() {
        boolean hasNetwork = Utilities.isNetworkAvailable(getApplicationContext());
        int id = !hasNetwork ? R.string.game_no_network : R.string.game_err_network;

        Message msg = handler.obtainMessage();
        msg.arg1 = 1;
        msg.arg2 = id;
        handler.sendMessage(msg);

        return !hasNetwork;
    }

    /**
     * Hides the progress panel on the UI thread; no button state changes here.
     */
    public void stopLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressPanel.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void startLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressPanel.setVisibility(View.VISIBLE);
            }
        });
    }

    public void showToast(final int strId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utilities.toast(strId);
            }
        });
    }

    @Override
    public void onCloudEvent(CloudEvent e) {
        // Events arriving after onDestroy are ignored.
        if (!mDestroyed) {
            switch (e.id) {
                // Any other event id returns early and leaves the flags and the panel untouched.
                case CloudEvent.EV_POST_GAMEERROR:
                    if (!e.failed) {
                        Message msg = handler.obtainMessage();
                        msg.arg1 = 1;
                        msg.arg2 = R.string.game_gameerror_finish;
                        handler.sendMessage(msg);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1000);
                        // From here on, onClick will not post again.
                        mErrorSuccess = true;
                    } else {
                        errNetworkShown();
                        // Left false so that the left button can try again.
                        mErrorSuccess = false;
                    }
                    break;
                default:
                    return;
            }
            // The sending flag and the progress panel are reset when the report's answer arrives
            // while the screen is alive.
            mErrorSending = false;
            stopLoading();
        }
    }
}
