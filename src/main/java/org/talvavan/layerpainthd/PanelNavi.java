/*
 * Navigator panel: MainActivity.nNaviPaint draws into the panel bitmap, and the class also keeps a
 * view-cache bitmap and the image point (mImgX, mImgY) picked by touch. A drag starts with onDown,
 * which refreshes the cache and records the touched image point. onMove keeps updating that point,
 * and onUp makes it the view center and repaints the main view. onMove and onUp do nothing unless
 * onDown has set mTouching.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;

public class PanelNavi {

	MainActivity mAct = null;
	private Bitmap mView = null;
	private int mToolUnit = 10;

	private boolean mTouching = false;
	private Bitmap mViewCache = null;
	private float mViewCacheZ = 1.0f;	// zoom of cached bitmap
	private float mViewCacheZMul = 1.0f;	// current view zoom relative to cached zoom

	public float mImgX = 0;	// image position corresponds view center
	public float mImgY = 0;

	public PanelNavi(int toolUnit, MainActivity act) {
		mToolUnit = toolUnit;
		mAct = act;
		resizeUI();
	}

	public Bitmap view() { return mView; }
	public int width() { return mView.getWidth(); }
	public int height() { return mView.getHeight(); }

	public boolean touching() { return mTouching; }
	public Bitmap viewCache() { return mViewCache; }

	public float viewCacheZ() { return mViewCacheZ; }
	public float viewCacheZMul() { return mViewCacheZMul; }

	public int widthUnit() { return mAct.mView.UI().mWideLayerPanel ? 6 : 4; }

	public void resizeUI() {
		if (mView != null) {
			mView.recycle();
			mView = null;
		}
		// Size is toolUnit*widthUnit by toolUnit*4; for example, toolUnit 48 with the wide layer
		// panel gives 288x192. The old bitmap is recycled first so two panels are never held at
		// once.
		mView = Bitmap.createBitmap(mToolUnit * widthUnit(), mToolUnit * 4, Bitmap.Config.ARGB_8888);
		mView.eraseColor(UITablet.PanelBG);
	}

	public void updatePanel() {
		MainActivity.nNaviResize(width(), height());
		MainActivity.nNaviPaint(mView);
	}

	public void updateViewCache(int ix, int iy) {
		if (mViewCache != null) {
			mViewCache.recycle();
		}

		// s holds the cache width, the cache height and the zoom the cache was rendered at.
		float s[] = MainActivity.nGetViewCacheSize(768, 768);
		mViewCache = Bitmap.createBitmap((int)s[0], (int)s[1], Bitmap.Config.ARGB_8888);
		MainActivity.nGetViewCache(mViewCache);
		mViewCacheZ = s[2];
		// Factor that scales the cache to the current zoom; for example, view zoom 2.0 over cache
		// zoom 0.5 gives 4.0.
		mViewCacheZMul = MainActivity.nViewZoom() / s[2];

		float p[] = MainActivity.nNaviClientToImage(ix, iy);
		mImgX = p[0];
		mImgY = p[1];
	}

	public void updateViewCache() {
		updateViewCache(0, 0);

		// Replaces the point computed for (0,0) with the image point under the main view's center,
		// halving the coordinates when the main view runs at half resolution.
		int cx = mAct.mView.mWidth / 2;
		int cy = mAct.mView.mHeight / 2;
		if (mAct.mView.mHalfResolution) { cx /= 2; cy /= 2; }
		float p[] = MainActivity.nClientToImage(cx, cy);
		mImgX = p[0];
		mImgY = p[1];
	}

	public void onDown(int ix, int iy) {
		mTouching = true;
		updateViewCache(ix, iy);
	}

	public void onMove(int ix, int iy) {
		if (mTouching) {
			float p[] = MainActivity.nNaviClientToImage(ix, iy);
			mImgX = p[0];
			mImgY = p[1];
		}
	}

	public void onUp(int ix, int iy) {
		if (mTouching) {
			// The center is set before repainting so that paintAndInvalidate and updateTitle see
			// the new position.
			MainActivity.nSetViewCenter(mImgX, mImgY);
			mAct.mView.paintAndInvalidate();
			mAct.mView.updateTitle();
			mTouching = false;
		}
	}

	public void recycle() {
		mView.recycle();
	}
}
