/*
 * Lists layer operations in a dialog, passes the rows that cannot apply to the active layer to
 * addDisable, and calls the matching layer method on MainActivity when a row is tapped. Which rows
 * are passed depends on nCanLayerLower, on whether the active layer is a folder and, for other
 * layers, on nCanLayerMerge.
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

public class DialogLayer extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_share, container, false);
		Activity act = getActivity();
		getDialog().setTitle( act.getString(R.string.layer_title) );

		DisableAdapter adapter =
				new DisableAdapter(getActivity(),
						android.R.layout.simple_list_item_1);
		adapter.add(act.getString(R.string.layer_vert));
		adapter.add(act.getString(R.string.layer_hori));
		adapter.add(act.getString(R.string.layer_merge));
		adapter.add(act.getString(R.string.layer_merge_folder));
		adapter.add(act.getString(R.string.layer_duplicate));
		adapter.add(act.getString(R.string.layer_import));

		// Row 2 can be passed from this check and again from the folder or merge checks below, so
		// any one failing condition is enough to pass it.
		if (MainActivity.nCanLayerLower()==false) {
			adapter.addDisable(2);
		}
		int l = MainActivity.nGetActiveLayer();
		int bpp = MainActivity.nGetLayerBpp(l);

		// A folder gets rows 0, 1 and 2 passed but keeps row 3, while any other layer always gets
		// row 3 passed; rows 4 and 5 are never passed.
		if (bpp==PanelLayer.BPP_FOLDER) {
			// フォルダ選択時
			adapter.addDisable(0);
			adapter.addDisable(1);
			adapter.addDisable(2);
		}
		else {
			// カレントレイヤーの下位レイヤーとマージが取れない場合には排除しておく
			if (MainActivity.nCanLayerMerge()==false)
				adapter.addDisable(2);
			// フォルダ結合はフォルダ選択時のみ有効
			adapter.addDisable(3);
		}

		ListView lv = v.findViewById(R.id.listViewShare);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MainActivity act = (MainActivity)getActivity();

				if (position==0)	act.layerVert();
				if (position==1)	act.layerHorizon();
				if (position==2)	act.layerMerge();
				if (position==3)	act.layerMergeFolder();
				if (position==4)	act.layerDuplicate();
				if (position==5)	act.layerImport();

				dismiss();
			}
		});

		return v;
	}
}
