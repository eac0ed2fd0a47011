package org.talvavan.layerpainthd;

import static org.junit.Assert.*;
import static org.talvavan.layerpainthd.LayerPanelTest.*;
import static org.talvavan.layerpainthd.MainActivity.*;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the layer operations: merging, folders, clipping, moving and their undo steps. */
@RunWith(RobolectricTestRunner.class)
public class LayerRulesTest {
	/** The fill tool over image pixels x0..x1-1, y0..y1-1 of the active layer. */
	static void fillRect(int rgb, int x0, int y0, int x1, int y1) {
		nSetColor(Color.red(rgb), Color.green(rgb), Color.blue(rgb));
		nSetTool(3);
		float[] a = nImageToClient(x0, y0), b = nImageToClient(x1, y1);
		nTouchBegin(null, a[0], a[1], 1);
		nTouchMove(null, b[0], b[1], 1);
		nTouchEnd(null, b[0], b[1], 1);
	}

	static int[] indents() {
		int[] r = new int[nGetLayerNum()];
		for (int i = 0; i < r.length; i++) r[i] = nGetLayerIndent(i);
		return r;
	}

	/**
	 * Merge down: two coverage layers stay one in the lower layer's colour; with a colour layer the
	 * result is a colour layer; the upper layer's opacity counts, the lower layer's name stays;
	 * nothing merges onto a folder.
	 */
	@Test
	public void mergeEachKind() {
		RunningApp app = new RunningApp();
		open(app, fill(4, 1, Color.WHITE));
		nAddLayer8();
		fillRect(Color.BLACK, 0, 0, 2, 1);
		nSetLayerColor(1, Color.RED);
		nAddLayer1();
		fillRect(Color.BLACK, 1, 0, 3, 1);
		nLayerMerge();
		assertEquals(2, nGetLayerNum());
		assertEquals(1, nGetActiveLayer());
		assertEquals(8, nGetLayerBpp(1));
		assertEquals(Color.RED, pixel(2, 0));
		assertEquals(Color.WHITE, pixel(3, 0));

		nImportBitmap(MenuEditsTest.dot(4, 1, 3, 0, Color.BLUE));
		nLayerMerge();
		assertEquals(32, nGetLayerBpp(1));
		assertEquals(Color.RED, pixel(0, 0));
		assertEquals(Color.BLUE, pixel(3, 0));

		nSetLayerName(1, "base");
		nImportBitmap(fill(4, 1, Color.RED));
		nSetLayerAlpha(2, 128);
		nLayerMerge();
		assertEquals("base", nGetLayerName(1));
		assertEquals(255, nGetLayerAlpha(1));
		assertEquals(0xFF80007F, pixel(3, 0));

		nAddLayerFolder();
		assertFalse(nCanLayerMerge());
		nAddLayer();                           // above the folder
		assertFalse(nCanLayerMerge());
		nLayerMerge();
		assertEquals(4, nGetLayerNum());
	}

	/**
	 * Folders own the run below them with a larger indent; closed ones hide it from the panel,
	 * hidden ones from the picture; duplicate copies the whole folder, merge folder flattens it
	 * with the same picture, delete takes it all.
	 */
	@Test
	public void foldersAndIndent() {
		RunningApp app = new RunningApp();
		open(app, fill(2, 1, Color.WHITE));
		nAddLayerFolder();
		nAddLayerFolder();
		nLayerLower();                         // into the folder below, as its top child
		nImportBitmap(fill(2, 1, Color.RED));
		nLayerLower();
		assertArrayEquals(new int[] { 0, 2, 1, 0 }, indents());
		nSetFolderOpen(2, false);
		assertArrayEquals(new int[] { 0, 2, 3 }, nGetLayerIndex());
		nSetLayerVisible(3, false);
		assertEquals(Color.WHITE, pixel(0, 0));
		nSetLayerVisible(3, true);
		nSetLayerAlpha(3, 128);
		assertEquals(0xFFFF7F7F, pixel(0, 0));

		nSetActiveLayer(3);
		nLayerDuplicate();
		assertEquals(6, nGetActiveLayer());
		assertArrayEquals(new int[] { 0, 2, 1, 0, 2, 1, 0 }, indents());
		int before = pixel(0, 0);
		nLayerMergeFolder();
		assertEquals(5, nGetLayerNum());
		assertEquals(4, nGetActiveLayer());
		assertEquals(32, nGetLayerBpp(4));
		assertEquals(128, nGetLayerAlpha(4));
		assertEquals(before, pixel(0, 0));

		nSetActiveLayer(3);
		nDeleteLayer();
		assertArrayEquals(new int[] { 0, 0 }, indents());
		assertEquals(0, nGetActiveLayer());
		nDeleteLayer();
		nDeleteLayer();
		assertEquals(1, nGetLayerNum());       // the last layer stays
		assertFalse(nCanLayerRemove());
	}

