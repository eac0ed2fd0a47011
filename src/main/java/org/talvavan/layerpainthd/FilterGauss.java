/*
 * Builds a two-row panel with one strength slider above Cancel and OK buttons, redrawn into the
 * bitmap mView after every state change. Touch events arrive as onDown, onMove and onUp. A press
 * inside the slider track starts a drag, moves update a 0..1 fraction, and the release ends it. A
 * button counts only if it is both pressed and released inside it, which sets mOnOk or mOnCancel.
 * getStrength turns the fraction into a blur strength from 1 to 16.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class FilterGauss extends FilterBase {

	private Rect  mRectStrength	= null;
	private boolean mDownStrength = false;
	/**
	 * Slider position as a fraction of the track, kept in 0..1 by forceStrength.
	 */
	private float mValueStrength = 0;

	public FilterGauss(int fToolUnit, MainActivity app) {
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

	public float getStrength() {
		// Maps 0..1 linearly to 1..16; for example a fraction of 0.5 gives 8.5, while the panel
		// label truncates and shows 8.
		return 1 + mValueStrength*15;
	}

	@Override
	public boolean valueChanging() {
		return mDownStrength;
	}

	@Override
	public void initValue() { // パネルが新たに開いた時に、初期化
		mValueStrength = 0;
		updatePanel();
	}

	@Override
	public void updatePanel() { // パネルを精製し直し
		// The bar fill percent starts at 2, so at fraction 0 a sliver of bar still shows; a
		// fraction of 0.5 gives 51.
		mView.eraseColor(FilterHelper.ColorBG);

		{	float per = 2+mValueStrength*98;
			mHelper.drawSlider( mView, mAct.getString(R.string.filter_strength), String.valueOf((int)(mValueStrength*15)+1),
					per, 0*mToolUnit, 0*mToolUnit);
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
			mValueStrength = (float)(ix) / mRectStrength.width();
			forceStrength();
		}
		updatePanel();
	}

	@Override
	public void onMove(int ix, int iy) {
		if ( mDownStrength ) {
			ix -= mRectStrength.left;
			// Uses the rect's left even when the finger has left the track, and forceStrength then
			// pins the fraction. With mToolUnit 100 the track spans x 202..698, so x 800 gives
			// about 1.2, clamped to 1.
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
