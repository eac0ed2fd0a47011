/*
 * Drives the whole app through RunningApp the way a user would, with menus, dialog rows, taps,
 * drags and activity restarts, then checks the document through MainActivity's static calls. It
 * covers opening and sharing pictures into the canvas, exporting PNG and JPEG, the new-canvas
 * dialog, the colour palette and swap, the preference screen, and what the app keeps across a full
 * restart. picture(), save() and openPicture() supply an image through a temporary PNG file and
 * the system picker; exported() reads back what an export row wrote.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.*;
import static org.talvavan.layerpainthd.MainActivity.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Documents, pictures, colours, settings and restarts. */
@RunWith(RobolectricTestRunner.class)
public class DocJobsTest {
	/** A 300x200 PNG: the left half red, the right half transparent. */
	static Uri picture() throws Exception {
		Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		b.eraseColor(0);
		// Only columns 0 to 149 are painted, so the right half keeps the 0 from eraseColor.
		for (int y = 0; y < 200; y++) for (int x = 0; x < 150; x++) b.setPixel(x, y, 0xFFFF0000);
		return save(b);
	}

	static Uri save(Bitmap b) throws Exception {
		File f = File.createTempFile("pic", ".png");
		try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
		return Uri.fromFile(f);
	}

	/** Import/Export, "from the gallery": the system picker hands back picture(). */
	static void openPicture(RunningApp app) throws Exception {
		app.menu(R.id.menu_import_export);
		app.pick(R.id.listViewImportExport, 5);
		// The gallery row asks the system for content; the test answers that request with the
		// picture's file Uri as if the user had chosen it, then idles so the queued load runs.
		Intent get = Shadows.shadowOf(app.act).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		Shadows.shadowOf(app.act).receiveResult(get, Activity.RESULT_OK, new Intent().setData(picture()));
		app.idle();
	}

	static void assertPicture() {
		assertEquals(300, nWidth());
		assertEquals(200, nHeight());
		Bitmap c = RunningApp.composite(true);
		assertEquals(0xFFFF0000, c.getPixel(10, 10));
		// The transparent half stays 0 in the composite rather than being filled.
		assertEquals(0, c.getPixel(290, 190));
	}