	/** A layer clips to a sibling below it; not the bottom one of the document or of a folder,
	 *  unless it clips already (so it can be released). */
	@Test
	public void clippable() {
		RunningApp app = new RunningApp();
		assertFalse(nLayerClippable(0));
		nAddLayer();
		assertTrue(nLayerClippable(1));
		nAddLayerFolder();
		nSetActiveLayer(1);
		nLayerUpper();                         // into the folder, its bottom child
		assertFalse(nLayerClippable(1));
		assertTrue(nLayerClippable(2));        // the folder, above the first layer
		nSetLayerClipping(1, true);
		assertTrue(nLayerClippable(1));
	}

	/**
	 * Up and down step into an open folder and out of it at either end, past a closed one, and do
	 * nothing (no undo step) at the ends of the list.
	 */
	@Test
	public void movingAcrossFolders() {
		RunningApp app = new RunningApp();
		nAddLayer();
		nAddLayerFolder();
		nSetActiveLayer(1);
		nLayerUpper();
		assertArrayEquals(new int[] { 0, 1, 0 }, indents());
		assertEquals(1, nGetActiveLayer());
		nLayerUpper();
		assertEquals(2, nGetActiveLayer());
		assertArrayEquals(new int[] { 0, 0, 0 }, indents());
		assertFalse(nCanLayerUpper());
		nLayerLower();
		assertEquals(1, nGetActiveLayer());
		assertArrayEquals(new int[] { 0, 1, 0 }, indents());
		nLayerLower();                         // out at the bottom of the folder
		assertEquals(1, nGetActiveLayer());
		assertArrayEquals(new int[] { 0, 0, 0 }, indents());
		nLayerLower();
		assertEquals(0, nGetActiveLayer());
		assertFalse(nCanLayerLower());
		nLayerLower();
		assertEquals(INST_MOVE, nUndo(null));
		assertEquals(1, nGetActiveLayer());
		nSetFolderOpen(2, false);
		nLayerUpper();                         // past the closed folder
		assertEquals(2, nGetActiveLayer());
		assertEquals(0, nGetLayerBpp(1));
	}

	static final int INST_MOVE = 22;

	/** Each edit is one undo step with the code Java branches on; undo and redo bring it back. */
	@Test
	public void undoCodes() {
		RunningApp app = new RunningApp();
		open(app, fill(2, 2, Color.WHITE), MenuEditsTest.dot(2, 2, 0, 0, Color.RED));
		Object[][] steps = {
				{ 11, (Runnable) MainActivity::nAddLayer }, { 11, (Runnable) MainActivity::nAddLayerFolder },
				{ 12, (Runnable) MainActivity::nDeleteLayer }, { 13, (Runnable) MainActivity::nLayerDuplicate },
				{ 22, (Runnable) MainActivity::nLayerLower }, { 21, (Runnable) MainActivity::nLayerMerge },
				{ 50, (Runnable) () -> nLayerFlip(1) }, { 50, (Runnable) MainActivity::nClearLayer },
				{ 50, (Runnable) () -> nSetLayerAlpha(1, 9) }, { 50, (Runnable) () -> nSetLayerName(1, "n") },
				{ 50, (Runnable) () -> nSetLayerBlend(1, 2) }, { 50, (Runnable) () -> nSetLayerVisible(1, false) },
		};
		for (Object[] s : steps) {
			int n = nGetLayerNum(), px = pixel(0, 0);
			String name = nGetLayerName(1);
			((Runnable) s[1]).run();
			assertEquals(s[0], nUndo(null));
			assertEquals(n, nGetLayerNum());
			assertEquals(px, pixel(0, 0));
			assertEquals(name, nGetLayerName(1));
			assertEquals(s[0], nRedo(null));
			assertEquals(s[0], nUndo(null));
		}
		nAddLayerFolder();
		nSetActiveLayer(1);
		nLayerUpper();
		nSetActiveLayer(2);
		nLayerDuplicate();
		assertEquals(14, nUndo(null));
		nSetFolderOpen(2, false);              // not a step
		assertEquals(22, nUndo(null));
	}
}
