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

	/** J32: a tap between swatches keeps the wheel's colour; the side strip swaps fore and back. */
	@Test
	public void paletteMissKeepsColourAndStripSwaps() {
		RunningApp app = new RunningApp();
		UITablet ui = app.view.UI();
		int u = ui.toolUnit();
		int c = u / 2;
		// Tool bar on the left: the colour panel starts one unit in, the palette 4 units down.
		app.tap(u + 6 * c + c / 2, 4 * u + c / 2);
		assertEquals(0xffff0000, ui.panelColor().currentColor());

		// Low in the SV square, below the floating bars: a darker red.
		app.tap(3 * u, 2.7f * u);
		int picked = ui.panelColor().currentColor();
		assertNotEquals(0xffff0000, picked);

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
