/*
 * Tracks fingers across touch events and sorts a two-finger gesture into a pan (MT_MOVE) or a
 * pinch (MT_PINCH), exposing the pan delta and an accumulated zoom factor. The caller reports each
 * pointer going down with onDown, each lift with onUp and each move with onMove(event, halfReso);
 * the touch count kept by onDown and onUp picks onMove's branch. A gesture starts undecided and is
 * settled by midpoint travel, by a change in finger spacing or by five direction votes; once it is
 * a pan it stays one until the last finger lifts or clear() runs.
 */
package org.talvavan.layerpainthd;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;

public class MyMultitouch {

	public static final int MT_UNKNOWN = 0;
	public static final int MT_MOVE = 1; // ムーブ(画面移動)
	public static final int MT_PINCH = 2; // ピンチ
	
	private int mMultiTouchMode = MT_UNKNOWN;
	private int mLastMultiTouchMode = MT_MOVE;
	
	private int mDpi = 10;
	/**
	 * Pixels the midpoint must travel to count as a pan; half of it, integer-divided, is the
	 * spacing change that counts as a pinch.
	 */
	private int mMoveThreshold = 10;
	private int mTouchNum = 0;
	/**
	 * Set once two touches are down and held until the count returns to zero, so it stays true
	 * after dropping back to one finger.
	 */
	private boolean mThroughMultitouch = false;
	
	private float mLastPinchDistance = 0;
	private boolean mFirstMultiTouch = true; 
	private float mFirstDistance = 0;
	
	/**
	 * Smoothed recent positions of pointers 0 and 1, at most two entries each; mDotBuf holds one
	 * vote per step, 0 for fingers moving the same way and 1 for opposite ways.
	 */
	private ArrayList<PointF> mDir1 = null;
	private ArrayList<PointF> mDir2 = null;
	private ArrayList<Integer> mDotBuf = null;
	
	public float mMx = 0, mMy = 0;
	/**
	 * mMul is the spacing ratio of the latest move; mMulSum is the running product of those
	 * ratios.
	 */
	private float mMul = 1;
	private float mMulSum = 1;

	private float mLastX = 0;
	private float mLastY = 0;
	public float mMoveDifX = 0;
	public float mMoveDifY = 0;

	public MyMultitouch(int dpi){
		mDpi = dpi;
		// Half a centimetre in pixels plus one, so never zero; at 320 dpi, 320*0.5/2.54 = 62.99
		// truncates to 62, giving 63.
		mMoveThreshold = (int)(mDpi * 0.5 / 2.54f) + 1;
		
		mDir1 = new ArrayList<PointF>();
		mDir2 = new ArrayList<PointF>();
		mDotBuf = new ArrayList<Integer>();
	}
	
	public boolean onMove(){
		return (mMultiTouchMode == MT_UNKNOWN || mMultiTouchMode == MT_MOVE);
	}

	public boolean onPinch(){
		return (mMultiTouchMode == MT_PINCH);
	}
	
	public int lastMode(){
		return mLastMultiTouchMode;
	}
	
	public boolean singleTouch(){
		return (mTouchNum == 1);
	}
	
	public boolean multiTouch(){
		return (mTouchNum >= 2);
	}
	
	public boolean twoFinger(){
		return (mTouchNum == 2);
	}
	
	public int touchNum(){
		return mTouchNum;
	}
	
	public boolean throughMultitouch(){
		return mThroughMultitouch;
	}
	
	/**
	 * Leaves mThroughMultitouch, the direction history and the votes untouched.
	 */
	public void clear() {
		mTouchNum = 0;
		mMultiTouchMode = MT_UNKNOWN;
		mFirstMultiTouch = true;
		mMul = 1;
		mMulSum = 1;

		mMoveDifX = 0;
		mMoveDifY = 0;
	}
	
	public boolean fingerOnly(MotionEvent event) {
		// 指だけなのか判定
		boolean fingerOnly = true;
	 	for(int a=0; a<event.getPointerCount(); a++){
	 		if(event.getToolType(a) != MotionEvent.TOOL_TYPE_FINGER) fingerOnly = false;
	 	}
	 	return fingerOnly;
	}
	
