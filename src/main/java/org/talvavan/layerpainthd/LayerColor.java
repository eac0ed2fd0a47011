/*
 * Draws a colour picker into one bitmap: a ColorWheel rendered into its own square at the top
 * centre, with Cancel and OK buttons along the bottom. Touches arrive in panel coordinates and are
 * passed to the wheel shifted left by two units. The panel is redrawn after changes, and onDown
 * reports which button was hit.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class LayerColor{
	
	private MainActivity mAct = null;
	private Bitmap mView = null;
	private Bitmap mViewWheel = null;
	private int mToolUnit = 10;
	private ColorWheel mWheel = null;
	private FilterHelper mHelper = null;
	/**
	 * The panel is 8 by 5 units and the wheel 4 by 4. With a unit of 10 the panel is 80 by 50
	 * pixels.
	 */
	public LayerColor(MainActivity act, int toolUnit) {
		mAct = act;
		mToolUnit = toolUnit;
		mHelper = new FilterHelper(mToolUnit);
		mView = Bitmap.createBitmap(mToolUnit * 8, mToolUnit * 5, Bitmap.Config.ARGB_8888);
		mViewWheel = Bitmap.createBitmap(mToolUnit * 4, mToolUnit * 4, Bitmap.Config.ARGB_8888);
		mWheel = new ColorWheel();
		mWheel.resize(mToolUnit * 4, mToolUnit * 4, toolUnit);
		mWheel.mApplyNative = false;
		updatePanel();
	}
	public Bitmap view(){
		return mView;
	}
	public int width(){
		return mView.getWidth();
	}
	public int height(){
		return mView.getHeight();
	}
	public void setCurrentColor(int color){
		mWheel.setColor(color);
		updatePanel();
	}
	public int currentColor(){
		return mWheel.currentColor();
	}
	/**
	 * Centres the panel in a w by h area. An 80 by 50 panel in 800 by 600 spans from 360,275 to
	 * 440,325.
	 */
	public Rect rect(int w, int h){
		int x = w / 2 - width() / 2;
		int y = h / 2 - height() / 2;
		return new Rect(x, y, width() + x, height() + y);
	}
	/**
	 * Cancel covers the bottom-left 4 by 1 units and OK the bottom-right, just below the wheel's
	 * 4-unit height.
	 */
	public Rect cancelRect(){
		int x = 0;
		int y = mToolUnit * 4;
		return new Rect(x, y, mToolUnit * 4 + x , mToolUnit + y);
	}
	public Rect okRect(){
		int x = mToolUnit * 4;
		int y = mToolUnit * 4;
		return new Rect(x, y, mToolUnit * 4 + x , mToolUnit + y);
	}
	public void recycle(){
		if (mWheel != null) mWheel.recycle();
		mView.recycle();
		mViewWheel.recycle();
	}
	public void updatePanel(){
		Canvas wheelCanvas = new Canvas(mViewWheel);
		mViewWheel.eraseColor(0);
		mWheel.draw(wheelCanvas);
		Canvas viewCanvas = new Canvas(mView);
		mView.eraseColor(0x40000000);
		viewCanvas.drawBitmap(mViewWheel, mToolUnit * 2, 0, null);
		String cancelText = mAct.getString(R.string.ui_cancel);
	    String okText = mAct.getString(R.string.ui_ok);
	    Rect cancelBounds = cancelRect();
	    Rect okBounds = okRect();
	    mHelper.drawButton(mView, cancelText, cancelBounds.left, cancelBounds.top, false);
	    mHelper.drawButton(mView, okText, okBounds.left, okBounds.top, false);
	}
	/**
	 * The wheel receives the touch even when it lands on a button. Returns 1 for OK, 2 for Cancel
	 * and 0 otherwise.
	 */
	public int onDown(int ix, int iy){
		mWheel.onDown(ix - mToolUnit * 2, iy);
		updatePanel();
		if (okRect().contains(ix, iy))  return 1;
		if (cancelRect().contains(ix, iy)) return 2;
		return 0;
	}
	public void onMove(int ix, int iy){
		mWheel.onMove(ix - mToolUnit * 2, iy);
		// During a drag the panel is redrawn only while the wheel reports hsvChanging.
		if (mWheel.hsvChanging()) updatePanel();
	}
	public void onUp(int ix, int iy){
		mWheel.onUp(ix - mToolUnit * 2, iy);
		updatePanel();
	}
}
