/*
 * Lists five share formats. A tap calls the matching share method on the activity, then repaints
 * the canvas, refreshes the layer panel and closes the dialog.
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

public class DialogShare extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_share, container, false);

        final MainActivity act = (MainActivity)getActivity();
        getDialog().setTitle(act.getString(R.string.menu_share));

        // ListViewの設定
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        // The order of these entries must match the position checks in the click handler;
        // reordering one without the other shares the wrong format.
        adapter.add(act.getString(R.string.share_png));
        adapter.add(act.getString(R.string.share_png_trans));
        adapter.add(act.getString(R.string.share_jpeg));
        adapter.add(act.getString(R.string.share_mdp));
        adapter.add(act.getString(R.string.share_psd));

        ListView lv = view.findViewById(R.id.listViewShare);
        lv.setAdapter(adapter);

        // ダイアログ内のクリック対応
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final MainActivity act = (MainActivity)getActivity();

                // Positions 0 and 1 both share PNG and differ only in the flag passed to sharePng.
                if (position == 0) {
                    act.sharePng(false);
                }
                if (position == 1) {
                    act.sharePng(true);
                }
                if (position == 2) {
                    // JPEG
                    act.shareJpeg();
                }
                if (position == 3) {
                    act.shareMdp();
                }
                if (position == 4) {
                    act.sharePsd();
                }

                // Runs after every tap, whichever format was chosen.
                act.mView.paintAndInvalidate();
                act.mView.UI().panelLayer().updatePanel();
                dismiss();
            }
        });

        return view;
    }
}
