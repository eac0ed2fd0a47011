/*
 * Checks the native document engine directly through MainActivity's static calls: blend-mode
 * arithmetic, clipping, folder compositing, the panel's visible index list, the view transform and
 * the undo history. Each test starts a fresh RunningApp, makes a tiny canvas with nNew, stacks
 * one-row layers with layer(), then reads the composited first row back through row() and compares
 * channels. Folders come from folder(), which depends on where nAddLayerFolder and nLayerUpper put
 * layers; the index and indent asserts pin that order down.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.*;
import static org.talvavan.layerpainthd.MainActivity.*;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the jobs: blend modes, clipping, folders, the panel's index list, the view transform, history. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
	/** Adds a layer above the active one holding these pixels (one row); returns its index. */
	static int layer(int... px) {
		Bitmap b = Bitmap.createBitmap(px.length, 1, Bitmap.Config.ARGB_8888);
		b.setPixels(px, 0, px.length, 0, 0, px.length, 1);
		nImportBitmap(b);
		return nGetActiveLayer();
	}

	/**
	 * Multiplying by 0x010101 copies v into the red, green and blue bytes, so grey(0x40) is
	 * 0xFF404040; v must stay within 0..255 or it spills into the next byte.
	 */
	static int grey(int v) { return 0xFF000000 | v * 0x010101; }

	static int[] row() {
		// Only the first row is read, which is the whole image for the one-row canvases these
		// tests make.
		Bitmap c = RunningApp.composite(true);
		int[] px = new int[c.getWidth()];
		c.getPixels(px, 0, px.length, 0, 0, px.length, 1);
		return px;
	}

	static void assertGrey(int expected, int argb) {
		// Shifts 0, 8 and 16 pick blue, green and red, each allowed to be 1 off for rounding;
		// alpha is not checked.
		for (int s = 0; s <= 16; s += 8) assertEquals(expected, argb >> s & 0xFF, 1);
	}

	@Test
	public void blendModes() {
		new RunningApp();
		// backdrop, source per pixel; then the result of modes 1,2,3,5..11.
		int[] cb = {0x40, 0xC0, 0x60, 0xC0}, cs = {0xC0, 0x40, 0x50, 0xA0};
		// Each row is a mode code followed by the four expected greys; for example mode 1
		// reproduces the source exactly, mode 8 gives the smaller of backdrop and source per pixel
		// (64, 64, 80, 160) and mode 7 the larger (192, 192, 96, 192).
		int[][] e = {{1, 192, 64, 80, 160}, {2, 48, 48, 30, 120}, {3, 255, 255, 176, 255}, {5, 96, 161, 60, 208},
				{6, 208, 208, 146, 232}, {7, 192, 192, 96, 192}, {8, 64, 64, 80, 160}, {9, 128, 128, 16, 32},
				{10, 255, 255, 140, 255}, {11, 1, 4, 0, 155}};
		nNew(4, 1);
		layer(grey(cb[0]), grey(cb[1]), grey(cb[2]), grey(cb[3]));
		int s = layer(grey(cs[0]), grey(cs[1]), grey(cs[2]), grey(cs[3]));
		for (int[] m : e) {
			nSetLayerBlend(s, m[0]);
			int[] r = row();
			for (int i = 0; i < 4; i++) assertGrey(m[i + 1], r[i]);
		}
		nSetLayerBlend(s, 1);
		nSetLayerAlpha(s, 128);
		// Mode 1 at alpha 128 mixes about halfway: 64 + (192 - 64) * 128 / 255 is close to 128,
		// hence 0x80 for the first pixel.
		assertGrey(0x80, row()[0]);
		nSetLayerVisible(s, false);
		assertGrey(0x40, row()[0]);
	}

	@Test
	public void clippingFollowsTheLayerBelow() {
		new RunningApp();
		nNew(4, 1);
		// Base pixels are opaque red twice, fully transparent, then red at alpha 0x80; the clipped
		// blue layer above may show only where this layer has alpha.
		int base = layer(0xFFFF0000, 0xFFFF0000, 0, 0x80FF0000);
		int clip = layer(0xFF0000FF, 0xFF0000FF, 0xFF0000FF, 0xFF0000FF);
		nSetLayerClipping(clip, true);
		int[] r = row();
		assertEquals(0xFF0000FF, r[0]);
		// Where the base is transparent the clipped layer shows nothing and the white bottom layer
		// comes through.
		assertEquals(0xFFFFFFFF, r[2]);
		// Over the half-alpha red the blue also shows at half strength: red over white gives (255,
		// 127, 127), then half blue gives red about 0x80, green about 0x40 and blue about 0xBF.
		assertEquals(0x80, r[3] >> 16 & 0xFF, 1);
		assertEquals(0x40, r[3] >> 8 & 0xFF, 1);
		assertEquals(0xBF, r[3] & 0xFF, 1);
		nSetLayerVisible(base, false);
		// Hiding the base also hides what is clipped to it, so even an opaque base pixel now
		// yields white.
		assertEquals(0xFFFFFFFF, row()[0]);
	}

	/** Layers: 0 white, then a folder holding layers made by layer(px) in turn, bottom first. */
	static int folder(int[]... children) {
		int first = layer(children[0]);
		nAddLayerFolder();
		nSetActiveLayer(first);
		nLayerUpper();
		for (int i = 1; i < children.length; i++) layer(children[i]);
		// With n children the folder ends up above all of them, at first + n; later layer() calls
		// land above the active child and so inside the same folder.
		return first + children.length;
	}

	@Test
	public void foldersCompositeAsGroups() {
		new RunningApp();
		nNew(2, 1);
		int f = folder(new int[] {0xFF000000, 0xFF000000}, new int[] {0xFFFF0000, 0});
		assertEquals(1, nGetLayerIndent(f - 1));
		assertEquals(0, nGetLayerBpp(f));
		nSetLayerBlend(f, 1);
		nSetLayerAlpha(f, 128);
		// The folder is flattened first, then mixed at half: pixel 0 is red over black inside it,
		// so half over white gives red 0xFF and green about 0x80; pixel 1 holds only black, giving
		// grey 0x80.
		int[] r = row();
		assertEquals(0xFF, r[0] >> 16 & 0xFF);
		assertEquals(0x80, r[0] >> 8 & 0xFF, 1);
		assertGrey(0x80, r[1]);
		nSetLayerVisible(f, false);
		assertEquals(0xFFFFFFFF, row()[0]);

		nNew(1, 1);
		layer(0xFFFF0000);
		nSetActiveLayer(1);
		f = folder(new int[] {grey(0x80)});
		// With folder mode 0 the child's mode 2 acts on the red layer below the folder, giving
		// 0xFF800000 within one red step; with folder mode 1 the child is combined inside the
		// folder alone, so its plain grey covers the red.
		nSetLayerBlend(f - 1, 2);
		nSetLayerBlend(f, 0);
		assertEquals(0xFF800000, row()[0], 0x010000);
		nSetLayerBlend(f, 1);
		assertGrey(0x80, row()[0]);
	}

	@Test
	public void indexListLeavesOutWhatClosedFoldersHold() {
		new RunningApp();
		nNew(1, 1);
		// The asserts below show the resulting order: 0 white, 1 and 2 the children, the new
		// folder g at 3 holding layer 2 after nLayerUpper, and the first folder at 4; f still
		// holds 3 from before the insert, hence f - 1 and f + 1.
		int f = folder(new int[] {0}, new int[] {0});
		nAddLayerFolder();
		int g = nGetActiveLayer();
		nSetActiveLayer(f - 1);
		nLayerUpper();
		assertArrayEquals(new int[] {0, 1, 2, 3, 4}, nGetLayerIndex());
		assertEquals(2, nGetLayerIndent(2));
		nSetFolderOpen(g, false);
		// Closing g hides layer 2 only; closing the outer folder also hides 1 and 3, and reopening
		// g changes nothing while its parent stays closed.
		assertArrayEquals(new int[] {0, 1, 3, 4}, nGetLayerIndex());
		nSetFolderOpen(f + 1, false);
		assertArrayEquals(new int[] {0, 4}, nGetLayerIndex());
		nSetFolderOpen(g, true);
		assertArrayEquals(new int[] {0, 4}, nGetLayerIndex());
	}

	@Test
	public void viewTransformAndItsInverse() {
		RunningApp app = new RunningApp();
		Bitmap v = app.view.getCanvas();
		float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
		nNew(64, 64);
		layer(0xFFFF0000);
		// At zoom 8 around image point (32, 32), image point (42, 32) lies 10 image pixels right
		// of centre, which is 80 client pixels.
		nZoomSet(v, 8);
		nSetViewCenter(32, 32);
		float[] p = nImageToClient(42, 32);
		assertEquals(cx + 80, p[0], 1e-3);
		assertEquals(cy, p[1], 1e-3);
		nSetViewRotate(v, (float)Math.PI / 2);
		p = nImageToClient(42, 32);
		assertEquals(cx, p[0], 1e-3);
		assertEquals(cy - 80, p[1], 1e-3);
		// After the mirror, image point (32, 42) lands 80 pixels left of centre; the move of (30,
		// -20) then shifts it to cx - 50, cy - 20.
		nMirror(v);
		p = nImageToClient(32, 42);
		assertEquals(cx - 80, p[0], 1e-3);
		nViewMove(30, -20);
		p = nImageToClient(32, 42);
		assertEquals(cx - 50, p[0], 1e-3);
		assertEquals(cy - 20, p[1], 1e-3);
		nPaint(v);
		p = nImageToClient(0.5f, 0.5f);
		assertEquals(0xFFFF0000, v.getPixel((int)p[0], (int)p[1]));
		p = nImageToClient(1.5f, 0.5f);
		assertEquals(0xFFFFFFFF, v.getPixel((int)p[0], (int)p[1]));
		for (float[] q : new float[][] {{0, 0}, {17.25f, 40.5f}, {-300, 900}}) {
			float[] c = nImageToClient(q[0], q[1]), i = nClientToImage(c[0], c[1]);
			assertEquals(q[0], i[0], 1e-3);
			assertEquals(q[1], i[1], 1e-3);
		}
	}

	@Test
	public void historyStepsAndTheirCodes() {
		RunningApp app = new RunningApp();
		Bitmap v = app.view.getCanvas();
		nNew(2, 1);
		// nUndo returns 0 when there is nothing to undo and otherwise a code for the undone step:
		// 11 for nAddLayer, then 13 for the import, newest first; redo replays them in order with
		// the same codes.
		assertEquals(0, nUndo(v));
		layer(0xFFFF0000, 0xFFFF0000);
		nAddLayer();
		assertEquals(11, nUndo(v));
		assertEquals(13, nUndo(v));
		assertEquals(0xFFFFFFFF, row()[0]);
		assertEquals(0, nUndo(v));
		assertEquals(13, nRedo(v));
		assertEquals(0xFFFF0000, row()[0]);
		assertEquals(11, nRedo(v));
		assertEquals(0, nRedo(v));
		nUndo(v);
		nAddLayerFolder();
		assertFalse(nCanRedo());
		for (int i = 0; i < 60; i++) nAddLayer();
		// Sixty added layers cannot all be undone, but at least twenty can, so the history holds a
		// bounded number of steps.
		int n = 0;
		while (nUndo(v) != 0) n++;
		assertTrue(n >= 20 && n < 60);
	}
}
