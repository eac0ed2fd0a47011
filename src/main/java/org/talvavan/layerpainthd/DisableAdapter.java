/*
 * An ArrayAdapter of strings that can mark rows as disabled by position. Disabled rows report
 * isEnabled as false, and their row views are set disabled. Rows are disabled with addDisable and
 * there is no way to enable them again.
 */
package org.talvavan.layerpainthd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DisableAdapter extends ArrayAdapter<String> {

    private ArrayList<Integer> mDisableList = null;
    private int mResID = -1;

    public DisableAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);

        mDisableList = new ArrayList<>();
        mResID = textViewResourceId;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row instead of treating every row
        // as clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !disabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled view is reused; otherwise the row layout given to the constructor is
            // inflated.
            v = inflater.inflate(mResID, null);
        }

        TextView tv = v.findViewById(android.R.id.text1);
        if (tv != null) {
            String name = getItem(position);
            tv.setText(name);
        }

        // Set on every bind, because a recycled view may still carry another row's state.
        v.setEnabled(!disabled(position));
        return v;
    }

    public void addDisable(int index) {
        mDisableList.add(index);
    }

    private boolean disabled(int index) {
        boolean res = false;
        // A linear scan; adding the same index twice does no harm.
        for (int i = 0; i < mDisableList.size(); i++) {
            int ii = mDisableList.get(i);
            if (ii == index) {
                res = true;
                break;
            }
        }

        return res;
    }
}
