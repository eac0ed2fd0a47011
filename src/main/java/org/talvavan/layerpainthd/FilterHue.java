/*
 * Builds a four-row panel with hue, saturation and brightness sliders over Cancel and OK buttons,
 * redrawn into mView after each change. Each slider keeps its own press flag and a 0..1 fraction.
 * A press picks the slider under the finger, moves update every slider still pressed, and a
 * release clears all three flags. OK or Cancel is set only when the release lands in the same
 * button that was pressed. The getters scale the fractions to hue 0..360 and to saturation and
 * brightness 0..200.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class FilterHue extends FilterBase {

	private Rect  mRectHue	   = null;
	private boolean mDownHue = false;
	private float mValueHue  = 0;

	private Rect  mRectSat	  = null;
	private boolean mDownSat = false;
	private float mValueSat  = 0;

	private Rect  mRectBright		 = null;
	private boolean mDownBright = false;
	private float mValueBright  = 0;

	public FilterHue(int fToolUnit, MainActivity app) {
		super(fToolUnit, app);

		int a = FilterHelper.BM;
		mRectOk		  = new Rect(4*mToolUnit, 3*mToolUnit,
				8*mToolUnit, 4*mToolUnit);
		mRectCancel   = new Rect(0*mToolUnit, 3*mToolUnit,
				4*mToolUnit, 4*mToolUnit);
		// The slider tracks sit one unit apart in rows 0..2, inset by BM to match the bar drawn by
		// FilterHelper.drawSlider.
		mRectHue	  = new Rect(a+2*mToolUnit, a+0*mToolUnit,
				-a+7*mToolUnit, -a+1*mToolUnit);
		mRectSat      = new Rect(a+2*mToolUnit, a+1*mToolUnit,
				-a+7*mToolUnit, -a+2*mToolUnit);
		mRectBright   = new Rect(a+2*mToolUnit, a+2*mToolUnit,
				-a+7*mToolUnit, -a+3*mToolUnit);
		mView = Bitmap.createBitmap(8*mToolUnit, 4*mToolUnit, Bitmap.Config.ARGB_8888);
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
		return (int) (mValueHue*360);
	}

	private void forceSat() {
		if ( mValueSat < 0 ) {
			mValueSat = 0;
		}
		if ( mValueSat > 1 ) {
			mValueSat = 1;
		}
	}

	public int getSat() {
		// Truncates; a fraction of 0.5 gives 100, the start value that initValue sets.
		return (int) (mValueSat*200);
	}

	private void forceBright() {
		if ( mValueBright < 0 ) {
			mValueBright = 0;
		}
		if ( mValueBright > 1 ) {
			mValueBright = 1;
		}
	}

	public int getBright() {
		return (int) (mValueBright*200);
	}
	

	@Override
	public boolean valueChanging() {
		// True while any slider is being dragged.
		return mDownHue || mDownSat || mDownBright;
	}

	@Override
	public void initValue() { // パネルが新たに開いた時に、初期化
		mValueHue = 0;
		// Saturation and brightness start mid-track, which reads as 100 on both sliders, while hue
		// starts at 0.
		mValueSat = 0.5f;
		mValueBright = 0.5f;
		updatePanel();
	}

	@Override
	public void updatePanel() { // パネルを精製し直し
		mView.eraseColor(FilterHelper.ColorBG);

		{ 	mHelper.drawSlider( mView, mAct.getString(R.string.filter_hue), String.valueOf((int)(mValueHue*360)),
				mValueHue*100, 0*mToolUnit, 0*mToolUnit);
		}
		{ 	mHelper.drawSlider( mView, mAct.getString(R.string.filter_sat), String.valueOf((int)(mValueSat*200)),
				mValueSat*100, 0*mToolUnit, 1*mToolUnit);
		}
		{ 	mHelper.drawSlider( mView, mAct.getString(R.string.filter_bright), String.valueOf((int)(mValueBright*200)),
				mValueBright*100, 0*mToolUnit, 2*mToolUnit);
		}
		mHelper.drawButton( mView, mAct.getString(R.string.ui_cancel), 0*mToolUnit, 3*mToolUnit, mDownCancel);
		mHelper.drawButton( mView, mAct.getString(R.string.ui_ok),     4*mToolUnit, 3*mToolUnit, mDownOk);

	}
	@Override
	public void onDown(int ix, int iy) {
		if ( mRectOk.contains(ix, iy) )        mDownOk = true;
		if ( mRectCancel.contains(ix, iy) )    mDownCancel = true;
		if ( mRectHue.contains(ix, iy) ) {
			mDownHue = true;
			// The offset within the track is divided by the track width. With mToolUnit 100 the
			// track spans x 202..698, so x 326 gives 0.25 and a hue of 90.
			int ix2 = ix - mRectHue.left;
			mValueHue = (float)(ix2) / mRectHue.width();
			forceHue();
		}
		if ( mRectSat.contains(ix, iy) ) {
			mDownSat = true;
			int ix2 = ix - mRectSat.left;
			mValueSat = (float)(ix2) / mRectSat.width();
			forceSat();
		}
		if ( mRectBright.contains(ix, iy) ) {
			mDownBright = true;
			int ix2 = ix - mRectBright.left;
			mValueBright = (float)(ix2) / mRectBright.width();
			forceBright();
		}
		updatePanel();
	}

	@Override
	public void onMove(int ix, int iy) {
		// Drags keep updating after the finger leaves the row, since only the flag set in onDown
		// is checked; the force methods hold the fraction in 0..1.
		if ( mDownHue ) {
			int ix2 = ix - mRectHue.left;
			mValueHue = (float)(ix2) / mRectHue.width();
			forceHue();
		}
		if ( mDownSat ) {
			int ix2 = ix - mRectSat.left;
			mValueSat = (float)(ix2) / mRectSat.width();
			forceSat();
		}
		if ( mDownBright ) {
			int ix2 = ix - mRectBright.left;
			mValueBright = (float)(ix2) / mRectBright.width();
			forceBright();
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
		// A release always ends every slider drag, wherever it lands.
		mDownHue = false;
		mDownSat = false;
		mDownBright = false;
		updatePanel();
	}
}