	public void onDown(MotionEvent event, boolean halfReso) {

		mTouchNum++;
		
		// Only the second finger seeds the pan origin and resets the pinch ratio; a third does
		// not.
		if (twoFinger()){
			// 全指の平均位置にする
			mLastX = aveX(event, halfReso);
			mLastY = aveY(event, halfReso);
		
			mMul = 1;
			mLastPinchDistance = 0;
		}
		if( mTouchNum >= 2 ) mThroughMultitouch = true;
		
		mDir1.clear();
		mDir2.clear();
	}
	
	public void onUp(boolean lastRelease) {
		if (lastRelease) { 
			mLastMultiTouchMode = MT_MOVE;
			mMulSum = 1;
			mFirstMultiTouch = true;
			mMultiTouchMode = MT_UNKNOWN;
			
			mDotBuf.clear();
		}
		
		// Checked before the decrement: leaving two fingers clears the pinch baseline so the next
		// pinch measures from its own first frame.
		if (mTouchNum == 2) {
			mLastPinchDistance = 0;
		}
		
		mTouchNum--;
		if( mTouchNum < 0 ) mTouchNum = 0;

		if( lastRelease ) {
			mTouchNum = 0;
			mMoveDifX = 0;
			mMoveDifY = 0;
		}
		if( mTouchNum == 0 ) mThroughMultitouch = false;
	}
	
	public void initMulSum() {
		mMulSum = 1;
	}
	public float mulSum() {
		return mMulSum;
	}
	
	/**
	 * Positive means the fingers moved roughly the same way, negative opposite, zero perpendicular
	 * or still.
	 */
	static private float fingerWay(ArrayList<PointF> dir1, ArrayList<PointF> dir2, int i) {
		float ax = dir1.get(i+1).x - dir1.get(i).x;
		float ay = dir1.get(i+1).y - dir1.get(i).y;
		float bx = dir2.get(i+1).x - dir2.get(i).x;
		float by = dir2.get(i+1).y - dir2.get(i).y;
		float dot = ax*bx + ay*by;
		Log.d("dot", String.valueOf(dot));
		return( dot );
	}

	private void pushDir(float px1, float py1, float px2, float py2) {
		// Each new position is averaged with the oldest kept one to smooth the path, then the
		// lists are trimmed to two entries.
		float baseLen = 2;
		if( mDir1.size() > 0 ) {
			px1 = (mDir1.get(0).x + px1) / baseLen;
			py1 = (mDir1.get(0).y + py1) / baseLen;
		}
		if( mDir2.size() > 0 ) {
			px2 = (mDir2.get(0).x + px2) / baseLen;
			py2 = (mDir2.get(0).y + py2) / baseLen;
		}	
		mDir1.add(new PointF(px1, py1));
		mDir2.add(new PointF(px2, py2));
		if( mDir1.size() > baseLen ) {
			// 一番古いのを消す
			mDir1.remove(0);
		}
		if( mDir2.size() > baseLen ) {
			// 一番古いのを消す
			mDir2.remove(0);
		}
		// A zero dot product casts no vote and votes are not trimmed during a gesture, so the
		// first kind to reach five decides; if both pass four on one step, pinch wins by being
		// checked last.
		if( mDir1.size() == baseLen  &&
			mDir2.size() == baseLen ) {
			float dot = fingerWay(mDir1, mDir2, 0);
			if( dot > 0 ) mDotBuf.add(0);
			if( dot < 0 ) mDotBuf.add(1);
			
			int num0 = 0, num1 = 0;
			for(int i=0; i< mDotBuf.size(); i++) {
				if( mDotBuf.get(i) == 0 ) num0++; 
				if( mDotBuf.get(i) == 1 ) num1++; 
			}
			if( num0 > 4 ) {
				mMultiTouchMode = MT_MOVE;
				mLastMultiTouchMode = MT_MOVE;
			}
			if( num1 > 4 ) {
				// As in onMove, scale gathered before pinch is recognised is discarded.
				if( mMultiTouchMode != MT_PINCH ) mMulSum = 1;
				mMultiTouchMode = MT_PINCH;
				mLastMultiTouchMode = MT_PINCH;
			}
		}
	}

