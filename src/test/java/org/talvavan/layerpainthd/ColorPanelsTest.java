package org.talvavan.layerpainthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules of the colour panels and of AppMisc's folders that no job test would see break.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorPanelsTest {

	/** The screen pixel in the middle of the side strip's foreground square. */
	private static int strip(RunningApp app) {
		android.graphics.Rect r = app.rect("colorPanel2Rect");
		return app.shown(r.left + app.unit() / 4, r.centerY() - app.unit() / 4);
	}

	/** Ring and square taps show at once in the side strip; a tap between swatches keeps the
	 * wheel's colour; the side strip swaps fore and back. */
	@Test
	public void paletteMissKeepsColourAndStripSwaps() {
		RunningApp app = new RunningApp();
		UITablet ui = app.view.UI();
		int u = ui.toolUnit();
		int c = u / 2;
		// Tool bar on the left: the colour panel starts one unit in, the palette 4 units down.
		app.tap(u + 6 * c + c / 2, 4 * u + c / 2);
		assertEquals(0xffff0000, ui.panelColor().currentColor());

		// On the hue ring, 30 degrees below its right end: an orange.
		double a = Math.PI / 6, r = 1.675 * u;
		app.tap((float)(3 * u + r * Math.cos(a)), (float)(2 * u + r * Math.sin(a)));
		int hue = ui.panelColor().currentColor();
		assertNotEquals(0xffff0000, hue);
		assertEquals(hue, strip(app));

		// Low in the SV square, below the floating bars: a darker red.
		app.tap(3 * u, 2.7f * u);
		int picked = ui.panelColor().currentColor();
		assertNotEquals(hue, picked);
		assertEquals(picked, strip(app));

		app.tap(u + c, 4 * u + c / 2);
		assertEquals(picked, ui.panelColor().currentColor());

		app.tap(5 * u + u / 2, 3 * u);
		assertEquals(0xffffffff, ui.panelColor().currentColor());
		assertEquals(picked, ui.panelColor().bgColor());
	}

	/** The galleries list the folder Save writes into; the brush materials are in place. */
	@Test
	public void saveFolderAndMaterials() {
		RunningApp app = new RunningApp();
		assertEquals(app.view.getAppFolder(), AppMisc.getSaveFolder(app.act));
		assertTrue(new File(app.view.getBrushFolder() + "bichu.png").isFile());
	}
}
