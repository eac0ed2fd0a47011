/*
 * Drives the Layer, Clear, Canvas and Filter menus as a user would: menu() hands the activity a
 * menu item, pick() from LayerPanelTest clicks a row of the list dialog that opens, and the result
 * is read back through MainActivity's static document calls and composite pixels. Each test starts
 * its own RunningApp and opens a tiny document with open(), so every coordinate checked is an
 * image pixel. dot() is also used by LayerRulesTest to build sparse layers.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.talvavan.layerpainthd.LayerPanelTest.*;
import static org.talvavan.layerpainthd.MainActivity.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The Layer, Clear, Canvas and Filter menus. */
@RunWith(RobolectricTestRunner.class)
public class MenuEditsTest {
	/**
	 * Only the id is set on the fake item, which is all the activity's menu handling reads here;
	 * idle() runs the posted work so the dialog exists before a caller looks for it.
	 */
	static void menu(RunningApp app, int id) {
		app.act.onOptionsItemSelected(new RoboMenuItem(id));
		app.idle();
	}

	/**
	 * fill with 0 leaves every pixel fully transparent, so only (x, y) carries colour when the
	 * bitmap becomes a layer.
	 */
	static Bitmap dot(int w, int h, int x, int y, int color) {
		Bitmap b = fill(w, h, 0);
		b.setPixel(x, y, color);
		return b;
	}

