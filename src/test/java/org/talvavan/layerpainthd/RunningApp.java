package org.talvavan.layerpainthd;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared test helper (not a test): starts MainActivity the app's own way and sends touches to
 * MainView in view px.
 */
public class RunningApp {
	public final MainActivity act;
	public final MainView view;

	public RunningApp() { this(null); }

	public RunningApp(Intent intent) {
		act = (intent == null ? Robolectric.buildActivity(MainActivity.class)
				: Robolectric.buildActivity(MainActivity.class, intent)).setup().get();
		view = act.mView;
		idle();
	}

	public void idle() { ShadowLooper.idleMainLooper(); }

	public void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Down at (x0,y0), four moves, up at (x1,y1). */
	public void drag(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	/** The document composite, as the app exports it. */
	public static Bitmap composite(boolean alpha) {
		Bitmap b = Bitmap.createBitmap(MainActivity.nWidth(), MainActivity.nHeight(), Bitmap.Config.ARGB_8888);
		MainActivity.nRasterize(b, alpha);
		return b;
	}

	/** The view px where image point (x,y) is shown. */
	public float[] imageToView(float x, float y) {
		float[] p = MainActivity.nImageToClient(x, y);
		if (view.mHalfResolution) { p[0] *= 2; p[1] *= 2; }
		return p;
	}
}
