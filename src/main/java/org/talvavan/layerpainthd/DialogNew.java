/*
 * Collects a width and height for a new canvas and passes them to newCanvas on the view. The
 * fields start from the new-canvas size saved in the settings, and two image buttons open pick
 * lists of preset sizes that overwrite the matching field. The pick-list listeners are fields that
 * reach the text fields through mView, which onCreateView stores before either picker can be
 * opened.
 */
package org.talvavan.layerpainthd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

public class DialogNew extends DialogFragment {

	public int mBrushIndex=-1;
	private View mView=null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.dialog_new, container, false);
		// Kept so that the preset listeners, which are created with the fragment rather than
		// inside onCreateView, can find the text fields later.
		mView = v;
		final MainActivity act = (MainActivity)getActivity();
		getDialog().setTitle( act.getString(R.string.menu_new) );

		final EditText tw = v.findViewById(R.id.editTextNewWidth);
		final EditText th = v.findViewById(R.id.editTextNewHeight);

		int w = act.mSetting.mNewWidth;
		int h = act.mSetting.mNewHeight;
		tw.setText( String.valueOf(w) );
		th.setText( String.valueOf(h) );

		ImageButton ibw = v.findViewById(R.id.imageButtonNewWidth);
		ImageButton ibh = v.findViewById(R.id.imageButtonNewHeight);
		ibw.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity act = getActivity();
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle( act.getString(R.string.ui_width) );
				String[] items = { "4096", "3072", "2048", "1536", "1024", "512" };
				// Passing -1 leaves no preset checked; picking one writes the field and closes
				// only this picker, leaving the New dialog open.
				builder.setSingleChoiceItems( items, -1, mItemListenerWidth );
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});
		ibh.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity act = getActivity();
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle( act.getString(R.string.ui_height) );
				String[] items = { "4096", "3072", "2048", "1536", "1024", "512" };
				builder.setSingleChoiceItems( items, -1, mItemListenerHeight );
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});



		Button b1 = v.findViewById(R.id.buttonNewOk);
        b1.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String ws = tw.getText().toString();
				String hs = th.getText().toString();

				int w, h;
				try {
					// Both values must parse; for example, a width of 2048 with an empty height
					// hits the catch and no canvas is created.
					w = Integer.parseInt(ws);
					h = Integer.parseInt(hs);
				} catch (NumberFormatException e) {
					return;	// Empty or non-numeric text is refused and the dialog stays open.
				}

				MainActivity act = (MainActivity)getActivity();
				act.mView.newCanvas(w, h);
				dismiss();
			}
		});

		Button b2 = v.findViewById(R.id.buttonNewCancel);
		b2.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return v;
	}


	/**
	 * Maps the picker index back to the same sizes shown in the picker list and defaults to 4096;
	 * for example, which 3 gives 1536.
	 */
	DialogInterface.OnClickListener mItemListenerWidth =
			new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	    	String s = "4096";
	    	if (which==1) s = "3072";
	    	if (which==2) s = "2048";
	    	if (which==3) s = "1536";
	    	if (which==4) s = "1024";
	    	if (which==5) s =  "512";

	    	// Looked up through mView rather than a captured reference, and skipped if the field
	    	// is not found.
	    	EditText tw = mView.findViewById(R.id.editTextNewWidth);
	    	if (tw!=null)
	    		tw.setText(s);

			dialog.dismiss();
	    }
	};
	/**
	 * Uses the same mapping as the width listener but writes the height field, so both preset
	 * lists must keep the order of these branches.
	 */
	DialogInterface.OnClickListener mItemListenerHeight =
			new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	    	String s = "4096";
	    	if (which==1) s = "3072";
	    	if (which==2) s = "2048";
	    	if (which==3) s = "1536";
	    	if (which==4) s = "1024";
	    	if (which==5) s =  "512";

	    	EditText th = mView.findViewById(R.id.editTextNewHeight);
	    	if (th!=null)
	    		th.setText(s);

			dialog.dismiss();
	    }
	};
}
