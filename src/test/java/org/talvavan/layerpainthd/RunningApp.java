package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared test helper (not a test): starts MainActivity the app's own way and sends touches to
 * MainView in view px.
 */
public class RunningApp {
	public final ActivityController<MainActivity> ctl;
	public final MainActivity act;
	public final MainView view;

	public RunningApp() { this(null); }

	public RunningApp(Intent intent) {
		ctl = intent == null ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent);
		act = ctl.setup().get();
		view = act.mView;
		idle();
		screen();
	}

	public void idle() { ShadowLooper.idleMainLooper(); }

	/** Leaves the main screen (pause, stop), runs away, and comes back (restart, start, resume). */
	public void leaveAndReturn(Runnable away) {
		ctl.pause().stop();
		if (away != null) away.run();
		ctl.restart().start().resume();
		idle();
	}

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

	/** Two fingers from p = {x0,y0,x1,y1} to q in eight moves, then both lift. */
	public void twoFingers(float[] p, float[] q) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].pressure = 1;
		}
		int up = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				2, 2, 2, 2, 2, 2, 2, 2, up, MotionEvent.ACTION_UP};
		for (int k = 0; k < actions.length; k++) {
			float f = Math.min(8, Math.max(0, k - 1)) / 8f;
			for (int i = 0; i < 2; i++) {
				pc[i].x = p[i * 2] + (q[i * 2] - p[i * 2]) * f;
				pc[i].y = p[i * 2 + 1] + (q[i * 2 + 1] - p[i * 2 + 1]) * f;
			}
			int n = k == 0 || k == actions.length - 1 ? 1 : 2;
			MotionEvent e = MotionEvent.obtain(t, t + k * 16, actions[k], n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
			view.dispatchTouchEvent(e);
			e.recycle();
			idle();
		}
	}

	public int unit() { return view.UI().toolUnit(); }

	/** A rectangle of UITablet's layout (e.g. "naviPanelRect"), in view px. */
	public Rect rect(String name) {
		try {
			Method m = UITablet.class.getDeclaredMethod(name);
			m.setAccessible(true);
			return (Rect)m.invoke(view.UI());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Taps toolbar slot i (0 colours, 1 panels, 2.. tools 0..6). */
	public void toolbar(int i) {
		Rect r = rect("toolRect");
		tap(r.left + unit() / 2, r.top + unit() * i + unit() / 2);
	}

	/** Chooses an item of the options menu (R.id.menu_...). */
	public void menu(int id) {
		org.robolectric.Shadows.shadowOf(act).clickMenuItem(id);
		idle();
	}

	/** The content of the dialog the app shows now. */
	public View dialog() {
		DialogFragment f = (DialogFragment)act.getFragmentManager().findFragmentByTag(MainActivity.DIALOG_STRING);
		return f.getView() != null ? f.getView() : f.getDialog().getWindow().getDecorView();
	}

	/** Taps row pos of the list listId in the dialog shown now. */
	public void pick(int listId, int pos) {
		ListView lv = dialog().findViewById(listId);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		idle();
	}

	/** Draws the whole window, as the screen shows it. */
	public Bitmap screen() {
		android.view.View root = act.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(b));
		return b;
	}

	/** The pixel the screen shows at view px (x, y). */
	public int shown(int x, int y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return screen().getPixel(at[0] + x, at[1] + y);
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
