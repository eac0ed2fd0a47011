package org.talvavan.layerpainthd;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * The "+" of the brush list. Positions 0 to 3 add a pen, air, watercolour or finger brush and open
 * its editor as a new brush; 4 to 6 pick a picture for a bitmap, scatter or scatter WC brush.
 */
public class DialogAddBrush extends DialogFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_share, container, false);
		Activity act = getActivity();
		getDialog().setTitle( act.getString(R.string.add_brush) );

		DisableAdapter adapter =
				new DisableAdapter(getActivity(),
						android.R.layout.simple_list_item_1);
		adapter.add(act.getString(R.string.bn_pen));
		adapter.add(act.getString(R.string.bn_air));
		adapter.add(act.getString(R.string.bn_wc));
		adapter.add(act.getString(R.string.bn_finger));
		adapter.add(act.getString(R.string.bn_bitmap));
		adapter.add(act.getString(R.string.bn_scatter));
		adapter.add(act.getString(R.string.bn_scatter_wc));
		ListView lv = v.findViewById(R.id.listViewShare);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MainActivity act = (MainActivity)getActivity();

				// The brush is added first: the editor opened as new edits the current brush and
				// removes it on Cancel.
				if (position <= 3) act.mView.UI().panelOption().addBrush(position);
				act.editImportBrush(position);

				dismiss();
			}
		});

		return v;
	}
}
