/*
 * Paints through the app's own UI, sending touch events to the view for the tool bar, palette,
 * brush list, floating bars and dialogs, and reads the results from the composited document. Every
 * test calls start() first; it stores boolean settings before RunningApp is built, so the activity
 * reads them at launch, and caches the tool unit u. All UI positions are measured in u, while
 * strokes are given in image pixels and mapped with at(). dark() counts near-black opaque pixels
 * down one column, which is how stroke widths are measured.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The painting jobs through the app's tool bar, brush list, floating bars, dialogs and canvas. */
@RunWith(RobolectricTestRunner.class)
public class PaintTest {
	/**
	 * Both fields are set by start(); any helper used before it would see null or 0.
	 */
	private RunningApp app;
	private int u;

	/** Starts the app with these settings stored (key, value, key, value ...). */
	private void start(Object... prefs) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Pairs must alternate String key and Boolean value; an odd count runs past the array's
		// end.
		for (int i = 0; i < prefs.length; i += 2) e.putBoolean((String)prefs[i], (Boolean)prefs[i + 1]);
		e.commit();
		app = new RunningApp();
		u = app.view.UI().toolUnit();
	}

	/**
	 * Maps image pixels to view coordinates at the current zoom and scroll.
	 */
	private float[] at(float x, float y) { return app.imageToView(x, y); }

	/** A drag between two image points. */
	private void stroke(float x0, float y0, float x1, float y1) {
		float[] a = at(x0, y0), b = at(x1, y1);
		app.drag(a[0], a[1], b[0], b[1]);
	}

	/** A touch with a pressure and a tool type (0: as RunningApp sends). */
	private void touch(int action, float[] p, float press, int type) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
		pp.toolType = type;
		MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
		pc.x = p[0]; pc.y = p[1]; pc.pressure = press; pc.size = 1;
		// One stylus-source pointer whose pressure and tool type are the only values the tests
		// vary.
		MotionEvent e = MotionEvent.obtain(t, t, action, 1, new MotionEvent.PointerProperties[] {pp},
				new MotionEvent.PointerCoords[] {pc}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0);
		// ACTION_HOVER_MOVE (7) and the hover codes above it go through the generic-motion path
		// that hover handling listens on; down (0), up (1) and move (2) go through touch dispatch.
		if (action >= MotionEvent.ACTION_HOVER_MOVE) app.view.dispatchGenericMotionEvent(e);
		else app.view.dispatchTouchEvent(e);
		e.recycle();
		app.idle();
	}

	private void pressStroke(float y, float press, int type) {
		// A horizontal line at image row y: a down at x 300, 12 moves from 350 to 900 in steps of
		// 50, then an up, all at the same pressure.
		touch(MotionEvent.ACTION_DOWN, at(300, y), press, type);
		for (int x = 350; x <= 900; x += 50) touch(MotionEvent.ACTION_MOVE, at(x, y), press, type);
		touch(MotionEvent.ACTION_UP, at(900, y), press, type);
	}

	private static Bitmap doc() { return RunningApp.composite(false); }
	private static int px(int x, int y) { return doc().getPixel(x, y); }

	/** Pixels at x, from y0 to y1, that are dark: opaque, with a red channel below 128. */
	private static int dark(Bitmap b, int x, int y0, int y1) {
		int n = 0;
		// >>> 24 reads alpha without a sign; a red channel below 128 keeps red strokes out of the
		// count, for example 0xFF000000 counts and 0xFFFF0000 does not.
		for (int y = y0; y < y1; y++) if (b.getPixel(x, y) >>> 24 > 127 && (b.getPixel(x, y) >> 16 & 255) < 128) n++;
		return n;
	}

	private static int darkArea(Bitmap b) {
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++) n += dark(b, x, 0, b.getHeight());
		return n;
	}

	/** A palette swatch: 0 black, 4 white, 6 red, 9 green, 12 blue. */
	private void colour(int i) {
		// Swatches are u/2 squares, 8 per row, starting at x = u just below the colour panel;
		// swatch 12 is column 4 of the second row.
		app.tap(u + (i % 8) * (u / 2) + u / 4, app.view.UI().panelColor().height() + (i / 8) * (u / 2) + u / 4);
	}

	/** Top of the option panel (size bar), below the colour panel and palette. */
	private int panelTop() { return app.rect("optionPanelRect").top; }

	/**
	 * The size bar takes one unit at the panel top, and the opacity bar a second one when the
	 * brush-opacity setting is on.
	 */
	private int listTop() { return panelTop() + (app.view.UI().mShowBrushOpaque ? 2 : 1) * u; }

	/** Taps a row of the brush list, scrolling the list to the top and then down to the row; gives its y. */
	private int brush(int row) {
		int x = u * 3, top = listTop(), rh = u * 2 / 3, y = top + 2 * u;
		// Rows are 2u/3 tall. d scrolls the target row to about 2u below the list top, clamped so
		// nothing scrolls for the first rows (row * rh - 2u below 0) and never past the list's
		// length minus 4u.
		int d = Math.max(0, Math.min(row * rh - 2 * u, rh * app.view.UI().panelOption().currentBrushNum() - 4 * u));
		// A long downward drag first brings the list back to its start, so d is measured from a
		// known offset.
		scroll(x, y, 12 * u);
		scroll(x, y, -d);
		y = top - d + row * rh + rh / 2;
		app.tap(x, y);
		int got = app.view.UI().panelOption().currentBrushIndex();
		// If a different row got selected, the list's scroll differed from d by whole rows; the
		// difference in rows gives the corrected tap.
		if (got != row) app.tap(x, y += (row - got) * rh);  // the list scrolled by another amount
		assertEquals(row, app.view.UI().panelOption().currentBrushIndex());
		return y;
	}

	/** Drags the list by dy, holding still at the end so that it does not fling. */
	private void scroll(int x, int y, int dy) {
		app.touch(MotionEvent.ACTION_DOWN, x, y);
		// dy is fully reached by the fourth of seven moves; the last three stay put so the release
		// has no velocity to fling with.
		for (int i = 1; i <= 7; i++) app.touch(MotionEvent.ACTION_MOVE, x, y + dy * Math.min(i, 4) / 4);
		app.touch(MotionEvent.ACTION_UP, x, y + dy);
	}

	/** Presses a floating bar cell, slides onto a row of its pull-down and releases. */
	private void pulldown(int cell, int row) {
		FloatingOverlay fo = app.view.UI().floatingOverlay();
		// Pull-down rows start one unit below the bar, one unit each.
		int x = fo.mToolX + cell * u + u / 2, y = fo.mToolY + u + row * u + u / 2;
		app.touch(MotionEvent.ACTION_DOWN, x, fo.mToolY + u / 2);
		// A frame is drawn while the cell is held, before the slide onto the row.
		app.screen();
		app.touch(MotionEvent.ACTION_MOVE, x, y);
		app.touch(MotionEvent.ACTION_UP, x, y);
	}

	private void menuItem(int menu, int pos) {
		app.menu(menu);
		app.pick(R.id.listViewShare, pos);
	}

	/**
	 * button1 is the framework id of a dialog's positive button.
	 */
	private void ok() { click(android.R.id.button1); }

	private void seek(int id, int progress) {
		SeekBar sb = app.dialog().findViewById(id);
		sb.setProgress(progress);
		// setProgress alone does not end a drag, so the listener is also told that tracking
		// stopped, as on a user's release.
		shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
	}

	private void click(int id) {
		app.dialog().findViewById(id).performClick();
		app.idle();
	}

	private static void near(int expected, int actual, int tol) {
		// Checks blue, green, red and alpha separately (shifts 0, 8, 16, 24), each within tol; the
		// message shows the actual colour in hex.
		for (int s = 0; s < 32; s += 8)
			assertEquals(Integer.toHexString(actual), (expected >> s) & 255, (actual >> s) & 255, tol);
	}

	@Test
	public void penDrawsInTheForegroundColour() {
		start();
		colour(6);
		brush(0);
		stroke(300, 600, 900, 600);
		near(0xFFFF0000, px(600, 600), 0);
		near(0xFFFFFFFF, px(600, 620), 0);
		brush(2);  // pencil: 5 px at 0.7
		stroke(300, 800, 900, 800);
		// Red at 0.7 opacity over white leaves green and blue at 255 * 0.3 = 76.5, which is 0x4D
		// within 1.
		near(0xFFFF4D4D, px(600, 800), 1);
	}

	@Test
	public void watercolourPicksUpAndBlendsPaint() {
		start();
		colour(6);
		app.toolbar(5);
		// Tool 5 fills the dragged rectangle: a red block from 200 to 600.
		stroke(200, 200, 600, 600);
		colour(12);
		app.toolbar(2);
		brush(4);
		stroke(300, 400, 1000, 400);
		// The blue stroke starts inside the red block: at 550 it mixes red and blue; at 610, past
		// the block's edge, red carried out on the brush still leads green by more than 20.
		int mixed = px(550, 400), carried = px(610, 400);
		assertTrue(Integer.toHexString(mixed), (mixed >> 16 & 255) > 60 && (mixed & 255) > 60);
		assertTrue(Integer.toHexString(carried), (carried >> 16 & 255) > (carried >> 8 & 255) + 20);
	}

	@Test
	public void airbrushSpraysPartly() {
		start();
		brush(3);
		stroke(300, 600, 900, 600);
		int c = px(600, 600) & 255;
		// A blue channel strictly between 20 and 235 means only partial black coverage; the
		// following assertion finds no pixel more than half dark.
		assertTrue(c > 20 && c < 235);
		assertTrue(dark(doc(), 600, 560, 640) == 0);
	}

	@Test
	public void bitmapBrushesStampTheirImage() {
		start();
		colour(6);
		brush(7);  // stamp, tinted with the foreground colour
		stroke(100, 200, 1100, 200);
		brush(9);  // stamp in its own colours
		stroke(100, 450, 1100, 450);
		brush(10);  // scatter
		stroke(100, 700, 1100, 700);
		brush(14);  // scatter watercolour
		stroke(100, 950, 1100, 950);
		Bitmap b = doc();
		int[] tinted = new int[4], gaps = new int[4];
		for (int k = 0; k < 4; k++)
			for (int x = 100; x < 1100; x++) {
				boolean hit = false;
				// Each band spans 70 px above and below its stroke's row (200, 450, 700, 950).
				// tinted counts reddish pixels, and gaps counts columns with no non-white pixel at
				// all.
				for (int y = 130 + k * 250; y < 270 + k * 250; y++) {
					int c = b.getPixel(x, y);
					if (c == 0xFFFFFFFF) continue;
					hit = true;
					if ((c >> 16 & 255) > (c >> 8 & 255) + 40) tinted[k]++;
				}
				if (!hit) gaps[k]++;
			}
		assertTrue(tinted[0] > 100);
		// The own-colour stamp shows no red tint yet covers more than 100 of the 1000 columns;
		// scatter leaves empty columns.
		assertTrue(tinted[1] == 0 && gaps[1] < 900);
		assertTrue(tinted[2] > 100 && gaps[2] > 0);
		assertTrue(tinted[3] > 100);
	}

	@Test
	public void fingerSmudges() {
		start();
		app.toolbar(5);
		stroke(500, 300, 600, 900);
		app.toolbar(2);
		brush(6);
		// The finger drags paint from the black bar (x 500 to 600) into the white at 650, where it
		// becomes partly grey; row 800 is not touched by the drag.
		stroke(550, 600, 800, 600);
		int c = px(650, 600) & 255;
		assertTrue(c > 10 && c < 245);
		near(0xFFFFFFFF, px(650, 800), 0);
	}

	@Test
	public void eraserErasesToTransparency() {
		start();
		stroke(300, 600, 900, 600);
		app.toolbar(3);
		stroke(600, 500, 600, 700);
		// composite(true) keeps the erased alpha of 0 visible; the unerased part of the line at
		// 400 stays opaque.
		assertEquals(0, RunningApp.composite(true).getPixel(600, 600) >>> 24);
		assertEquals(0xFF, RunningApp.composite(true).getPixel(400, 600) >>> 24);
	}

	@Test
	public void pressureSetsTheWidth() {
		start(MySetting.KEY_PRESSURE, true);
		pressStroke(400, 1f, 0);
		pressStroke(800, 0.25f, 0);
		// At full pressure the line is 8 px wide, and at 0.25 it is 8 * 0.25 = 2 px, each within
		// 1.
		assertEquals(8, dark(doc(), 600, 380, 420), 1);
		assertEquals(2, dark(doc(), 600, 780, 820), 1);
	}

	@Test
	public void moveToolDragsTheLayer() {
		start();
		app.toolbar(5);
		stroke(200, 200, 300, 300);
		app.toolbar(4);
		// The black block at 200 to 300 moves right by 200, so 250 turns white and 450 turns
		// black.
		stroke(250, 250, 450, 250);
		near(0xFFFFFFFF, px(250, 250), 0);
		near(0xFF000000, px(450, 250), 0);
	}

	@Test
	public void fillToolFillsTheDraggedRectangle() {
		start();
		app.toolbar(5);
		stroke(200, 200, 400, 300);
		near(0xFF000000, px(300, 250), 0);
		near(0xFFFFFFFF, px(300, 320), 0);
	}

	@Test
	public void bucketFillsTheConnectedArea() {
		start();
		stroke(300, 300, 600, 300);
		stroke(600, 300, 600, 600);
		stroke(600, 600, 300, 600);
		stroke(300, 600, 300, 300);
		app.toolbar(6);
		colour(6);
		// Cell 1 row 1 turns anti-aliasing off, and cell 2 row 2 grows the filled area by 2 px.
		pulldown(1, 1);  // no anti-aliasing
		pulldown(2, 2);  // extend by 2 px
		float[] p = at(450, 450);
		app.tap(p[0], p[1]);
		near(0xFFFF0000, px(450, 450), 0);
		near(0xFFFFFFFF, px(650, 450), 0);
		// The 8 px line at x 600 covers about 596 to 603; the grown fill reaches 597 under its
		// inner edge while 602 keeps the line's black.
		near(0xFFFF0000, px(597, 450), 0);
		near(0xFF000000, px(602, 450), 0);
	}

	@Test
	public void gradientLinearAndCircular() {
		start();
		app.toolbar(7);
		stroke(200, 600, 1000, 600);
		near(0xFF000000, px(100, 300), 0);
		near(0xFFFFFFFF, px(1100, 300), 0);
		// Black to white from x 200 to 1000: black before the start, white past the end and
		// mid-grey 0x80 at the midpoint.
		near(0xFF808080, px(600, 300), 2);
		pulldown(1, 1);  // circular
		pulldown(2, 1);  // foreground to transparent
		stroke(600, 600, 600, 800);
		near(0xFF000000, px(600, 600), 2);
		// A circular gradient of radius 200 from black to transparent over the earlier 0x80: half
		// way out, 0.5 * 0 + 0.5 * 128 = 64 = 0x40; past the radius the 0x80 shows.
		near(0xFF404040, px(600, 700), 4);
		near(0xFF808080, px(600, 900), 2);
	}

	@Test
	public void eyedropperPicksTheColourUnderIt() {
		start();
		colour(14);
		app.toolbar(2);
		stroke(600, 100, 600, 900);  // a thin magenta line
		colour(0);
		app.screen();
		android.graphics.Rect r = app.view.UI().floatingUndo().spoitRect();
		float[] p = at(400, 500);  // the finger, on white paper
		app.touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		// The drag starts on the dropper button and is then moved to a finger point on white
		// paper.
		app.touch(MotionEvent.ACTION_MOVE, p[0], p[1]);
		// The drawn cursor's tip: its lowest-leftmost orange pixel near the finger.
		Bitmap s = app.screen();
		int[] at = new int[2];
		app.view.getLocationInWindow(at);
		int tx = 0, ty = 0, best = Integer.MIN_VALUE;
		for (int y = (int)p[1] - 3 * u; y < p[1] + 3 * u; y++)
			for (int x = (int)p[0] - 3 * u; x < p[0] + 3 * u; x++) {
				int c = s.getPixel(x + at[0], y + at[1]);
				// The screen bitmap is in window coordinates, hence the view's window offset.
				// Orange pixels are found within 3u of the finger, and the largest y - x gives the
				// lowest-leftmost one, the cursor's tip.
				if ((c >> 16 & 255) > 180 && (c & 255) < 100 && (c >> 8 & 255) < (c >> 16 & 255) - 60 && y - x > best) {
					best = y - x; tx = x; ty = y;
				}
			}
		assertTrue(best > Integer.MIN_VALUE);
		float[] line = at(600, 500);
		// Moves the finger by the tip's offset so that the tip, not the finger, rests on the
		// magenta line at (600,500).
		float fx = line[0] - (tx - p[0]), fy = line[1] - (ty - p[1]);
		app.touch(MotionEvent.ACTION_MOVE, fx, fy);
		app.touch(MotionEvent.ACTION_UP, fx, fy);
		// The picked colour is the line's magenta, and the pen stroke after it draws in that
		// colour.
		assertEquals(0xFFFF00FF, app.view.UI().panelColor().currentColor());
		app.toolbar(2);
		stroke(600, 600, 900, 600);
		near(0xFFFF00FF, px(700, 600), 0);
	}

	@Test
	public void parallelRulerGuidesTheStroke() {
		start();
		// Cell 1 row 1 picks the parallel ruler; the next tap on cell 2 lets the horizontal drag
		// at row 900 set the guide.
		pulldown(1, 1);
		FloatingOverlay fo = app.view.UI().floatingOverlay();
		app.tap(fo.mToolX + 2 * u + u / 2, fo.mToolY + u / 2);  // set the guide: a horizontal drag
		stroke(300, 900, 900, 900);
		stroke(300, 300, 700, 500);
		// The slanted drag from (300,300) to (700,500) is held to row 300, so (700,300) is black
		// and (700,500) stays white.
		near(0xFF000000, px(700, 300), 0);
		near(0xFFFFFFFF, px(700, 500), 0);
		Bitmap v = app.view.getCanvas();  // the guide lines over the view
		int blue = 0;
		for (int y = 0; y < v.getHeight(); y++) {
			int c = v.getPixel(v.getWidth() / 2, y);
			// Counts pixels in the view's middle column whose blue leads red by more than 40,
			// where the guide lines are drawn.
			if ((c & 255) > (c >> 16 & 255) + 40) blue++;
		}
		assertTrue(blue > 3);
	}

	@Test
	public void antiAliasingOffAndCorrection() {
		start();
		pulldown(3, 1);
		stroke(300, 300, 900, 300);
		Bitmap b = doc();
		for (int y = 280; y < 320; y++) {
			int c = b.getPixel(600, y);
			// With anti-aliasing off, every pixel across the line is pure black or pure white.
			assertTrue(c == 0xFF000000 || c == 0xFFFFFFFF);
		}
		pulldown(3, 0);
		pulldown(4, 5);  // correction 5: the stroke smooths a sharp turn away
		touch(MotionEvent.ACTION_DOWN, at(300, 900), 1, 0);
		touch(MotionEvent.ACTION_MOVE, at(600, 600), 1, 0);
		touch(MotionEvent.ACTION_MOVE, at(900, 900), 1, 0);
		touch(MotionEvent.ACTION_UP, at(900, 900), 1, 0);
		// The corner at (600,600) is cut by the correction, so it stays white while the smoothed
		// path passes lower in the same column.
		near(0xFFFFFFFF, px(600, 600), 0);
		assertTrue(dark(doc(), 600, 600, 900) > 0);
	}

	@Test
	public void undoRedoAndVolumeKeys() {
		start(MySetting.KEY_VOLUME, true);
		app.toolbar(5);
		stroke(200, 200, 400, 400);
		FloatingUndo fu = app.view.UI().floatingUndo();
		// Cell 1 of the undo bar undoes and cell 2 redoes; with the volume setting on, volume down
		// undoes and volume up redoes.
		app.tap(fu.mToolX + u + u / 2, fu.mToolY + u / 2);
		near(0xFFFFFFFF, px(300, 300), 0);
		app.tap(fu.mToolX + 2 * u + u / 2, fu.mToolY + u / 2);
		near(0xFF000000, px(300, 300), 0);
		app.act.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		near(0xFFFFFFFF, px(300, 300), 0);
		app.act.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		near(0xFF000000, px(300, 300), 0);
	}

	@Test
	public void brushListSizeBarAndPreview() throws Exception {
		start(MySetting.KEY_BRUSH_OPAQUE, true);
		UITablet ui = app.view.UI();
		brush(0);
		// The bars start at x = u and are 4u wide: 4u/6 is a sixth of the size bar, and 2u is half
		// the opacity bar, so black at 0.5 over white gives 0x80.
		app.tap(u + 4 * u / 6, panelTop() + u / 2);  // size bar at 1/6: 5 px
		app.tap(u + 2 * u, panelTop() + u + u / 2);  // opacity bar at 1/2
		stroke(300, 600, 900, 600);
		Bitmap b = doc();
		int n = 0;
		for (int y = 580; y < 620; y++) if (b.getPixel(600, y) != 0xFFFFFFFF) n++;
		assertEquals(5, n, 1);
		near(0xFF808080, b.getPixel(600, 600), 2);
		brush(1);  // another brush keeps its own size
		// Each brush keeps its own size: the second brush still has 8, and the first comes back
		// with 5.
		assertEquals(8f, ui.panelOption().currentBrush().mR, 0);
		brush(0);
		assertEquals(5f, ui.panelOption().currentBrush().mR, 0.1f);
		assertTrue(ui.brushPreviewShowing());  // the pop-up shows the pen's sample stroke
		Bitmap s = app.screen();
		int w = app.view.getWidth() / 3 * 2 / 3 * 2, x0 = app.view.getWidth() / 2 - w / 2 + w / 3;
		n = 0;
		// The window scans a band of the preview pop-up computed from the view's width, counting
		// dark pixels every fourth column; more than 20 means a sample stroke is drawn.
		for (int x = x0 + 4; x < x0 + w * 2 / 3 - 4; x += 4) n += dark(s, x, u / 2 + 2, u / 2 + w / 3 - 2);
		assertTrue(n > 20);

		// a flick up the list, then a touch that holds still for 120 ms: it flings by its own steps only
		int x = u * 3, y = listTop() + 2 * u;
		app.drag(x, y, x, y - 2 * u);
		app.touch(MotionEvent.ACTION_DOWN, x, y);
		app.touch(MotionEvent.ACTION_MOVE, x, y);
		Thread.sleep(120);
		// A flick up is followed by a new touch that rests 120 ms; the offset read before the
		// release must be unchanged after it.
		int ofs = listOffset();
		app.touch(MotionEvent.ACTION_UP, x, y);
		assertEquals(ofs, listOffset());
	}

	private int listOffset() throws Exception {
		// Reads the private mSpring field by reflection; renaming that field breaks this helper.
		java.lang.reflect.Field f = PanelOption.class.getDeclaredField("mSpring");
		f.setAccessible(true);
		return ((SpringScroll)f.get(app.view.UI().panelOption())).ofsy();
	}

	/** Taps the brush list's button row: 0 add, 1 remove, 2 up, 3 down. */
	private void listButton(int i) { app.tap(u + i * u + u / 2, listTop() + 4 * u + u / 2); }

	private int brushes() { return app.view.UI().panelOption().currentBrushNum(); }

	@Test
	public void brushDialogOkKeepsCancelRestores() {
		start();
		// The icon sits 4 px inside the right end of the active row, which is at the list's top.
		app.tap(u + 4 * u - 4, listTop() + u / 3);  // the property icon of the active row
		BrushPreviewView pv = app.dialog().findViewById(R.id.brushPreviewPen);
		int thin = darkArea(pv.mBitmap);
		seek(R.id.seekBarPenSize, 20);
		// At size 20 the preview's dark area is more than twice its default.
		assertTrue(darkArea(pv.mBitmap) > thin * 2);
		click(R.id.buttonPenOk);
		stroke(300, 400, 900, 400);
		app.tap(u + 4 * u - 4, listTop() + u / 3);
		seek(R.id.seekBarPenSize, 40);
		click(R.id.buttonPenCancel);
		stroke(300, 800, 900, 800);
		assertEquals(20, dark(doc(), 600, 370, 430), 1);
		// Both strokes are 20 px wide: OK kept 20, and cancel dropped 40 and restored 20.
		assertEquals(20, dark(doc(), 600, 770, 830), 1);
		colour(6);
		app.tap(u + 4 * u - 4, brush(7));  // the bitmap brush's dialog: stamp its own colours
		// Toggling the check box makes the bitmap brush stamp its own black instead of the red
		// foreground.
		click(R.id.checkBoxBitmapApply);
		click(R.id.buttonBitmapOk);
		stroke(100, 1000, 1100, 1000);
		near(0xFF000000, px(600, 1000), 0);
	}

	@Test
	public void addBrushAndEraser() {
		start();
		listButton(0);
		app.pick(R.id.listViewShare, 1);  // an airbrush
		click(R.id.buttonPenOk);
		// The default list has 17 brushes, so the added one makes 18; type 2 is the airbrush
		// chosen in the list.
		assertEquals(18, brushes());
		assertEquals(2, app.view.UI().panelOption().currentBrush().mType);
		stroke(300, 400, 900, 400);
		int c = px(600, 400) & 255;
		assertTrue(c > 20 && c < 235);
		app.toolbar(3);
		listButton(0);
		// On the eraser list, add already counts the new eraser while its dialog is open; cancel
		// removes it again, leaving 2.
		assertEquals(3, brushes());
		click(R.id.buttonEraserCancel);
		assertEquals(2, brushes());
	}

	@Test
	public void deleteReorderDuplicateAndResetBrushes() {
		start();
		brush(3);
		listButton(1);
		ok();
		// Removing the airbrush at row 3 leaves 16 brushes, and the watercolour below it moves up
		// into row 3.
		assertEquals(16, brushes());
		assertEquals(1, app.view.UI().panelOption().currentBrush().mType);  // the watercolour moved up
		listButton(3);
		assertEquals(4, app.view.UI().panelOption().currentBrushIndex());
		menuItem(R.id.menu_others, 2);
		assertEquals(17, brushes());
		menuItem(R.id.menu_others, 1);
		ok();
		// Reset brings back the 17 defaults with the pen at type 0, drawing 8 px wide.
		assertEquals(17, brushes());
		assertEquals(0, app.view.UI().panelOption().currentBrush().mType);
		stroke(300, 400, 900, 400);
		assertEquals(8, dark(doc(), 600, 380, 420), 1);
	}

	@Test
	public void pressureCurveDialog() {
		start(MySetting.KEY_PRESSURE, true);
		menuItem(R.id.menu_others, 3);
		seek(R.id.seekBarPressureGamma, 75);  // gamma 3
		click(R.id.buttonPressureGammaOk);
		assertEquals(3f, app.act.mSetting.mPressGamma, 0.01f);
		pressStroke(400, 0.5f, 0);
		// Gamma 3 maps pressure 0.5 to 0.5^3 = 0.125, and 8 * 0.125 = 1 px.
		assertEquals(1, dark(doc(), 600, 380, 420), 1);
	}

	@Test
	public void stylusHoverEraserEndAndIgnoredFingers() {
		start(MySetting.KEY_IGNORE_FINGER, true);
		pressStroke(400, 1, MotionEvent.TOOL_TYPE_FINGER);
		pressStroke(600, 1, MotionEvent.TOOL_TYPE_STYLUS);
		// With the ignore-finger setting, the finger stroke leaves nothing and the stylus stroke
		// is the full 8 px.
		assertEquals(0, dark(doc(), 600, 380, 420));
		assertEquals(8, dark(doc(), 600, 580, 620), 1);
		float[] p = at(600, 800);
		touch(MotionEvent.ACTION_HOVER_MOVE, p, 0, MotionEvent.TOOL_TYPE_STYLUS);
		app.screen();
		android.graphics.Rect r = app.view.UI().brushCircleRect();
		assertEquals(p[0], r.centerX(), 2);
		// The hover circle is centred on the pen, and its width doubles (int)(4 * zoom + 8), 4
		// being the radius of the 8 px pen.
		assertEquals((int)(4 * MainActivity.nViewZoom() + 8) * 2, r.width());
		touch(MotionEvent.ACTION_HOVER_MOVE, p, 0, MotionEvent.TOOL_TYPE_ERASER);
		// Hovering with the eraser end switches to tool 1, its stroke erases to transparency, and
		// stylus hover switches back to tool 0.
		assertEquals(1, app.view.UI().getTool());
		touch(MotionEvent.ACTION_DOWN, at(600, 500), 1, MotionEvent.TOOL_TYPE_ERASER);
		touch(MotionEvent.ACTION_MOVE, at(600, 700), 1, MotionEvent.TOOL_TYPE_ERASER);
		touch(MotionEvent.ACTION_UP, at(600, 700), 1, MotionEvent.TOOL_TYPE_ERASER);
		assertEquals(0, RunningApp.composite(true).getPixel(600, 600) >>> 24);
		touch(MotionEvent.ACTION_HOVER_MOVE, p, 0, MotionEvent.TOOL_TYPE_STYLUS);
		assertEquals(0, app.view.UI().getTool());
	}
}
