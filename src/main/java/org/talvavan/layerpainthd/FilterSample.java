/*
 * Builds a panel with one hue slider in the top row and Cancel and OK buttons in the third row,
 * redrawn into mView after each change. Touches pass through onDown, onMove and onUp as either a
 * drag on the slider or a press on a button. A button takes effect only if released inside it.
 * getHue reports the slider as whole degrees.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class FilterSample extends FilterBase {

	private Rect  mRectHue	   = null;
	private boolean mDownHue = false;
	private float mValueHue  = 0;

	public FilterSample(int fToolUnit, MainActivity app) {
		super(fToolUnit, app);

		int a = FilterHelper.BM;
		mRectOk		  = new Rect(4*mToolUnit, 2*mToolUnit,
				8*mToolUnit, 3*mToolUnit);
		mRectCancel   = new Rect(0*mToolUnit, 2*mToolUnit,
				4*mToolUnit, 3*mToolUnit);
		mRectHue	  = new Rect(a+2*mToolUnit, a+0*mToolUnit,
				-a+7*mToolUnit, -a+1*mToolUnit);
		// The panel is three units tall, leaving the second row empty between the slider and the
		// buttons.
		mView = Bitmap.createBitmap(8*mToolUnit, 3*mToolUnit, Bitmap.Config.ARGB_8888);
		updatePanel();
	}
	
	private void forceHue() {
		if ( mValueHue < 0 ) {
			mValueHue = 0;
		}
		if ( mValueHue > 1 ) {
			mValueHue = 1;
		}
	}

	public int getHue() {
		// Truncates the fraction times 360; 0.999 gives 359, and only the far right end reaches
		// 360.
		return (int) (mValueHue*360);
	}

	@Override
	public boolean valueChanging() {
		return mDownHue;
	}

	@Override
	public void initValue() { // パネルが新たに開いた時に、初期化
		mValueHue = 0;
		updatePanel();
	}

	@Override
	public void updatePanel() { // パネルを精製し直し
		mView.eraseColor(FilterHelper.ColorBG);

		{ 	mHelper.drawSlider( mView, "Hue", String.valueOf(getHue()),
				mValueHue*100, 0*mToolUnit, 0*mToolUnit);
		}
		mHelper.drawButton( mView, mAct.getString(R.string.ui_cancel), 0*mToolUnit, 2*mToolUnit, mDownCancel);
		mHelper.drawButton( mView, mAct.getString(R.string.ui_ok),     4*mToolUnit, 2*mToolUnit, mDownOk);

	}
	@Override
	public void onDown(int ix, int iy) {
		// The buttons and the track do not overlap, so at most one of these tests is true for a
		// press.
		if ( mRectOk.contains(ix, iy) )        mDownOk = true;
		if ( mRectCancel.contains(ix, iy) )    mDownCancel = true;
		if ( mRectHue.contains(ix, iy) ) {
			mDownHue = true;
			ix -= mRectHue.left;
			mValueHue = (float)(ix) / mRectHue.width();
			forceHue();
		}
		updatePanel();
	}

	@Override
	public void onMove(int ix, int iy) {
		if ( mDownHue ) {
			ix -= mRectHue.left;
			mValueHue = (float)(ix) / mRectHue.width();
			forceHue();
		}
		updatePanel();
	}

	@Override
	public void onUp(int ix, int iy) {
		// Pressing OK and then releasing elsewhere clears the press without confirming.
		if (mDownOk) {
			if ( mRectOk.contains(ix, iy) ) mOnOk = true;
			mDownOk = false;
		}
		if (mDownCancel) {
			if ( mRectCancel.contains(ix, iy) ) mOnCancel = true;
			mDownCancel = false;
		}
		mDownHue = false;
		updatePanel();
	}
}
