/*
 * Builds the top-level menu dialog, titled with the file name, zoom and canvas size, and forwards
 * each tapped row to a menu method on MainActivity before closing. Twelve rows are added in a
 * fixed order, and onItemClick tests positions 0 to 11 in that same order.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class DialogFullscreenMenu extends DialogFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_share, container, false);

		MainActivity act = (MainActivity)getActivity();
		// Zoom is a factor scaled to a percentage and truncated by the int cast; for example 0.755
		// gives 75.
		int per = (int)( MainActivity.nViewZoom() * 100.0f );
		// Falls back to Untitled when no file name is set, so a 0.5 zoom on a 1024 by 768 canvas
		// gives the title "Untitled (50%) 1024 * 768".
		String s = "Untitled";
		if (act.mFilename != null)
			s = act.mFilename;
		s += " (" + String.valueOf(per) + "%) ";
		s += String.valueOf(MainActivity.nWidth());
		s += " * ";
		s += String.valueOf(MainActivity.nHeight());
		getDialog().setTitle(s);

		DisableAdapter adapter =
				new DisableAdapter(getActivity(),
						android.R.layout.simple_list_item_1);
		// The order of these adds must match the position checks below; inserting a row shifts
		// every later handler.
		adapter.add(act.getString(R.string.menu_clear));
		adapter.add(act.getString(R.string.menu_new));
		adapter.add(act.getString(R.string.menu_save));
		adapter.add(act.getString(R.string.menu_saveas));
		adapter.add(act.getString(R.string.menu_open));
		adapter.add(act.getString(R.string.menu_import_export));
		adapter.add(act.getString(R.string.menu_share));
		adapter.add(act.getString(R.string.menu_canvas));
		adapter.add(act.getString(R.string.menu_layer));
		adapter.add(act.getString(R.string.menu_filter));
		adapter.add(act.getString(R.string.menu_others));
		adapter.add(act.getString(R.string.menu_settings));

		ListView lv = v.findViewById(R.id.listViewShare);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MainActivity act = (MainActivity)getActivity();

				if (position==0)	act.menuClear();
				if (position==1)	act.menuNew();
				if (position==2)	act.menuSave();
				if (position==3)	act.menuSaveAs();
				if (position==4)	act.menuOpen();
				if (position==5)	act.menuImportExport();
				if (position==6)	act.menuShare();
				if (position==7)	act.menuCanvas();
				if (position==8)	act.menuLayer();
				if (position==9)	act.menuFilter();
				if (position==10)	act.menuOthers();
				if (position==11)	act.menuSettings();

				dismiss();
			}
		});

		return v;
	}
}
