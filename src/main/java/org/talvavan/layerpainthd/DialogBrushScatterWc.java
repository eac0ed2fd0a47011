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
 * Dialog that edits the current brush in place. Each control writes straight into bp, and Cancel
 * puts back the snapshot held in bpCopy.
 */
public class DialogBrushScatterWc extends DialogFragment {
	public BrushProperty bp = null;
	/**
	 * Snapshot of bp taken when the view is created. Cancel copies it back into bp so that every
	 * edit made while the dialog was open is undone.
	 */
	public BrushProperty bpCopy = null;
	/**
	 * When true, Cancel removes the brush from the panel instead of restoring it.
	 */
	public boolean mNewBrush = false;

	private void enableDisable(final View v) {
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final MainActivity act = (MainActivity) getActivity();
		getDialog().setTitle(act.getString(R.string.brush_prop));
		final View v = inflater.inflate(R.layout.dialog_brush_scatter_wc,
				container, false);

		final BrushPreviewView bpv = (BrushPreviewView) v
				.findViewById(R.id.brushPreviewScatterWc);
		final TextView tv = (TextView) v.findViewById(R.id.textViewScatterWcSizePx);
		final TextView tv2 = (TextView) v.findViewById(R.id.textViewScatterWcMinPer);
		final TextView tv3 = (TextView) v.findViewById(R.id.textViewScatterWcOpaquePer);
		final TextView tv4 = (TextView) v.findViewById(R.id.textViewScatterWcStrongPer);
		final TextView tv5 = (TextView) v.findViewById(R.id.textViewScatterWcParticleSizePer);
		final TextView tv6 = (TextView) v.findViewById(R.id.textViewScatterWcParticleRandomPer);
		final TextView tv7 = (TextView) v.findViewById(R.id.textViewScatterWcMixPer);
		final TextView tv8 = (TextView) v.findViewById(R.id.textViewScatterWcLoadPer);

		final EditText et = (EditText) v.findViewById(R.id.editTextScatterWcName);

		// bp is the panel's own current brush object, not a copy, so edits below reach it before
		// OK is pressed.
		bp = act.mView.UI().panelOption().currentBrush();
		bpCopy = new BrushProperty();
		// The snapshot must be taken before any control can change bp.
		bpCopy.getProperty(bp);
		if (bp.mName != null) {
			et.setText(bp.mName);
		}

        String s = new StringBuilder(String.valueOf(((int) bp.mR))).append(" px")
                .toString();
        tv.setText(s);
        // Fractions are shown as truncated percent: mMinR 0.356 gives "35 %".
        s = new StringBuilder(String.valueOf((int) (bp.mMinR * 100)))
                .append(" %").toString();
		tv2.setText(s);
        s = new StringBuilder(String.valueOf((int) (bp.mOpaque * 100)))
                .append(" %").toString();
		tv3.setText(s);
        s = new StringBuilder(String.valueOf((int) bp.mOptionScatWc0_Strong)).toString();
		tv4.setText(s);
        s = new StringBuilder(String.valueOf((int) bp.mOptionScatWc1_Size)).toString();
		tv5.setText(s);
        s = new StringBuilder(String.valueOf((int) bp.mOptionScatWc2_Random)).toString();
		tv6.setText(s);
        s = new StringBuilder(String.valueOf((int) bp.mOptionScatWc4_Mix)).toString();
		tv7.setText(s);
        s = new StringBuilder(String.valueOf((int) bp.mOptionScatWc5_Load)).toString();
		tv8.setText(s);

		SeekBar sb = (SeekBar) v.findViewById(R.id.seekBarScatterWcSize);
		// Progress is set before the listener is attached. A later setProgress would call
		// onProgressChanged and overwrite bp with the rounded slider value.
		sb.setProgress(((int) bp.mR));
		sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// bp and the label follow every step in onProgressChanged. The native brush and
				// the preview are updated only here, once the drag ends.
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

		SeekBar sb2 = (SeekBar) v.findViewById(R.id.seekBarScatterWcMin);
		// The same truncation happens here: mMinR 0.356 starts the slider at 35. bp keeps 0.356
		// until the slider moves.
		sb2.setProgress(((int) (bp.mMinR * 100)));
		sb2.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				final int progress = seekBar.getProgress();
				// Progress 35 becomes 0.35f, the same 0..1 scale that bp.mMinR uses.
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

		final SeekBar sb3 = (SeekBar) v.findViewById(R.id.seekBarScatterWcOpaque);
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

		final CheckBox cb = (CheckBox) v.findViewById(R.id.checkBoxScatterWcSize);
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

		final CheckBox cb2 = (CheckBox) v.findViewById(R.id.checkBoxScatterWcOpaque);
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

		final SeekBar sb4 = (SeekBar) v.findViewById(R.id.seekBarScatterWcStrong);
		sb4.setProgress(bp.mOptionScatWc0_Strong);
		sb4.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// In this dialog the option index selects the field: 0 strong, 1 particle size, 2
				// random, 3 rotate, 4 mix, 5 load. Each index must match the field its
				// onProgressChanged writes.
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
				bp.mOptionScatWc0_Strong = seekBar.getProgress();
				String s = String.valueOf(bp.mOptionScatWc0_Strong);
				tv4.setText(s);
			}
		});

		final SeekBar sb5 = (SeekBar) v.findViewById(R.id.seekBarScatterWcParticleSize);
		sb5.setProgress(bp.mOptionScatWc1_Size);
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
				bp.mOptionScatWc1_Size = seekBar.getProgress();
				String s = String.valueOf(bp.mOptionScatWc1_Size);
				tv5.setText(s);
			}
		});

		final SeekBar sb6 = (SeekBar) v.findViewById(R.id.seekBarScatterWcParticleRandom);
		sb6.setProgress(bp.mOptionScatWc2_Random);
		sb6.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				MainActivity.nSetBrushOption(2, seekBar.getProgress());
				bpv.updatePreview();
				bpv.invalidate();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				bp.mOptionScatWc2_Random = seekBar.getProgress();
				String s = String.valueOf(bp.mOptionScatWc2_Random);
				tv6.setText(s);
			}
		});

		final CheckBox cb3 = (CheckBox) v.findViewById(R.id.checkBoxScatterWcRotate);
		// Only the value 1 shows as checked. Any other stored value shows unchecked, and the next
		// click replaces it with 0 or 1.
		cb3.setChecked(bp.mOptionScatWc3_Rotate == 1);
		cb3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Rotate is kept as 0 or 1 and goes through the same option call as the sliders,
				// at index 3.
				bp.mOptionScatWc3_Rotate = 0;
				if (cb3.isChecked())
					bp.mOptionScatWc3_Rotate = 1;
				MainActivity.nSetBrushOption(3, bp.mOptionScatWc3_Rotate);
				bpv.updatePreview();
				bpv.invalidate();
			}
		});

		final SeekBar sb7 = (SeekBar) v.findViewById(R.id.seekBarScatterWcMix);
		sb7.setProgress(bp.mOptionScatWc4_Mix);
		sb7.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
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
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				bp.mOptionScatWc4_Mix = seekBar.getProgress();
				String s = String.valueOf(bp.mOptionScatWc4_Mix);
				tv7.setText(s);
			}
		});

		final SeekBar sb8 = (SeekBar) v.findViewById(R.id.seekBarScatterWcLoad);
		sb8.setProgress(bp.mOptionScatWc5_Load);
		sb8.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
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
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				bp.mOptionScatWc5_Load = seekBar.getProgress();
				String s = String.valueOf(bp.mOptionScatWc5_Load);
				tv8.setText(s);
			}
		});

		enableDisable(v);

		Button b1 = (Button) v.findViewById(R.id.buttonScatterWcOk);
		b1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the name is committed here. Every other setting was already written into
				// bp, and to native, while the controls changed. Empty text stores an empty name,
				// never null.
				bp.mName = et.getText().toString();
				MainActivity act = (MainActivity) getActivity();
				act.mView.UI().panelOption().updatePanel();
				dismiss();
			}
		});

		Button b2 = (Button) v.findViewById(R.id.buttonScatterWcCancel);
		b2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new brush has no earlier state to return to, so it is dropped.
				if (mNewBrush) {
					MainActivity act = (MainActivity) getActivity();
					act.mView.UI().panelOption().removeCurrentBrush();
				} else {
					// bp's fields are restored first. setNative then pushes them out again,
					// because the native brush took each edit as it happened.
					bp.getProperty(bpCopy);
					bp.setNative();
				}
				dismiss();
			}
		});

		return v;
	}
}
