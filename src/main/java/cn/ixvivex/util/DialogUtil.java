/*
 * Shows AlertDialogs that report the user's choice to a DialogListener. Both forms share build,
 * which sets the message, the OK button and an optional title. showDialog adds Cancel handling on
 * top of that.
 */
package cn.ixvivex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.ixvivex.R;

public class DialogUtil {

	/**
	 * In these dialogs the id passed back is always 0.
	 */
	public interface DialogListener {
		void onDialogOK(int id);
		void onDialogCancel(int id);
	}

	/** OK and Cancel; Back counts as Cancel. */
	public static void showDialog(Context context, String title, String message, final DialogListener listener) {
		build(context, title, message, listener)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onDialogCancel(0);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Back and other cancels reach onCancel and report Cancel too. The Cancel
						// button dismisses without cancelling, so the listener hears it once.
						listener.onDialogCancel(0);
					}
				}).show();
	}

	/** OK only and not cancelable, e.g. for a forced upgrade. */
	public static void showDialogOnlyOK(Context context, String title, String message, DialogListener listener) {
		// With no cancel path, the listener only ever gets onDialogOK.
		build(context, title, message, listener).setCancelable(false).show();
	}

	private static AlertDialog.Builder build(Context context, String title, String message, final DialogListener listener) {
		AlertDialog.Builder b = new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onDialogOK(0);
					}
				});
		// A null or empty title leaves the dialog without a title.
		if (!TextUtils.isEmpty(title))
			b.setTitle(title);
		return b;
	}
}
