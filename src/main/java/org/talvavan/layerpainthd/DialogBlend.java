/*
 * Lists ten blend modes for the active layer and preselects the layer's current mode, read from
 * MainActivity. Picking an entry writes the matching PanelLayer constant to the layer, refreshes
 * the canvas and panels, and closes the dialog. List positions are the only link between the
 * strings, the preselection checks and the click checks, so the three orders must change together.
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

public class DialogBlend extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_blend, container, false);
		MainActivity act = (MainActivity)getActivity();
		getDialog().setTitle(act.getString(R.string.blend_mode));

		// Entries are added in position order 0 to 9, and both if-chains below depend on that
		// order.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_list_item_1);
		adapter.add(act.getString(R.string.blend_normal));
		adapter.add(act.getString(R.string.blend_mul));
		adapter.add(act.getString(R.string.blend_add));
		adapter.add(act.getString(R.string.blend_overlay));
		adapter.add(act.getString(R.string.blend_screen));
		adapter.add(act.getString(R.string.blend_lighten));
		adapter.add(act.getString(R.string.blend_darken));
		adapter.add(act.getString(R.string.blend_difference));
		adapter.add(act.getString(R.string.blend_dodge));
		adapter.add(act.getString(R.string.blend_burn));

		ListView lv = view.findViewById(R.id.listViewBlend);
		lv.setAdapter(adapter);
		// If the stored mode matches none of the ten constants, nothing is selected.
		int idx = MainActivity.nGetActiveLayer();
		int bm = MainActivity.nGetLayerBlend(idx);
		if (bm == PanelLayer.BLEND_NORMAL) lv.setSelection(0);
		if (bm == PanelLayer.BLEND_MUL) lv.setSelection(1);
		if (bm == PanelLayer.BLEND_ADD) lv.setSelection(2);
		if (bm == PanelLayer.BLEND_OVERLAY) lv.setSelection(3);
		if (bm == PanelLayer.BLEND_SCREEN) lv.setSelection(4);
		if (bm == PanelLayer.BLEND_LIGHTEN) lv.setSelection(5);
		if (bm == PanelLayer.BLEND_DARKEN) lv.setSelection(6);
		if (bm == PanelLayer.BLEND_DIFFERENCE) lv.setSelection(7);
		if (bm == PanelLayer.BLEND_DODGE) lv.setSelection(8);
		if (bm == PanelLayer.BLEND_BURN) lv.setSelection(9);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The active layer is read again at click time, so the mode goes to whichever
				// layer is active at the moment of the click.
				int idx = MainActivity.nGetActiveLayer();
				if (position == 0) MainActivity.nSetLayerBlend(idx, PanelLayer.BLEND_NORMAL);
				if (position == 1) MainActivity.nSetLayerBlend(idx, PanelLayer.BLEND_MUL);
				if (position == 2) MainActivity.nSetLayerBlend(idx, PanelLayer.BLEND_ADD);
				if (position == 3) MainActivity.nSetLayerBlend(idx, PanelLayer.BLEND_OVERLAY);
				if (position == 4) MainActivity.nSetLayerBlend(idx, PanelLayer.BLEND_SCREEN);
				if (position == 5) MainActivity.nSetLayerBlend(idx, PanelLayer.BLEND_LIGHTEN);
				if (position == 6) MainActivity.nSetLayerBlend(idx, PanelLayer.BLEND_DARKEN);
				if (position == 7) MainActivity.nSetLayerBlend(idx, PanelLayer.BLEND_DIFFERENCE);
				if (position == 8) MainActivity.nSetLayerBlend(idx, PanelLayer.BLEND_DODGE);
				if (position == 9) MainActivity.nSetLayerBlend(idx, PanelLayer.BLEND_BURN);
				MainActivity act = (MainActivity)getActivity();
				// Repaints the canvas, refreshes the undo bar and the layer panel, then closes the
				// dialog.
				act.mView.paintAndInvalidate();
				act.mView.UI().floatingUndo().updateView();
				act.mView.UI().panelLayer().updatePanel();
				DialogBlend.this.dismiss();
			}
		});
		return view;
	}
}
