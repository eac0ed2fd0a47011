package org.talvavan.layerpainthd;

import static org.junit.Assert.*;
import static org.talvavan.layerpainthd.LayerPanelTest.*;
import static org.talvavan.layerpainthd.MainActivity.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the canvas operations and the filters. */
@RunWith(RobolectricTestRunner.class)
public class CanvasRulesTest {
	static Bitmap row(int... colors) {
		Bitmap b = Bitmap.createBitmap(colors.length, 1, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < colors.length; x++) b.setPixel(x, 0, colors[x]);
		return b;
	}

	static int[] composite() {
		Bitmap b = RunningApp.composite(true);
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return px;
	}

	/** Each anchor places the content in its cell of the 3x3 grid, growing and shrinking; undo takes it back. */
	@Test
	public void eachAnchor() {
		RunningApp app = new RunningApp();
		open(app, MenuEditsTest.dot(2, 2, 0, 0, Color.RED));
		for (int m = 0; m < 9; m++) {
			nCanvasResize(4, 4, m);
			assertEquals(Color.RED, pixel(m % 3, m / 3));
			assertEquals(50, nUndo(null));
			assertEquals(2, nWidth());
		}
		nCanvasResize(4, 4, 0);
		nCanvasResize(1, 1, 8);                // keeps the bottom right pixel
		assertEquals(0, pixel(0, 0));
		nUndo(null);
		nCanvasResize(1, 1, 0);
		assertEquals(Color.RED, pixel(0, 0));
	}

	/** Rotations and flips move every layer's pixels; left and right swap the sides. */
	@Test
	public void eachRotation() {
		RunningApp app = new RunningApp();
		Bitmap b = fill(3, 2, 0);
		b.setPixel(0, 0, Color.RED);
		b.setPixel(2, 0, Color.GREEN);
		open(app, b, MenuEditsTest.dot(3, 2, 0, 1, Color.BLUE));
		int[][] where = { // red, green, blue after id 0..3
				{ 0, 2, 0, 0, 1, 2 }, { 1, 0, 1, 2, 0, 0 }, { 2, 0, 0, 0, 2, 1 }, { 0, 1, 2, 1, 0, 0 } };
		for (int id = 0; id < 4; id++) {
			nCanvasRotate(id);
			assertEquals(id < 2 ? 2 : 3, nWidth());
			int[] w = where[id];
			assertEquals(Color.RED, pixel(w[0], w[1]));
			assertEquals(Color.GREEN, pixel(w[2], w[3]));
			assertEquals(Color.BLUE, pixel(w[4], w[5]));
			assertEquals(50, nUndo(null));
			assertEquals(3, nWidth());
		}
	}

	/** Scaling: linear when enlarging, the mean when reducing. */
	@Test
	public void resolution() {
		RunningApp app = new RunningApp();
		open(app, row(Color.RED, Color.BLUE));
		nCanvasResolution(4, 1);
		assertArrayEquals(new int[] { Color.RED, 0xFFBF0040, 0xFF4000BF, Color.BLUE }, composite());
		nCanvasResolution(1, 1);
		assertEquals(0xFF800080, pixel(0, 0));
	}

	/**
	 * Known values: hue turns, saturation and brightness scale (HSV), alpha stays; mono by luma;
	 * mosaic cells take their mean; Gaussian spreads a dot evenly. An 8-bit layer takes only
	 * Gaussian and mosaic.
	 */
	@Test
	public void filterValues() {
		RunningApp app = new RunningApp();
		open(app, row(Color.RED, 0xFF808080, 0x80FF0000));
		nFilterHue(120, 100, 100);
		assertArrayEquals(new int[] { Color.GREEN, 0xFF808080, 0x8000FF00 }, composite());
		nUndo(null);
		nFilterHue(0, 0, 100);
		assertArrayEquals(new int[] { Color.WHITE, 0xFF808080, 0x80FFFFFF }, composite());
		nUndo(null);
		nFilterHue(0, 100, 50);
		assertArrayEquals(new int[] { 0xFF800000, 0xFF404040, 0x80800000 }, composite());

		open(app, row(Color.RED, Color.GREEN, Color.BLUE));
		nFilterMono();
		assertArrayEquals(new int[] { 0xFF4C4C4C, 0xFF969696, 0xFF1D1D1D }, composite());
		nUndo(null);
		nFilterMosaic(2);
		assertArrayEquals(new int[] { 0xFF808000, 0xFF808000, Color.BLUE }, composite());

		open(app, row(0, 0, Color.WHITE, 0, 0));
		nFilterGauss(1);
		int[] p = composite();
		assertEquals(p[1], p[3]);
		assertEquals(p[0], p[4]);
		assertTrue(p[2] >>> 24 > p[1] >>> 24 && p[1] >>> 24 > p[0] >>> 24 && p[0] != 0);
		assertEquals(0xFFFFFF, p[1] & 0xFFFFFF);

		nSetLayerVisible(0, false);
		nAddLayer8();
		LayerRulesTest.fillRect(Color.BLACK, 0, 0, 1, 1);
		int[] before = composite();
		nFilterHue(120, 100, 100);
		nFilterMono();
		assertArrayEquals(before, composite());
		nFilterMosaic(2);
		assertEquals(0x80000000, composite()[1]);
	}

	/** A preview shows on the picture but leaves the layer and the history; OK gives what it showed. */
	@Test
	public void previewLeavesLayer() {
		RunningApp app = new RunningApp();
		open(app, row(Color.RED, Color.BLUE, Color.BLUE, Color.RED));
		int[] orig = composite();
		nFilterHuePreview(120, 100, 100);
		nFilterHuePreview(120, 100, 100);      // from the original, not on the preview
		assertEquals(Color.GREEN, composite()[0]);
		assertFalse(nCanUndo());
		nEndFilterMode();
		nEndFilterMode();
		assertArrayEquals(orig, composite());

		nFilterGaussPreview(3);
		int[] shown = composite();
		nEndFilterMode();
		nFilterGauss(3);
		assertArrayEquals(shown, composite());
		nFilterMosaicPreview(4);
		assertEquals(50, nUndo(null));         // drops the preview too
		assertArrayEquals(orig, composite());
	}
}
