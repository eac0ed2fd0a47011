/*
 * Robolectric tests that start the app through RunningApp, drive its view with touches, taps,
 * drags, toolbar presses and back keys, and check the result through MainActivity's static n*
 * functions (zoom, rotation, mirror, tool, layers) and pixels of the view's canvas bitmap. Every
 * test builds its own RunningApp with start(). Any preference it needs is written with pref before
 * that call.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.*;
import static org.talvavan.layerpainthd.MainActivity.*;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, the view and the main screen's controls. */
@RunWith(RobolectricTestRunner.class)
public class ViewJobsTest {
	static void pref(String key, boolean v) {
		// commit writes synchronously, so the value is already stored when the test calls start()
		// on the next line.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, v).commit();
	}

	/** The image point at the middle of the view. */
	static float[] viewCentre(RunningApp app) {
		Bitmap v = app.view.getCanvas();
		// Halves of the canvas bitmap are mapped from client to image coordinates; at fit zoom on
		// the 1200-pixel document this gives x = 600, which viewPulldownAndTitle asserts.
		return nClientToImage(v.getWidth() / 2f, v.getHeight() / 2f);
	}

	static RunningApp start() { return new RunningApp(); }

	/** The undo bar's view pull-down: 0 100 %, 1 fit, 2 mirror. */
	static void viewMenu(RunningApp app, int row) {
		FloatingUndo fu = app.view.UI().floatingUndo();
		Rect t = fu.toolRect();
		int u = app.unit();
		// Presses the middle of the fourth unit-wide cell of the undo bar's tool strip, 3.5 units
		// across and half a unit down, which opens the view pull-down.
		app.touch(MotionEvent.ACTION_DOWN, t.left + 3.5f * u, t.top + u / 2f);
		Rect o = fu.optionRect();
		// Slides to the centre of the chosen row, top + u*row + u/2; releasing at the same point
		// below picks that row.
		app.touch(MotionEvent.ACTION_MOVE, o.left + u / 2f, o.top + u * row + u / 2f);
		app.touch(MotionEvent.ACTION_UP, o.left + u / 2f, o.top + u * row + u / 2f);
	}

	@Test
	public void startShowsAWhiteDocumentFittedToTheView() {
		RunningApp app = start();
		assertEquals(1200, nWidth());
		assertEquals(1200, nHeight());
		assertEquals(1, nGetLayerNum());
		assertEquals(0xFFFFFFFF, RunningApp.composite(true).getPixel(700, 300));
		Bitmap v = app.view.getCanvas();
		int w = v.getWidth(), h = v.getHeight();
		// Fit zoom is the shorter view side over 1200; a 1080 by 1920 view, for example, gives
		// 0.9.
		assertEquals(Math.min(w, h) / 1200f, nViewZoom(), 1e-4);
		assertEquals(0xFFFFFFFF, v.getPixel(w / 2, h / 2));
		float[] left = nImageToClient(0, 600);
		// Three pixels left of the document's left edge is the grey background, and three pixels
		// right of it is white paper.
		assertEquals(0xFF707070, v.getPixel((int)left[0] - 3, h / 2));
		assertEquals(0xFFFFFFFF, v.getPixel((int)left[0] + 3, h / 2));
		assertNotNull(app.view.UI().panelLayer());
		assertEquals(1, app.view.UI().panelOption() == null ? 0 : 1);
	}

	@Test
	public void pinchZoomsAndTwoFingersPan() {
		RunningApp app = start();
		float z = nViewZoom(), cx = app.view.getWidth() / 2f, cy = app.view.getHeight() / 2f;
		// a slow spread, 100 to 124 px, is told a pinch by the fingers' opposite steps before the
		// spacing has changed by half the threshold; the zoom stays within the spread
		app.twoFingers(new float[] {cx - 50, cy, cx + 50, cy}, new float[] {cx - 62, cy, cx + 62, cy});
		// The zoom must grow but not beyond the finger spacing ratio, 124 / 100.
		assertTrue(nViewZoom() > z && nViewZoom() <= z * 1.24f);
		z = nViewZoom();
		app.twoFingers(new float[] {cx - 50, cy, cx + 50, cy}, new float[] {cx - 150, cy, cx + 150, cy});
		// Spreading from 100 to 300 px triples the spacing, so the zoom has to more than double.
		assertTrue(nViewZoom() > 2 * z);
		assertEquals(0xFFFFFFFF, RunningApp.composite(true).getPixel(600, 600));
		float[] a = nImageToClient(600, 600);
		// Both fingers move by (+100, +100) with their spacing kept at 200, so this is a pure pan:
		// image point (600, 600) must move 100 px each way, within 2 px.
		app.twoFingers(new float[] {cx - 100, cy, cx + 100, cy}, new float[] {cx, cy + 100, cx + 200, cy + 100});
		float[] b = nImageToClient(600, 600);
		assertEquals(a[0] + 100, b[0], 2);
		assertEquals(a[1] + 100, b[1], 2);
	}

	@Test
	public void viewPulldownAndTitle() {
		RunningApp app = start();
		float fit = nViewZoom();
		viewMenu(app, 0);
		assertEquals(1f, nViewZoom(), 0);
		assertTrue(app.act.getTitle().toString().matches("100% 1200 \\* 1200 - Untitled - \\d+ KB"));
		viewMenu(app, 2);
		assertTrue(nInMirror());
		// In mirror mode the document's left edge lies to the right of its right edge on screen.
		assertTrue(nImageToClient(0, 600)[0] > nImageToClient(1200, 600)[0]);
		assertTrue(app.act.getTitle().toString().startsWith("100% Flip 1200 * 1200"));
		viewMenu(app, 1);
		assertEquals(fit, nViewZoom(), 1e-5);
		// Fit restores the zoom and also re-centres the view on the document's middle.
		assertEquals(600, viewCentre(app)[0], 0.01);
	}

