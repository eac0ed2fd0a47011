/*
 * Presents PSD import and export, PNG and JPEG export, and import from the gallery as a list
 * dialog. It runs the tapped action on MainActivity, then repaints the view and refreshes the
 * layer panel before closing.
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

public class DialogImportExport extends DialogFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_import_export, container, false);
		MainActivity act = (MainActivity)getActivity();
		getDialog().setTitle( act.getString(R.string.menu_import_export) );

		// A plain ArrayAdapter is used, so nothing here goes through addDisable, and the layout
		// and list id differ from the shared menu layout.
		ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(this.getActivity(),
						android.R.layout.simple_list_item_1);
		adapter.add(act.getString(R.string.import_psd));
		adapter.add(act.getString(R.string.export_psd));
		adapter.add(act.getString(R.string.export_png));
		adapter.add(act.getString(R.string.export_png_trans));
		adapter.add(act.getString(R.string.export_jpeg));
		adapter.add(act.getString(R.string.import_from_gallery));

		ListView lv = v.findViewById(R.id.listViewImportExport);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MainActivity act = (MainActivity)getActivity();

				if (position==0)	act.importPsd();
				if (position==1)	act.exportPsd();
				// Both PNG rows call exportPng; the flag is false for row 2 and true for row 3.
				if (position==2)	act.exportPng(false);
				if (position==3)	act.exportPng(true);
				if (position==4)	act.exportJpeg();
				if (position==5)	act.openGallery(MainActivity.REQUEST_GALLERY_OPEN);

				// The repaint and the panel refresh run after every row, whichever action was
				// chosen.
				act.mView.paintAndInvalidate();
				act.mView.UI().panelLayer().updatePanel();
				dismiss();
			}
		});

		return v;
	}
}
