/*
 * Lists four miscellaneous actions in a dialog and runs the tapped one on MainActivity before
 * closing. Unlike the other menus here, no row index is passed to addDisable.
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

public class DialogEtc extends DialogFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_share, container, false);
		Activity act = getActivity();
		getDialog().setTitle( act.getString(R.string.menu_others) );

		DisableAdapter adapter =
				new DisableAdapter(getActivity(),
						android.R.layout.simple_list_item_1);
		// Row order fixes the positions tested in onItemClick, so adding or reordering rows means
		// updating both places.
		adapter.add(act.getString(R.string.etc_manager));
		adapter.add(act.getString(R.string.etc_brush_init));
		adapter.add(act.getString(R.string.dup_brush));
		adapter.add(act.getString(R.string.menu_pressure_gamma));
		ListView lv = v.findViewById(R.id.listViewShare);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MainActivity act = (MainActivity)getActivity();

				// The manager screen is opened through a static helper that takes the activity,
				// while the other rows call instance methods.
				if (position==0)    MainActivity.goGalleryManageActivity( act );
				if (position==1)    act.etcBrushInit();
				if (position==2)    act.etcBrushDuplicate();
				if (position==3)    act.etcBrushPressureGamma();

				dismiss();
			}
		});

		return v;
	}
}