	@Test
	public void navigatorMovesAndZoomsTheView() throws Exception {
		pref("pref_navi", true);
		RunningApp app = start();
		app.toolbar(0);                        // colours closed: the option panel moves to the top left
		BrushProperty brush = app.view.UI().panelOption().currentBrush();
		float size = brush.mR;
		Rect n = app.rect("naviPanelRect");
		int y = app.unit() / 2;
		// The target is read before the tap: three quarters across the navigator and half a unit
		// down, which lands in the document's upper right (x > 800, y < 400).
		float[] target = nNaviClientToImage(n.width() * 3 / 4, y);
		app.tap(n.left + n.width() * 3 / 4, n.top + y);
		assertTrue(target[0] > 800 && target[1] < 400);
		assertEquals(target[0], viewCentre(app)[0], 0.5);
		assertEquals(target[1], viewCentre(app)[1], 0.5);
		assertEquals(size, brush.mR, 0);       // the tap stays in the navigator: no brush size set
		float z = nViewZoom();
		Rect b = app.rect("naviPanel2Rect");
		app.tap(b.left + app.unit() / 2, b.top + app.unit() / 2);
		// The zoom is read only after a 700 ms wait and a screen pass; one press of the panel's
		// first button scales the zoom by 1.25.
		Thread.sleep(700);
		app.screen();
		assertEquals(z * 1.25f, nViewZoom(), 1e-4);
	}

	@Test
	public void rotateTheViewWithTheDial() {
		pref("pref_navi", true);
		RunningApp app = start();
		Rect b = app.rect("naviPanel2Rect");
		int u = app.unit(), cx = app.view.getWidth() / 2, cy = app.view.getHeight() / 2;
		// The button in the third row of the second navigator panel toggles rotation mode.
		app.tap(b.left + u / 2, b.top + 2 * u + u / 2);
		assertTrue(app.view.UI().rotMode());
		app.drag(cx + 300, cy - 10, cx + 300, cy + 290);
		app.tap(cx, cy - u / 2);
		assertFalse(app.view.UI().rotMode());
		assertEquals(app.view.rot(), nViewRot(), 0);
		// The drag runs from (300, -10) to (300, 290) relative to the centre, sweeping atan2(10,
		// 300) + atan2(290, 300); the stored angle is 2π minus that sweep.
		assertEquals(2 * Math.PI - Math.atan2(290, 300) - Math.atan2(10, 300), nViewRot(), 1e-3);
		app.tap(b.left + u / 2, b.top + 2 * u + u / 2);
		// A tap just below the centre leaves rotation mode and resets the angle to 0, whereas the
		// tap just above it kept the angle.
		app.tap(cx, cy + u / 2);
		assertEquals(0, nViewRot(), 0);
		assertFalse(app.view.UI().rotMode());
	}

	@Test
	public void backClosesModesThenAsksToExit() {
		pref("pref_navi", true);
		RunningApp app = start();
		Rect b = app.rect("naviPanel2Rect");
		app.tap(b.left + app.unit() / 2, b.top + 2.5f * app.unit());
		app.act.filterGauss();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back closes one thing per press: rotation mode first, then the filter, then the panels,
		// and only then asks to exit.
		app.act.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(app.view.UI().rotMode());
		assertTrue(app.view.UI().openingFilter());
		app.act.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(app.view.UI().openingFilter());
		app.act.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(app.view.UI().openingPanel() || app.view.UI().openingColor());
		app.act.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The idle lets the exit dialog show before its button is clicked; the negative button
		// keeps the activity and the positive one finishes it.
		app.idle();
		android.app.AlertDialog d = (android.app.AlertDialog)org.robolectric.shadows.ShadowDialog.getLatestDialog();
		d.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		app.idle();
		assertFalse(app.act.isFinishing());
		app.act.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		app.idle();
		d = (android.app.AlertDialog)org.robolectric.shadows.ShadowDialog.getLatestDialog();
		d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		app.idle();
		assertTrue(app.act.isFinishing());
	}

	@Test
	public void toolBarPanelsAndFloatingBars() {
		RunningApp app = start();
		// Toolbar button i + 2 selects tool i, since buttons 0 and 1 toggle the colours and the
		// panel; modes holds each tool's expected floating toolbar mode.
		int[] tools = {2, 3, 4, 5, 6, 0}, modes = {0, 0, 2, 4, 3, 1};
		for (int i = 0; i < tools.length; i++) {
			app.toolbar(tools[i] + 2);
			assertEquals(tools[i], nGetTool());
			assertEquals(modes[i], nFloatingToolbarMode());
		}
		app.toolbar(0);
		assertFalse(app.view.UI().openingColor());
		app.toolbar(1);
		assertFalse(app.view.UI().openingPanel());
		app.toolbar(1);
		assertTrue(app.view.UI().openingPanel());
		FloatingOverlay fo = app.view.UI().floatingOverlay();
		int x = fo.mToolX, y = fo.mToolY, u = app.unit();
		// The drag grabs half a unit inside the bar's corner, and the bar must follow the finger
		// exactly.
		app.drag(x + u / 2, y + u / 2, x + u / 2 + 200, y + u / 2 + 150);
		assertEquals(x + 200, fo.mToolX);
		assertEquals(y + 150, fo.mToolY);
		FloatingUndo fu = app.view.UI().floatingUndo();
		x = fu.mToolX; y = fu.mToolY;
		app.drag(x + u / 2, y + u / 2, x + u / 2 + 100, y + u / 2 + 200);
		assertEquals(x + 100, fu.mToolX);
		assertEquals(y + 200, fu.mToolY);
	}
}
