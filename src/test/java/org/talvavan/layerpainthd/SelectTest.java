/*
 * Exercises the select tool two ways: through RunningApp's touches on MainView (path, pull,
 * undoBar, tapRect) and straight through the engine's static calls (nat, nSelectCutCopyPaste,
 * nBeginSelectTransform), then checks the result by rasterizing the composite with px. start() and
 * pattern() each open a new bitmap as the document. start() also picks the tool from the toolbar
 * and rectangle mode from the pull-down, while pattern() sets the tool directly and leaves the
 * mode to each test. Engine state such as the select mode carries over between tests, so each test
 * sets what it relies on. anchors() turns the transform corners into image px so that assertQuad
 * can compare them within one pixel.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.*;
import static org.talvavan.layerpainthd.MainActivity.*;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The select tool: selections, moving, cut/copy/paste, transforms, crop, and their undo. */
@RunWith(RobolectricTestRunner.class)
public class SelectTest {
	/**
	 * Opaque red in ARGB; transparent pixels are checked instead by their alpha byte, px(...) >>>
	 * 24 == 0.
	 */
	static final int RED = 0xFFFF0000;

	/** The app on a 400x300 transparent document with a red square at 180..220 x 130..170, the
	 * select tool on in rectangle mode (the engine keeps its mode from an earlier test). */
	static RunningApp start() {
		RunningApp app = new RunningApp();
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		for (int y = 130; y < 170; y++)
			for (int x = 180; x < 220; x++) b.setPixel(x, y, RED);
		nOpenBitmap(b);
		app.view.paintAndInvalidate();
		// Slot 8 is tool 6 (slots 0 and 1 are colours and panels, so tool n sits at slot n + 2),
		// which the first test confirms with nGetTool() == 6.
		app.toolbar(8);
		pull(app, 1, 0);
		return app;
	}

