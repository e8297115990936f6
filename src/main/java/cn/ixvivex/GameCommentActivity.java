/*
 * Lets the user write a comment on one game and post it, keeping an unsent draft between visits.
 * On creation it registers with the cloud event dispatcher and fills the nickname and comment
 * fields from saved preferences. On commit it saves both fields, calls CloudApi.postGameComments
 * and waits for an EV_POST_GAMECOMMENT event. A successful event broadcasts the game id to
 * registered receivers, clears the saved comment and closes the screen; a failed one shows a
 * network message and allows another try. The flags mCommentSending and mCommentSuccess tie the
 * back key and the commit button to the state of that one request.
 */
package cn.ixvivex;

import android.app.Activity;
import android.content.Intent;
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

public class GameCommentActivity extends Activity
        implements CloudEventListener, View.OnClickListener {

    private ImageView mBack_iv;
    private EditText mComment_et;
    private EditText mNick_et;
    private Button mCommit_btn;
    private View mProgressPanel;

    /**
     * Set in onDestroy so that cloud events reaching this screen after destruction change nothing.
     */
    private boolean mDestroyed = false;
    /**
     * True from a commit until a failed answer arrives; while it is set, the back key does nothing
     * and the draft is not overwritten.
     */
    private boolean mCommentSending = false;
    /**
     * Once a post succeeds this stays true, and stopLoading then leaves the commit button
     * disabled.
     */
    private boolean mCommentSuccess = false;
    private boolean mBackKeyTracing;

    public static final String EXTRA_IN_GAMEID = "game_id";
    /**
     * Id of the commented game, or 0 when the starting intent has no such extra; it is sent with
     * the post and in the success broadcast.
     */
    private int mGameId;

    /**
     * Cap in chars on the stored and posted nickname and comment: a 200-char comment keeps only
     * its first 140.
     */
    static final int MAX_INPUT_LENGTH = 140;

    /**
     * Shows a toast for messages whose arg1 is 1, taking arg2 as the string resource; with no
     * looper argument it handles them on the thread that built the activity.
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

        Intent intent = getIntent();
        mGameId = intent.getIntExtra(EXTRA_IN_GAMEID, 0);
        setContentView(R.layout.activity_game_comment);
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
        // Paired with the add in init, so each created screen is registered once and removed here.
        CloudEventDispatcher.getInstance().remove(this);
        super.onDestroy();
    }

    private void init() {
        CloudEventDispatcher.getInstance().add(this);
    }

    private void initViews() {
        mBack_iv = (ImageView) findViewById(R.id.btn_back);
        mBack_iv.setOnClickListener(this);
        mNick_et = (EditText)findViewById(R.id.et_nick);
        mComment_et= (EditText)findViewById(R.id.et_comment);
        mProgressPanel = findViewById(R.id.progress_panel);
        mCommit_btn = (Button)findViewById(R.id.btn_commit);
        mCommit_btn.setOnClickListener(this);

        // Restores the saved nickname and unsent comment; an empty or missing value leaves the
        // field as laid out.
        String tempNickName = PrefManager.getUserNickname(Global.getContext());
        if (!TextUtils.isEmpty(tempNickName)) {
            mNick_et.setText(tempNickName);
        }
        String tempComment = PrefManager.getGameComment(Global.getContext());
        if (!TextUtils.isEmpty(tempComment)) {
            mComment_et.setText(tempComment);
            // Puts the cursor after the restored text so typing continues the draft.
            mComment_et.setSelection(tempComment.length());
        }
    }

    @Override
    public void onCloudEvent(CloudEvent e) {
        if (!mDestroyed) {
            // Only the comment post's answer is handled; any other event id returns before
            // stopLoading.
            switch (e.id) {
                case CloudEvent.EV_POST_GAMECOMMENT:
                    if (!e.failed) {
                        Intent intent = new Intent(GameDetailInfoActivity.ACTION_ADD_COMMENT);
                        intent.putExtra(EXTRA_IN_GAMEID, mGameId);
                        // Restricts delivery to receivers registered at run time.
                        intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                        Global.sendBroadcast(intent);
                        // The posted comment is no longer kept as a draft.
                        PrefManager.setGameComment(Global.getContext(), "");
                        // Set before stopLoading runs, so the commit button stays disabled.
                        mCommentSuccess = true;
                        Message msg = handler.obtainMessage();
                        msg.arg1 = 1;
                        msg.arg2 = R.string.game_comment_finish;
                        handler.sendMessage(msg);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 300);
                        finish();
                    } else {
                        errNetworkShown();
                        // Clearing the flag lets the back key save a draft again, and stopLoading
                        // re-enables commit for a retry.
                        mCommentSending = false;
                    }
                    break;
                default:
                    return;
            }
            // Runs only for the post's answer handled above.
            stopLoading();
        }
    }

    @Override
    public void onBackPressed() {
        // While a post is in flight the back key is ignored.
        if (!mCommentSending) {
            // Saved untrimmed, unlike on commit, and cut to MAX_INPUT_LENGTH.
            String nick = mNick_et.getText().toString();
            if (nick.length() > MAX_INPUT_LENGTH) {
                nick = nick.substring(0, MAX_INPUT_LENGTH);
            }
            PrefManager.setUserNickname(Global.getContext(), nick);
            String comment = mComment_et.getText().toString();
            if (comment.length() > MAX_INPUT_LENGTH) {
                comment = comment.substring(0, MAX_INPUT_LENGTH);
            }
            PrefManager.setGameComment(Global.getContext(), comment);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_commit:
                // With no network a toast is queued and nothing is saved or posted.
                if (!noNetworkShown()) {
                    // Trimmed first, then truncated: "  hi " becomes "hi"; an empty nickname is
                    // still allowed.
                    String nick = mNick_et.getText().toString().trim();
                    if (nick.length() > MAX_INPUT_LENGTH) {
                        nick = nick.substring(0, MAX_INPUT_LENGTH);
                    }
                    String comment = mComment_et.getText().toString().trim();
                    if (comment.length() > MAX_INPUT_LENGTH) {
                        comment = comment.substring(0, MAX_INPUT_LENGTH);
                    }
                    // A comment of only spaces trims to empty and is refused with a toast.
                    if (TextUtils.isEmpty(comment)) {
                        mComment_et.setFocusable(true);
                        showToast(R.string.game_comment_no_content);
                    } else {
                        // Disabling commit first keeps a second tap from sending twice; the draft
                        // is stored before posting so a failed post leaves it to restore.
                        startLoading();
                        PrefManager.setUserNickname(Global.getContext(), nick);
                        PrefManager.setGameComment(Global.getContext(), comment);
                        CloudApi.postGameComments(Integer.toString(mGameId), nick, DeviceInfo.getModel(), comment);
                        mCommentSending = true;
                    }
                }
                break;
        }
    }

    /**
     * Returns true, after queuing a no-network toast, when no network is available; callers stop
     * on true.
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
     * Always queues a toast, no-network when none is available and a general network error
     * otherwise; returns true only in the no-network case.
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
     * Hides the progress panel on the UI thread; the commit button is re-enabled only if no post
     * has succeeded.
     */
    public void stopLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressPanel.setVisibility(View.INVISIBLE);
                if (!mCommentSuccess) {
                    mCommit_btn.setEnabled(true);
                }
            }
        });
    }

    /**
     * Shows the progress panel and disables commit on the UI thread.
     */
    public void startLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressPanel.setVisibility(View.VISIBLE);
                mCommit_btn.setEnabled(false);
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
