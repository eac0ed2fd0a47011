/*
 * Asks for confirmation and calls etcBrushInitExec on MainActivity only when OK is pressed; Cancel
 * has no listener and just closes.
 */
package org.talvavan.layerpainthd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogInitBrush extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity act = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(
				act.getString(R.string.caution_brush_init));
		builder.setPositiveButton( act.getString(R.string.ui_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The cast happens at click time, so the dialog must be hosted by
						// MainActivity even though the builder only needs a plain Activity.
						MainActivity act = (MainActivity)getActivity();
						act.etcBrushInitExec();
					}
				});
		builder.setNegativeButton( act.getString(R.string.ui_cancel), null);
		return builder.create();
	}
}