	/** The app on a 200x200 opaque document whose every pixel differs, the select tool on. */
	static RunningApp pattern() {
		RunningApp app = new RunningApp();
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++) b.setPixel(x, y, 0xFF000000 | x << 8 | y);
		nOpenBitmap(b);
		nSetTool(6);
		return app;
	}

	/** Touches on MainView along image points {x0,y0,x1,y1,...}: down, moves, up. */
	static void path(RunningApp app, float... p) {
		// The first point goes down and the others move; the up then repeats the last point, so a
		// single pair such as (10,10) acts as a tap.
		for (int i = 0; i < p.length; i += 2) {
			float[] v = app.imageToView(p[i], p[i + 1]);
			app.touch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, v[0], v[1]);
		}
		float[] v = app.imageToView(p[p.length - 2], p[p.length - 1]);
		app.touch(MotionEvent.ACTION_UP, v[0], v[1]);
	}

	/** The same straight to the engine, in client px of image points. */
	static void nat(float... p) {
		// Passes null for the bitmap argument and pressure 1 to each native touch call, with no
		// view events or looper idling in between.
		Bitmap v = null;
		for (int i = 0; i < p.length; i += 2) {
			float[] c = nImageToClient(p[i], p[i + 1]);
			if (i == 0) nTouchBegin(v, c[0], c[1], 1);
			else nTouchMove(v, c[0], c[1], 1);
		}
		float[] c = nImageToClient(p[p.length - 2], p[p.length - 1]);
		nTouchEnd(v, c[0], c[1], 1);
	}

	/** A row of the select bar's pull-down at column col (1 mode, 3 edit). */
	static void pull(RunningApp app, int col, int row) {
		FloatingOverlay fo = app.view.UI().floatingOverlay();
		int u = app.unit();
		// Presses the centre of column col, slides to row row and releases there; row 0 lies one
		// unit below the bar, so with u = 48 row 2 is at mToolY + 48 + 96 + 24.
		app.touch(MotionEvent.ACTION_DOWN, fo.mToolX + col * u + u / 2f, fo.mToolY + u / 2f);
		app.screen();
		float x = fo.mToolX + col * u + u / 2f, y = fo.mToolY + u + row * u + u / 2f;
		app.touch(MotionEvent.ACTION_MOVE, x, y);
		app.touch(MotionEvent.ACTION_UP, x, y);
		app.screen();
	}

	/** Taps the undo bar's undo, or its redo. */
	static void undoBar(RunningApp app, boolean redo) {
		Rect bar = app.view.UI().floatingUndo().toolRect();
		// The undo button's centre is 1.5 units from the bar's left edge and redo's is 2.5 units.
		app.tap(bar.left + (redo ? 2.5f : 1.5f) * app.unit(), bar.top + app.unit() / 2f);
	}

	static void tapRect(RunningApp app, Rect r) { app.tap(r.centerX(), r.centerY()); }

	/**
	 * Rasterizes the whole composite on every call, so each check sees the document after the
	 * latest edit.
	 */
	static int px(int x, int y) { return RunningApp.composite(true).getPixel(x, y); }

	static float[] anchors() {
		// nTransformAnchor gives client px in x,y pairs; they come out ordered top-left,
		// top-right, bottom-right, bottom-left, as the asserted quads show.
		int[] a = nTransformAnchor();
		float[] f = new float[a.length];
		for (int i = 0; i < a.length; i += 2) {
			float[] p = nClientToImage(a[i], a[i + 1]);
			f[i] = p[0];
			f[i + 1] = p[1];
		}
		return f;
	}

	static void assertQuad(float[] a, float... expect) {
		assertEquals(8, a.length);
		for (int i = 0; i < 8; i++) assertEquals("coordinate " + i, expect[i], a[i], 1);
	}

	@Test
	public void rectangleAndLassoWithAntsAndClear() {
		RunningApp app = start();
		assertEquals(6, nGetTool());
		path(app, 170, 120, 200, 150, 230, 180);
		assertTrue(nSelectExists());
		nAnts(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));  // a tick of an earlier activity's view
		Bitmap v = app.view.getCanvas();
		// the client row whose pixel centres first fall inside the selection's top edge
		float[] top = nImageToClient(170, 120), end = nImageToClient(230, 120);
		// Leaves out one client pixel at each end of the edge, so only the middle of the top edge
		// is compared; nAnts on the same bitmap must then change that row for the second check to
		// pass.
		int[] row = new int[(int)(end[0] - top[0]) - 2];
		v.getPixels(row, 0, row.length, (int)top[0] + 1, (int)(top[1] + 0.5f), row.length, 1);
		assertTrue(java.util.Arrays.stream(row).anyMatch(c -> c == 0xFF000000));
		nAnts(v);
		int[] row2 = new int[row.length];
		v.getPixels(row2, 0, row2.length, (int)top[0] + 1, (int)(top[1] + 0.5f), row2.length, 1);
		assertFalse(java.util.Arrays.equals(row, row2));
		Rect bar = app.view.UI().floatingOverlay().toolRect();
		// The button at 2.5 units on the overlay bar drops the selection, as the next assert
		// shows.
		app.tap(bar.left + 2.5f * app.unit(), bar.top + app.unit() / 2f);
		assertFalse(nSelectExists());

		pull(app, 1, 1);
		assertEquals(1, nGetSelectMode());
		path(app, 150, 100, 250, 100, 200, 200);
		assertTrue(nSelectExists());
		app.screen();
		tapRect(app, app.view.UI().floatingUndo().clearSelectRect());
		assertFalse(nSelectExists());
	}

	@Test
	public void dragInsideMovesThePixels() {
		RunningApp app = start();
		path(app, 170, 120, 230, 180);
		// Moves the square 60 px right, from 180..220 to 240..280, so 250 turns red and 190 is
		// left empty; the second drag then moves it 10 px down to 140..180, so y 145 is red and y
		// 135 empty.
		path(app, 200, 150, 230, 150, 260, 150);
		assertEquals(RED, px(250, 150));
		assertEquals(0, px(190, 150) >>> 24);
		assertFalse(nSelectMoving());
		path(app, 260, 150, 260, 160);
		assertEquals(RED, px(250, 145));
		assertEquals(0, px(250, 135) >>> 24);
	}

	@Test
	public void cutCopyPaste() {
		RunningApp app = start();
		// In the edit column, row 0 cuts, 1 copies, 2 pastes, 3 transforms and 4 free-transforms;
		// cutting with no selection leaves nothing to undo.
		pull(app, 3, 0);
		assertFalse(nCanUndo());
		path(app, 170, 120, 230, 180);
		pull(app, 3, 1);
		pull(app, 3, 2);
		path(app, 200, 150, 260, 150);  // the pasted copy moves; the original stays
		assertEquals(RED, px(200, 150));
		assertEquals(RED, px(250, 150));
		assertEquals(0, px(230, 150) >>> 24);
		// One undo takes back the move of the pasted copy and one redo restores it, while the
		// original at 200 stays red throughout.
		undoBar(app, false);
		assertEquals(RED, px(200, 150));
		assertEquals(0, px(250, 150) >>> 24);
		undoBar(app, true);
		assertEquals(RED, px(250, 150));
		pull(app, 3, 0);
		assertEquals(0, px(250, 150) >>> 24);
		assertEquals(RED, px(200, 150));
		pull(app, 3, 2);  // cut then paste brings the cut part back
		assertEquals(RED, px(250, 150));
		assertTrue(nSelectCutCopyPasteEnabled(2));
	}

	/** A drag lifts the pasted piece alone only while the layer and the selection are as the paste
	 * left them; else it lifts the layer's pixels, as always. */
	@Test
	public void pastedPieceOnlyWhileLayerAndSelectionStay() {
		pattern();
		nat(10, 10, 50, 50);
		nSelectCutCopyPaste(1, null);
		nSelectCutCopyPaste(2, null);
		// Filtering changes the layer after the paste, so the next drag lifts layer pixels and
		// leaves (30,30) empty; likewise the new selection at 352 ends the pasted state before the
		// last drag.
		nFilterMono();
		nat(30, 30, 130, 30);
		assertEquals(0, px(30, 30) >>> 24);
		nSelectCutCopyPaste(2, null);
		nat(5, 5, 60, 60);
		nat(30, 30, 30, 130);
		assertEquals(0, px(7, 7) >>> 24);
	}

	@Test
	public void transformFreeTransformOkCancel() {
		RunningApp app = start();
		path(app, 170, 120, 230, 180);
		pull(app, 3, 3);
		assertTrue(nSelectTransforming());
		assertQuad(anchors(), 170, 120, 230, 120, 230, 180, 170, 180);
		// Dragging the bottom-right corner 30 px out scales about the centre (200,150), so each
		// side grows from 60 to 120 and the quad becomes 140..260 by 90..210.
		path(app, 230, 180, 245, 195, 260, 210);
		assertQuad(anchors(), 140, 90, 260, 90, 260, 210, 140, 210);
		tapRect(app, app.view.UI().floatingOverlay().okRect());
		assertFalse(nSelectTransforming());
		// The square 180..220 by 130..170, scaled ×2 about (200,150), becomes 160..240 by
		// 110..190; so (165,115) is inside and (155,105) outside.
		assertEquals(RED, px(165, 115));
		assertEquals(0, px(155, 105) >>> 24);
		Bitmap done = RunningApp.composite(true);

		pull(app, 3, 4);
		assertTrue(nSelectTransforming());
		// Free transform moves only the dragged top-left corner; in the preview (165,115) already
		// reads empty, and cancel must bring the composite back to done.
		path(app, 140, 90, 180, 100);
		assertQuad(anchors(), 180, 100, 260, 90, 260, 210, 140, 210);
		assertEquals(0, px(165, 115) >>> 24);
		tapRect(app, app.view.UI().floatingOverlay().cancelRect());
		assertFalse(nSelectTransforming());
		assertTrue(done.sameAs(RunningApp.composite(true)));
	}

	@Test
	public void cropToTheSelection() {
		RunningApp app = start();
		path(app, 170, 120, 230, 180);
		app.act.onOptionsItemSelected(new RoboMenuItem(R.id.menu_canvas));
		app.idle();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = d.findViewById(R.id.listViewShare);
		// The first row of the canvas dialog crops to the selection 170..230, giving 60x60; the
		// square's corner at 180,130 ends up at (10,10).
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		app.idle();
		assertEquals(60, nWidth());
		assertEquals(60, nHeight());
		assertFalse(nSelectExists());
		assertEquals(RED, px(10, 10));
		assertEquals(0, px(9, 9) >>> 24);
	}

	@Test
	public void undoRedoSelectEdits() {
		RunningApp app = start();
		path(app, 170, 120, 230, 180);
		path(app, 200, 150, 260, 150);
		undoBar(app, false);
		assertEquals(RED, px(200, 150));
		undoBar(app, true);
		assertEquals(0, px(200, 150) >>> 24);
		assertEquals(RED, px(260, 150));
		// Crop is undone like any edit: undo restores the width of 400 along with the moved
		// pixels.
		nCanvasCrop();
		assertEquals(60, nWidth());
		undoBar(app, false);
		assertEquals(400, nWidth());
		assertEquals(RED, px(260, 150));
		undoBar(app, true);
		assertEquals(60, nHeight());
	}

	@Test
	public void lassoTakesOnlyWhatIsInside() {
		RunningApp app = pattern();
		nSetSelectMode(1);
		// a V: two arms meeting at the bottom, the notch between them left out
		nat(20, 20, 60, 20, 100, 120, 140, 20, 180, 20, 100, 180);
		assertTrue(nSelectCutCopyPasteEnabled(0));
		nSelectCutCopyPaste(0, null);
		assertEquals(0, px(40, 25) >>> 24);
		assertEquals(0, px(160, 25) >>> 24);
		assertEquals(0, px(100, 150) >>> 24);
		assertEquals(0xFF000000 | 100 << 8 | 60, px(100, 60));
		assertEquals(0xFF000000 | 10 << 8 | 10, px(10, 10));
		nat(10, 10, 10, 10);
		assertFalse(nSelectExists());
		nSetSelectMode(0);
		// The rectangle runs past the 200 px document, so the crop is clipped to 150..200 and
		// (0,0) becomes the old (150,150).
		nat(150, 150, 250, 250);
		nCanvasCrop();
		assertEquals(50, nWidth());
		assertEquals(50, nHeight());
		assertEquals(0xFF000000 | 150 << 8 | 150, px(0, 0));
	}

	@Test
	public void movingLiftsOnlyTheSelectionAndRestoresOnCancel() {
		RunningApp app = pattern();
		nSetSelectMode(1);
		nat(50, 50, 100, 50, 50, 100);
		Bitmap before = RunningApp.composite(true);
		nat(60, 60, 60, 60);
		assertFalse(nCanUndo());
		assertTrue(nSelectExists());
		// Moves by +30,+10, so the preview shows the pixel from (60,60) at (90,70) before the
		// cancel.
		float[] a = nImageToClient(60, 60), b = nImageToClient(90, 70);
		nTouchBegin(null, a[0], a[1], 1);
		nTouchMove(null, b[0], b[1], 1);
		assertTrue(nSelectMoving());
		assertEquals(0xFF000000 | 60 << 8 | 60, px(90, 70));
		nCancelBrush(null);
		assertFalse(nSelectMoving());
		assertTrue(before.sameAs(RunningApp.composite(true)));
		nat(60, 60, 90, 70);
		// After the real move, (81,61) shows source (51,51); (95,95) lies outside the triangle and
		// is untouched; (55,55) is vacated; (99,20) would come from (69,10), outside the
		// selection, so it keeps its own value.
		assertEquals(0xFF000000 | 51 << 8 | 51, px(81, 61));
		assertEquals(0xFF000000 | 95 << 8 | 95, px(95, 95));
		assertEquals(0, px(55, 55) >>> 24);
		assertEquals(0xFF000000 | 99 << 8 | 20, px(99, 20));
		assertTrue(nCanUndo());
	}

	@Test
	public void transformTypesMoveTheirCornersAndCancelRestores() {
		RunningApp app = pattern();
		nat(50, 50, 150, 150);
		Bitmap before = RunningApp.composite(true);
		nSetAnchorRange(8);
		nBeginSelectTransform(0);
		// In type 0, moving corner (150,150) to (50,150) turns the quad 90° about (100,100), so
		// (50,50) now shows source (50,149); the drag inside it then shifts the whole quad by
		// +10,−10.
		nat(150, 150, 50, 150);
		assertQuad(anchors(), 150, 50, 150, 150, 50, 150, 50, 50);
		assertEquals(0xFF000000 | 50 << 8 | 149, px(50, 50));
		nat(100, 100, 110, 90);
		assertQuad(anchors(), 160, 40, 160, 140, 60, 140, 60, 40);
		// Cancel reports true only while a transform is active, so the second call returns false.
		assertTrue(nCancelSelectTransform());
		assertFalse(nCancelSelectTransform());
		assertTrue(before.sameAs(RunningApp.composite(true)));
		assertFalse(nCanUndo());

		nBeginSelectTransform(1);
		// In type 1 only the dragged corner moves; near the fixed bottom-left corner, (52,148)
		// keeps its colour within one step, while (155,45), inside the stretched part, changes.
		nat(150, 50, 170, 30);
		assertQuad(anchors(), 50, 50, 170, 30, 150, 150, 50, 150);
		nDoneSelectTransform();
		assertFalse(nSelectTransforming());
		int c = px(52, 148);
		assertEquals(52, c >> 8 & 255, 1);
		assertEquals(148, c & 255, 1);
		assertEquals(0xFF000000 | 199 << 8 | 199, px(199, 199));
		assertNotEquals(0xFF000000 | 155 << 8 | 45, px(155, 45));
		assertTrue(nCanUndo());
	}
}
