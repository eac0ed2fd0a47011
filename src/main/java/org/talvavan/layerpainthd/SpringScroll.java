/*
 * Vertical scroll offset for a list of equal-height items, with drag, resistance past the ends and
 * a decaying fling. mOfsY is zero at the top and goes negative as the list moves up; forceOfs
 * keeps it within -(listHeight - mHeight)..0. Touch events feed onDown, onMove and onUp, while a
 * caller's timer runs onTimer until it returns false.
 */
package org.talvavan.layerpainthd;

import java.util.ArrayList;

public class SpringScroll {

	private int mWidth = 10;
	private int mHeight = 10;
	private int mLastY = 0;
	private boolean mTouching = false;
	private long mTouchTime = 0;
	private int mItemNum = 1;
	private int mItemHeight = 10;
	private float mOfsY = 0;
	private float mVelocity = 0;
	private float mViscosity = 1;	// 粘着

	private ArrayList<Float> mVelocityList = new ArrayList<Float>();

	public SpringScroll() { }


	/////////////////////////////////////////////////////////
	// 外部からの命令
	//
	public void setItemSize(int itemHeight, int itemNum) {
		mItemHeight = itemHeight;
		mItemNum = itemNum;
	}

	public void onResize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int ofsy() { return (int)mOfsY; }


	public void init() {
		mOfsY = 0;
		mVelocity = 0;
	}

	public boolean autoScrolling() {
		return (Math.abs(mVelocity) > 0.1);
	}

	public void updateVelocity(int curY, int lastY) {
		float v = (curY - lastY) * 1.0f;
		mVelocityList.add(v);
		if (mVelocityList.size() > 3) mVelocityList.remove(0);

		// Takes the largest-magnitude of the last three move deltas (for example 5, -2, 8 gives
		// 8), so a slow final step does not cancel the fling.
		mVelocity = mVelocityList.get(0);
		for (int i = 1; i < mVelocityList.size(); i++) {
			float a = mVelocityList.get(i);
			if (Math.abs(a) > Math.abs(mVelocity)) {
				mVelocity = a;
			}
		}
	}

	public void forceOfs() {

		if (!canScroll()) {
			mOfsY = 0;
		}
		else {
			if (mOfsY > 0) mOfsY = 0;

			int dif = listHeight() - mHeight;
			if (mOfsY < -dif) mOfsY = -dif;
		}
	}

	public int outOfScroll() {
		if (mOfsY > 0) return -1;

		// Returns -1 above the top and 1 past the bottom. dif is clamped at zero, so a list
		// shorter than the view counts as past the bottom whenever it is moved up.
		int dif = Math.max(0, listHeight() - mHeight);
		return (mOfsY < -dif ? 1 : 0);
	}

	public boolean canScroll() {
		return (listHeight() > mHeight);
	}

	public float scrollPosRatio() {
		return -mOfsY / listHeight();
	}

	public float scrollAreaRatio() {
		return (float)mHeight / listHeight();
	}

	public int listHeight() {
		return mItemHeight * mItemNum;
	}

	public void clearVelocity() {
		mVelocity = 0;
	}

	public void onDown(int x, int y) {
		if (y >= 0 && y <= mHeight) {
			mVelocity = 0;
			mVelocityList.clear();
			mLastY = y;
			mTouching = true;
			mTouchTime = System.currentTimeMillis();
		}
	}

	public void onMove(int x, int y, boolean insideList) {
		updateVelocity(y, mLastY);

		if (insideList) {
			if (!mTouching) {
				mVelocity = 0;
			}
			else {
				if (outOfScroll() != 0) {
					// Resistance compounds on each move while out of range: 0.8, then 0.64, and so
					// on.
					mViscosity *= 0.8f;	// 粘着（引っかかり）処理
				}

				int dify = y - mLastY;

				if (mViscosity != 1.0f) {
					// 移動量制限
					int ms = mItemHeight / 10;	// 一回に移動できる範囲外の最大量
					// For example, item height 60 limits each step to 6 px, which at viscosity
					// 0.64 moves the list 3.84 px.
					if (dify > ms) dify = ms;
					if (dify < -ms) dify = -ms;
				}

				mOfsY += dify * mViscosity;

				// はみ出た状態から戻る方向へ動いたら即座に範囲内へ復帰
				if (mViscosity < 1) {
					int os = outOfScroll();
					if (os == -1 && dify < 0) { forceOfs(); mViscosity = 1; }
					if (os == 1 && dify > 0) { forceOfs(); mViscosity = 1; }
				}
			}
		}
		mLastY = y;
	}

	public void onUp(int x, int y) {
		// A release outside the panel width, or after a touch that began outside the list, gives
		// no fling.
		if (x < 0) mVelocity = 0;
		if (x >= mWidth) mVelocity = 0;
		if (!mTouching) mVelocity = 0;

		if (System.currentTimeMillis() - mTouchTime < 100) mVelocity = 0;	// 短いタッチでは慣性なし

		forceOfs();
		mViscosity = 1;	// 粘着復帰
		mTouching = false;
	}

	public boolean onTimer() {
		if (!mTouching && canScroll() && autoScrolling()) {
			// Velocity decays 10% per tick, so a fling of 10 px stops after 44 ticks, once it
			// falls to 0.1 or below.
			mVelocity *= 0.9;
			mOfsY += mVelocity;
			forceOfs();
			return true;
		}
		return false;
	}

}
