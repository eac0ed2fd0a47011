/*
 * Lets the user rename the active layer. The field starts with the layer's current name, OK writes
 * the edited text back and refreshes the layer panel and the view, and Cancel closes without
 * writing.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class DialogLayerName extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_layer_name, container, false);
		MainActivity act = (MainActivity)getActivity();
		getDialog().setTitle( act.getString(R.string.ui_layer_name) );

		final EditText tn = v.findViewById(R.id.editTextLayerName);

		// Captured once and final, so OK renames the layer that was active when the dialog opened.
		final int layerIndex = MainActivity.nGetActiveLayer();
		tn.setText( MainActivity.nGetLayerName(layerIndex) );


		Button b1 = v.findViewById(R.id.buttonLayerNameOk);
        b1.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = tn.getText().toString();
				MainActivity.nSetLayerName(layerIndex, name);

				MainActivity act = (MainActivity)getActivity();
				// The panel and the view are refreshed after the write so that they read the new
				// name.
				act.mView.UI().panelLayer().updateAll();
				act.mView.invalidate();

				dismiss();
			}
		});

		Button b2 = v.findViewById(R.id.buttonLayerNameCancel);
		b2.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return v;
	}
}
