package org.talvavan.layerpainthd;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.widget.CheckBox;

/**
 * Settings screen. The checkboxes start from mSetting and are copied back and saved in onPause, so
 * leaving the screen is the only way to apply them.
 */
public class EnvActivity extends Activity {

    public MySetting mSetting = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_env);

        mSetting = new MySetting(this);

        // プレッシャー有効
        final CheckBox cv = (CheckBox)findViewById(R.id.checkBoxEnvPressure);
        cv.setChecked(mSetting.mUsePressure);

        // チェッカーパターン背景
        final CheckBox cv1 = (CheckBox)findViewById(R.id.checkBoxCheckerBG);
        cv1.setChecked(mSetting.mCheckerBG);

        // マルチスレッド
        final CheckBox cv2 = (CheckBox)findViewById(R.id.checkBoxMultiThread);
        cv2.setChecked(mSetting.mMultiThread);

        // 補間
        final CheckBox cv3 = (CheckBox)findViewById(R.id.checkBoxBrushInterpolate);
        cv3.setChecked(mSetting.mInterpolate);

        // ブラシサイズ表示
        final CheckBox cv4 = (CheckBox)findViewById(R.id.checkBoxShowBrushSize);
        cv4.setChecked(mSetting.mBrushSize);

        // デバッグView
        final CheckBox cv5 = (CheckBox)findViewById(R.id.checkBoxDebugView);
        cv5.setChecked(mSetting.mDebugView);

        // 指無視
        final CheckBox cv6 = (CheckBox)findViewById(R.id.checkBoxIgnoreFinger);
        cv6.setChecked(mSetting.mIgnoreFinger);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_env, menu);
        return true;
    }

    /**
     * Each checkbox is copied into mSetting before saveState, so the saved state includes every
     * change. This runs whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        // プレッシャー有効
        CheckBox cv = (CheckBox)findViewById(R.id.checkBoxEnvPressure);
        mSetting.mUsePressure = cv.isChecked();

        // チェッカーパターン背景
        CheckBox cv1 = (CheckBox)findViewById(R.id.checkBoxCheckerBG);
        mSetting.mCheckerBG = cv1.isChecked();

        // マルチスレッド
        CheckBox cv2 = (CheckBox)findViewById(R.id.checkBoxMultiThread);
        mSetting.mMultiThread = cv2.isChecked();

        // 補間
        CheckBox cv3 = (CheckBox)findViewById(R.id.checkBoxBrushInterpolate);
        mSetting.mInterpolate = cv3.isChecked();

        // ブラシサイズ表示
        CheckBox cv4 = (CheckBox)findViewById(R.id.checkBoxShowBrushSize);
        mSetting.mBrushSize = cv4.isChecked();

        // デバッグView
        CheckBox cv5 = (CheckBox)findViewById(R.id.checkBoxDebugView);
        mSetting.mDebugView = cv5.isChecked();

        // 指無視
        CheckBox cv6 = (CheckBox)findViewById(R.id.checkBoxIgnoreFinger);
        mSetting.mIgnoreFinger = cv6.isChecked();

        mSetting.saveState();
        super.onPause();
    }
}
