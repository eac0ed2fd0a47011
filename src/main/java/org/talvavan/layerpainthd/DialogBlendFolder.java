/*
 * Shows the same kind of blend list in the dialog_blend layout, with six entries that begin with
 * the through mode. The active layer's current mode is preselected, and a click writes the chosen
 * constant back, repaints and dismisses. The adapter order and both if-chains share positions 0 to
 * 5, so they must change together.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class DialogBlendFolder extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_blend, container, false);
		MainActivity act = (MainActivity)getActivity();
		getDialog().setTitle(act.getString(R.string.blend_mode));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_list_item_1);
		adapter.add(act.getString(R.string.blend_through));
		adapter.add(act.getString(R.string.blend_normal));
		adapter.add(act.getString(R.string.blend_mul));
		adapter.add(act.getString(R.string.blend_add));
		adapter.add(act.getString(R.string.blend_overlay));
		adapter.add(act.getString(R.string.blend_screen));

		ListView lv = view.findViewById(R.id.listViewBlend);
		lv.setAdapter(adapter);
		int idx = MainActivity.nGetActiveLayer();
		int bm = MainActivity.nGetLayerBlend(idx);
		// Positions are shifted by one against DialogBlend because through takes position 0. A
		// mode outside these six leaves nothing selected.
		if (bm == PanelLayer.BLEND_THROUGH) lv.setSelection(0);
		if (bm == PanelLayer.BLEND_NORMAL) lv.setSelection(1);
		if (bm == PanelLayer.BLEND_MUL) lv.setSelection(2);
		if (bm == PanelLayer.BLEND_ADD) lv.setSelection(3);
		if (bm == PanelLayer.BLEND_OVERLAY) lv.setSelection(4);
		if (bm == PanelLayer.BLEND_SCREEN) lv.setSelection(5);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int idx = MainActivity.nGetActiveLayer();
				if (position == 0) MainActivity.nSetLayerBlend(idx, PanelLayer.BLEND_THROUGH);
				if (position == 1) MainActivity.nSetLayerBlend(idx, PanelLayer.BLEND_NORMAL);
				if (position == 2) MainActivity.nSetLayerBlend(idx, PanelLayer.BLEND_MUL);
				if (position == 3) MainActivity.nSetLayerBlend(idx, PanelLayer.BLEND_ADD);
				if (position == 4) MainActivity.nSetLayerBlend(idx, PanelLayer.BLEND_OVERLAY);
				if (position == 5) MainActivity.nSetLayerBlend(idx, PanelLayer.BLEND_SCREEN);
				MainActivity act = (MainActivity)getActivity();
				// Only the canvas and the layer panel are refreshed here; the floating undo view
				// is not updated.
				act.mView.paintAndInvalidate();
				act.mView.UI().panelLayer().updatePanel();
				DialogBlendFolder.this.dismiss();
			}
		});
		return view;
	}
}