	@Test
	public void aSharedPictureBecomesTheCanvas() throws Exception {
		for (int[] size : new int[][] {{420, 260}, {90, 700}}) {  // the second share replaces the first
			int w = size[0], h = size[1];
			int[] want = new int[w * h], got = new int[w * h];
			// The column is shifted up 12 bits and the row sits in the low bits; both are below
			// 4096 here, so every pixel gets a distinct colour, e.g. pixel (1, 2) is 0xFF001002.
			for (int i = 0; i < want.length; i++) want[i] = 0xFF000000 | i % w << 12 | i / w;  // each pixel its own colour
			Bitmap b = Bitmap.createBitmap(want, w, h, Bitmap.Config.ARGB_8888);
			RunningApp app = new RunningApp(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, save(b)));
			assertEquals(w, nWidth());
			assertEquals(h, nHeight());
			RunningApp.composite(true).getPixels(got, 0, w, 0, 0, w, h);
			assertArrayEquals(want, got);
			Bitmap v = app.view.getCanvas();
			// The view zoom must fit the whole image, so it is the smaller of the width and height
			// ratios.
			assertEquals(Math.min((float)v.getWidth() / w, (float)v.getHeight() / h), nViewZoom(), 1e-4);
		}
	}

	@Test
	public void openAPictureFromTheDevice() throws Exception {
		RunningApp app = new RunningApp();
		openPicture(app);
		assertPicture();
		assertFalse(nCanUndo());
	}

	static Bitmap exported(RunningApp app, int row, String ext) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "LayerPaintHD");
		app.menu(R.id.menu_import_export);
		app.pick(R.id.listViewImportExport, row);
		// The first file with the extension is read and deleted, so the next export of the same
		// type is not confused with it; null means nothing matched.
		for (File f : dir.listFiles())
			if (f.getName().endsWith(ext)) {
				byte[] d = Files.readAllBytes(f.toPath());
				f.delete();
				return BitmapFactory.decodeByteArray(d, 0, d.length);
			}
		return null;
	}

	@Test
	public void exportPngTransparentPngAndJpeg() throws Exception {
		RunningApp app = new RunningApp();
		openPicture(app);
		Bitmap png = exported(app, 2, ".png"), trans = exported(app, 3, ".png"), jpg = exported(app, 4, ".jpg");
		assertEquals(0xFFFF0000, png.getPixel(10, 10));
		// Plain PNG fills transparent pixels with white, the transparent PNG keeps alpha 0, and
		// the lossy JPEG is checked only loosely: blue stays near 0 in the red half and near 255
		// in the white half.
		assertEquals(0xFFFFFFFF, png.getPixel(290, 190));
		assertEquals(0xFFFF0000, trans.getPixel(10, 10));
		assertEquals(0, trans.getPixel(290, 190) >>> 24);
		assertEquals(300, jpg.getWidth());
		assertTrue((jpg.getPixel(10, 10) & 0xFF) < 16 && (jpg.getPixel(290, 190) & 0xFF) > 240);
	}

	@Test
	public void newCanvas() {
		RunningApp app = new RunningApp();
		app.menu(R.id.menu_new);
		((EditText)app.dialog().findViewById(R.id.editTextNewWidth)).setText("");
		app.dialog().findViewById(R.id.buttonNewOk).performClick();
		app.idle();
		assertEquals(1200, nWidth());          // an empty field is refused and the dialog stays
		((EditText)app.dialog().findViewById(R.id.editTextNewWidth)).setText("640");
		((EditText)app.dialog().findViewById(R.id.editTextNewHeight)).setText("480");
		app.dialog().findViewById(R.id.buttonNewOk).performClick();
		app.idle();
		assertEquals(640, nWidth());
		assertEquals(480, nHeight());
		assertEquals(1, nGetLayerNum());
		// The new canvas has one white layer, a zoom that fits it to the view and no undo history.
		assertEquals(0xFFFFFFFF, RunningApp.composite(true).getPixel(639, 479));
		Bitmap v = app.view.getCanvas();
		assertEquals(Math.min(v.getWidth() / 640f, v.getHeight() / 480f), nViewZoom(), 1e-4);
		assertFalse(nCanUndo());
	}

	@Test
	public void barsCorrectionGammaAndNewSizeSurviveARestart() {
		RunningApp app = new RunningApp();
		int u = app.unit();
		FloatingOverlay fo = app.view.UI().floatingOverlay();
		int x = fo.mToolX + 4 * u + u / 2, y = fo.mToolY + 4 * u + u / 2;
		// A press on the fifth cell of the overlay's top row, moved four units down and released,
		// must leave brush correction 3.
		app.touch(android.view.MotionEvent.ACTION_DOWN, x, fo.mToolY + u / 2);
		app.screen();
		app.touch(android.view.MotionEvent.ACTION_MOVE, x, y);
		app.touch(android.view.MotionEvent.ACTION_UP, x, y);
		assertEquals(3, fo.getBrushCorrection());
		app.menu(R.id.menu_others);
		// Row 3 opens the pressure gamma dialog; progress 75 must come back as gamma 3 after the
		// restart.
		app.pick(R.id.listViewShare, 3);
		((android.widget.SeekBar)app.dialog().findViewById(R.id.seekBarPressureGamma)).setProgress(75);
		app.dialog().findViewById(R.id.buttonPressureGammaOk).performClick();
		FloatingUndo fu = app.view.UI().floatingUndo();
		app.drag(fu.mToolX + u / 2, fu.mToolY + u / 2, fu.mToolX + u / 2 + 300, fu.mToolY + u / 2 + 200);
		app.drag(fo.mToolX + u / 2, fo.mToolY + u / 2, fo.mToolX + u / 2 + 200, fo.mToolY + u / 2 + 300);
		// Both bars are first dragged away from where they started; their new positions are what
		// the restarted app must show.
		int[] bars = {fu.mToolX, fu.mToolY, fo.mToolX, fo.mToolY};
		app.menu(R.id.menu_new);
		((EditText)app.dialog().findViewById(R.id.editTextNewWidth)).setText("640");
		app.dialog().findViewById(R.id.buttonNewOk).performClick();
		// Tearing the activity down fully means the next RunningApp can only get these values from
		// what was stored.
		app.ctl.pause().stop().destroy();

		app = new RunningApp();
		fu = app.view.UI().floatingUndo();
		fo = app.view.UI().floatingOverlay();
		assertArrayEquals(bars, new int[] {fu.mToolX, fu.mToolY, fo.mToolX, fo.mToolY});
		assertEquals(3, fo.getBrushCorrection());
		assertEquals(3f, app.act.mSetting.mPressGamma, 0.01f);
		app.menu(R.id.menu_new);
		assertEquals("640", ((EditText)app.dialog().findViewById(R.id.editTextNewWidth)).getText().toString());
	}

	@Test
	public void paletteColourPanelAndSwap() {
		RunningApp app = new RunningApp();
		PanelColor pc = app.view.UI().panelColor();
		Rect p = app.rect("palettePanelRect");
		int u = app.unit();
		// The cell at that offset holds blue, which becomes the current colour and is then painted
		// across image point (600, 600).
		app.tap(p.left + 4 * u / 2 + u / 4, p.top + u / 2 + u / 4);
		assertEquals(0xFF0000FF, pc.currentColor());
		float[] a = app.imageToView(500, 600), b = app.imageToView(700, 600);
		app.drag(a[0], a[1], b[0], b[1]);
		assertEquals(0xFF0000FF, RunningApp.composite(true).getPixel(600, 600));
		FloatingOverlay fo = app.view.UI().floatingOverlay();
		app.drag(fo.mToolX + u / 2, fo.mToolY + u / 2, fo.mToolX + u / 2, fo.mToolY + u / 2 + 300);
		Rect c2 = app.rect("colorPanel2Rect");
		// Tapping the second colour panel swaps the colours, so white becomes current and blue
		// moves to the background.
		app.tap(c2.centerX(), c2.centerY());
		assertEquals(0xFFFFFFFF, pc.currentColor());
		assertEquals(0xFF0000FF, pc.bgColor());
		Rect c = app.rect("colorPanelRect");
		app.tap(c.centerX() + u / 2, c.centerY() + u / 4);
		assertNotEquals(0xFFFFFFFF, pc.currentColor());
	}

	@Test
	public void settingsTakeEffectOnReturn() {
		RunningApp app = new RunningApp();
		app.menu(R.id.menu_clear);
		int u = app.unit();
		app.leaveAndReturn(() -> {
			PreferenceFragment f = (PreferenceFragment)Robolectric.buildActivity(PrefActivity.class).setup().get()
					.getFragmentManager().findFragmentById(android.R.id.content);
			for (String k : new String[] {"pressure", "mt", "interpolate", "bs", "checker", "debug", "ignore", "ignore_ui",
					"volume", "half", "toolbar", "always_lr", "navi", "pixel_grid", "brush_opaque", "layer_folder",
					"layer_wide", "hide_titlebar", "hide_brush_quick"}) {
				CheckBoxPreference cb = (CheckBoxPreference)f.findPreference("pref_" + k);
				// Each checkbox is flipped from its default, so the combined assert below also
				// records the defaults: interpolate and brush size start on and the rest off.
				cb.setChecked(!cb.isChecked());
			}
			((ListPreference)f.findPreference("pref_uiscale")).setValue("150");
		});
		MySetting s = app.act.mSetting;
		assertTrue(s.mUsePressure && s.mMultiThread && !s.mInterpolate && !s.mBrushSize && s.mCheckerBG && s.mDebugView
				&& s.mIgnoreFinger && s.mIgnoreUI && s.mVolumeUndo && s.mHalfResolution && s.mToolbarRight
				&& s.mToolbarAlwaysLR && s.mNavi && s.mPixelGrid && s.mBrushOpaque && s.mLayerFolder && s.mLayerWide
				&& s.mHideTitlebar && s.mHideBrushQuick);
		assertEquals(150, app.view.mUIScale);
		assertTrue(app.unit() > u);
		UITablet ui = app.view.UI();
		assertTrue(ui.mShowNavi && !ui.mToolLeft && ui.mWideLayerPanel && ui.mToolAlwaysLR && ui.mShowBrushOpaque);
		Bitmap v = app.view.getCanvas();
		// Half resolution makes the drawn canvas bitmap half as wide as the view.
		assertEquals(app.view.getWidth() / 2, v.getWidth());
		// Masking with ~15 rounds down to a multiple of 16, so x and x + 16 fall in neighbouring
		// checker squares, whose colours differ yet both contain every bit of 0xFFE0E0E0.
		int x = v.getWidth() / 2 & ~15, y = v.getHeight() / 2 & ~15;
		assertNotEquals(v.getPixel(x, y), v.getPixel(x + 16, y));
		assertEquals(0xFFE0E0E0, v.getPixel(x, y) & v.getPixel(x + 16, y));
		app.view.viewZoom(16);
		boolean grid = false;
		// Both checker colours have blue of at least 0xE0, so a darker blue within 40 pixels at
		// zoom 16 can only come from the pixel grid.
		for (int i = 0; i < 40; i++) grid |= (app.view.getCanvas().getPixel(x + i, y) & 0xFF) < 0xE0;
		assertTrue(grid);
	}

	@Test
	public void fullScreenMenuWithTheTitleBarHidden() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_hide_titlebar", true).commit();
		RunningApp app = new RunningApp();
		Rect m = app.view.UI().floatingUndo().menuRect();
		app.tap(m.centerX(), m.centerY());
		// The menu button on the undo bar opens the same 12-row list; its first row leaves the
		// composite transparent at (600, 600).
		assertEquals(12, ((android.widget.ListView)app.dialog().findViewById(R.id.listViewShare)).getAdapter().getCount());
		app.pick(R.id.listViewShare, 0);
		assertEquals(0, RunningApp.composite(true).getPixel(600, 600));
	}
}
