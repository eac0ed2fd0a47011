/*
 * Column of three square buttons (zoom in, zoom out and rotate) stacked in a bitmap one tool unit
 * wide and three high. Zoom taps build up a pending factor in mTouchZoom instead of zooming at
 * once. zoomChanging(), polled from outside, applies that factor once FIX_TIME milliseconds pass
 * with no new tap and the navigator is not held. The rotate button only toggles mRotChanging,
 * which endRot clears.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class PanelNavi2 {

	MainActivity mAct = null;
	private Bitmap mView = null;
	private int mToolUnit = 10;
	private Bitmap mZoomIn = null;
	private Bitmap mZoomOut = null;
	private Bitmap mRot = null;

	private long mDownTime = 0;
	private float mTouchZoom = 1.0f;
	private boolean mZoomChanging = false;
	private boolean mRotChanging = false;

	/**
	 * Milliseconds after the last tap during which further zoom taps add up into one change.
	 */
	public static final long FIX_TIME = 500;

	public PanelNavi2(int toolUnit, MainActivity act) {
		mToolUnit = toolUnit;
		mAct = act;

		mZoomIn = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
		AppMisc.highQualityStretch(mAct, R.drawable.view_zoomin, mZoomIn);
		mZoomOut = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
		AppMisc.highQualityStretch(mAct, R.drawable.view_zoomout, mZoomOut);
		mRot = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
		AppMisc.highQualityStretch(mAct, R.drawable.view_rot, mRot);

		mView = Bitmap.createBitmap(mToolUnit, mToolUnit * 3, Bitmap.Config.ARGB_8888);
		updatePanel();
	}

	public Bitmap view() { return mView; }
	public int width() { return mView.getWidth(); }
	public int height() { return mView.getHeight(); }

	public float touchZoom() { return mTouchZoom; }

	public void updatePanel() {
		mView.eraseColor(UITablet.PanelBG);

		Canvas c = new Canvas(mView);
		int x = 0;
		int y = 0;

		Paint paint = new Paint();
		paint.setColor(UITablet.OpBG);

		// Each cell gets a background inset by one pixel, then its icon drawn at the cell's
		// top-left corner.
		Rect r = new Rect(1, y + 1, x + mToolUnit - 1, y + mToolUnit - 1); c.drawRect(r, paint);
		c.drawBitmap(mZoomIn, x + 0, y + 0, null);
		y += mToolUnit;
		r = new Rect(1, y + 1, x + mToolUnit - 1, y + mToolUnit - 1); c.drawRect(r, paint);
		c.drawBitmap(mZoomOut, x + 0, y + 0, null);
		y += mToolUnit;
		r = new Rect(1, y + 1, x + mToolUnit - 1, y + mToolUnit - 1); c.drawRect(r, paint);
		c.drawBitmap(mRot, x + 0, y + 0, null);
	}

	public boolean zoomChanging() {
		if (mZoomChanging) {
			if(System.currentTimeMillis() - mDownTime <= FIX_TIME) {
				return true;
			}
			else {
				MainView view = mAct.mView;
				// While the navigator is being dragged, the pending zoom is kept and the method
				// keeps reporting a change in progress.
				if (view.UI().panelNavi().touching()) return true;
				// Applies the built-up factor once, then resets it to 1 so the next burst of taps
				// starts fresh.
				view.viewZoomMul(mTouchZoom);
				mTouchZoom = 1.0f;
				view.updateTitle();
				view.UI().panelNavi().updatePanel();
				mZoomChanging = false;
			}
		}
		return false;
	}

	public boolean rotChanging() {
		return mRotChanging;
	}

	public void endRot() {
		mRotChanging = false;
	}

	public void updateTime() {
		mDownTime = System.currentTimeMillis();
	}

	public void onDown(int ix, int iy) {
		// A tap after a pause starts a new burst: the factor resets and the navigator cache is
		// refreshed for the current view.
		if(System.currentTimeMillis() - mDownTime > FIX_TIME) {
			mTouchZoom = 1.0f;
			mAct.mView.UI().panelNavi().updateViewCache();
		}
		// Button index from the touch row; rows past 2 match no button but still refresh the tap
		// time and title.
		int idx = iy / mToolUnit;

		// Factors compound; for example, two zoom-in taps within FIX_TIME give 1.25*1.25 = 1.5625.
		if (idx == 0) mTouchZoom *= 1.25f;
		if (idx == 1) mTouchZoom /= 1.25f;

		updateTime();
		mAct.mView.updateTitle();

		if (idx == 0) mZoomChanging = true;
		if (idx == 1) mZoomChanging = true;
		if (idx == 2) {
			mRotChanging = !mRotChanging;
			mAct.mView.UI().updateRotUI();
			mAct.mView.MT().clear();
		}
	}

	/**
	 * Releases all four bitmaps, so the panel must not be drawn or updated afterwards.
	 */
	public void recycle() {
		mView.recycle();
		mZoomIn.recycle();
		mZoomOut.recycle();
		mRot.recycle();
	}
}
