package org.talvavan.layerpainthd;

import static org.junit.Assert.*;
import static org.talvavan.layerpainthd.MainActivity.*;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The layer panel's jobs, its settings and undo of its edits. */
@RunWith(RobolectricTestRunner.class)
public class LayerPanelTest {
	// ---- helpers shared with the other layer and canvas tests ----

	static Bitmap fill(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/** A document of the first picture with each further one imported as a layer above. */
	static void open(RunningApp app, Bitmap... pictures) {
		nOpenBitmap(pictures[0]);
		for (int i = 1; i < pictures.length; i++) nImportBitmap(pictures[i]);
		app.view.afterOpenCanvas();
		app.idle();
	}

	static int pixel(int x, int y) { return RunningApp.composite(true).getPixel(x, y); }

	static void pref(String key, boolean v) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, v).commit();
	}

	/** Taps the panel at (x, y) in tool units from its top left. */
	static void tapPanel(RunningApp app, float x, float y) throws Exception {
		Rect r = app.rect("layerPanelRect");
		int u = app.unit();
		app.tap(r.left + x * u, r.top + y * u);
	}

	/** The k-th row of the layer list counted from the top; x in units (0.5 is the eye). */
	static void tapRow(RunningApp app, int k, float x) throws Exception {
		tapPanel(app, x, 3 + 1.5f * k + 0.75f);
	}

	static DialogFragment dialog(RunningApp app) {
		app.idle();
		return (DialogFragment) app.act.getFragmentManager().findFragmentByTag(DIALOG_STRING);
	}

	static ListView list(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = list(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}

	/** Clicks row pos of the list in the dialog on show; false when the row is disabled. */
	static boolean pick(RunningApp app, int pos) {
		ListView lv = list(dialog(app).getView());
		if (!lv.getAdapter().isEnabled(pos)) return false;
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		app.idle();
		return true;
	}

	// ---- jobs ----

	/** A tap selects a row, the eye hides and shows, the opacity bar sets the opacity. */
	@Test
	public void selectHideAndOpacity() throws Exception {
		RunningApp app = new RunningApp();
		open(app, fill(8, 8, Color.WHITE), fill(8, 8, Color.RED));
		nSetLayerAlpha(0, 51);
		assertEquals(1, nGetActiveLayer());
		Rect r = app.rect("layerPanelRect");
		assertEquals(Color.WHITE, app.shown(r.centerX(), r.top + app.unit() / 2));
		tapRow(app, 1, 2);
		assertEquals(0, nGetActiveLayer());
		// the panel shows the new layer's opacity, 20 %: its bar no longer reaches the middle
		assertNotEquals(Color.WHITE, app.shown(r.centerX(), r.top + app.unit() / 2));
		nSetLayerAlpha(0, 255);
		tapRow(app, 0, 0.5f);
		assertFalse(nGetLayerVisible(1));
		assertEquals(Color.WHITE, pixel(3, 3));
		tapRow(app, 0, 0.5f);
		assertEquals(Color.RED, pixel(3, 3));
		tapRow(app, 0, 2);
		assertEquals(1, nGetActiveLayer());
		app.tap(r.left + r.width() * 0.4f, r.top + app.unit() / 2f);
		int a = nGetLayerAlpha(1);             // half the bar: half opaque
		assertEquals(127, a, 2);
		assertEquals(0xFFFF0000 | (255 - a) * 0x101, pixel(3, 3));
	}

	/** The blend dialog of a layer and of a folder change the composite. */
	@Test
	public void blendModes() throws Exception {
		RunningApp app = new RunningApp();
		open(app, fill(4, 4, 0xFF808080), fill(4, 4, 0xFFFF8080));
		tapPanel(app, 2, 1.5f);
		assertTrue(pick(app, 1));
		assertEquals(2, nGetLayerBlend(1));
		assertEquals(0xFF804040, pixel(1, 1));

		nAddLayerFolder();                     // the red layer into a new folder above it
		nSetActiveLayer(1);
		nLayerUpper();
		nSetLayerBlend(1, 1);
		nSetActiveLayer(2);
		app.view.UI().panelLayer().updateAll();
		tapPanel(app, 2, 1.5f);
		assertTrue(dialog(app) instanceof DialogBlendFolder);
		assertTrue(pick(app, 2));              // multiply
		assertEquals(2, nGetLayerBlend(2));
		assertEquals(0xFF804040, pixel(1, 1));
		tapPanel(app, 2, 1.5f);
		assertTrue(pick(app, 0));              // pass-through
		assertEquals(0xFFFF8080, pixel(1, 1));
	}

	/** The clipping toggle clips a layer to the one below; lock transparency toggles. */
	@Test
	public void clippingAndLock() throws Exception {
		RunningApp app = new RunningApp();
		Bitmap half = fill(4, 4, 0);
		half.eraseColor(0);
		for (int y = 0; y < 4; y++) for (int x = 0; x < 2; x++) half.setPixel(x, y, Color.RED);
		open(app, fill(4, 4, Color.WHITE), half, fill(4, 4, Color.BLUE));
		tapPanel(app, 1, 2.5f);
		assertTrue(nGetLayerClipping(2));
		assertEquals(Color.BLUE, pixel(0, 0));
		assertEquals(Color.WHITE, pixel(3, 0));
		tapPanel(app, 3, 2.5f);
		assertTrue(nGetLayerLockAlpha(2));
		tapPanel(app, 3, 2.5f);
		assertFalse(nGetLayerLockAlpha(2));
		tapPanel(app, 1, 2.5f);
		assertEquals(Color.BLUE, pixel(3, 0));
	}

	/**
	 * The + button adds a colour layer; with the layer-folder setting (read on return)
	 * + offers folder, 1-bit, 8-bit and colour layers; up moves a layer into the folder above it;
	 * a second tap on a folder closes it; delete takes a folder with its content.
	 */
	@Test
	public void addFoldersMoveAndDelete() throws Exception {
		pref(MySetting.KEY_LAYER_FOLDER, false);
		RunningApp app = new RunningApp();
		tapPanel(app, 0.5f, 8.5f);
		assertEquals(2, nGetLayerNum());
		assertEquals(32, nGetLayerBpp(1));

		pref(MySetting.KEY_LAYER_FOLDER, true);
		app.act.onResume();                    // back from the settings screen
		addFromPopup(app, 0);
		assertEquals(0, nGetLayerBpp(2));
		tapRow(app, 1, 2);
		tapPanel(app, 2.5f, 8.5f);             // up: into the folder
		assertEquals(1, nGetLayerIndent(1));
		assertEquals(1, nGetActiveLayer());
		tapRow(app, 0, 2);
		tapRow(app, 0, 2);
		assertFalse(nGetFolderOpen(2));
		assertEquals(2, nGetLayerIndex().length);

		int[] bpp = { 0, 1, 8, 32 };
		for (int cell = 1; cell < 4; cell++) {
			addFromPopup(app, cell);
			assertEquals(bpp[cell], nGetLayerBpp(nGetActiveLayer()));
		}
		assertEquals(6, nGetLayerNum());
		tapPanel(app, 1.5f, 8.5f);
		assertEquals(5, nGetLayerNum());
		assertEquals(4, nGetActiveLayer());
		tapRow(app, 2, 2);
		assertEquals(2, nGetActiveLayer());
		tapPanel(app, 1.5f, 8.5f);
		assertEquals(3, nGetLayerNum());
		assertArrayEquals(new int[] { 0, 1, 2 }, nGetLayerIndex());
		assertEquals(8, nGetLayerBpp(2));
	}

	/** A second tap at the right of an 8-bit row opens the layer colour; OK sets it. */
	@Test
	public void layerColour() throws Exception {
		RunningApp app = new RunningApp();
		nAddLayer8();
		app.view.UI().panelLayer().updateAll();
		Rect r = app.rect("layerPanelRect");
		int u = app.unit();
		app.tap(r.right - 3, r.top + 3.75f * u);
		assertTrue(app.view.UI().layerColorMode());
		float cx = app.view.getWidth() / 2f - 4 * u, cy = app.view.getHeight() / 2f - 2.5f * u;
		app.tap(cx + 4.85f * u, cy + 1.15f * u);   // the top right of the SV square: full colour
		app.tap(cx + 6 * u, cy + 4.5f * u);         // OK
		assertFalse(app.view.UI().layerColorMode());
		int c = nGetLayerColor(1);
		int max = Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c)));
		int min = Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c)));
		assertTrue(Integer.toHexString(c), max > 240 && min < 30);
	}

	/** With the wide-panel setting, on return the panel is 6 units wide; its gear renames. */
	@Test
	public void wideGearRenames() throws Exception {
		pref(MySetting.KEY_LAYER_WIDE, false);
		RunningApp app = new RunningApp();
		int u = app.unit();
		assertEquals(4 * u, app.rect("layerPanelRect").width());
		pref(MySetting.KEY_LAYER_WIDE, true);
		app.act.onResume();
		assertEquals(6 * u, app.rect("layerPanelRect").width());
		tapPanel(app, 5.5f, 8.5f);
		View v = dialog(app).getView();
		((android.widget.EditText) v.findViewById(R.id.editTextLayerName)).setText("Sky");
		v.findViewById(R.id.buttonLayerNameOk).performClick();
		assertEquals("Sky", nGetLayerName(0));
	}

	/** The undo bar takes back a panel edit and a property edit, and redoes them. */
	@Test
	public void undoBarOnLayerEdits() throws Exception {
		RunningApp app = new RunningApp();
		tapPanel(app, 0.5f, 8.5f);
		tapRow(app, 0, 0.5f);
		assertFalse(nGetLayerVisible(1));
		Rect t = app.view.UI().floatingUndo().toolRect();
		int u = app.unit();
		app.tap(t.left + 1.5f * u, t.top + u / 2f);
		assertTrue(nGetLayerVisible(1));
		app.tap(t.left + 1.5f * u, t.top + u / 2f);
		assertEquals(1, nGetLayerNum());
		app.tap(t.left + 2.5f * u, t.top + u / 2f);
		app.tap(t.left + 2.5f * u, t.top + u / 2f);
		assertEquals(2, nGetLayerNum());
		assertFalse(nGetLayerVisible(1));
	}

	/** Down on +, up over the popup's cell: 0 folder, 1 1-bit, 2 8-bit, 3 colour. */
	static void addFromPopup(RunningApp app, int cell) throws Exception {
		Rect r = app.rect("layerPanelRect");
		int u = app.unit();
		app.touch(MotionEvent.ACTION_DOWN, r.left + u / 2f, r.bottom - u / 2f);
		app.touch(MotionEvent.ACTION_UP, r.left - 4.5f * u + cell * u + u / 2f, r.bottom - u / 2f);
	}
}
