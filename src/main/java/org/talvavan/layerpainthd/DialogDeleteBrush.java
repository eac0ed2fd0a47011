/*
 * Asks the user to confirm deleting the current brush, showing its name as the message, and
 * removes it only when OK is pressed.
 */
package org.talvavan.layerpainthd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogDeleteBrush extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MainActivity act = (MainActivity)getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(
				act.getString(R.string.caution_brush_delete));
		builder.setMessage( act.mView.UI().panelOption().currentBrush().mName );
		builder.setPositiveButton( act.getString(R.string.ui_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Looked up again at click time, since the listener runs after
						// onCreateDialog has returned.
						MainActivity act = (MainActivity)getActivity();
						act.mView.UI().panelOption().removeCurrentBrush();
					}
				});
		// Cancel has no listener, so it only closes the dialog.
		builder.setNegativeButton( act.getString(R.string.ui_cancel), null);
		return builder.create();
	}
}
