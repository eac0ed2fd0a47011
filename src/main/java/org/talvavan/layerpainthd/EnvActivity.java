/*
 * A settings screen that shows seven on/off options from MySetting as checkboxes and writes them
 * back. Values are loaded into a new MySetting on create. Every pause copies each checkbox back
 * and calls saveState, so changes are kept without a confirm button. Each option is read in
 * onCreate and written in onPause under the same checkbox id, so adding an option means touching
 * both methods.
 */
package org.talvavan.layerpainthd;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.widget.CheckBox;

public class EnvActivity extends Activity {

    public MySetting mSetting = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_env);

        // Constructed from this activity; its fields supply the initial checkbox states.
        mSetting = new MySetting(this);

        // プレッシャー有効
        final CheckBox cbPressure = findViewById(R.id.checkBoxEnvPressure);
        cbPressure.setChecked(mSetting.mUsePressure);

        // チェッカーパターン背景
        final CheckBox cbCheckerBG = findViewById(R.id.checkBoxCheckerBG);
        cbCheckerBG.setChecked(mSetting.mCheckerBG);

        // マルチスレッド
        final CheckBox cbMultiThread = findViewById(R.id.checkBoxMultiThread);
        cbMultiThread.setChecked(mSetting.mMultiThread);

        // 補間
        final CheckBox cbInterpolate = findViewById(R.id.checkBoxBrushInterpolate);
        cbInterpolate.setChecked(mSetting.mInterpolate);

        // ブラシサイズ表示
        final CheckBox cbBrushSize = findViewById(R.id.checkBoxShowBrushSize);
        cbBrushSize.setChecked(mSetting.mBrushSize);

        // デバッグView
        final CheckBox cbDebugView = findViewById(R.id.checkBoxDebugView);
        cbDebugView.setChecked(mSetting.mDebugView);

        // 指無視
        final CheckBox cbIgnoreFinger = findViewById(R.id.checkBoxIgnoreFinger);
        cbIgnoreFinger.setChecked(mSetting.mIgnoreFinger);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_env, menu);
        return true;
    }

    @Override
    protected void onPause() {
        // プレッシャー有効
        CheckBox cbPressure = findViewById(R.id.checkBoxEnvPressure);
        // The checkboxes are looked up again by id because onCreate keeps them only in local
        // variables.
        mSetting.mUsePressure = cbPressure.isChecked();

        // チェッカーパターン背景
        CheckBox cbCheckerBG = findViewById(R.id.checkBoxCheckerBG);
        mSetting.mCheckerBG = cbCheckerBG.isChecked();

        // マルチスレッド
        CheckBox cbMultiThread = findViewById(R.id.checkBoxMultiThread);
        mSetting.mMultiThread = cbMultiThread.isChecked();

        // 補間
        CheckBox cbInterpolate = findViewById(R.id.checkBoxBrushInterpolate);
        mSetting.mInterpolate = cbInterpolate.isChecked();

        // ブラシサイズ表示
        CheckBox cbBrushSize = findViewById(R.id.checkBoxShowBrushSize);
        mSetting.mBrushSize = cbBrushSize.isChecked();

        // デバッグView
        CheckBox cbDebugView = findViewById(R.id.checkBoxDebugView);
        mSetting.mDebugView = cbDebugView.isChecked();

        // 指無視
        CheckBox cbIgnoreFinger = findViewById(R.id.checkBoxIgnoreFinger);
        mSetting.mIgnoreFinger = cbIgnoreFinger.isChecked();

        // Saving comes after every field is copied, so the stored settings are complete before the
        // activity leaves the foreground.
        mSetting.saveState();
        super.onPause();
    }
}
