package org.talvavan.layerpainthd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks before leaving the app. Exit finishes the activity, whose onStop then keeps the unsaved
 * work; Cancel just closes.
 */
public class DialogExit extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity act = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(
				act.getString(R.string.caution_exit));
		builder.setPositiveButton( act.getString(R.string.ui_exit),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						getActivity().finish();
					}
				});
		builder.setNegativeButton( act.getString(R.string.ui_cancel), null);
		return builder.create();
	}
}
