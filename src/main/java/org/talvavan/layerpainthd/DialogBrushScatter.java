/*
 * Shows a property dialog for a scatter-type brush and edits the option panel's current brush
 * directly. Size, minimum radius and opacity work as fractions and pixels. Seven numbered scatter
 * options (0 to 6) are sent with nSetBrushOption(index, value): three sliders, two 0/1 checkboxes
 * and two jitter sliders. While dragging, sliders update only the brush field and its label. When
 * the touch ends, the value goes to the native side and the preview is redrawn. The apply checkbox
 * controls whether the two jitter sliders are enabled. OK keeps the edits and the typed name, and
 * Cancel either removes a new brush or restores the opening snapshot.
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

public class DialogBrushScatter extends DialogFragment {
	/**
	 * The panel's own brush instance; edits land in it immediately, not on OK.
	 */
	public BrushProperty bp = null;
	/**
	 * Copy made in onCreateView before any edit, restored by Cancel.
	 */
	public BrushProperty bpCopy = null;
	/**
	 * Only the Cancel handler reads this. Nothing here sets it, so it is false unless set from
	 * outside.
	 */
	public boolean mNewBrush = false;

	/**
	 * Turns the color and hue jitter sliders on only while the apply box is checked. It reads the
	 * checkbox state from the view rather than from bp.mOptionScat4_Apply, so the box must already
	 * hold the right state when this runs.
	 */
	private void enableDisable(View view) {
		CheckBox applyCheck = view
				.findViewById(R.id.checkBoxScatterApply);
		boolean enabled = true;
		if (applyCheck.isChecked() == false)
			enabled = false;
		SeekBar colorJitterSeek = view
				.findViewById(R.id.seekBarScatterColorJitter);
		SeekBar hueJitterSeek = view
				.findViewById(R.id.seekBarScatterHueJitter);
		colorJitterSeek.setEnabled(enabled);
		hueJitterSeek.setEnabled(enabled);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final MainActivity act = (MainActivity) getActivity();
		getDialog().setTitle(act.getString(R.string.brush_prop));

		// Declared final because the apply listener passes it to enableDisable.
		final View view = inflater.inflate(R.layout.dialog_brush_scatter, container,
				false);
		final BrushPreviewView bpv = view
				.findViewById(R.id.brushPreviewScatter);

		final TextView sizeText = view
				.findViewById(R.id.textViewScatterSizePx);
		final TextView minText = view
				.findViewById(R.id.textViewScatterMinPer);
		final TextView opaqueText = view
				.findViewById(R.id.textViewScatterOpaquePer);
		final TextView strongText = view
				.findViewById(R.id.textViewScatterStrongPer);
		final TextView particleSizeText = view
				.findViewById(R.id.textViewScatterParticleSizePer);
		final TextView particleRandomText = view
				.findViewById(R.id.textViewScatterParticleRandomPer);
		final TextView colorJitterText = view
				.findViewById(R.id.textViewScatterColorJitterPer);
		final TextView hueJitterText = view
				.findViewById(R.id.textViewScatterHueJitterPer);
		final EditText nameEdit = view
				.findViewById(R.id.editTextScatterName);
		bp = act.mView.UI().panelOption().currentBrush();
		bpCopy = new BrushProperty();
		// The snapshot is taken before any control is touched, so it matches the brush as opened.
		bpCopy.getProperty(bp);

		if (bp.mName != null)
			nameEdit.setText(bp.mName);
		String text;
		// Truncated display; an mR of 12.7 gives "12 px".
		text = "" + (int) bp.mR + " px";
		sizeText.setText(text);
		// Fractions shown as percents; an mOpaque of 0.8 gives "80 %".
		text = "" + (int) (bp.mMinR * 100) + " %";
		minText.setText(text);
		text = "" + (int) (bp.mOpaque * 100) + " %";
		opaqueText.setText(text);
		// The scatter options are shown as raw integers with no unit, the same numbers the sliders
		// hold.
		text = String.valueOf(bp.mOptionScat0_Strong);
		strongText.setText(text);
		text = String.valueOf(bp.mOptionScat1_Size);
		particleSizeText.setText(text);
		text = String.valueOf(bp.mOptionScat2_Random);
		particleRandomText.setText(text);
		text = String.valueOf(bp.mOptionScat5_CJ);
		colorJitterText.setText(text);
		text = String.valueOf(bp.mOptionScat6_HJ);
		hueJitterText.setText(text);

		SeekBar sizeSeek = view.findViewById(R.id.seekBarScatterSize);
		// Initial progress is set before the listener exists, so no change callback fires here.
		sizeSeek.setProgress((int) (bp.mR));
		sizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				int pos = seekBar.getProgress();
				// Native state changes only when the finger lifts, so the preview shows the value
				// at release rather than during the drag.
				MainActivity.nSetBrushSize(pos);
			    bpv.updatePreview();
				bpv.invalidate();
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				bp.mR = seekBar.getProgress();
				String text;
				text = "" + (int) (bp.mR) + " px";
				sizeText.setText(text);
			}
		});
		SeekBar minSeek = view.findViewById(R.id.seekBarScatterMin);
		minSeek.setProgress((int) (bp.mMinR * 100));
		minSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				int pos = seekBar.getProgress();
				// Progress 25 is sent as 0.25f, the same fraction onProgressChanged stores in
				// bp.mMinR.
				MainActivity.nSetBrushMinR((float) pos / 100.0f);
			    bpv.updatePreview();
				bpv.invalidate();
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int p = seekBar.getProgress();
				bp.mMinR = (float) p / 100.0f;
				String text;
				text = "" + p + " %";
				minText.setText(text);
			}
		});
		SeekBar opaqueSeek = view
				.findViewById(R.id.seekBarScatterOpaque);
		opaqueSeek.setProgress((int) (bp.mOpaque * 100));
		opaqueSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				int pos = seekBar.getProgress();
				MainActivity.nSetBrushOpaque((float) pos / 100.0f);
			    bpv.updatePreview();
				bpv.invalidate();
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int p = seekBar.getProgress();
				bp.mOpaque = (float) p / 100.0f;
				String text;
				text = "" + p + " %";
				opaqueText.setText(text);
			}
		});

		// チェックボックス
		final CheckBox pressWidthCheck = view
				.findViewById(R.id.checkBoxScatterSize);
		// The pressure checkboxes update bp and the native side on every click.
		pressWidthCheck.setChecked(bp.mPressWidth);
		pressWidthCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bp.mPressWidth = pressWidthCheck.isChecked();
				MainActivity.nSetBrushPressWidth(bp.mPressWidth);
			    bpv.updatePreview();
				bpv.invalidate();
			}
		});
		final CheckBox pressTransCheck = view
				.findViewById(R.id.checkBoxScatterOpaque);
		pressTransCheck.setChecked(bp.mPressTrans);
		pressTransCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bp.mPressTrans = pressTransCheck.isChecked();
				MainActivity.nSetBrushPressTrans(bp.mPressTrans);
			    bpv.updatePreview();
				bpv.invalidate();
			}
		});

		final SeekBar strongSeek = view
				.findViewById(R.id.seekBarScatterStrong);
		// The option ints map directly to slider progress with no scaling.
		strongSeek.setProgress(bp.mOptionScat0_Strong);
		strongSeek
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Option index 0 carries the value also kept in mOptionScat0_Strong; the
						// index must stay in step with the field.
						MainActivity.nSetBrushOption(0,
								seekBar.getProgress());
					    bpv.updatePreview();
						bpv.invalidate();
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						bp.mOptionScat0_Strong = seekBar.getProgress();
						String text;
						text = String.valueOf(bp.mOptionScat0_Strong);
						strongText.setText(text);
					}
				});
		final SeekBar particleSizeSeek = view
				.findViewById(R.id.seekBarScatterParticleSize);
		particleSizeSeek.setProgress(bp.mOptionScat1_Size);
		particleSizeSeek
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Index 1 pairs with mOptionScat1_Size.
						MainActivity.nSetBrushOption(1,
								seekBar.getProgress());
					    bpv.updatePreview();
						bpv.invalidate();
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						bp.mOptionScat1_Size = seekBar.getProgress();
						String text;
						text = String.valueOf(bp.mOptionScat1_Size);
						particleSizeText.setText(text);
					}
				});
		final SeekBar particleRandomSeek = view
				.findViewById(R.id.seekBarScatterParticleRandom);
		particleRandomSeek.setProgress(bp.mOptionScat2_Random);
		particleRandomSeek
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Index 2 pairs with mOptionScat2_Random.
						MainActivity.nSetBrushOption(2,
								seekBar.getProgress());
					    bpv.updatePreview();
						bpv.invalidate();
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						bp.mOptionScat2_Random = seekBar.getProgress();
						String text;
						text = String.valueOf(bp.mOptionScat2_Random);
						particleRandomText.setText(text);
					}
				});

		final CheckBox rotateCheck = view
				.findViewById(R.id.checkBoxScatterRotate);
		// Stored as an int; only exactly 1 shows as checked, so any other value shows unchecked.
		rotateCheck.setChecked(bp.mOptionScat3_Rotate == 1);
		rotateCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reset to 0 first so an unchecked box always stores 0, and a checked one stores
				// 1.
				bp.mOptionScat3_Rotate = 0;
				if (rotateCheck.isChecked())
					bp.mOptionScat3_Rotate = 1;
				// Index 3 receives the 0/1 rotate flag.
				MainActivity.nSetBrushOption(3, bp.mOptionScat3_Rotate);
			    bpv.updatePreview();
				bpv.invalidate();
			}
		});
		final CheckBox applyCheck = view
				.findViewById(R.id.checkBoxScatterApply);
		// Must be set before enableDisable runs at the end of this method, since that call reads
		// the box.
		applyCheck.setChecked(bp.mOptionScat4_Apply == 1);
		applyCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bp.mOptionScat4_Apply = 0;
				if (applyCheck.isChecked())
					bp.mOptionScat4_Apply = 1;
				// Index 4 receives the 0/1 apply flag.
				MainActivity.nSetBrushOption(4, bp.mOptionScat4_Apply);
			    bpv.updatePreview();
				bpv.invalidate();
				// Re-evaluates the jitter sliders after the new checkbox state is in place.
				enableDisable(view);
			}
		});
		final SeekBar colorJitterSeek = view
				.findViewById(R.id.seekBarScatterColorJitter);
		colorJitterSeek.setProgress(bp.mOptionScat5_CJ);
		colorJitterSeek
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Index 5 pairs with mOptionScat5_CJ. When disabled by enableDisable, this
						// slider cannot be dragged, so no new value is sent.
						MainActivity.nSetBrushOption(5,
								seekBar.getProgress());
					    bpv.updatePreview();
						bpv.invalidate();
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						bp.mOptionScat5_CJ = seekBar.getProgress();
						String text;
						text = String.valueOf(bp.mOptionScat5_CJ);
						colorJitterText.setText(text);
					}
				});
		final SeekBar hueJitterSeek = view
				.findViewById(R.id.seekBarScatterHueJitter);
		hueJitterSeek.setProgress(bp.mOptionScat6_HJ);
		hueJitterSeek
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Index 6 pairs with mOptionScat6_HJ.
						MainActivity.nSetBrushOption(6,
								seekBar.getProgress());
					    bpv.updatePreview();
						bpv.invalidate();
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						bp.mOptionScat6_HJ = seekBar.getProgress();
						String text;
						text = String.valueOf(bp.mOptionScat6_HJ);
						hueJitterText.setText(text);
					}
				});
		// Called after every control is initialised, so the jitter sliders start enabled or
		// disabled to match the stored apply flag.
		enableDisable(view);

		// ダイアログボタン
		// "OK"
		final Button okButton = view
				.findViewById(R.id.buttonScatterOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The name is written only on OK; Cancel leaves the earlier name in place.
				bp.mName = nameEdit.getText().toString();
				final MainActivity act = (MainActivity) getActivity();
				// Refreshes the option panel so it reflects the edited brush.
				act.mView.UI().panelOption().updatePanel();
				dismiss();
			}
		});
		// "キャンセル"
		final Button cancelButton = view
				.findViewById(R.id.buttonScatterCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A brush added just for this dialog is removed outright instead of restored,
				// since there is nothing earlier to return to.
				if (mNewBrush) {
					// 新しいブラシを追加した時
					// 削除してしまう
					final MainActivity act = (MainActivity) getActivity();
					act.mView.UI().panelOption().removeCurrentBrush();
				} else {
					// 既存のブラシの編集
					// そのままだと変更したまま登録されてしまうので
					// 復元する
					bp.getProperty(bpCopy);
					// After copying the snapshot back, the native side is updated too, because the
					// listeners had already sent the edited values through the static setters.
					bp.setNative();
				}
				dismiss();
			}
		});
		return view;
	}
}
