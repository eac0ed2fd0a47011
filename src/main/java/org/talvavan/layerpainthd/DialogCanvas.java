/*
 * Shows the canvas operations menu as a list dialog, forwards a tapped row to the matching canvas
 * method on the hosting MainActivity, then closes. Rows are added in a fixed order at creation,
 * and onItemClick maps row positions back to methods by that same order.
 */
package org.talvavan.layerpainthd;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class DialogCanvas extends DialogFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_share, container, false);
		Activity act = getActivity();
		getDialog().setTitle( act.getString(R.string.canvas_title) );

		DisableAdapter adapter =
				new DisableAdapter(getActivity(),
						android.R.layout.simple_list_item_1);
		// Insertion order sets each row's position, so it must stay in step with the position
		// checks in onItemClick.
		adapter.add(act.getString(R.string.canvas_crop));
		adapter.add(act.getString(R.string.canvas_reso));
		adapter.add(act.getString(R.string.canvas_resize));
		adapter.add(act.getString(R.string.canvas_left));
		adapter.add(act.getString(R.string.canvas_right));
		adapter.add(act.getString(R.string.canvas_flip_horizon));
		adapter.add(act.getString(R.string.canvas_flip_vert));
		// Cropping needs an active selection
		if (MainActivity.nSelectExists()==false)
			adapter.addDisable(0);
		ListView lv = v.findViewById(R.id.listViewShare);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The host is cast to MainActivity here, so this dialog must only be shown from
				// that activity.
				MainActivity act = (MainActivity)getActivity();

				if (position==0)	act.canvasCrop();
				if (position==1)	act.canvasResolution();
				if (position==2)	act.canvasResize();
				if (position==3)	act.canvasRotateLeft();
				if (position==4)	act.canvasRotateRight();
				if (position==5)	act.canvasFlipHorizon();
				if (position==6)	act.canvasFlipVert();

				// Closes the menu after the chosen method returns.
				dismiss();
			}
		});

		return v;
	}
}
