/*
 * Builds a two-row panel with a size slider above Cancel and OK buttons, redrawn into mView after
 * each change. A press in the track starts a drag that maps the finger's x to a 0..1 fraction,
 * moves keep updating it, and the release ends the drag. A button is taken only when it is pressed
 * and released inside it. getStrength turns the fraction into a size from 2 to 64.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class FilterMosaic extends FilterBase {

	private Rect  mRectStrength	= null;
	private boolean mDownStrength = false;
	private float mValueStrength = 0;

	public FilterMosaic(int fToolUnit, MainActivity app) {
		super(fToolUnit, app);

		int a = FilterHelper.BM;
		mRectOk       = new Rect(4*mToolUnit, 1*mToolUnit,
				8*mToolUnit, 2*mToolUnit);
		mRectCancel   = new Rect(0*mToolUnit, 1*mToolUnit,
				4*mToolUnit, 2*mToolUnit);
		mRectStrength = new Rect(a+2*mToolUnit, a+0*mToolUnit,
				-a+7*mToolUnit, -a+1*mToolUnit);
		mView = Bitmap.createBitmap(8*mToolUnit, 2*mToolUnit, Bitmap.Config.ARGB_8888);
		updatePanel();
	}
	
	private void forceStrength() {
		if ( mValueStrength < 0 ) {
			mValueStrength = 0;
		}
		if ( mValueStrength > 1 ) {
			mValueStrength = 1;
		}
	}

	public int getStrength() {
		// Truncates before adding 2: a fraction of 0.5 gives 2+31 = 33, and 1 gives 64.
		return 2 + (int)(mValueStrength*62);
	}

	@Override
	public boolean valueChanging() {
		return mDownStrength;
	}

	@Override
	public void initValue() { // パネルが新たに開いた時に、初期化
		// A start fraction of 0.125 gives a size of 2+(int)7.75 = 9.
		mValueStrength = 0.125f;
		updatePanel();
	}

	@Override
	public void updatePanel() { // パネルを精製し直し
		mView.eraseColor(FilterHelper.ColorBG);

		{ 	mHelper.drawSlider( mView, mAct.getString(R.string.filter_size), String.valueOf(2+(int)(mValueStrength*62)),
				mValueStrength*100, 0*mToolUnit, 0*mToolUnit);
		}
		mHelper.drawButton( mView, mAct.getString(R.string.ui_cancel), 0*mToolUnit, 1*mToolUnit, mDownCancel);
		mHelper.drawButton( mView, mAct.getString(R.string.ui_ok),     4*mToolUnit, 1*mToolUnit, mDownOk);

	}
	@Override
	public void onDown(int ix, int iy) {
		if ( mRectOk.contains(ix, iy) )     mDownOk = true;
		if ( mRectCancel.contains(ix, iy) ) mDownCancel = true;
		if ( mRectStrength.contains(ix, iy) ) {
			mDownStrength = true;
			ix -= mRectStrength.left;
			// The left edge maps to 0 and the right edge to nearly 1; forceStrength clamps drag
			// values that fall beyond the track.
			mValueStrength = (float)(ix) / mRectStrength.width();
			forceStrength();
		}
		updatePanel();
	}

	@Override
	public void onMove(int ix, int iy) {
		if ( mDownStrength ) {
			ix -= mRectStrength.left;
			mValueStrength = (float)(ix) / mRectStrength.width();
			forceStrength();
		}
		updatePanel();
	}

	@Override
	public void onUp(int ix, int iy) {
		if (mDownOk) {
			if ( mRectOk.contains(ix, iy) ) mOnOk = true;
			mDownOk = false;
		}
		if (mDownCancel) {
			if ( mRectCancel.contains(ix, iy) ) mOnCancel = true;
			mDownCancel = false;
		}
		mDownStrength = false;
		updatePanel();
	}
}
