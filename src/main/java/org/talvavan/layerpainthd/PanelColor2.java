package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A strip one tool unit wide beside the colour panel, as tall as it: shows the foreground and
 * background colours in its middle, redrawn whenever it is drawn, and a tap swaps them.
 */
public class PanelColor2 {

	MainActivity mAct = null;
	private Bitmap mView = null;
	private int mToolUnit = 10;

	public PanelColor2(int toolUnit, MainActivity act) {
		mToolUnit = toolUnit;
		mAct = act;
		mView = Bitmap.createBitmap(mToolUnit, mToolUnit * 4, Bitmap.Config.ARGB_8888);
		updatePanel();
	}

	public Bitmap view() { updatePanel(); return mView; }
	public int width() { return mView.getWidth(); }
	public int height() { return mView.getHeight(); }

	public void updatePanel() {
		mView.eraseColor(UITablet.PanelBG);
		PanelColor pc = mAct.mView.UI().panelColor();
		// The same inset as the toolbar's colour slot, half way down the strip.
		int pd = mToolUnit / 20; if (pd < 2) pd = 2;
		int y = mView.getHeight() / 2 - mToolUnit / 2;
		UITablet.drawForeBG(pc.currentColor(), pc.bgColor(), new Canvas(mView), pd, y + pd, mToolUnit);
	}

	public void onDown(int ix, int iy) {
		mAct.mView.UI().panelColor().swapColor();
		updatePanel();
	}

	public void recycle() {
		mView.recycle();
	}
}
