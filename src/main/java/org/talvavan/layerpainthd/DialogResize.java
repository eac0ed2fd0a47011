/*
 * Asks for a new canvas width and height, prefilled with the current size, and resizes the canvas
 * when OK is pressed. The anchor for the resize is the cell selected in the DialogResizeView,
 * passed to the activity's canvasResize as its index.
 */
package org.talvavan.layerpainthd;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class DialogResize extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_resize, container, false);

        final Activity act = getActivity();
        getDialog().setTitle(act.getString(R.string.canvas_resize));

        // キャンバスの大きさをEditTextにセット
        EditText tw = view.findViewById(R.id.editTextResizeWidth);
        EditText th = view.findViewById(R.id.editTextResizeHeight);
		tw.setText(String.valueOf(MainActivity.nWidth()));
        th.setText(String.valueOf(MainActivity.nHeight()));

		// OKボタン
        final Button b1 = view.findViewById(R.id.buttonResizeOk);
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The fields are looked up again at click time so that the values typed by then
                // are the ones read.
                EditText tw = view.findViewById(R.id.editTextResizeWidth);
				EditText th = view.findViewById(R.id.editTextResizeHeight);
				String ws = tw.getText().toString();
                String hs = th.getText().toString();
                int w, h;
                try {
                    w = Integer.parseInt(ws);
                    h = Integer.parseInt(hs);
                } catch (NumberFormatException e) {
                    return;	// Empty or non-numeric text is refused and the dialog stays open.
                }
				// Resizing runs only if a dimension differs; an unchanged size just closes the
				// dialog without touching the canvas.
				if ((w != MainActivity.nWidth()) || (h != MainActivity.nHeight())) {
                    DialogResizeView drv = view.findViewById(R.id.dialogResizeView);
                    final MainActivity act = (MainActivity)getActivity();
                    // mIndex is the 0..8 grid cell chosen by tapping the view, 4 (the centre) if
                    // it was never tapped.
                    act.canvasResize(w, h, drv.mIndex);
                }
				dismiss();
			}
		});

		// キャンセルボタン
		Button b2 = view.findViewById(R.id.buttonResizeCancel);
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

        return view;
    }
}
