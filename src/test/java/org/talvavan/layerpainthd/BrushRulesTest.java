/*
 * Drives the native painting engine through MainActivity's static natives on a new RunningApp for
 * each test, then checks the document's pixels. Gestures are written in image coordinates, turned
 * into client coordinates by c, and replayed by line on the view bitmap v. Pixels are read back
 * through RunningApp.composite, and width and near turn them into checks with a tolerance. Each
 * test sets tool and brush state before drawing, because every native call acts on the state the
 * earlier calls left.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the painting tools, driven through the natives on the running app's view. */
@RunWith(RobolectricTestRunner.class)
public class BrushRulesTest {
	private RunningApp app;
	/**
	 * The view's canvas bitmap, passed to every touch and paint native.
	 */
	private Bitmap v;

	@Before
	public void start() {
		app = new RunningApp();
		v = app.view.getCanvas();
	}

	/**
	 * The touch natives take client coordinates, so every image point goes through this first.
	 */
	private static float[] c(float x, float y) { return MainActivity.nImageToClient(x, y); }

	/** A touch gesture from image point (x0,y0) to (x1,y1) in ten moves, at a pressure. */
	private void line(float x0, float y0, float x1, float y1, float p) {
		float[] a = c(x0, y0);
		MainActivity.nTouchBegin(v, a[0], a[1], p);
		for (int i = 1; i <= 10; i++) {
			a = c(x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
			MainActivity.nTouchMove(v, a[0], a[1], p);
		}
		// The end reuses the last move's point, which is (x1,y1); when both ends are equal the
		// gesture is a tap in place, as the bucket test uses.
		MainActivity.nTouchEnd(v, a[0], a[1], p);
	}

	private static Bitmap doc() { return RunningApp.composite(false); }
	private static int px(int x, int y) { return doc().getPixel(x, y); }
	private static int alpha(int x, int y) { return RunningApp.composite(true).getPixel(x, y) >>> 24; }

	/** Rows at column x, around y, darker than half grey. */
	private static int width(int x, int y) {
		Bitmap b = doc();
		int n = 0;
		// Only the low blue byte is tested, so a black stroke on white counts; the window covers
		// rows y-40 to y+39.
		for (int i = y - 40; i < y + 40; i++) if ((b.getPixel(x, i) & 255) < 128) n++;
		return n;
	}

	private static void near(int expected, int actual, int tol) {
		// Checks blue, green, red and alpha in turn, each within tol; the message shows the actual
		// colour in hex.
		for (int s = 0; s < 32; s += 8)
			assertEquals(Integer.toHexString(actual), (expected >> s) & 255, (actual >> s) & 255, tol);
	}

	private void tool(int t) { MainActivity.nSetTool(t); }

	@Test
	public void pressureCurveMinimumSizeOpacityAndTaper() {
		MainActivity.nSetBrushMinR(0.5f);
		MainActivity.nSetPressureGamma(2);
		line(200, 200, 1000, 200, 1);
		line(200, 300, 1000, 300, 0.5f);  // 8 * (0.5 + 0.5 * 0.5^2) = 5
		MainActivity.nSetPressureGamma(0.5f);
		line(200, 400, 1000, 400, 0.25f);  // 8 * (0.5 + 0.5 * 0.25^0.5) = 6
		assertEquals(8, width(600, 200), 1);
		assertEquals(5, width(600, 300), 1);
		assertEquals(6, width(600, 400), 1);
		MainActivity.nSetPressureGamma(2);
		MainActivity.nSetBrushPressWidth(false);
		MainActivity.nSetBrushPressTrans(true);
		line(200, 500, 1000, 500, 0.5f);  // opacity 0.5^2
		// 25% black over white gives 255 * 0.75 = 191, which is 0xBF.
		near(0xFFBFBFBF, px(600, 500), 2);
		MainActivity.nSetBrushPressTrans(false);
		MainActivity.nSetBrushSize(20);
		MainActivity.nSetBrushIriNuki(true);
		line(200, 700, 1000, 700, 1);
		assertEquals(20, width(600, 700), 1);
		// With taper on, the middle keeps the full 20 px, but 15 px from either end the stroke is
		// under half of that.
		assertTrue(width(215, 700) < 10);
		assertTrue(width(985, 700) < 10);
	}

	@Test
	public void softEdgeLockTransparencyAndCoverageLayers() {
		MainActivity.nSetBrushSize(40);
		MainActivity.nSetBrushSoftEdge(true);
		line(200, 200, 1000, 200, 1);
		int last = -1;
		for (int d = 0; d <= 20; d += 4) {
			// Grey rises from the stroke's centre line out to its 20 px edge.
			int g = px(600, 200 + d) & 255;
			assertTrue(g > last);
			last = g;
		}
		assertTrue((px(600, 200) & 255) < 8);
		assertTrue(last > 247);
		MainActivity.nSetBrushSoftEdge(false);
		MainActivity.nSetBrushMode(5);
		line(600, 300, 600, 900, 1);  // erased to transparency
		MainActivity.nSetLayerLockAlpha(0, true);
		MainActivity.nSetBrushMode(0);
		MainActivity.nSetColor(255, 0, 0);
		line(300, 600, 900, 600, 1);
		near(0xFFFF0000, px(400, 600), 0);
		// The red line crosses the erased band: left of it the layer takes red, and inside it the
		// locked transparency keeps alpha at 0.
		assertEquals(0, alpha(600, 600));
		MainActivity.nAddLayer8();  // an 8-bit layer takes the paint as coverage, shown in its colour
		line(300, 1000, 900, 1000, 1);
		near(0xFF000000, px(600, 1000), 0);
	}

	@Test
	public void bucketAntiAliasingAndExtend() {
		tool(3);
		line(500, -10, 700, 1210, 1);  // a black wall at x 500..699
		tool(0);
		MainActivity.nSetBrushAA(false);
		MainActivity.nSetBrushSize(1);
		MainActivity.nSetBrushOpaque(0.5f);
		line(499.5f, 0, 499.5f, 1200, 1);  // its half grey edge at x 499
		tool(4);
		MainActivity.nSetColor(255, 0, 0);
		// Each row holds the aa flag, the extend amount, then the expected colours; the tap at
		// (100,600) fills the white area left of the wall.
		int[][] want = {  // aa, extend: x 498, 499, 500
			{1, 0, 0xFFFF0000, 0xFFC04040, 0xFF000000},
			{0, 0, 0xFFFF0000, 0xFF808080, 0xFF000000},
			{0, 1, 0xFFFF0000, 0xFFFF0000, 0xFF000000},
			{0, 2, 0xFFFF0000, 0xFFFF0000, 0xFFFF0000}};
		for (int[] w : want) {
			MainActivity.nSetBucketAA(w[0] == 1);
			MainActivity.nSetBucketExtend(w[1]);
			line(100, 600, 100, 600, 1);
			for (int i = 0; i < 3; i++) near(w[2 + i], px(498 + i, 600), 2);
			// x 800 lies past the wall, so the fill must stop at it.
			near(0xFFFFFFFF, px(800, 600), 0);
			// Restores the picture so that each row starts from the same wall and grey edge.
			MainActivity.nUndo(v);
		}
	}

	@Test
	public void gradientEnds() {
		tool(5);
		MainActivity.nSetColor(255, 0, 0);
		MainActivity.nSetColorBG(0, 0, 255);
		line(400, 600, 800, 600, 1);
		near(0xFFFF0000, px(100, 100), 0);
		near(0xFF0000FF, px(1100, 100), 0);
		// The midpoint of the 400..800 drag mixes red and blue, 0x80 of each.
		near(0xFF800080, px(600, 100), 2);
		MainActivity.nSetLayerVisible(0, false);
		MainActivity.nSetGradMode(1);
		MainActivity.nSetGradFill(1);
		MainActivity.nAddLayer();
		line(600, 600, 600, 800, 1);
		assertEquals(255, alpha(600, 600), 1);
		// With layer 0 hidden, only the new layer shows; (700,600) lies half the 200 px drag
		// length from the start.
		assertEquals(128, alpha(700, 600), 2);
		assertEquals(0, alpha(600, 801));
		assertEquals(0, alpha(100, 100));
	}

	@Test
	public void snapModes() {
		MainActivity.nSetBrushSize(3);
		MainActivity.nSetSnapMode(2);  // XY: the stroke keeps to the axis it starts along
		line(200, 100, 600, 140, 1);
		// Without snapping, the stroke would pass x 500 at y 130, inside the rows 120..199 that
		// width(500,160) counts.
		assertTrue(width(500, 100) > 0 && width(500, 160) == 0);
		MainActivity.nSetSnapMode(3);  // radial: along the line through the centre
		float[] p = c(600, 600), q = c(0, 0), r = c(300, 300), s = c(1200, 0), t = c(900, 300);
		MainActivity.nSetBrushSnapRadial(p[0], p[1]);
		line(700, 600, 900, 650, 1);
		assertTrue(width(850, 600) > 0 && width(850, 660) == 0);
		MainActivity.nSetSnapMode(4);  // vanishing point where the two guide lines meet: (600,600)
		MainActivity.nSetBrushSnapVanish1(q[0], q[1], r[0], r[1]);
		MainActivity.nSetBrushSnapVanish2(s[0], s[1], t[0], t[1]);
		line(600, 300, 660, 150, 1);
		// The free stroke would cross y 170 at x 652; snapped to the line from (600,600) through
		// its start, it stays at x 600.
		assertTrue((px(600, 170) & 255) < 128 && (px(650, 170) & 255) == 255);
		MainActivity.nSetSnapMode(5);  // ellipse: around the centre through the stroke's start
		MainActivity.nSetBrushSnapEllipse(p[0], p[1]);
		line(800, 600, 600, 800, 1);
		// (741,741) lies about 200 px from the centre, on the circle through (800,600); (700,700)
		// is the midpoint of the straight stroke.
		assertTrue((px(741, 741) & 255) < 128 && (px(700, 700) & 255) == 255);
		MainActivity.nPaint(v);  // the guide: circles around the centre over the view
		int blue = 0;
		for (int x = 0; x < v.getWidth(); x++) {
			int col = v.getPixel(x, (int)p[1]);
			// A pixel counts as guide blue when its blue exceeds its red by more than 40.
			if ((col & 255) > (col >> 16 & 255) + 40) blue++;
		}
		assertTrue(blue > 3);
		MainActivity.nSetTool(2);
		MainActivity.nPaint(v);  // other tools show no guide
		for (int x = 0; x < v.getWidth(); x++) {
			int col = v.getPixel(x, (int)p[1]);
			assertFalse((col & 255) > (col >> 16 & 255) + 40);
		}
	}

	@Test
	public void cancelSelectionEyedropperAndPreview() {
		float[] a = c(300, 300);
		MainActivity.nTouchBegin(v, a[0], a[1], 1);
		assertTrue(MainActivity.nBrushing());
		a = c(800, 800);
		MainActivity.nTouchMove(v, a[0], a[1], 1);
		MainActivity.nCancelBrush(v);
		assertFalse(MainActivity.nBrushing());
		near(0xFFFFFFFF, px(550, 550), 0);
		assertFalse(MainActivity.nCanUndo());
		tool(6);
		line(200, 200, 400, 400, 1);
		tool(3);
		line(100, 100, 500, 500, 1);
		near(0xFF000000, px(300, 300), 0);
		// The tool 3 drag spans 100..500, but only the area dragged with tool 6 is filled.
		near(0xFFFFFFFF, px(150, 150), 0);
		MainActivity.nSetColorBG(10, 20, 30);
		a = c(300, 300);
		assertArrayEquals(new int[] {0, 0, 0}, MainActivity.nSpoitColor((int)a[0], (int)a[1]));
		a = c(-50, 300);
		// A point left of the image gives the background colour set just before.
		assertArrayEquals(new int[] {10, 20, 30}, MainActivity.nSpoitColor((int)a[0], (int)a[1]));
		Bitmap b = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(0x12345678);
		MainActivity.nGetBrushPreview(b);
		int dark = 0;
		for (int y = 0; y < 100; y++)
			for (int x = 0; x < 300; x++) {
				// The sentinel fill must not survive anywhere, so the preview writes every pixel.
				assertNotEquals(0x12345678, b.getPixel(x, y));
				if (b.getPixel(x, y) == 0xFF000000) dark++;
			}
		assertTrue(dark > 100);
	}
}
