/*
 * Asks for a new canvas resolution, prefilled with the current size, and applies it through the
 * activity's canvasResolution when OK is pressed. With the aspect checkbox ticked, as it is by
 * default, editing one field rewrites the other from the current canvas ratio. Each field's
 * watcher acts only while its own field has focus. So the programmatic setText on the other field
 * does not make that field's watcher act, and the two never feed back into each other. Cancel, or
 * an unchanged size, closes the dialog without touching the canvas.
 */
package org.talvavan.layerpainthd;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class DialogResolution extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_resolution, container, false);

        final Activity act = getActivity();
        getDialog().setTitle(act.getString(R.string.canvas_reso));

        // キャンバスの大きさをEditTextにセット
        EditText tw = view.findViewById(R.id.editTextResolutionWidth);
        EditText th = view.findViewById(R.id.editTextResolutionHeight);
        CheckBox cb = view.findViewById(R.id.checkBoxResolutionAspect);

		tw.setText(String.valueOf(MainActivity.nWidth()));
        th.setText(String.valueOf(MainActivity.nHeight()));
        cb.setChecked(true);

        // 幅を変更したら高さを追従させるイベント
        TextWatcher textWatcherWidth = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                final EditText tw = view.findViewById(R.id.editTextResolutionWidth);
                CheckBox cb = view.findViewById(R.id.checkBoxResolutionAspect);

                // The focus check is what stops a loop: the height field updated below is not
                // focused, so its watcher does nothing when its text is set.
                if (tw.isFocused() && cb.isChecked()) {
                    String ws = tw.getText().toString();
                    // An empty or partial entry fails to parse and leaves the other field as it
                    // is.
                    try {
                        int wi = Integer.parseInt(ws);
                        // The ratio comes from the current canvas, not from the fields, so
                        // repeated edits keep the canvas's shape; with an 800x600 canvas, typing
                        // 400 gives z = 0.75 and height 300.
                        double z = ((double)MainActivity.nHeight()) / ((double)MainActivity.nWidth());
                        // The cast truncates; for example, 401 * 0.75 = 300.75 becomes 300.
                        wi = (int)(wi * z);
                        final EditText th = view.findViewById(R.id.editTextResolutionHeight);
                        th.setText(String.valueOf(wi));
                    }
                    catch (NumberFormatException e) {
                        // nop
                    }
                }
			}
		};
        tw.addTextChangedListener(textWatcherWidth);

        // 高さを変更したら幅を追従させるイベント
        TextWatcher textWatcherHeight = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                final EditText th = view.findViewById(R.id.editTextResolutionHeight);
                CheckBox cb = view.findViewById(R.id.checkBoxResolutionAspect);

                if (th.isFocused() && cb.isChecked()) {
                    String hs = th.getText().toString();
                    try {
                        int hi = Integer.parseInt(hs);
                        // The mirror of the width case: with a 1000x500 canvas, z is 2.0, so
                        // typing a height of 300 sets the width to 600.
                        double z = ((double)MainActivity.nWidth()) / ((double)MainActivity.nHeight());
                        hi = (int)(hi * z);
                        EditText tw = view.findViewById(R.id.editTextResolutionWidth);
                        tw.setText(String.valueOf(hi));
                    }
                    catch (NumberFormatException e) {
                        // nop
                    }
                }
            }
        };
        th.addTextChangedListener(textWatcherHeight);

		// OKボタン
        Button b1 = view.findViewById(R.id.buttonResolutionOk);
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                EditText tw = view.findViewById(R.id.editTextResolutionWidth);
				EditText th = view.findViewById(R.id.editTextResolutionHeight);
				String ws = tw.getText().toString();
                String hs = th.getText().toString();
				int w, h;
				try {
					w = Integer.parseInt(ws);
					h = Integer.parseInt(hs);
				} catch (NumberFormatException e) {
					return;	// Empty or non-numeric text is refused and the dialog stays open.
				}
				// canvasResolution takes no anchor, unlike the resize dialog's canvasResize; it
				// runs only when a dimension changed.
				if ((w != MainActivity.nWidth()) || (h != MainActivity.nHeight())) {
                    final MainActivity act = (MainActivity)getActivity();
                    act.canvasResolution(w, h);
				}
				dismiss();
			}
		});

		// キャンセルボタン
        Button b2 = view.findViewById(R.id.buttonResolutionCancel);
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

        return view;
    }
}
