package org.renralor.android.mixradio.tools;

import android.app.Activity;
import android.app.AlertDialog;

import org.renralor.android.mixradio.R;

public class Activities {

	/**
	 * A dialog with the title, the message and an OK button that closes it.
	 */
	public static void showPopUp(String title, String message, Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(activity.getString(R.string.pop_btn_ok), null);
		builder.create().show();
	}
}
