/*
 * Two tests run the settings screens under Robolectric and check them against MySetting. The first
 * clicks each of EnvActivity's seven checkboxes once, destroys the screen so the values are
 * stored, then reads a new MySetting and a rebuilt screen, expecting every value flipped. The
 * second opens PrefActivity from the main menu's Settings intent and clicks all 20 rows, choosing
 * row 6 in the UI-scale list. It then resumes MainActivity and checks its mSetting.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The two settings screens as a user meets them: what is ticked there is what MySetting reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** EnvActivity shows its 7 checkboxes with MySetting's values and stores them on leaving. */
	@Test
	public void envScreenShowsAndStoresItsSevenSettings() {
		// ids, defaults and got (543) are parallel: index i is the same setting in all three.
		int[] ids = { R.id.checkBoxEnvPressure, R.id.checkBoxCheckerBG, R.id.checkBoxMultiThread,
				R.id.checkBoxBrushInterpolate, R.id.checkBoxShowBrushSize, R.id.checkBoxDebugView,
				R.id.checkBoxIgnoreFinger };
		boolean[] defaults = { false, false, false, true, true, false, false };
		ActivityController<EnvActivity> c = Robolectric.buildActivity(EnvActivity.class).setup();
		for (int i = 0; i < ids.length; i++) {
			CheckBox cb = c.get().findViewById(ids[i]);
			assertTrue(cb.isShown() && cb.getText().length() > 0);
			assertEquals(defaults[i], cb.isChecked());
			cb.performClick();
		}
		// The values are stored on leaving, so the full pause, stop and destroy must come before
		// MySetting reads them.
		c.pause().stop().destroy();

		MySetting s = new MySetting(RuntimeEnvironment.getApplication());
		boolean[] got = { s.mUsePressure, s.mCheckerBG, s.mMultiThread, s.mInterpolate, s.mBrushSize,
				s.mDebugView, s.mIgnoreFinger };
		EnvActivity again = Robolectric.buildActivity(EnvActivity.class).setup().get();
		for (int i = 0; i < ids.length; i++) {
			assertEquals(!defaults[i], got[i]);
			assertEquals(!defaults[i], ((CheckBox) again.findViewById(ids[i])).isChecked());
		}
	}

	/** The menu's Settings opens the 20 settings; what is set there MySetting reads on return. */
	@Test
	public void settingsScreenShowsTwentySettingsThatMySettingReads() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity app = main.get();
		shadowOf(Looper.getMainLooper()).idle();
		// Chooses Settings the way the options menu does; the activity it starts is caught as an
		// intent, and resolveActivity confirms the manifest declares that activity.
		assertTrue(app.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_settings, 0));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull(app.getPackageManager().resolveActivity(started, 0));
		main.pause().stop();
		ActivityController<PrefActivity> pc = Robolectric.buildActivity(PrefActivity.class, started).setup();
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = pc.get().findViewById(android.R.id.list);
		assertEquals(20, list.getCount());
		for (int p = 0; p < list.getCount(); p++) {
			Preference pref = (Preference) list.getItemAtPosition(p);
			assertTrue(pref.getTitle().length() > 0 && pref.getSummary().length() > 0);
			list.performItemClick(null, p, p);	// a tick flips; the UI scale opens its list
			shadowOf(Looper.getMainLooper()).idle();
			if (pref instanceof ListPreference) {
				AlertDialog d = (AlertDialog) ((ListPreference) pref).getDialog();
				d.getListView().performItemClick(null, 6, 6);	// "50 %"
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		pc.pause().stop().destroy();
		// MainActivity is brought back through restart, start and resume so that its mSetting
		// reflects what the settings screen stored.
		main.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();

		MySetting s = app.mSetting;
		assertEquals("50", s.mUIScale);
		// mInterpolate and mBrushSize start true (as in the first test), so they are negated here;
		// together with mUIScale these 19 ticks make the 20 rows.
		boolean[] flipped = { s.mUsePressure, s.mMultiThread, !s.mInterpolate, !s.mBrushSize,
				s.mCheckerBG, s.mDebugView, s.mIgnoreFinger, s.mIgnoreUI, s.mVolumeUndo,
				s.mHalfResolution, s.mToolbarRight, s.mToolbarAlwaysLR, s.mNavi, s.mPixelGrid,
				s.mBrushOpaque, s.mLayerFolder, s.mLayerWide, s.mHideTitlebar, s.mHideBrushQuick };
		for (int i = 0; i < flipped.length; i++) assertTrue("setting " + i, flipped[i]);
	}
}
