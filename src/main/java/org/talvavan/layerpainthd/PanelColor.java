package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The colour panel, 4x4 tool units: a ColorWheel drawn into its own bitmap, the way LayerColor
 * shows one. The wheel pushes every colour change to the native side.
 */
public class PanelColor {

	private Bitmap mView = null;
	private int mToolUnit = 10;
	private ColorWheel mWheel = null;

	public PanelColor(int toolUnit) {
		mToolUnit = toolUnit;
		mView = Bitmap.createBitmap(mToolUnit * 4, mToolUnit * 4, Bitmap.Config.ARGB_8888);
		mWheel = new ColorWheel();
		mWheel.resize(mToolUnit * 4, mToolUnit * 4, toolUnit);
		updatePanel();
	}

	public Bitmap view() { return mView; }
	public int width() { return mView.getWidth(); }
	public int height() { return mView.getHeight(); }

	public int currentColor() { return mWheel.currentColor(); }
	public int bgColor() { return mWheel.bgColor(); }

	public void setColor(int color) {
		mWheel.setColor(color);
		updatePanel();
	}

	public void swapColor() {
		mWheel.swapColor();
		updatePanel();
	}

	private void updatePanel() {
		mView.eraseColor(0);
		mWheel.draw(new Canvas(mView));
	}

	/**
	 * Moves and ups come for every touch, wherever it began; the wheel ignores those it did not
	 * see start.
	 */
	public void onDown(int ix, int iy) {
		mWheel.onDown(ix, iy);
		updatePanel();
	}

	public void onMove(int ix, int iy) {
		mWheel.onMove(ix, iy);
		if (mWheel.hsvChanging()) updatePanel();
	}

	public void onUp(int ix, int iy) {
		mWheel.onUp(ix, iy);
	}

	public void recycle() {
		mWheel.recycle();
		mView.recycle();
	}
}
