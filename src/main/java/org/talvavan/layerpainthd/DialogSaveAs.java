/*
 * Asks for a file name to save the drawing under, defaulting to the current time in milliseconds.
 * It saves the file with an .mdp extension through the view's saveMdp.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class DialogSaveAs extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_saveas, container, false);

        MainActivity act = (MainActivity)getActivity();
        getDialog().setTitle(act.getString(R.string.menu_saveas));

        // 名前
        String nameMdp = String.valueOf(System.currentTimeMillis());
        final EditText et = view.findViewById(R.id.editTextSaveAs);
        et.setText(nameMdp);
        // Selecting the whole default name lets the first keystroke replace it.
        et.selectAll();

        TextView tv = view.findViewById(R.id.textViewSaveAs);
        // The extension is shown beside the field and appended on OK, so the user types only the
        // base name.
        tv.setText(".mdp");

		// OKボタン
        Button b1 = view.findViewById(R.id.buttonSaveAsOk);
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                String name = et.getText().toString();
                // An empty name skips saving but still closes the dialog.
                if (!name.equals("")) {
                    String newName = name + ".mdp";

                    MainActivity act = (MainActivity)getActivity();
                    // A null result counts as failure, so the activity's file name and the title
                    // change only after a successful save.
                    if (act.mView.saveMdp(newName, true) != null) {
                        act.mFilename = newName;
                        act.mView.updateTitle();
                    }
                }

                dismiss();
			}
		});

		// キャンセルボタン
        Button b2 = view.findViewById(R.id.buttonSaveAsCancel);
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                dismiss();
			}
		});

        return view;
    }
}
