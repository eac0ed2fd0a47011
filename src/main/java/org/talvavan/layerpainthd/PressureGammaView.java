/*
 * Square preview of the curve output = input^mGamma, with input along x and output rising upward.
 * The curve, a gray frame and a center crosshair are drawn into an offscreen bitmap, which onDraw
 * only copies. After changing mGamma a caller must run updatePreview, and that works only after
 * onSizeChanged has created the bitmap.
 */
package org.talvavan.layerpainthd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PressureGammaView extends View {

	public Bitmap mBitmap = null;
	public int mWidth = 100;
	public int mHeight = 100;
	public double mGamma = 1.0;

	public PressureGammaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PressureGammaView(Context context) {
		this(context, null);
	}

	public PressureGammaView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Both sides are 40% of the offered width; for example, 500 gives a 200x200 view.
		int s = (int)(0.4 * MeasureSpec.getSize(widthMeasureSpec));
		setMeasuredDimension(s, s);
	}

	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
		if (mBitmap != null) mBitmap.recycle();
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		updatePreview();
	}

	public void updatePreview() {
		mBitmap.eraseColor(0xffffffff);
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		int mx = w / 2;
		int my = h / 2;
		Paint paint = new Paint();
		paint.setColor(0xff808080);
		Canvas c = new Canvas(mBitmap);
		c.drawLine(0, 0, w, 0, paint);
		c.drawLine(0, h - 1, w, h - 1, paint);
		c.drawLine(0, 0, 0, h - 1, paint);
		c.drawLine(w - 1, 0, w - 1, h - 1, paint);
		c.drawLine(0, my, w, my, paint);
		c.drawLine(mx, 0, mx, h, paint);
		paint.setColor(0xff000000);

		// Starts at the bottom-left corner, matching output 0 for input 0 when gamma is positive.
		int lasty = 0;
		for (int i = 1; i < w; i++) {
			double p = (double)i / (double)w;
			// Example with w = h = 100 and gamma 2: i = 50 gives p 0.5 and ip 25, plotted at y 75
			// because rows are flipped.
			int ip = (int)(h * Math.pow(p, mGamma));
			c.drawLine(i - 1, h - lasty, i, h - ip, paint);
			lasty = ip;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
	}
}