	/**
	 * MotionEvent always carries at least one pointer, so the division is never by zero.
	 */
	private float aveX(MotionEvent event, boolean halfReso) {
		int pointerCount = event.getPointerCount();
		float mx = 0;
		for(int a=0; a<pointerCount; a++){
			float ix = event.getX(a);
			if( halfReso ) ix /= 2;
			mx += ix;
		}
		mx = mx / pointerCount;
		return( mx );
	}
	
	private float aveY(MotionEvent event, boolean halfReso) {
		int pointerCount = event.getPointerCount();
		float my = 0;
		for(int a=0; a<pointerCount; a++){
			float iy = event.getY(a);
			if( halfReso ) iy /= 2;
			my += iy;
		}
		my = my / pointerCount;
		return( my );
	}
	
	public int onMove(MotionEvent event, boolean halfReso) {
		if (singleTouch()) return(MT_MOVE);
	 	if (event.getPointerCount() <= 1) return(MT_MOVE);
	 	
	 	// With three or more touches no pan delta is produced.
	 	if (twoFinger()){
	 		mMoveDifX = aveX(event, halfReso) - mLastX;
	 		mMoveDifY = aveY(event, halfReso) - mLastY;

			mLastX = aveX(event, halfReso);
			mLastY = aveY(event, halfReso);
		}
		else {
			mMoveDifX = 0;
			mMoveDifY = 0;
		}
	 		
	 	if (mMultiTouchMode == MT_MOVE) return(MT_MOVE);
	 	
		// Spacing and midpoint use raw coordinates, unaffected by halfReso.
		float px1 = event.getX(0);
		float py1 = event.getY(0);
		float px2 = event.getX(1);
		float py2 = event.getY(1);
		float difx = px1 - px2;
		float dify = py1 - py2;
		float dis = difx*difx + dify*dify;
		if (dis != 0) dis = (float) Math.sqrt(dis);
		if (mLastPinchDistance == 0) {
			mLastPinchDistance = dis;
		}
		// Until pinch is recognised the baseline stays at the seed, so a seed of 200 and spacing
		// of 220 give mMul 1.1 on every such frame.
		mMul = dis / mLastPinchDistance; 
		mMulSum *= mMul;

		float mx = (px1 + px2) / 2;
		float my = (py1 + py2) / 2;
	
		if (mFirstMultiTouch) {
			mMx = mx;
			mMy = my;
	 		mFirstMultiTouch = false;
	 		mFirstDistance = dis;
		}
		
		// Midpoint travel of at least mMoveThreshold from the start settles the gesture as a pan
		// before any spacing check.
		if (mMultiTouchMode == MT_UNKNOWN) {
			pushDir(px1, py1, px2, py2); // 両指の座標をプッシュ

			float moveDis = (mMx - mx)*(mMx - mx) + (mMy - my)*(mMy - my);
			if (moveDis != 0) moveDis = (float) Math.sqrt(moveDis);
			
			if (moveDis >= mMoveThreshold ) {
				mMultiTouchMode = MT_MOVE;
				return(MT_MOVE);
			}
		}
		// With a threshold of 63, a spacing change of 63/2 = 31 pixels from the start switches to
		// pinch.
		float dif = Math.abs(dis - mFirstDistance);
		if (dif >= (mMoveThreshold / 2)) {
	 		if (mMultiTouchMode != MT_PINCH) {
		 		mMulSum = 1;
	 		}
	 		mMultiTouchMode = MT_PINCH;
	 		mLastMultiTouchMode = MT_PINCH;
		}

 		// In pinch mode the baseline follows each frame, making mMul a frame-to-frame ratio.
 		if (mMultiTouchMode == MT_PINCH) {
 			mLastPinchDistance = dis;
			return(MT_PINCH); 
		}
		
		return(MT_MOVE);
	}
	
	
}
