/*
 * Lets the user choose the pen-pressure gamma with a seek bar, which updates a curve preview and a
 * text label as it moves. The dialog seeds its working value from the activity's setting. OK
 * writes that value back and saves it; Cancel closes without touching the setting.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class DialogPressureGamma extends DialogFragment {

    /**
     * Working gamma for this dialog; seeded from the setting and written back on OK.
     */
    public double mGamma = 1.0;

    private String gammaStr(double gamma) {
        return String.format(Locale.getDefault(), "%.2f", gamma);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pressure_gamma, container, false);

        // get current gamma
        final MainActivity act = (MainActivity)getActivity();
        getDialog().setTitle(act.getString(R.string.menu_pressure_gamma));
        mGamma = act.mSetting.mPressGamma;

        final PressureGammaView gv = view.findViewById(R.id.pressureGammaView);
        gv.mGamma = mGamma;

        final TextView tv = view.findViewById(R.id.textViewPressureGamma);
        tv.setText(gammaStr(mGamma));

        // set current value to seek bar
        final SeekBar sb = view.findViewById(R.id.seekBarPressureGamma);
        // The slider starts at its midpoint, and the listener is attached afterwards, so this call
        // does not overwrite the stored gamma; that value stays in effect until the bar is moved.
        sb.setProgress(50);

        final DialogPressureGamma dlg = this;

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // set gamma value
                double gamma = 1.0;

                // 50: gamma = 1.0
                // 100: gamma = 5.0
                // 0 : gamma = 0.01
                int p = sb.getProgress();
                // Below the midpoint, 0..50 maps linearly to 0..1; for example, 25 gives 0.5. A
                // progress of 0 would give 0, so it is raised to 0.01.
                if (p < 50) {
                    gamma = ((double)p) / 50.0;
                    if (gamma < 0.01)
                        gamma = 0.01;
                }
                if (p > 50) {
                    // Above the midpoint the range maps linearly to 1..5; for example, 75 gives a
                    // = 0.5 and gamma 3.0. Exactly 50 keeps the initial 1.0.
                    double a = ((double)(p - 50)) / 50.0;
                    gamma = a * 4.0 + 1.0;
                }

                gv.mGamma = gamma;
                gv.updatePreview();

                dlg.mGamma = gamma;
                tv.setText(dlg.gammaStr(gamma));
            }
        });

		// OKボタン
        Button b1 = view.findViewById(R.id.buttonPressureGammaOk);
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                final MainActivity act = (MainActivity)dlg.getActivity();
                // Narrowed to float for the setting and persisted before the dialog closes.
                act.mSetting.mPressGamma = (float)mGamma;
                act.mSetting.saveState();
                dlg.dismiss();
			}
		});

		// キャンセルボタン
        Button b2 = view.findViewById(R.id.buttonPressureGammaCancel);
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

        return view;
    }
}
