/*
 * Keeps a foreground and a background color and lets the user pick the foreground on a hue ring
 * drawn around a square saturation/value gradient. resize must run first, because it creates both
 * bitmaps that the drawing, color and touch methods read. updateHue renders the ring once, and
 * updateSV rebuilds the square whenever the hue angle changes. A touch passes through onDown,
 * onMove and onUp: the angle or the square position changes, the foreground is read back from a
 * gradient pixel, and applyForeBG sends both colors to MainActivity.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

public class ColorWheel {
	private int mToolUnit = 10;
	private int mWidth = 10;
	private int mHeight = 10;

	private boolean mTouching = false;
	private int mForeColor = 0xff000000;
	private int mBGColor = 0xffffffff;
	/**
	 * Hue angle in radians: atan2 gives (-π, π] and setColor gives [0, 2π). The fields ending in 2
	 * hold the background color's angle and marker so that swapColor can restore them.
	 */
	private double mWheelRad = 0.0;
	/**
	 * Marker position in mColorGrad pixel coordinates; after a drag, the pixel there is the
	 * foreground color.
	 */
	private int mWheelX = 0;
	private int mWheelY = 0;
	private double mWheelRad2 = 0.0;
	private int mWheelX2 = 0;
	private int mWheelY2 = 0;
	/**
	 * Ring thickness in pixels, which resize sets to 65% of the tool unit.
	 */
	private int mWheelH = 10;
	private boolean mHueChanging = false;
	private boolean mSVChanging = false;
	private Bitmap mColorWheel = null;
	private Bitmap mColorGrad = null;

	private int width() {
		return mWidth;
	}

	private int height() {
		return mHeight;
	}

	/**
	 * True from the start of a drag on the ring or the square until onUp.
	 */
	public boolean hsvChanging() {
		return mHueChanging|mSVChanging;
	}


	/**
	 * Mixes the channels with alpha weighting destcolor, so 0 yields srcColor and 255 yields
	 * destcolor, and the result is opaque. Example: dest 0xffff0000, src white, alpha 128 gives
	 * r=(255*127+255*128)/255=255 and g=b=255*127/255=127, so 0xffff7f7f. Each channel stays
	 * within 0..255, so adding the shifted parts never carries into the next channel.
	 */
	public static int blend(int destcolor, int srcColor, int alpha){
		int dr, dg, db, sr, sg, sb;
		dr=(destcolor >> 16)&0xff;
		dg=(destcolor >> 8)&0xff;
		db=(destcolor >> 0)&0xff;
		sr=(srcColor >> 16)&0xff;
		sg=(srcColor >> 8)&0xff;
		sb=(srcColor >> 0)&0xff;
		int r=(sr*(255-alpha)+dr*alpha)/255;
		int g=(sg*(255-alpha)+dg*alpha)/255;
		int b=(sb*(255-alpha)+db*alpha)/255;
		return 0xff000000+(r<<16)+(g << 8)+b;
	}

	public int currentColor() {
		return mForeColor;
	}

	public int currentR() {
		return (mForeColor >> 16) & 0xff;
	}

	public int currentG() { return (mForeColor >> 8) & 0xff; }

	public int currentB() { return (mForeColor >> 0) & 0xff; }

	public int bgColor() {
		return mBGColor;
	}

	public int bgR() {
		return (mBGColor>>16)&0xff;
	}

	public int bgG() {
		return (mBGColor>>8)&0xff;
	}

	public int bgB() {
		return (mBGColor>>0)&0xff;
	}

	/**
	 * When false, color changes stay in this object and are not passed to MainActivity.
	 */
	public boolean mApplyNative = true;

	private void applyForeBG() {
		if (!mApplyNative) return;
		MainActivity.nSetColor(currentR(), currentG(), currentB());
		MainActivity.nSetColorBG(bgR(), bgG(), bgB());
	}

	/**
	 * The hue becomes the ring angle, the square is rebuilt for that hue, and the marker moves to
	 * the point that AppMisc.nearestPos returns. mForeColor keeps the exact color, which can
	 * differ from the gradient pixel under the marker.
	 */
	public void setColor(int color) {
		float[] hsv = new float[]{0,0,0};
		Color.colorToHSV(color, hsv);
		mWheelRad = hsv[0]*2*Math.PI/360;
		// Runs before the lookup below so that the lookup searches the gradient of the new hue.
		updateSV();
		Point p = AppMisc.nearestPos(mColorGrad, color);
		mWheelX = p.x;
		mWheelY = p.y;

		mForeColor = color;

		applyForeBG();
	}

	/**
	 * Each color keeps its own ring angle and marker through the swap, and the square is rebuilt
	 * for the hue that is now in front.
	 */
	public void swapColor() {
		int tmp=mForeColor; mForeColor=mBGColor; mBGColor=tmp;
		applyForeBG();
		double tmpd=mWheelRad; mWheelRad=mWheelRad2; mWheelRad2=tmpd;
		tmp=mWheelX; mWheelX=mWheelX2; mWheelX2=tmp;
		tmp=mWheelY; mWheelY=mWheelY2; mWheelY2=tmp;
		updateSV();
	}

	/**
	 * A negative angle is wrapped first: -π/2 becomes 3π/2, which is 270°.
	 */
	private int currentHue() {
		double rad = mWheelRad;
		if (rad < 0) rad = 2*Math.PI + rad;
		float[] hsv = new float[]{(float)(360*rad/(2*Math.PI)),1,1};
		return Color.HSVToColor(hsv);
	}

	/**
	 * A white disc with a black disc inset by mWheelH leaves a white band of that width,
	 * anti-aliased at both edges.
	 */
	private void updateHue(){
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		mColorWheel.eraseColor(0xff000000);

		Canvas canvas2 = new Canvas(mColorWheel);
		paint.setColor(0xffffffff);
		RectF rect = new RectF(0, 0, height(), height());
		canvas2.drawOval(rect, paint);
		paint.setColor(0xff000000);
		RectF rect1 = new RectF(mWheelH, mWheelH, height()-mWheelH,
				height()-mWheelH);
		canvas2.drawOval(rect1, paint);

		int[] pixels = new int[mColorWheel.getWidth()];
		int mx = mColorWheel.getWidth()/2;
		int my = mColorWheel.getHeight()/2;
		for (int j=0;j<mColorWheel.getHeight();j++){
			mColorWheel.getPixels(pixels,0, mColorWheel.getWidth(),
					0,j, mColorWheel.getWidth(),1);
			for (int i=0;i<mColorWheel.getWidth();i++){
				int sc=pixels[i];
				// Pure black, outside the disc and inside the hole, becomes transparent. sc<<24
				// keeps only the blue byte, which for a gray pixel equals its level.
				if (sc==0xff000000){
					sc=0x00000000;
					pixels[i]=sc;
				} else {
					// the ring's gray level becomes the alpha of the hue color
					double rad=Math.atan2(j-my, i-mx);
					if (rad<0) rad=2*Math.PI+rad;
					float[] f={(float) (360*rad/(2*Math.PI)),1,1};
					int c = Color.HSVToColor(f);
					sc=(sc<<24)|(c&0xffffff);
					pixels[i]=sc;
				}
			}
			mColorWheel.setPixels(pixels,0,mColorWheel.getWidth(),0,
					j,mColorWheel.getWidth(),1);
		}
	}

	/**
	 * x acts as saturation and y as falling value. The top row and both side columns are filled
	 * first, because each lower row is interpolated between the side pixels of that row.
	 */
	private void updateSV(){
		mColorGrad.eraseColor(0xffffffff);
		int hue = currentHue();

		for (int i=0;i<mColorGrad.getWidth();i++){
			// a stays below 255, so the top-right pixel only approaches the hue; with width 100,
			// a=252.
			int a= 255*i/mColorGrad.getWidth();
			int color = blend(hue, 0xffffffff, a);
			mColorGrad.setPixel(i,0,color);
		}
		for (int i=0;i<mColorGrad.getHeight();i++){
			int a= 255*i/mColorGrad.getHeight();
			int color = blend(0xff000000,
					mColorGrad.getPixel(0,0), a);
			mColorGrad.setPixel(0,i,color);
		}
		for (int i=0;i<mColorGrad.getHeight();i++){
			int a= 255*i/mColorGrad.getHeight();
			int color = blend(0xff000000,
					mColorGrad.getPixel(mColorGrad.getWidth()-1,0), a);
			mColorGrad.setPixel(mColorGrad.getWidth()-1,i,color);
		}

		// The offset of 1 keeps tmp[i] aligned with column i, and the two side columns keep their
		// values.
		int[] tmp=new int[mColorGrad.getWidth()];
		for (int j=1;j<mColorGrad.getHeight();j++){
			int c2 = mColorGrad.getPixel(mColorGrad.getWidth() - 1, j);
			int c1 = mColorGrad.getPixel(0, j);
			mColorGrad.getPixels(tmp,1, mColorGrad.getWidth(),
					1,j, mColorGrad.getWidth()-2,1);

			for (int i=1;i<mColorGrad.getWidth()-1;i++){
				// Dividing by height is the same as dividing by width, because resize makes the
				// bitmap square.
				int a= 255*i/mColorGrad.getHeight();
				int color = blend(c2, c1, a);
				tmp[i] = color;
			}
			mColorGrad.setPixels(tmp,1, mColorGrad.getWidth(),
					1,j, mColorGrad.getWidth()-2,1);
		}
	}

	/**
	 * Accepts distances from the inner ring edge out to a third of the ring width past the outer
	 * edge. Example: height 200 and mWheelH 13 give 87..104.
	 */
	private boolean insideHue(float x, float y) {
		x-=height()/2; y-=height()/2;
		double dist = x*x+y*y;
		if (dist!=0.0) dist=Math.sqrt(dist);
		int max = height()/2+mWheelH/3;
		int min = height()/2-mWheelH;
		if (min<=dist && dist <= max) return true;
		return false;
	}

	/**
	 * Uses the same centering offset as draw.
	 */
	private boolean insideSV(float x, float y) {
		x-=height()/2-mColorGrad.getWidth()/2;
		y-=height()/2-mColorGrad.getHeight()/2;
		if (x<0 || y<0 ||
				x>=mColorGrad.getWidth() || y>=mColorGrad.getHeight()) {
			return false;
		}
		return true;
	}

	/**
	 * y points down, matching the angles that updateHue paints.
	 */
	private double getWheelRad(float x, float y){
		x-=height()/2; y-=height()/2;
		return Math.atan2(y,x);
	}

	/**
	 * resize must run again before any drawing, color or touch call, because those calls read both
	 * bitmaps.
	 */
	public void recycle() {
		if (mColorWheel != null) mColorWheel.recycle();
		mColorWheel = null;
		if (mColorGrad != null) mColorGrad.recycle();
		mColorGrad = null;
	}

	/**
	 * The square side is the hole's diameter divided by √2, so its diagonal fits inside the hole.
	 * Example: height 200 and toolUnit 20 give mWheelH 13 and a side of (200-26)/1.414=123. The
	 * marker moves to the bottom row, and mWheelX is kept.
	 */
	public void resize(int w, int h, int toolUnit) {
		mWidth = w;
		mHeight = h;
		mToolUnit = toolUnit;
		mWheelH = (int)(mToolUnit*0.65);
		int gw = (int)((height()-mWheelH*2)/Math.sqrt(2));
		mColorWheel = Bitmap.createBitmap(height(), height(),
				Bitmap.Config.ARGB_8888);
		mColorGrad = Bitmap.createBitmap(gw, gw,
				Bitmap.Config.ARGB_8888);
		mWheelY = gw-1;
		updateHue(); updateSV();
	}

	public void draw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		RectF rect=new RectF(4,4,width()-4,height()-4);
		paint.setColor(0xc0e6e6e6);
		canvas.drawRect(rect, paint);
		RectF rect2=new RectF(8,8,height()-8,height()-8);
		paint.setColor(0xffe0e0e0);
		canvas.drawRect(rect2, paint);

		canvas.drawBitmap(mColorWheel,0,0, paint);

		int svx = height()/2 - mColorGrad.getWidth()/2;
		int svy = height()/2 - mColorGrad.getHeight()/2;
		canvas.drawBitmap(mColorGrad, svx, svy, paint);

		int gw = mColorGrad.getWidth()/2;
		int gh = mColorGrad.getHeight()/2;
		// The hue marker sits on the middle of the ring band, measured from the gradient's center.
		float px = (height()/2-mWheelH/2)*(float)Math.cos((float)mWheelRad);
		float py = (height()/2-mWheelH/2)*(float)Math.sin((float)mWheelRad);
		canvas.drawCircle(svx+gw+px,svy+gh+py,mWheelH/4,paint);

		canvas.drawCircle(mWheelX+svx, mWheelY+svy, mWheelH/4, paint);
	}

	/**
	 * The two area checks run independently. Calling onMove right away lets a tap change the color
	 * without a drag. A touch outside both areas changes nothing.
	 */
	public void onDown(int ix, int iy) {
		mTouching = true;
		if (insideHue(ix, iy)){
			mHueChanging = true;
			mWheelRad = getWheelRad(ix,iy);
		}
		if (insideSV(ix, iy)){
			mSVChanging = true;
		}
		onMove(ix,iy);
	}

	public void onMove(int ix, int iy) {
		if (!mTouching) return;

		// The marker stays put while the square is rebuilt, so saturation and value keep their
		// position under the new hue.
		if (mHueChanging){
			mWheelRad = getWheelRad(ix,iy);
			updateSV();
			mForeColor=mColorGrad.getPixel(mWheelX,mWheelY);
			applyForeBG();
		}
		if (mSVChanging){
			int i = ix-(height()/2-mColorGrad.getWidth()/2);
			int j = iy-(height()/2-mColorGrad.getHeight()/2);
			// Clamping keeps the marker on the edge when the drag leaves the square; with side
			// 123, a point past the right edge gives i=122.
			if (i<0) i=0;
			if (j<0) j=0;
			if (i>=mColorGrad.getWidth()) i=mColorGrad.getWidth()-1;
			if (j>=mColorGrad.getHeight()) j=mColorGrad.getHeight()-1;
			mWheelX=i;
			mWheelY=j;
			updateSV();
			mForeColor=mColorGrad.getPixel(mWheelX,mWheelY);
			applyForeBG();
		}
	}

	/**
	 * Ends the drag; the coordinates are ignored.
	 */
	public void onUp(int ix, int iy) {
		mTouching = false;
		mHueChanging = false;
		mSVChanging = false;
	}
}
