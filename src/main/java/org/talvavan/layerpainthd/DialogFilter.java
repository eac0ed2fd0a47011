/*
 * Offers four image filters for the active layer in a list dialog and calls the matching filter on
 * MainActivity when a row is tapped. Before the list is shown it reads the active layer's bit
 * depth and passes the rows that depth does not support to addDisable.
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

public class DialogFilter extends DialogFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_share, container, false);
		Activity act = getActivity();
		getDialog().setTitle( act.getString(R.string.menu_filter) );

		DisableAdapter adapter =
				new DisableAdapter(getActivity(),
						android.R.layout.simple_list_item_1);
		adapter.add(act.getString(R.string.filter_hue_sat_bright));
		adapter.add(act.getString(R.string.filter_gauss));
		adapter.add(act.getString(R.string.filter_mosaic));
		adapter.add(act.getString(R.string.filter_mono));

		// The layer index and its bpp are read once at creation, so the rows passed to addDisable
		// do not change while the dialog stays open.
		int l = MainActivity.nGetActiveLayer();
		int bpp = MainActivity.nGetLayerBpp(l);

		// フィルタが使えない条件
		if (bpp==PanelLayer.BPP_FOLDER || bpp==PanelLayer.BPP_1) {
			adapter.addDisable(0);
			adapter.addDisable(1);
			adapter.addDisable(2);
			adapter.addDisable(3);
		}
		// For an 8 bpp layer only rows 0 and 3 are passed, leaving Gaussian and mosaic as plain
		// rows; any depth not tested here passes none.
		if (bpp==PanelLayer.BPP_8) {
			adapter.addDisable(0);
			adapter.addDisable(3);
		}

		ListView lv = v.findViewById(R.id.listViewShare);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MainActivity act = (MainActivity)getActivity();

				if (position==0)	act.filterHue();
				if (position==1)	act.filterGauss();
				if (position==2)	act.filterMosaic();
				if (position==3)	act.filterMono();

				dismiss();
			}
		});

		return v;
	}
}