	/** Flips, duplicate, merge down, merge folder (only for a folder) and import. */
	@Test
	public void layerMenu() throws Exception {
		RunningApp app = new RunningApp();
		// White base with a red dot at (0,0) on top; the dot layer, index 1, is the active one.
		open(app, fill(4, 2, Color.WHITE), dot(4, 2, 0, 0, Color.RED));
		menu(app, R.id.menu_layer);
		// Merge folder is disabled for a plain layer, so pick returns false without clicking.
		assertFalse(pick(app, 3));
		// Top-to-bottom flip on a 2-pixel-high image: y 0 becomes 2 - 1 - 0 = 1.
		pick(app, 0);
		assertEquals(Color.RED, pixel(0, 1));
		menu(app, R.id.menu_layer);
		// Left-to-right flip on a 4-wide image: x 0 becomes 4 - 1 - 0 = 3.
		pick(app, 1);
		assertEquals(Color.RED, pixel(3, 1));
		assertEquals(Color.WHITE, pixel(0, 1));
		menu(app, R.id.menu_layer);
		// The copy goes above the active layer and becomes active: 3 layers, active index 2.
		pick(app, 4);
		assertEquals(3, nGetLayerNum());
		assertEquals(2, nGetActiveLayer());
		menu(app, R.id.menu_layer);
		// The copy merges onto the red layer below it; the picture does not change.
		pick(app, 2);
		assertEquals(2, nGetLayerNum());
		assertEquals(Color.RED, pixel(3, 1));

		nAddLayerFolder();                     // the red layer into a folder, the folder active
		nSetActiveLayer(1);
		nLayerUpper();
		nSetActiveLayer(2);
		menu(app, R.id.menu_layer);
		// Both flips and merge down are disabled for a folder; the || stops at the first row that
		// were enabled, and the assertion then fails.
		assertFalse(pick(app, 0) || pick(app, 2));
		// The folder and its red child flatten into one colour layer, so 2 layers remain.
		pick(app, 3);
		assertEquals(2, nGetLayerNum());
		assertEquals(32, nGetLayerBpp(1));
		assertEquals(Color.RED, pixel(3, 1));

		// A 2x2 PNG with blue at (1,0) is written to the cache so its file Uri can be returned as
		// the chosen content.
		File f = new File(app.act.getCacheDir(), "in.png");
		try (FileOutputStream o = new FileOutputStream(f)) {
			dot(2, 2, 1, 0, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		menu(app, R.id.menu_layer);
		pick(app, 5);
		// Robolectric's shadow records the started activity instead of running it, and
		// receiveResult feeds back the file as if the user had picked it.
		Intent asked = shadowOf(app.act).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		shadowOf(app.act).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		app.idle();
		// The import adds a third layer; the blue pixel lands at (1,0) of the 4x2 document.
		assertEquals(3, nGetLayerNum());
		assertEquals(Color.BLUE, pixel(1, 0));
	}

	/** Clear empties the active layer only. */
	@Test
	public void clearActiveLayer() {
		RunningApp app = new RunningApp();
		open(app, fill(4, 2, Color.WHITE), dot(4, 2, 0, 0, Color.RED));
		// Only the red dot layer is emptied, so the white base shows at (0,0) and an undo step is
		// recorded.
		menu(app, R.id.menu_clear);
		assertEquals(Color.WHITE, pixel(0, 0));
		assertEquals(2, nGetLayerNum());
		assertTrue(nCanUndo());
	}

	/** Scale with the aspect kept, resize at an anchor, rotate and flip; the view stays fitted. */
	@Test
	public void canvasMenu() {
		RunningApp app = new RunningApp();
		Bitmap b = fill(4, 2, Color.WHITE);
		b.setPixel(0, 0, Color.RED);
		open(app, b);
		menu(app, R.id.menu_canvas);
		// Row 1 is scale; width 4 to 8 with the aspect kept gives height 2 * 8 / 4 = 4.
		pick(app, 1);
		View v = dialog(app).getView();
		EditText w = v.findViewById(R.id.editTextResolutionWidth);
		w.requestFocus();
		w.setText("");
		v.findViewById(R.id.buttonResolutionOk).performClick();
		// The width stays 4 because OK with an empty field does nothing and the dialog stays open
		// for the next edit.
		assertEquals(4, nWidth());             // an empty field is refused and the dialog stays
		w.setText("8");
		assertEquals("4", ((EditText) v.findViewById(R.id.editTextResolutionHeight)).getText().toString());
		v.findViewById(R.id.buttonResolutionOk).performClick();
		app.idle();
		assertEquals(8, nWidth());
		assertEquals(4, nHeight());
		assertEquals(Color.RED, pixel(0, 0));

		menu(app, R.id.menu_canvas);
		pick(app, 2);
		v = dialog(app).getView();
		((EditText) v.findViewById(R.id.editTextResizeWidth)).setText("10");
		((EditText) v.findViewById(R.id.editTextResizeHeight)).setText("x");
		// A height of "x" is refused the same way; the canvas keeps its width of 8.
		v.findViewById(R.id.buttonResizeOk).performClick();
		assertEquals(8, nWidth());
		((EditText) v.findViewById(R.id.editTextResizeHeight)).setText("6");
		View anchor = v.findViewById(R.id.dialogResizeView);
		// A down at the bottom right corner of the anchor view anchors the old picture there: 8x4
		// grows to 10x6, content shifts by (2,2) and the new area is transparent (0).
		MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, anchor.getWidth() - 1, anchor.getHeight() - 1, 0);
		anchor.dispatchTouchEvent(e);
		v.findViewById(R.id.buttonResizeOk).performClick();
		app.idle();
		assertEquals(10, nWidth());
		assertEquals(Color.RED, pixel(2, 2));
		assertEquals(0, pixel(0, 0));

		menu(app, R.id.menu_canvas);
		// Red at (2,2) on a width of 10 goes to (2, 10 - 1 - 2) = (2,7); width and height swap to
		// 6x10.
		pick(app, 3);                          // left: (x, y) -> (y, w - 1 - x)
		assertEquals(6, nWidth());
		assertEquals(Color.RED, pixel(2, 7));
		menu(app, R.id.menu_canvas);
		// Row 5 mirrors the canvas left to right: x 2 becomes 6 - 1 - 2 = 3.
		pick(app, 5);
		assertEquals(Color.RED, pixel(3, 7));
		// The image centre (3,5) of the 6x10 canvas must sit within 1 px of the view's centre,
		// showing the view was refitted.
		float[] c = nImageToClient(3, 5);
		Bitmap view = app.view.getCanvas();
		assertEquals(view.getWidth() / 2f, c[0], 1);
		assertEquals(view.getHeight() / 2f, c[1], 1);
	}

	/** Gaussian previews and cancels; hue and mosaic apply on OK; mono at once. */
	@Test
	public void filters() {
		RunningApp app = new RunningApp();
		Bitmap b = fill(4, 4, Color.BLUE);
		// Left half red, right half blue, so a hue turn and a mean can both be checked by pixel.
		for (int y = 0; y < 4; y++) for (int x = 0; x < 2; x++) b.setPixel(x, y, Color.RED);
		open(app, b);
		UITablet ui = app.view.UI();
		int u = ui.toolUnit(), sw = app.view.getWidth(), sh = app.view.getHeight();

		menu(app, R.id.menu_filter);
		pick(app, 1);
		Rect g = ui.mFilterGauss.rect(sw, sh);
		// Dragging along the radius bar previews the blur at once; tapping the cancel cell
		// restores the picture and records no undo step.
		app.drag(g.left + 3 * u, g.top + u / 2f, g.left + 7 * u, g.top + u / 2f);
		assertNotEquals(Color.RED, pixel(0, 0));
		app.tap(g.left + 2 * u, g.top + 1.5f * u);
		assertEquals(Color.RED, pixel(0, 0));
		assertFalse(nCanUndo());

		menu(app, R.id.menu_filter);
		pick(app, 0);
		Rect h = ui.mFilterHue.rect(sw, sh);
		int bar = 5 * u - 4;
		// The hue bar starts 2u + 2 from the panel's left and is 5u - 4 wide; ceil(bar / 3) + 0.5
		// lands just past a third of it. Red turns green and blue turns red, a third of the hue
		// circle, and the tap at (6u, 3.5u) is OK.
		app.tap(h.left + 2 * u + 2 + (int) Math.ceil(bar / 3f) + 0.5f, h.top + u / 2f);
		app.tap(h.left + 6 * u, h.top + 3.5f * u);
		assertEquals(Color.GREEN, pixel(0, 0));
		assertEquals(Color.RED, pixel(3, 0));

		menu(app, R.id.menu_filter);
		pick(app, 2);                          // mosaic 9: one cell, the mean
		Rect m = ui.mFilterMosaic.rect(sw, sh);
		app.tap(m.left + 6 * u, m.top + 1.5f * u);
		// After the hue turn, half the pixels are (0,255,0) and half (255,0,0); their mean
		// (127.5,127.5,0) rounds to 0xFF808000.
		assertEquals(0xFF808000, pixel(3, 3));

		menu(app, R.id.menu_filter);
		pick(app, 3);
		// Mono applies straight from the menu, with no dialog, to the uniform 0x808000 picture.
		assertEquals(0xFF717171, pixel(0, 0));
	}
}
