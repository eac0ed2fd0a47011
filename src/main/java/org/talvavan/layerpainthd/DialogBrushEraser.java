/*
 * Edits the option panel's current brush through an eraser dialog, with size, minimum size,
 * opacity, two pressure options, soft edge and a name. Values are written into bp as they change.
 * Seek bars send them to the native side when the drag ends, and check boxes send them on each
 * click. OK stores the typed name and refreshes the panel. Cancel removes a brush marked new
 * through mNewBrush, or restores bp from the bpCopy snapshot and pushes it back to native.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

public class DialogBrushEraser extends DialogFragment {

    /**
     * The panel's own current brush object, edited in place.
     */
    public BrushProperty bp = null;
    /**
     * Snapshot taken when the view is created; Cancel uses it to restore bp.
     */
    public BrushProperty bpCopy = null;
    /**
     * Set by the caller before the view is created; when true, Cancel deletes the brush instead of
     * restoring it.
     */
    public boolean mNewBrush = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        final MainActivity act = (MainActivity) getActivity();
        getDialog().setTitle(act.getString(R.string.brush_prop));
        
        View view = inflater.inflate(R.layout.dialog_brush_eraser, container, false);
        
        final BrushPreviewView bpv = view.findViewById(R.id.brushPreviewEraser);
        
        final TextView textSizePx   = view.findViewById(R.id.textViewEraserSizePx);
        final TextView textMinPer   = view.findViewById(R.id.textViewEraserMinPer);
        final TextView textOpaquePer = view.findViewById(R.id.textViewEraserOpaquePer);
        
        final EditText et = view.findViewById(R.id.editTextEraserName);
        
        bp = act.mView.UI().panelOption().currentBrush();
        bpCopy = new BrushProperty();
        // bpCopy receives bp's values so that the same getProperty call can copy them back on
        // Cancel.
        bpCopy.getProperty(bp);
        
        if(bp.mName != null) {
            et.setText(bp.mName);
        }
        
        // Fractions in 0..1 are shown as truncated percentages, so mOpaque 0.5 shows "50 %".
        String s = String.valueOf((int) bp.mR) + " px";
        textSizePx.setText(s);
        s = String.valueOf((int) (bp.mMinR * 100)) + " %";
        textMinPer.setText(s);
        s = String.valueOf((int) (bp.mOpaque * 100)) + " %";
        textOpaquePer.setText(s);
        
        SeekBar seekSize = view.findViewById(R.id.seekBarEraserSize);
        // The initial progress is set before the listener exists, so loading the bar does not
        // rewrite bp through onProgressChanged.
        seekSize.setProgress((int) bp.mR);
        seekSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The native size changes only on release; during the drag, only bp and the label
                // follow the bar.
                int pos = seekBar.getProgress();
                MainActivity.nSetBrushSize(pos);
                bpv.updatePreview();
                bpv.invalidate();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                bp.mR = seekBar.getProgress();
                String s = String.valueOf((int) bp.mR) + " px";
                textSizePx.setText(s);
            }
        });
        
        SeekBar seekMin = view.findViewById(R.id.seekBarEraserMin);
        seekMin.setProgress((int) (bp.mMinR * 100));
        seekMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int pos = seekBar.getProgress();
                MainActivity.nSetBrushMinR(pos / 100f);
                bpv.updatePreview();
                bpv.invalidate();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 30 stores mMinR 0.3 and shows "30 %"; the same division produces the
                // native value when the drag stops.
                int p = seekBar.getProgress();
                bp.mMinR = p / 100f;
                String s = String.valueOf(p) + " %";
                textMinPer.setText(s);
            }
        });
        
        SeekBar seekOpaque = view.findViewById(R.id.seekBarEraserOpaque);
        // Opacity uses the same percentage scale, so progress 100 sends 1.0f.
        seekOpaque.setProgress((int) (bp.mOpaque * 100));
        seekOpaque.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int pos = seekBar.getProgress();
                float op = pos / 100f;
                MainActivity.nSetBrushOpaque(op);
                bpv.updatePreview();
                bpv.invalidate();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int p = seekBar.getProgress();
                bp.mOpaque = p / 100f;
                String s = String.valueOf(p) + " %";
                textOpaquePer.setText(s);
            }
        });
        
        final CheckBox checkSize = view.findViewById(R.id.checkBoxEraserSize);
        checkSize.setChecked(bp.mPressWidth);
        checkSize.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Check box changes go to the native side immediately.
                bp.mPressWidth = checkSize.isChecked();
                MainActivity.nSetBrushPressWidth(bp.mPressWidth);
                bpv.updatePreview();
                bpv.invalidate();
            }
        });
        
        final CheckBox checkOpaque = view.findViewById(R.id.checkBoxEraserOpaque);
        checkOpaque.setChecked(bp.mPressTrans);
        checkOpaque.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                bp.mPressTrans = checkOpaque.isChecked();
                MainActivity.nSetBrushPressTrans(bp.mPressTrans);
                bpv.updatePreview();
                bpv.invalidate();
            }
        });
        
        final CheckBox checkSoft = view.findViewById(R.id.checkBoxEraserSoft);
        checkSoft.setChecked(bp.mSoftEdge);
        checkSoft.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Soft edge has its own native setter rather than a numbered option slot.
                bp.mSoftEdge = checkSoft.isChecked();
                MainActivity.nSetBrushSoftEdge(bp.mSoftEdge);
                bpv.updatePreview();
                bpv.invalidate();
            }
        });
        
        Button buttonOk = view.findViewById(R.id.buttonEraserOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // OK takes only the name, since every other value was already applied while
                // editing.
                bp.mName = et.getText().toString();
                MainActivity act = (MainActivity) getActivity();
                act.mView.UI().panelOption().updatePanel();
                dismiss();
            }
        });
        
        Button buttonCancel = view.findViewById(R.id.buttonEraserCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mNewBrush) {     // キャンセルしたので新ブラシを削除する
                    MainActivity act = (MainActivity) getActivity();
                    act.mView.UI().panelOption().removeCurrentBrush();
                } else {
                    // Copies every saved field back and sends them all to native again, undoing
                    // the live updates. Closing the dialog without either button skips this step.
                    bp.getProperty(bpCopy);
                    bp.setNative();
                }
                dismiss();
            }
        });

        return view;
    }
}
