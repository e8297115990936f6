/*
 * Hosts a button that opens a dialog fragment for editing the user's nickname, mobile number and
 * QQ number. The dialog fills its fields from PrefManager through Global.getContext(), which
 * onCreate sets first. On save it requires a non-blank nickname and mobile, then writes all three
 * values back and dismisses itself.
 */
package cn.ixvivex;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class GameMyActivityFragment extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Its own launcher entry starts it without Game7, which sets the context the dialog's
		// preferences and toasts use.
		Global.setContext(this);
		setContentView(R.layout.fragment_myactivity);

		Button button = (Button) findViewById(R.id.show_dialog);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Create an instance of the dialog fragment and show it
				showDialog();
			}
		});
	}

	void showDialog() {
		DialogFragment newFragment = MyDialogFragment.newInstance();
		// Shown through the support fragment manager under the tag "dialog".
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	public static class MyDialogFragment extends DialogFragment {
		EditText mNickName_et;
		EditText mMobile_et;
		EditText mQQ_et;

		/**
		 * Takes no arguments; the fields are filled from preferences in onCreateView, not from a
		 * bundle.
		 */
		static MyDialogFragment newInstance() {
			MyDialogFragment f = new MyDialogFragment();
			return f;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_edit_userinfo,
					container, false);

			Button button = (Button) v.findViewById(R.id.btn_save);

			mNickName_et = (EditText) v.findViewById(R.id.et_nickname);
			mMobile_et = (EditText) v.findViewById(R.id.et_mobile);
			mQQ_et = (EditText) v.findViewById(R.id.et_qq);

			String nickName = PrefManager.getUserNickname(Global.getContext());
			String mobile = PrefManager.getUserMobile(Global.getContext());
			String qq = PrefManager.getUserQQ(Global.getContext());

			// Empty stored values leave the field as the layout defines it.
			if (!TextUtils.isEmpty(nickName)) {
				mNickName_et.setText(nickName);
			}

			if (!TextUtils.isEmpty(mobile)) {
				mMobile_et.setText(mobile);
			}

			if (!TextUtils.isEmpty(qq)) {
				mQQ_et.setText(qq);
			}

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Input is trimmed, so a nickname of only spaces counts as missing; validation
					// stops at the first missing field, and nothing is saved then.
					String nickName = mNickName_et.getText().toString().trim();
					if (TextUtils.isEmpty(nickName)) {
						Utilities.toast(R.string.game_userinfo_no_nickname);
						return;
					}

					String mobile = mMobile_et.getText().toString().trim();
					if (TextUtils.isEmpty(mobile)) {
						Utilities.toast(R.string.game_userinfo_no_contact);
						return;
					}

					// QQ is optional and may be saved as an empty string, replacing any earlier
					// value.
					String qq = mQQ_et.getText().toString().trim();

					PrefManager.setUserNickname(Global.getContext(), nickName);
					PrefManager.setUserMobile(Global.getContext(), mobile);
					PrefManager.setUserQQ(Global.getContext(), qq);

					// Dismissed only after all three values have been written.
					dismiss();
				}
			});
			return v;
		}
	}
}
