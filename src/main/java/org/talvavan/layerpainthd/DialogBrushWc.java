package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

/**
 * Dialog that edits the current brush in place. Controls write straight into bp, and Cancel puts
 * back the snapshot in bpCopy.
 */
public class DialogBrushWc extends DialogFragment {
	public BrushProperty bp = null;
	/**
	 * Snapshot of bp taken when the view is created, used by Cancel to undo edits.
	 */
	public BrushProperty bpCopy = null;
	/**
	 * When true, Cancel removes the brush instead of restoring it.
	 */
	public boolean mNewBrush = false;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final MainActivity act = (MainActivity) getActivity();
		getDialog().setTitle(act.getString(R.string.brush_prop));
		final View v = inflater.inflate(R.layout.dialog_brush_wc, container, false);

		final BrushPreviewView bpv = (BrushPreviewView) v
				.findViewById(R.id.brushPreviewWc);
		final TextView tv = (TextView) v.findViewById(R.id.textViewWcSizePx);
		final TextView tv2 = (TextView) v.findViewById(R.id.textViewWcMinPer);
		final TextView tv3 = (TextView) v.findViewById(R.id.textViewWcOpaquePer);
		final TextView tv4 = (TextView) v.findViewById(R.id.textViewWcMixPer);
		final TextView tv5 = (TextView) v.findViewById(R.id.textViewWcLoadPer);

		final EditText et = (EditText) v.findViewById(R.id.editTextWcName);

		// This is the panel's own brush object, so changes are visible before OK.
		bp = act.mView.UI().panelOption().currentBrush();
		bpCopy = new BrushProperty();
		bpCopy.getProperty(bp);
		if (bp.mName != null) {
			et.setText(bp.mName);
		}

        String s = new StringBuilder(String.valueOf(((int) bp.mR))).append(" px")
                .toString();
        tv.setText(s);
        // Fractions are shown as truncated percent: mOpaque 0.999 gives "99 %".
        s = new StringBuilder(String.valueOf((int) (bp.mMinR * 100)))
                .append(" %").toString();
		tv2.setText(s);
        s = new StringBuilder(String.valueOf((int) (bp.mOpaque * 100)))
                .append(" %").toString();
		tv3.setText(s);
        s = new StringBuilder(String.valueOf((int) bp.mOptionWcMix)).toString();
		tv4.setText(s);
        s = new StringBuilder(String.valueOf((int) bp.mOptionWcLoad)).toString();
		tv5.setText(s);

		SeekBar sb = (SeekBar) v.findViewById(R.id.seekBarWcSize);
		// Progress is set before the listener is attached, so this initial value does not pass
		// through onProgressChanged and overwrite bp with a rounded number.
		sb.setProgress(((int) bp.mR));
		sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only the label and bp follow the drag. The native brush and the preview update
				// once, when the touch ends.
				final int progress = seekBar.getProgress();
				MainActivity.nSetBrushSize(progress);
				bpv.updatePreview();
				bpv.invalidate();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				bp.mR = seekBar.getProgress();
				String s = new StringBuilder(String.valueOf(((int) bp.mR)))
						.append(" px").toString();
				tv.setText(s);
			}
		});

		SeekBar sb2 = (SeekBar) v.findViewById(R.id.seekBarWcMin);
		sb2.setProgress(((int) (bp.mMinR * 100)));
		sb2.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				final int progress = seekBar.getProgress();
				// Progress 35 becomes 0.35f, back on bp.mMinR's 0..1 scale.
				MainActivity.nSetBrushMinR(progress/100.0f);
				bpv.updatePreview();
				bpv.invalidate();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				final int p = seekBar.getProgress();
				bp.mMinR = p/100.0f;
				final String s = new StringBuilder(String.valueOf(p)).append(" %")
						.toString();
				tv2.setText(s);
			}
		});

		final SeekBar sb3 = (SeekBar) v.findViewById(R.id.seekBarWcOpaque);
		sb3.setProgress(((int) (bp.mOpaque * 100)));
		sb3.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				final int pos = seekBar.getProgress();
				final float op = pos/100.0f;
				MainActivity.nSetBrushOpaque(op);
				bpv.updatePreview();
				bpv.invalidate();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				final int p = seekBar.getProgress();
				bp.mOpaque = p/100.0f; 
				final String s = new StringBuilder(String.valueOf(p)).append(
						" %").toString();
				tv3.setText(s);
			}
		});

		final CheckBox cb = (CheckBox) v.findViewById(R.id.checkBoxWcSize);
		cb.setChecked(bp.mPressWidth);
		cb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				bp.mPressWidth = cb.isChecked();
				MainActivity.nSetBrushPressWidth(bp.mPressWidth);
				bpv.updatePreview();
				bpv.invalidate();
			}
		});

		final CheckBox cb2 = (CheckBox) v.findViewById(R.id.checkBoxWcOpaque);
		cb2.setChecked(bp.mPressTrans);
		cb2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				bp.mPressTrans = cb2.isChecked();
				MainActivity.nSetBrushPressTrans(bp.mPressTrans);
				bpv.updatePreview();
				bpv.invalidate();
			}
		});

		final CheckBox cb3 = (CheckBox) v.findViewById(R.id.checkBoxWcSoft);
		cb3.setChecked(bp.mSoftEdge);
		cb3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				bp.mSoftEdge = cb3.isChecked();
				MainActivity.nSetBrushSoftEdge(bp.mSoftEdge);
				bpv.updatePreview();
				bpv.invalidate();
			}
		});

		final SeekBar sb4 = (SeekBar) v.findViewById(R.id.seekBarWcMix);
		sb4.setProgress(bp.mOptionWcMix);
		sb4.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// In this dialog index 0 is mix and index 1 is load. The same indices mean other
				// options in the scatter dialog.
				MainActivity.nSetBrushOption(0, seekBar.getProgress());
				bpv.updatePreview();
				bpv.invalidate();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				bp.mOptionWcMix = seekBar.getProgress();
				String s = String.valueOf(bp.mOptionWcMix);
				tv4.setText(s);
			}
		});

		final SeekBar sb5 = (SeekBar) v.findViewById(R.id.seekBarWcLoad);
		sb5.setProgress(bp.mOptionWcLoad);
		sb5.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				MainActivity.nSetBrushOption(1, seekBar.getProgress());
				bpv.updatePreview();
				bpv.invalidate();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				bp.mOptionWcLoad = seekBar.getProgress();
				String s = String.valueOf(bp.mOptionWcLoad);
				tv5.setText(s);
			}
		});

		Button b1 = (Button) v.findViewById(R.id.buttonWcOk);
		b1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the name is committed here. The other settings were written as each control
				// changed.
				bp.mName = et.getText().toString();
				MainActivity act = (MainActivity) getActivity();
				act.mView.UI().panelOption().updatePanel();
				dismiss();
			}
		});

		Button b2 = (Button) v.findViewById(R.id.buttonWcCancel);
		b2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new brush is removed on Cancel rather than restored.
				if (mNewBrush) {
					MainActivity act = (MainActivity) getActivity();
					act.mView.UI().panelOption().removeCurrentBrush();
				} else {
					// The restored fields must be pushed back with setNative, since the native
					// brush already took each edit.
					bp.getProperty(bpCopy);
					bp.setNative();
				}
				dismiss();
			}
		});

		return v;
	}
}
