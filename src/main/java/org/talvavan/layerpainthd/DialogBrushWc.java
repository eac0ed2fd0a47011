/*
 * Edits the current brush in a dialog that binds size, minimum, opacity, two pressure boxes, soft
 * edge and two option sliders to the live BrushProperty. Sliders write bp and their labels while
 * moving and call MainActivity's static setters only on release, followed by a preview redraw;
 * checkboxes do all three on click. A copy taken at view creation lets Cancel restore bp and call
 * setNative, or remove the brush when mNewBrush is set, while OK only saves the name and refreshes
 * the option panel.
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

public class DialogBrushWc extends DialogFragment {
	/**
	 * Live brush from the option panel, changed field by field as the controls move.
	 */
	public BrushProperty bp = null;
	/**
	 * Snapshot made right after bp is fetched; only Cancel reads it.
	 */
	public BrushProperty bpCopy = null;
	/**
	 * Defaults to false and is only read here; true makes Cancel delete the current brush rather
	 * than roll it back.
	 */
	public boolean mNewBrush = false;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final MainActivity act = (MainActivity) getActivity();
		getDialog().setTitle(act.getString(R.string.brush_prop));
		final View v = inflater.inflate(R.layout.dialog_brush_wc, container, false);

		final BrushPreviewView bpv = v
				.findViewById(R.id.brushPreviewWc);
		final TextView sizeText = v.findViewById(R.id.textViewWcSizePx);
		final TextView minText = v.findViewById(R.id.textViewWcMinPer);
		final TextView opaqueText = v.findViewById(R.id.textViewWcOpaquePer);
		final TextView mixText = v.findViewById(R.id.textViewWcMixPer);
		final TextView loadText = v.findViewById(R.id.textViewWcLoadPer);

		final EditText et = v.findViewById(R.id.editTextWcName);

		// Fetched and snapshotted on every view creation, so a recreated view rolls back only to
		// the state it started with.
		bp = act.mView.UI().panelOption().currentBrush();
		bpCopy = new BrushProperty();
		bpCopy.getProperty(bp);
		if (bp.mName != null) {
			et.setText(bp.mName);
		}

        // Size shows as whole pixels; the minimum and opacity fractions become truncated
        // percentages, so 0.505 shows "50 %"; mix and load are shown as raw integers.
        String s = new StringBuilder(String.valueOf(((int) bp.mR))).append(" px")
                .toString();
        sizeText.setText(s);
        s = new StringBuilder(String.valueOf((int) (bp.mMinR * 100)))
                .append(" %").toString();
		minText.setText(s);
        s = new StringBuilder(String.valueOf((int) (bp.mOpaque * 100)))
                .append(" %").toString();
		opaqueText.setText(s);
        s = new StringBuilder(String.valueOf(bp.mOptionWcMix)).toString();
		mixText.setText(s);
        s = new StringBuilder(String.valueOf(bp.mOptionWcLoad)).toString();
		loadText.setText(s);

		SeekBar sizeSeek = v.findViewById(R.id.seekBarWcSize);
		// Initial progress is set before the listener exists, so building the dialog never writes
		// a truncated value back into bp.
		sizeSeek.setProgress(((int) bp.mR));
		sizeSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The native size changes once per drag, on release, not on every step.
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

		SeekBar minSeek = v.findViewById(R.id.seekBarWcMin);
		minSeek.setProgress(((int) (bp.mMinR * 100)));
		minSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				final int progress = seekBar.getProgress();
				// Percent to fraction: progress 20 sends 0.2f.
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

		final SeekBar opaqueSeek = v.findViewById(R.id.seekBarWcOpaque);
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
				bp.mOpaque = p/100.0f; 
				final String s = new StringBuilder(String.valueOf(p)).append(
						" %").toString();
				opaqueText.setText(s);
			}
		});

		final CheckBox pressWidthCheck = v.findViewById(R.id.checkBoxWcSize);
		pressWidthCheck.setChecked(bp.mPressWidth);
		pressWidthCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				bp.mPressWidth = pressWidthCheck.isChecked();
				MainActivity.nSetBrushPressWidth(bp.mPressWidth);
				bpv.updatePreview();
				bpv.invalidate();
			}
		});

		final CheckBox pressTransCheck = v.findViewById(R.id.checkBoxWcOpaque);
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

		final CheckBox softEdgeCheck = v.findViewById(R.id.checkBoxWcSoft);
		softEdgeCheck.setChecked(bp.mSoftEdge);
		// Applies immediately, like the pressure boxes: bp, native state and preview change in one
		// click.
		softEdgeCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				bp.mSoftEdge = softEdgeCheck.isChecked();
				MainActivity.nSetBrushSoftEdge(bp.mSoftEdge);
				bpv.updatePreview();
				bpv.invalidate();
			}
		});

		final SeekBar mixSeek = v.findViewById(R.id.seekBarWcMix);
		mixSeek.setProgress(bp.mOptionWcMix);
		mixSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// In this dialog mix is option slot 0 and load slot 1, while the scatter dialog
				// sends other settings to those slots, so a slot number only has meaning together
				// with the dialog that sends it.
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
				mixText.setText(s);
			}
		});

		final SeekBar loadSeek = v.findViewById(R.id.seekBarWcLoad);
		loadSeek.setProgress(bp.mOptionWcLoad);
		loadSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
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
				loadText.setText(s);
			}
		});

		Button okButton = v.findViewById(R.id.buttonWcOk);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The edits are already applied, so OK only stores the name, even if empty,
				// refreshes the panel and closes.
				bp.mName = et.getText().toString();
				MainActivity act = (MainActivity) getActivity();
				act.mView.UI().panelOption().updatePanel();
				dismiss();
			}
		});

		Button cancelButton = v.findViewById(R.id.buttonWcCancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// New brushes are dropped from the panel; existing ones get their snapshot copied
				// back, and setNative is called after the copy so it runs on the restored fields.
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
