/*
 * Edits the current brush's properties in a dialog whose controls write straight into the live
 * BrushProperty taken from the option panel. Each slider updates its bp field and its label while
 * it moves, and only on release passes the value to a MainActivity static setter and redraws the
 * BrushPreviewView. Checkboxes do all three at once on click. A snapshot taken when the view is
 * built lets Cancel either copy every field back and call setNative, or remove the brush when
 * mNewBrush is set. OK keeps the edits, stores the typed name and refreshes the option panel.
 */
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

public class DialogBrushScatterWc extends DialogFragment {
	/**
	 * The brush being edited, fetched in onCreateView; every control changes its fields in place,
	 * and Cancel restores this same object.
	 */
	public BrushProperty bp = null;
	/**
	 * Snapshot of bp taken when the view is built; only Cancel reads it, copying it back into bp
	 * to undo the dialog's changes.
	 */
	public BrushProperty bpCopy = null;
	/**
	 * Defaults to false and is only read here; when true, Cancel removes the current brush from
	 * the option panel instead of restoring the snapshot.
	 */
	public boolean mNewBrush = false;

	private void enableDisable(final View v) {
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// The host must be a MainActivity, or the cast throws ClassCastException; act is also
		// needed for the brush lookup below.
		final MainActivity act = (MainActivity) getActivity();
		getDialog().setTitle(act.getString(R.string.brush_prop));
		final View v = inflater.inflate(R.layout.dialog_brush_scatter_wc,
				container, false);

		final BrushPreviewView bpv = v
				.findViewById(R.id.brushPreviewScatterWc);
		final TextView sizeText = v.findViewById(R.id.textViewScatterWcSizePx);
		final TextView minText = v.findViewById(R.id.textViewScatterWcMinPer);
		final TextView opaqueText = v.findViewById(R.id.textViewScatterWcOpaquePer);
		final TextView strongText = v.findViewById(R.id.textViewScatterWcStrongPer);
		final TextView particleSizeText = v.findViewById(R.id.textViewScatterWcParticleSizePer);
		final TextView particleRandomText = v.findViewById(R.id.textViewScatterWcParticleRandomPer);
		final TextView mixText = v.findViewById(R.id.textViewScatterWcMixPer);
		final TextView loadText = v.findViewById(R.id.textViewScatterWcLoadPer);

		final EditText et = v.findViewById(R.id.editTextScatterWcName);

		// bp is fetched and the snapshot retaken each time the view is created, so Cancel rolls
		// back to the state from when this view was last built.
		bp = act.mView.UI().panelOption().currentBrush();
		bpCopy = new BrushProperty();
		bpCopy.getProperty(bp);
		// A null name leaves the field as inflated; OK later stores whatever text the field holds,
		// so a null name becomes a string.
		if (bp.mName != null) {
			et.setText(bp.mName);
		}

        // Labels are filled before the sliders are found. Size shows as whole pixels, and mMinR
        // and mOpaque, stored as progress/100, show as truncated percentages: mMinR 0.357 gives
        // "35 %". The option values are shown raw with no unit.
        String s = new StringBuilder(String.valueOf(((int) bp.mR))).append(" px")
                .toString();
        sizeText.setText(s);
        s = new StringBuilder(String.valueOf((int) (bp.mMinR * 100)))
                .append(" %").toString();
		minText.setText(s);
        s = new StringBuilder(String.valueOf((int) (bp.mOpaque * 100)))
                .append(" %").toString();
		opaqueText.setText(s);
        s = new StringBuilder(String.valueOf(bp.mOptionScatWc0_Strong)).toString();
		strongText.setText(s);
        s = new StringBuilder(String.valueOf(bp.mOptionScatWc1_Size)).toString();
		particleSizeText.setText(s);
        s = new StringBuilder(String.valueOf(bp.mOptionScatWc2_Random)).toString();
		particleRandomText.setText(s);
        s = new StringBuilder(String.valueOf(bp.mOptionScatWc4_Mix)).toString();
		mixText.setText(s);
        s = new StringBuilder(String.valueOf(bp.mOptionScatWc5_Load)).toString();
		loadText.setText(s);

		SeekBar sizeSeek = v.findViewById(R.id.seekBarScatterWcSize);
		// Progress is set before the listener is attached, so this initial set does not write back
		// to bp; with the listener in place a float radius such as 12.7 would be stored as 12.
		sizeSeek.setProgress(((int) bp.mR));
		sizeSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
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
				sizeText.setText(s);
			}
		});

		SeekBar minSeek = v.findViewById(R.id.seekBarScatterWcMin);
		minSeek.setProgress(((int) (bp.mMinR * 100)));
		minSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				final int progress = seekBar.getProgress();
				// Progress is a percentage: 40 sends 0.4f here, and the same division sets
				// bp.mMinR while dragging.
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
				minText.setText(s);
			}
		});

		final SeekBar opaqueSeek = v.findViewById(R.id.seekBarScatterWcOpaque);
		opaqueSeek.setProgress(((int) (bp.mOpaque * 100)));
		opaqueSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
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
				// Same mapping as the minimum: progress 75 stores 0.75f and shows "75 %".
				bp.mOpaque = p/100.0f; 
				final String s = new StringBuilder(String.valueOf(p)).append(
						" %").toString();
				opaqueText.setText(s);
			}
		});

		final CheckBox pressWidthCheck = v.findViewById(R.id.checkBoxScatterWcSize);
		pressWidthCheck.setChecked(bp.mPressWidth);
		// Unlike the sliders, checkboxes apply at once: the bp field, the native setting and the
		// preview change in one click.
		pressWidthCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				bp.mPressWidth = pressWidthCheck.isChecked();
				MainActivity.nSetBrushPressWidth(bp.mPressWidth);
				bpv.updatePreview();
				bpv.invalidate();
			}
		});

		final CheckBox pressTransCheck = v.findViewById(R.id.checkBoxScatterWcOpaque);
		pressTransCheck.setChecked(bp.mPressTrans);
		pressTransCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				bp.mPressTrans = pressTransCheck.isChecked();
				MainActivity.nSetBrushPressTrans(bp.mPressTrans);
				bpv.updatePreview();
				bpv.invalidate();
			}
		});

		final SeekBar strongSeek = v.findViewById(R.id.seekBarScatterWcStrong);
		strongSeek.setProgress(bp.mOptionScatWc0_Strong);
		strongSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The digit in each option field's name is the native slot it is sent to:
				// mOptionScatWc0_Strong goes to slot 0, and so on up to mOptionScatWc5_Load in
				// slot 5.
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
				strongText.setText(s);
			}
		});

		final SeekBar particleSizeSeek = v.findViewById(R.id.seekBarScatterWcParticleSize);
		particleSizeSeek.setProgress(bp.mOptionScatWc1_Size);
		particleSizeSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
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
				particleSizeText.setText(s);
			}
		});

		final SeekBar particleRandomSeek = v.findViewById(R.id.seekBarScatterWcParticleRandom);
		particleRandomSeek.setProgress(bp.mOptionScatWc2_Random);
		particleRandomSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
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
				particleRandomText.setText(s);
			}
		});

		final CheckBox rotateCheck = v.findViewById(R.id.checkBoxScatterWcRotate);
		// Rotation is kept as an int flag; only 1 shows as checked, so any other stored value
		// appears unchecked and becomes 0 or 1 on the next click.
		rotateCheck.setChecked(bp.mOptionScatWc3_Rotate == 1);
		rotateCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reset to 0 first so an unchecked box always sends 0 to slot 3.
				bp.mOptionScatWc3_Rotate = 0;
				if (rotateCheck.isChecked())
					bp.mOptionScatWc3_Rotate = 1;
				MainActivity.nSetBrushOption(3, bp.mOptionScatWc3_Rotate);
				bpv.updatePreview();
				bpv.invalidate();
			}
		});

		final SeekBar mixSeek = v.findViewById(R.id.seekBarScatterWcMix);
		mixSeek.setProgress(bp.mOptionScatWc4_Mix);
		mixSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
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
				mixText.setText(s);
			}
		});

		final SeekBar loadSeek = v.findViewById(R.id.seekBarScatterWcLoad);
		loadSeek.setProgress(bp.mOptionScatWc5_Load);
		loadSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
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
				loadText.setText(s);
			}
		});

		// Runs after every control has its initial value and listener, and before the buttons are
		// wired.
		enableDisable(v);

		Button okButton = v.findViewById(R.id.buttonScatterWcOk);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Edits are already in bp and, for released sliders and clicked boxes, in native
				// state; OK only stores the name, which may be empty, and asks the option panel to
				// refresh before closing.
				bp.mName = et.getText().toString();
				MainActivity act = (MainActivity) getActivity();
				act.mView.UI().panelOption().updatePanel();
				dismiss();
			}
		});

		Button cancelButton = v.findViewById(R.id.buttonScatterWcCancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new brush has no earlier state, so it is removed. An existing one gets every
				// field back from the snapshot, and setNative is called after the copy so it sees
				// the restored values rather than those sent on slider release.
				if (mNewBrush) {
					MainActivity act = (MainActivity) getActivity();
					act.mView.UI().panelOption().removeCurrentBrush();
				} else {
					bp.getProperty(bpCopy);
					bp.setNative();
				}
				dismiss();
			}
		});

		return v;
	}
}
