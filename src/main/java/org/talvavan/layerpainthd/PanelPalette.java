package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Fixed swatches under the colour panel, 4x1 tool units: two rows of eight half-unit cells. A tap
 * leaves its colour in mTouchColor, which UITablet applies to the colour panel.
 */
public class PanelPalette {

	MainActivity mAct = null;
	private Bitmap mView = null;
	private int mToolUnit = 10;
	public int mTouchColor = 0xff000000;

	private static final int COLS = 8;
	private static final int[] COLORS = {
		0xff000000, 0xff404040, 0xff808080, 0xffc0c0c0, 0xffffffff, 0xff800000, 0xffff0000, 0xffff8000,
		0xffffff00, 0xff00ff00, 0xff008000, 0xff00ffff, 0xff0000ff, 0xff000080, 0xffff00ff, 0xff804000,
	};

	public PanelPalette(int toolUnit, MainActivity act) {
		mToolUnit = toolUnit;
		mAct = act;
		mView = Bitmap.createBitmap(mToolUnit * 4, mToolUnit, Bitmap.Config.ARGB_8888);
		updatePanel();
	}

	public Bitmap view() { return mView; }
	public int width() { return mView.getWidth(); }
	public int height() { return mView.getHeight(); }

	private Rect swatchRect(int i) {
		int c = mToolUnit / 2;
		int pd = c / 8; if (pd < 1) pd = 1;
		int x = (i % COLS) * c;
		int y = (i / COLS) * c;
		return new Rect(x + pd, y + pd, x + c - pd, y + c - pd);
	}

	private void updatePanel() {
		mView.eraseColor(UITablet.PanelBG);
		Canvas c = new Canvas(mView);
		Paint p = new Paint();
		for (int i = 0 ; i < COLORS.length ; ++i) {
			p.setColor(COLORS[i]);
			c.drawRect(swatchRect(i), p);
		}
	}

	/**
	 * A tap between swatches keeps the current foreground colour, since UITablet applies
	 * mTouchColor after every tap.
	 */
	public void onDown(int ix, int iy) {
		mTouchColor = mAct.mView.UI().panelColor().currentColor();
		for (int i = 0 ; i < COLORS.length ; ++i) {
			if (swatchRect(i).contains(ix, iy)) mTouchColor = COLORS[i];
		}
	}

	public void recycle() {
		mView.recycle();
	}
}
