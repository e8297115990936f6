/*
 * Collects feedback text and a contact from the user and posts them together with the device
 * model. The commit button checks both fields and calls CloudApi.postFeedBack. The answer arrives
 * as an EV_POST_FEEDBACK event from the cloud event dispatcher, which this screen joins on
 * creation and leaves on destruction. mFeedbackSending and mFeedbackSuccess allow one request at a
 * time and none after a success. A success toasts and closes the screen after one second; a
 * failure toasts a network message and allows another try.
 */
package cn.ixvivex;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.ixvivex.event.CloudEvent;
import cn.ixvivex.event.CloudEventDispatcher;
import cn.ixvivex.event.CloudEventListener;

public class GameFeedbackActivity extends Activity
            implements CloudEventListener, View.OnClickListener {

    private ImageView mBack_iv;
    private EditText mFeedBack_et;
    private EditText mContact_et;
    private Button mCommit_btn;
    private View mProgressPanel;

    /**
     * Set in onDestroy so that events reaching this screen afterwards change nothing.
     */
    private boolean mDestroyed = false;
    /**
     * True from a commit until its answer arrives while the screen is alive; a second commit is
     * refused meanwhile.
     */
    private boolean mFeedbackSending = false;
    /**
     * Set by a successful post, after which onClick ignores further commits.
     */
    private boolean mFeedbackSuccess = false;
    private boolean mBackKeyTracing;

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_game_feedback);
        init();
        initViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        mDestroyed = true;
        // Paired with the add in init, so the screen is registered exactly once for its lifetime.
        CloudEventDispatcher.getInstance().remove(this);
        super.onDestroy();
    }

    private void init() {
        CloudEventDispatcher.getInstance().add(this);
    }

    private void initViews() {
        mBack_iv = (ImageView) findViewById(R.id.btn_back);
        mBack_iv.setOnClickListener(this);
        mContact_et = (EditText)findViewById(R.id.et_contact);
        mFeedBack_et = (EditText)findViewById(R.id.et_feedback);
        mProgressPanel = findViewById(R.id.progress_panel);
        mCommit_btn = (Button)findViewById(R.id.btn_commit);
        mCommit_btn.setOnClickListener(this);
    }

    @Override
    public void onCloudEvent(CloudEvent e) {
        if (!mDestroyed) {
            switch (e.id) {
                // Any other event id returns early and leaves the flags and the panel untouched.
                case CloudEvent.EV_POST_FEEDBACK:
                    if (!e.failed) {
                        Message msg = handler.obtainMessage();
                        msg.arg1 = 1;
                        msg.arg2 = R.string.game_feedback_finish;
                        handler.sendMessage(msg);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1000);
                        // Keeps onClick from posting again while the delayed finish is pending.
                        mFeedbackSuccess = true;
                    } else {
                        // Left false so that the commit button can try again.
                        mFeedbackSuccess = false;
                        errNetworkShown();
                    }
                    break;
                default:
                    return;
            }
            // The sending flag and the progress panel are reset when the feedback's answer arrives
            // while the screen is alive.
            mFeedbackSending = false;
            stopLoading();
        }
    }

    @Override
    public void onBackPressed() {
            // Leaves at once, even mid-send; nothing typed is saved.
            finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_commit:
                // The network check runs first, so its toast appears even when a post is in flight
                // or done.
                if (!noNetworkShown() && !mFeedbackSending && !mFeedbackSuccess) {
                    // Neither field is trimmed, so text of only spaces passes the empty checks;
                    // each field is cut to 140 chars.
                    String contact = mContact_et.getText().toString();
                    if (contact.length() > MAX_INPUT_LENGTH) {
                        contact = contact.substring(0, MAX_INPUT_LENGTH);
                    }
                    String feedback = mFeedBack_et.getText().toString();
                    if (feedback.length() > MAX_INPUT_LENGTH) {
                        feedback = feedback.substring(0, MAX_INPUT_LENGTH);
                    }
                    // The contact is checked before the feedback, so with both empty only the
                    // contact toast shows.
                    if (TextUtils.isEmpty(contact)) {
                        mContact_et.setFocusable(true);
                        showToast(R.string.game_feedback_no_contact);
                    } else if (TextUtils.isEmpty(feedback)) {
                        mFeedBack_et.setFocusable(true);
                        showToast(R.string.game_feedback_no_content);
                    } else {
                        startLoading();
                        // Set before posting so a second tap cannot send twice.
                        mFeedbackSending = true;
                        CloudApi.postFeedBack(contact, feedback, DeviceInfo.getModel());
                    }
                }
                break;
        }
    }

    /**
     * Returns true, after queuing a no-network toast, when no network is available.
     */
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
}
