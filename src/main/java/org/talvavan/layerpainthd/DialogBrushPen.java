/*
 * Shows a property dialog for the option panel's current brush and edits that brush in place. Each
 * slider writes its value into the brush and its label while dragging, but sends it to
 * MainActivity's static native setters and redraws the preview only when the touch ends. The
 * pressure checkboxes update the brush and the native side on every click. OK keeps the edits,
 * stores the typed name and refreshes the panel. Cancel either removes a newly added brush or
 * restores the snapshot taken when the view was built.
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

public class DialogBrushPen extends DialogFragment {
	/**
	 * The live brush object owned by the option panel, not a copy, so every change below is
	 * visible to the panel at once.
	 */
	public BrushProperty bp = null;
	/**
	 * Snapshot of the brush as it was when the dialog opened, used only by Cancel to undo edits.
	 */
	public BrushProperty bpCopy = null;
	/**
	 * Read only by Cancel. Nothing in this class sets it, so it stays false unless it is set from
	 * outside before the dialog is used.
	 */
	public boolean mNewBrush = false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final MainActivity act = (MainActivity) getActivity();
		getDialog().setTitle(act.getString(R.string.brush_prop));

		View view = inflater.inflate(R.layout.dialog_brush_pen, container,
				false);
		final BrushPreviewView bpv = view
				.findViewById(R.id.brushPreviewPen);

		final TextView sizeText = view
				.findViewById(R.id.textViewPenSizePx);
		final TextView minText = view
				.findViewById(R.id.textViewPenMinPer);
		final TextView opaqueText = view
				.findViewById(R.id.textViewPenOpaquePer);
		final EditText nameEdit = view
				.findViewById(R.id.editTextPenName);
		bp = act.mView.UI().panelOption().currentBrush();
		bpCopy = new BrushProperty();
		// The snapshot is taken before any listener is attached, so it holds the pre-dialog
		// values.
		bpCopy.getProperty(bp);

		if (bp.mName != null)
			nameEdit.setText(bp.mName);
		String text;
		// The radius is truncated for display; an mR of 12.7 shows as "12 px".
		text = "" + (int) bp.mR + " px";
		sizeText.setText(text);
		// Fractions are shown as whole percents; an mMinR of 0.35 gives "35 %".
		text = "" + (int) (bp.mMinR * 100) + " %";
		minText.setText(text);
		text = "" + (int) (bp.mOpaque * 100) + " %";
		opaqueText.setText(text);

		SeekBar sizeSeek = view.findViewById(R.id.seekBarPenSize);
		// Progress is set before the listener is attached, so this initial value does not run
		// onProgressChanged.
		sizeSeek.setProgress((int) (bp.mR));
		sizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				int pos = seekBar.getProgress();
				// The native setters take no brush argument, so they act on whatever brush the
				// native side has selected.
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
		SeekBar minSeek = view.findViewById(R.id.seekBarPenMin);
		minSeek.setProgress((int) (bp.mMinR * 100));
		minSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				int pos = seekBar.getProgress();
				// Progress 40 becomes 0.4f, matching the fraction stored in bp.mMinR by
				// onProgressChanged.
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
		SeekBar opaqueSeek = view.findViewById(R.id.seekBarPenOpaque);
		opaqueSeek.setProgress((int) (bp.mOpaque * 100));
		opaqueSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				int pos = seekBar.getProgress();
				float op = (float) pos / 100.0f;
				MainActivity.nSetBrushOpaque(op);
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
				.findViewById(R.id.checkBoxPenSize);
		pressWidthCheck.setChecked(bp.mPressWidth);
		pressWidthCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Unlike the sliders, the checkboxes push to the native side on every click, not
				// on a separate release event.
				bp.mPressWidth = pressWidthCheck.isChecked();
				MainActivity.nSetBrushPressWidth(bp.mPressWidth);
			    bpv.updatePreview();
				bpv.invalidate();
			}
		});
		final CheckBox pressTransCheck = view
				.findViewById(R.id.checkBoxPenOpaque);
		pressTransCheck.setChecked(bp.mPressTrans);
		pressTransCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bp.mPressTrans = pressTransCheck.isChecked();
				MainActivity.nSetBrushPressTrans(bp.mPressTrans);
			    bpv.updatePreview();
				bpv.invalidate();
			}
		});
		final CheckBox iriNukiCheck = view
				.findViewById(R.id.checkBoxPenIri);
		iriNukiCheck.setChecked(bp.mIriNuki);
		iriNukiCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bp.mIriNuki = iriNukiCheck.isChecked();
				MainActivity.nSetBrushIriNuki(bp.mIriNuki);
			}
		});
		// Only pen brushes offer this option. INVISIBLE still keeps the box's layout space.
		if (bp.mType != BrushProperty.PEN)
			iriNukiCheck.setVisibility(View.INVISIBLE);

		// ダイアログボタン
		// "OK"
		final Button okButton = view.findViewById(R.id.buttonPenOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The name is written only here, so Cancel never changes it.
				bp.mName = nameEdit.getText().toString();
				final MainActivity act = (MainActivity) getActivity();
				// Refreshes the option panel so it shows the edited brush.
				act.mView.UI().panelOption().updatePanel();
				dismiss();
			}
		});
		// "キャンセル"
		final Button cancelButton = view
				.findViewById(R.id.buttonPenCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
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
					// The listeners already sent edited values through the static setters, so
					// after restoring the fields the old values are pushed to the native side as
					// well.
					bp.setNative();
				}
				dismiss();
			}
		});
		return view;
	}
}
