/*
 * Edits the brush currently selected in the option panel through a dialog of seek bars, check
 * boxes and a name field. The dialog reads that brush into bp, keeps a snapshot in bpCopy, and
 * writes each change straight into bp. Seek bars send their value to the native side only when the
 * drag ends, while check boxes send theirs on each click. OK keeps the edits and stores the typed
 * name. Cancel either removes a brush the caller flagged as new through mNewBrush, or copies
 * bpCopy back into bp and pushes it to the native side again.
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

public class DialogBrushBitmap extends DialogFragment {

    /**
     * The brush being edited is the panel's own current brush object, so every change made here
     * changes that brush directly.
     */
    public BrushProperty bp = null;
    /**
     * Snapshot of bp taken when the view is built; only Cancel reads it, to restore the brush.
     */
    public BrushProperty bpCopy = null;
    /**
     * Set by whoever shows the dialog, before the view is created; when true, Cancel removes the
     * brush instead of restoring it.
     */
    public boolean mNewBrush = false;

    /**
     * Reads the check boxes rather than bp, so it must run after they are set from bp and again
     * after each Random or Apply click. Turning Random on only disables Rotate; Rotate's checked
     * state and mOptionBmp1_Rotate stay as they were.
     */
    private void enableDisable(View view) {
        // Jitter seek bars only work with "apply"; rotate is disabled while random is on
        CheckBox checkApply = view.findViewById(R.id.checkBoxBitmapApply);
        boolean b = checkApply.isChecked();
        SeekBar seekColorJitter = view.findViewById(R.id.seekBarBitmapColorJitter);
        SeekBar seekHueJitter = view.findViewById(R.id.seekBarBitmapHueJitter);
        seekColorJitter.setEnabled(b);
        seekHueJitter.setEnabled(b);
        CheckBox checkRandom = view.findViewById(R.id.checkBoxBitmapRandom);
        b = checkRandom.isChecked();
        CheckBox checkRotate = view.findViewById(R.id.checkBoxBitmapRotate);
        checkRotate.setEnabled(!b);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        final MainActivity act = (MainActivity) getActivity();
        getDialog().setTitle(act.getString(R.string.brush_prop));
        
        final View view = inflater.inflate(R.layout.dialog_brush_bitmap, container, false);
        
        final BrushPreviewView bpv = view.findViewById(R.id.brushPreviewBitmap);
        
        final TextView textSizePx   = view.findViewById(R.id.textViewBitmapSizePx);
        final TextView textMinPer   = view.findViewById(R.id.textViewBitmapMinPer);
        final TextView textOpaquePer = view.findViewById(R.id.textViewBitmapOpaquePer);
        final TextView textIntervalPer   = view.findViewById(R.id.textViewBitmapIntervalPer);
        final TextView textColorJitterPer   = view.findViewById(R.id.textViewBitmapColorJitterPer);
        final TextView textHueJitterPer   = view.findViewById(R.id.textViewBitmapHueJitterPer);
        
        final EditText et = view.findViewById(R.id.editTextBitmapName);
        
        // bp is fetched again each time the view is created, so the snapshot below matches the
        // brush as it was when this view opened.
        bp = act.mView.UI().panelOption().currentBrush();
        bpCopy = new BrushProperty();
        // bpCopy takes bp's values here so that Cancel can copy them back with the same method.
        bpCopy.getProperty(bp);
        
        // With no stored name, the field keeps whatever text the layout gives it.
        if(bp.mName != null) {
            et.setText(bp.mName);
        }
        
        // The radius and the 0..1 fractions are truncated to whole numbers for display, e.g. mMinR
        // 0.255 shows as "25 %".
        String s = String.valueOf((int) bp.mR) + " px";
        textSizePx.setText(s);
        s = String.valueOf((int) (bp.mMinR * 100)) + " %";
        textMinPer.setText(s);
        s = String.valueOf((int) (bp.mOpaque * 100)) + " %";
        textOpaquePer.setText(s);
        s = String.valueOf(bp.mOptionBmp0_Interval);
        textIntervalPer.setText(s);
        s = String.valueOf(bp.mOptionBmp4_CJ);
        textColorJitterPer.setText(s);
        s = String.valueOf(bp.mOptionBmp5_HJ);
        textHueJitterPer.setText(s);
        
        SeekBar seekSize = view.findViewById(R.id.seekBarBitmapSize);
        // Progress is set before the listener is attached, so this initial value does not pass
        // back through onProgressChanged. For the fraction bars that pass would round bp, e.g.
        // mMinR 0.255 would become 0.25.
        seekSize.setProgress((int) bp.mR);
        seekSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The native brush learns the new size only when the drag ends; positions in
                // between change only bp and the label.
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
                // Runs for every progress change, including ones not made by the user, and reads
                // the bar again instead of using the progress argument.
                bp.mR = seekBar.getProgress();
                String s = String.valueOf((int) bp.mR) + " px";
                textSizePx.setText(s);
            }
        });
        
        SeekBar seekMin = view.findViewById(R.id.seekBarBitmapMin);
        seekMin.setProgress((int) (bp.mMinR * 100));
        seekMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int pos = seekBar.getProgress();
                // Progress is a percentage, so 40 becomes 0.4f for the native call, the same value
                // onProgressChanged stored in bp.
                MainActivity.nSetBrushMinR(pos / 100f);
                bpv.updatePreview();
                bpv.invalidate();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int p = seekBar.getProgress();
                // bp keeps a fraction while the label shows the raw progress, so 75 gives mMinR
                // 0.75 and "75 %".
                bp.mMinR = p / 100f;
                String s = String.valueOf(p) + " %";
                textMinPer.setText(s);
            }
        });
        
        SeekBar seekOpaque = view.findViewById(R.id.seekBarBitmapOpaque);
        seekOpaque.setProgress((int) (bp.mOpaque * 100));
        seekOpaque.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int pos = seekBar.getProgress();
                float op = pos / 100f;
                // Uses the same percentage conversion as the minimum bar, so progress 100 sends
                // 1.0f.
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
        
        final CheckBox checkSize = view.findViewById(R.id.checkBoxBitmapSize);
        checkSize.setChecked(bp.mPressWidth);
        checkSize.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Check boxes push their state to the native side on each click, unlike the seek
                // bars, which wait for the drag to end.
                bp.mPressWidth = checkSize.isChecked();
                MainActivity.nSetBrushPressWidth(bp.mPressWidth);
                bpv.updatePreview();
                bpv.invalidate();
            }
        });
        
        final CheckBox checkOpaque = view.findViewById(R.id.checkBoxBitmapOpaque);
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
        
        SeekBar seekInterval = view.findViewById(R.id.seekBarBitmapInterval);
        seekInterval.setProgress(bp.mOptionBmp0_Interval);
        seekInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Option slot 0 carries the interval. Slots 1 to 5 below carry rotate, random,
                // apply, colour jitter and hue jitter, each as an int.
                MainActivity.nSetBrushOption(0, seekBar.getProgress());
                bpv.updatePreview();
                bpv.invalidate();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                bp.mOptionBmp0_Interval = seekBar.getProgress();
                String s = String.valueOf(bp.mOptionBmp0_Interval);
                textIntervalPer.setText(s);
            }
        });
        
        final CheckBox checkRotate = view.findViewById(R.id.checkBoxBitmapRotate);
        checkRotate.setChecked(bp.mOptionBmp1_Rotate == 1);
        checkRotate.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The checkbox state is stored as 0 or 1 because the option slots and the initial
                // setChecked comparison work with ints.
                bp.mOptionBmp1_Rotate = 0;
                if(checkRotate.isChecked()) {
                    bp.mOptionBmp1_Rotate = 1;
                }
                MainActivity.nSetBrushOption(1, bp.mOptionBmp1_Rotate);
                bpv.updatePreview();
                bpv.invalidate();
            }
        });
        
        final CheckBox checkRandom = view.findViewById(R.id.checkBoxBitmapRandom);
        checkRandom.setChecked(bp.mOptionBmp2_Random == 1);
        checkRandom.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                bp.mOptionBmp2_Random = 0;
                if(checkRandom.isChecked()) {
                    bp.mOptionBmp2_Random = 1;
                }
                MainActivity.nSetBrushOption(2, bp.mOptionBmp2_Random);
                bpv.updatePreview();
                bpv.invalidate();
                // Random changes whether Rotate can be used, so control availability is recomputed
                // after the value is sent.
                enableDisable(view);
            }
        });
        
        final CheckBox checkApply = view.findViewById(R.id.checkBoxBitmapApply);
        checkApply.setChecked(bp.mOptionBmp3_Apply == 1);
        checkApply.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                bp.mOptionBmp3_Apply = 0;
                if(checkApply.isChecked()) {
                    bp.mOptionBmp3_Apply = 1;
                }
                MainActivity.nSetBrushOption(3, bp.mOptionBmp3_Apply);
                bpv.updatePreview();
                bpv.invalidate();
                // Apply decides whether both jitter bars are usable.
                enableDisable(view);
            }
        });
        
        SeekBar seekColorJitter = view.findViewById(R.id.seekBarBitmapColorJitter);
        seekColorJitter.setProgress(bp.mOptionBmp4_CJ);
        seekColorJitter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                MainActivity.nSetBrushOption(4, seekBar.getProgress());
                bpv.updatePreview();
                bpv.invalidate();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                bp.mOptionBmp4_CJ = seekBar.getProgress();
                String s = String.valueOf(bp.mOptionBmp4_CJ);
                textColorJitterPer.setText(s);
            }
        });
        
        SeekBar seekHueJitter = view.findViewById(R.id.seekBarBitmapHueJitter);
        seekHueJitter.setProgress(bp.mOptionBmp5_HJ);
        seekHueJitter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                MainActivity.nSetBrushOption(5, seekBar.getProgress());
                bpv.updatePreview();
                bpv.invalidate();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                bp.mOptionBmp5_HJ = seekBar.getProgress();
                String s = String.valueOf(bp.mOptionBmp5_HJ);
                textHueJitterPer.setText(s);
            }
        });
        
        // Runs once, after every check box has been set from bp, so the starting enabled states
        // match the loaded brush.
        enableDisable(view);
        
        Button buttonOk = view.findViewById(R.id.buttonBitmapOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the name is saved here; every other value already went into bp and the
                // native brush while editing. The panel is then refreshed so it shows the new name
                // and settings.
                bp.mName = et.getText().toString();
                MainActivity act = (MainActivity) getActivity();
                act.mView.UI().panelOption().updatePanel();
                dismiss();
            }
        });
        
        Button buttonCancel = view.findViewById(R.id.buttonBitmapCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mNewBrush) {     // キャンセルしたので新ブラシを削除する
                    MainActivity act = (MainActivity) getActivity();
                    act.mView.UI().panelOption().removeCurrentBrush();
                } else {
                    // Restores every field from the snapshot, then sends them all to the native
                    // side to undo the live updates made by the listeners. Closing the dialog
                    // without either button runs neither branch, so the live edits stay and the
                    // name is not saved.
                    bp.getProperty(bpCopy);
                    bp.setNative();
                }
                dismiss();
            }
        });

        return view;
    }
}
