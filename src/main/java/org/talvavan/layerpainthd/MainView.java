/*
 * Hosts a painting surface: static MainActivity calls render into the bitmap mCanvas, and onDraw
 * copies it to the screen, scaled by two when mHalfResolution is set. In navigation or rotate
 * mode, onDraw instead draws the navi panel's view cache through a computed matrix. Touches go
 * through FuncTouch, either to the rotation dial or to normal handling. Normal handling passes
 * strokes to the engine and previews two-finger pan or zoom from a cached bitmap until the fingers
 * lift. A daemon timer posts to the UI thread to step selection ants and to flush deferred navi
 * and title updates. Helper methods build save and export paths under app folders.
 */
package org.talvavan.layerpainthd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainView extends View {
	/**
	 * Full view size in pixels, replaced in onSizeChanged; in half-resolution mode mCanvas is half
	 * of this.
	 */
	public  int mWidth      = 10;
	public  int mHeight     = 10;
	public  int mToolH      = 100;
	/**
	 * Set once in the constructor; it decides whether mUI.onTimer runs on touch-up (Lollipop and
	 * later) or on every onDraw.
	 */
	private boolean mAfterLollipop = false;

	public Bitmap getCanvas() { return mCanvas; }


	private long      mLastInvalidate = 0;
	/**
	 * Timer throttle: 200 ms normally, mFastInterval while the UI is fast-refreshing;
	 * (int)(1000/60) gives 16 ms, which is also the timer period.
	 */
	private long      mInterval       = 200;
	private final int mFastFps        = 60;
	private final int mFastInterval   = (int)(1000.0f / (float)mFastFps);

	/**
	 * Random 0..9 set on each timer pass that is not throttled; it shifts the red debug flag
	 * vertically, so a jittering flag shows the timer is alive.
	 */
	private int     mTimerRnd  = 0;
	/**
	 * Counts timer passes that are not throttled; ants are stepped only on even counts.
	 */
	private int     mAntsCount = 0;
	private int     mUsedMemory = 0;
	/**
	 * Text describing the last invalidated region, shown by the debug stroke title.
	 */
	private String  mRectStr    = "Full";
	/**
	 * Set by editNavi and consumed by checkNavi once 1500 ms have passed since the last edit.
	 */
	private boolean mNaviChanged = false;
	private long    mNaviChangedTime = 0;

	private MyBench        mBench     = null;
	private MyMultitouch   mMT        = null;

	private UITablet mUI = null;
	public  boolean  mDebugView      = true;
	public  int      mUIScale        = 100;
	/**
	 * When true, mCanvas is half size, touch coordinates are halved before they reach the engine,
	 * dirty rects are doubled on the way back, and onDraw scales by 2.
	 */
	public  boolean  mHalfResolution = false;

	private Bitmap mCanvas          = null;
	/**
	 * Selects the two-finger preview strategy: 0 snapshots the screen bitmap, 1 asks the engine
	 * for a view cache with its own zoom; only these two values have branches.
	 */
	private int    mCanvasCacheMode = 1;
	private Bitmap mCanvasCache     = null;
	/**
	 * Pan offset accumulated from per-event deltas during a two-finger move, in screen pixels.
	 */
	private float  mCanvasOfsX      = 0;
	private float  mCanvasOfsY      = 0;
	/**
	 * Zoom of the engine's view cache, and the current view zoom divided by it, so that scaling
	 * the cache by mCanvasCacheZMul matches the on-screen size.
	 */
	private float  mCanvasCacheZ   = 1;
	private float  mCanvasCacheZMul = 1;
	/**
	 * Offset of the image centre from the screen-bitmap centre when the cache was taken.
	 */
	private float  mCanvasCacheX    = 0;
	private float  mCanvasCacheY    = 0;

	/**
	 * Dial rotation in radians, kept within 0..2π while dragging; it is applied to the engine only
	 * in endRot.
	 */
	private float      mRot        = 0;
	private float      mRotLastX   = 0;
	private float      mRotLastY   = 0;
	private boolean    mRotDown    = false;

	/**
	 * Holds the start stamp between beginPaintTime and endPaintTime, then the elapsed milliseconds
	 * shown in the debug title.
	 */
	private long mPaintTime        = 0;
	private int mLastPointerCount  = 0;
	/**
	 * Set once a second pointer goes down; on ACTION_UP it triggers committing the previewed zoom
	 * or move to the engine.
	 */
	private boolean mThroughMultiTouch = false;
	/**
	 * -1 means no tool is saved; otherwise it holds the tool to restore when the stylus tip
	 * returns after the eraser end.
	 */
	private int mOldTool           = -1;

	private boolean mInHistorical  = false;


	/**
	 * Whether ACTION_DOWN landed inside the canvas; on ACTION_UP it gates the repaint and the navi
	 * refresh.
	 */
	private boolean mOnCanvas      = false;

	/**
	 * Set when a stylus hover-enters while a finger touches (fingers not ignored); FuncTouchNormal
	 * then treats events as pointer-down, and hover exit ends the finger stroke.
	 */
	private boolean mStylusWhileTouching = false;

	private long mStrokeTime   = 0;
	/**
	 * Rolling window of the last 30 move-handling durations in nanoseconds; mStrokeTime is their
	 * mean in microseconds.
	 */
	private ArrayList<Long> mStrokeTimes = null;

	public Paint  mPaint  = null;
	public Matrix mMatrix = null;

	public MainView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		MainActivity.initialize(1200, 1200);

		mAfterLollipop = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

		mPaint  = new Paint();
		mMatrix = new Matrix();

		mStrokeTimes = new ArrayList<Long>();

		MainActivity act = (MainActivity)getContext();

		DisplayMetrics metrics = new DisplayMetrics();
		Display disp = act.getWindowManager().getDefaultDisplay();
		disp.getMetrics(metrics);
		// Horizontal dpi truncated to int, shared by UITablet and MyMultitouch for sizing.
		int dpi = (int)metrics.xdpi;

		mUI = new UITablet(dpi, act);

		mBench = new MyBench();
		mMT    = new MyMultitouch(dpi);

		// Also registers the temp folder with the engine through nSetTmpFolder; on failure it only
		// shows a toast and leaves the folder unset.
		getAppFolder();

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return FuncTouch(v, event);
			}
		});
		// Always returns false, so hover events are observed but not consumed.
		setOnHoverListener(new OnHoverListener() {
			@Override
			public boolean onHover(View v, MotionEvent event) {
				MainActivity act = (MainActivity)getContext();

				boolean hoverEnter = (event.getAction() == MotionEvent.ACTION_HOVER_ENTER);

				// Three hover-enter cases. Fingers allowed and some touching: mark
				// stylus-while-touching and repaint if single touch. Fingers ignored with one
				// touch: cancel the stroke that finger began. Fingers ignored with several: drop
				// multitouch state and repaint. All other events take the per-pointer path.
				if (!act.mSetting.mIgnoreFinger && mMT.touchNum() > 0 && hoverEnter) {
					mStylusWhileTouching = true;
					if (!mMT.multiTouch()) {
						MainActivity.nPaint(mCanvas);
						invalidate();
					}
					debugToast("StylusWhileTouching");
				} else if (act.mSetting.mIgnoreFinger && mMT.singleTouch() && hoverEnter) {
					mMT.clear();
					MainActivity.nCancelBrush(mCanvas);
					invalidate();
					debugToast("ST Canceled");
				} else if (act.mSetting.mIgnoreFinger && mMT.multiTouch() && hoverEnter) {
					mMT.clear();
					MainActivity.nPaint(mCanvas);
					invalidate();
					debugToast("MT Canceled");
				} else {
					for (int i = 0; i < event.getPointerCount(); i++) {
						boolean stylus = (event.getToolType(i) == MotionEvent.TOOL_TYPE_STYLUS);
						stylus |= (event.getToolType(i) == MotionEvent.TOOL_TYPE_ERASER);
						if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
							mUI.setOnStylus(stylus, event.getX(i), event.getY(i));
							mUI.onHoverOrMove(event);
						}
						// On hover exit after stylus-while-touching, the finger stroke is ended at
						// the event position (halved in half resolution) with pressure 0 and
						// repainted.
						if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
							if (mStylusWhileTouching) {
								mMT.onUp(true);
								mUI.onUp(event);
								float hx = mHalfResolution ? event.getX() / 2 : event.getX();
								float hy = mHalfResolution ? event.getY() / 2 : event.getY();
								MainActivity.nTouchEnd(mCanvas, hx, hy, 0);
								MainActivity.nPaint(mCanvas);
								invalidate();
							}
							mUI.setOnStylus(false, event.getX(i), event.getY(i));
							mStylusWhileTouching = false;
						}
						// With the mBrushSize setting on, every stylus hover event redraws the
						// view.
						if (stylus) {
							if (act.mSetting.mBrushSize) {
								invalidate();
							}
						}
					}

					// switch to the eraser tool while the eraser end hovers, revert on the stylus tip
					boolean stylusTip = false;
					if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
						stylusTip = true;
					}
					boolean eraser = false;
					if (event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
						eraser = true;
					}
					// The current tool is saved only while mOldTool is -1, so repeated eraser
					// hovers keep the first saved tool; a stylus tip restores it and clears the
					// slot.
					if (eraser && mOldTool == -1) {
						mOldTool = UI().getTool();
						UI().setTool(UITablet.TOOL_ERASER, true);
						debugToast("Eraser");
					}
					if (stylusTip && mOldTool != -1) {
						UI().setTool(mOldTool, true);
						mOldTool = -1;
						debugToast("Revert");
					}
				}
				return false;
			}
		});

		// The TimerTask runs on the timer thread, so its work is posted to this Handler, created
		// on the constructing thread, to keep view and engine calls on that thread.
		mHandler = new Handler();
		mTimer = new java.util.Timer(true);
		mTimer.schedule(new java.util.TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					public void run() {
						updateInterval();

						// In slow mode a tick is skipped unless 200 ms have passed, and also while
						// brushing or multitouching; in fast mode every 16 ms tick runs.
						if (mInterval != mFastInterval) {
							long tm = System.currentTimeMillis();
							if (tm - mLastInvalidate < mInterval) return;
							if (UI().brushing(mMT)) return;
							if (mMT.multiTouch()) return;
						}

						// Ants step only with no touches, no UI touch, no fast refresh and an even
						// count; at the 200 ms interval that is at most once per 400 ms.
						boolean useAnts = (MT().touchNum() == 0);
						useAnts = useAnts && !UI().touching();
						useAnts = useAnts && !UI().fastRefreshing();
						useAnts = useAnts && (mAntsCount % 2 == 0);
						if (useAnts) {
							MainActivity.nAnts(mCanvas);
						}

						mAntsCount++;

						mTimerRnd = (int)(Math.random() * 10);

						mLastInvalidate = System.currentTimeMillis();

						checkNavi();

						invalidate();
					}
				});

			}
		}, mFastInterval, mFastInterval);
	}

	java.util.Timer mTimer;
	android.os.Handler mHandler;

	public float rot() {
		return mRot;
	}

	public MyMultitouch MT() { return mMT; }
	public UITablet     UI() { return mUI; }

	public MainView(Context context) {
		this(context, null);
	}

	public MainView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Reads the mDebugView setting in act.mSetting, not this view's mDebugView field.
	 */
	public void debugToast(String mes) {
		MainActivity act = (MainActivity)getContext();
		if ((act.mSetting.mDebugView)){
			Toast.makeText(act, mes, Toast.LENGTH_SHORT).show();
		}
	}

	public void updateInterval() {
		mInterval = 200;
		if (mUI.fastRefreshing()) {
			mInterval = mFastInterval;
		}
	}

	/**
	 * Returns 1.0 unless pressure is enabled; on SHIELD the raw value is doubled and clamped, so
	 * 0.3 becomes 0.6 and 0.7 becomes 1.
	 */
	public float defaultPressure(float org) {
		MainActivity act = (MainActivity)getContext();

		float press = 1.0f;

		if (act.mSetting.mUsePressure) {
			press = org;
			if (act.mSetting.isDeviceSHIELD()) {
				press *= 2;
				if (press > 1) press = 1;
			}
		}

		return press;
	}

	/**
	 * Appends now as an int, keeps the last five and returns their integer mean; adding 60 to
	 * [10,20,30,40,50] drops 10 and returns 40. The list is never empty at the division because
	 * the add comes first.
	 */
	public long updateTimeList(ArrayList<Integer> list, long now) {
		list.add((int)now);
		if (list.size() > 5) {
			list.remove(0);
		}
		long sum = 0;
		for (int i = 0; i < list.size(); i++) {
			sum += list.get(i);
		}
		return sum / (long)list.size();
	}

	private void nativeMoveFunc(MotionEvent event, boolean useHist, float press, int idx) {
		long t = System.nanoTime();

		// Without stored history there is nothing to replay, so the current point is sent.
		if (event.getHistorySize() == 0) useHist = false;

		// The historical path is used only while the engine reports an active brush; otherwise the
		// current point goes out with the caller's pressure, and a moving selection also steps the
		// ants.
		if (!(MainActivity.nBrushing() && useHist)) {
			// touch current
			float x = event.getX(idx);
			float y = event.getY(idx);

			if (mHalfResolution) {
				x /= 2;
				y /= 2;
			}

			MainActivity.nTouchMove(mCanvas, x, y, press);

			if (MainActivity.nSelectMoving()) {
				MainActivity.nAnts(mCanvas);
			}
		} else {
			// touch historical
			int hs = event.getHistorySize();
			// Each batched sample carries its own pressure through defaultPressure; the loop
			// covers history indices only, not the current point.
			for (int h = 0; h < hs; h++) {
				float x = event.getHistoricalX(idx, h);
				float y = event.getHistoricalY(idx, h);
				float p = event.getHistoricalPressure(idx, h);

				if (mHalfResolution) {
					x /= 2;
					y /= 2;
				}

				MainActivity.nTouchMove(mCanvas, x, y, defaultPressure(p));
			}
		}

		// Averages the last 30 timings; 30 samples summing 60,000,000 ns give 2,000,000 ns,
		// divided by 1000 to 2000 µs.
		mStrokeTimes.add(System.nanoTime() - t);
		if (mStrokeTimes.size() > 30) mStrokeTimes.remove(0);
		mStrokeTime = 0;
		for (int i = 0; i < mStrokeTimes.size(); i++) {
			mStrokeTime += mStrokeTimes.get(i);
		}
		mStrokeTime /= mStrokeTimes.size();
		mStrokeTime /= 1000;
	}

	public void doUndo() {
		// The engine returns an instruction code for what changed; the layer panel and undo view
		// update from it, a full repaint happens only for INST_RECT_S or INST_ALL, and the navi
		// refresh is deferred.
		int inst = MainActivity.nUndo(mCanvas);
		mUI.panelLayer().afterUndoRedo(inst);
		mUI.panelLayer().afterEditLayer();
		mUI.floatingUndo().updateView();
		if (inst == PanelLayer.INST_RECT_S) paintAndInvalidate();
		if (inst == PanelLayer.INST_ALL) paintAndInvalidate();
		editNavi();
	}

	public void doRedo() {
		// Mirrors doUndo with nRedo, using the same code handling.
		int inst = MainActivity.nRedo(mCanvas);
		mUI.panelLayer().afterUndoRedo(inst);
		mUI.panelLayer().afterEditLayer();
		mUI.floatingUndo().updateView();
		if (inst == PanelLayer.INST_RECT_S) paintAndInvalidate();
		if (inst == PanelLayer.INST_ALL) paintAndInvalidate();
		editNavi();
	}

	public void cancelTransform() {
		// Repaints only when the engine reports that a transform was actually cancelled.
		if (MainActivity.nCancelSelectTransform()) {
			paintAndInvalidate();
			debugToast("Transform Canceled");
		}
	}

	private void minInvalidate() {
		// The dirty rect is [left, top, width, height] in canvas pixels. It is padded by 8 on
		// every side and doubled in half resolution: (100,50,20,10) becomes (92,42,36,26), then
		// (184,84,72,52). The dirty state is cleared after invalidating. When the rect is null,
		// nothing is invalidated.
		int[] dirtyRect = MainActivity.nGetDirty();
		if (dirtyRect == null) {
			mRectStr = "No Invalidate";
			return;
		}
		int left   = dirtyRect[0];
		int top    = dirtyRect[1];
		int width  = dirtyRect[2];
		int height = dirtyRect[3];

		left    -= 8;
		top     -= 8;
		width   += 16;
		height  += 16;

		if (mHalfResolution) {
			left   *= 2;
			top    *= 2;
			width  *= 2;
			height *= 2;
		}

		Rect ivr = new Rect(left, top, left + width, top + height);

		MainActivity act = (MainActivity)this.getContext();

		// On SHIELD devices the whole view is invalidated instead of the padded rect.
		boolean fullInvalidate = act.mSetting.isDeviceSHIELD();

		if (fullInvalidate) {
			this.invalidate();
			MainActivity.nClearDirty();
			mRectStr = "Full";
		} else {
			this.invalidate(ivr);
			MainActivity.nClearDirty();
			mRectStr = "(" + Integer.toString(left) + "," + Integer.toString(top) + "," +
							 Integer.toString(width) + "," + Integer.toString(height) + ")";
		}
	}

	private void minInvalidateInBrush(MotionEvent event) {
		// Partial invalidation applies only to a single-touch brush stroke inside the canvas, with
		// no undo spoiting and no large-brush preview; everything else redraws fully.
		boolean minInv = UI().insideCanvas(event);
		if (mMT.multiTouch()) minInv = false;
		if (!mUI.inBrushTool()) minInv = false;
		if (mUI.floatingUndo().spoiting()) minInv = false;

		MainActivity act = (MainActivity)this.getContext();
		if (act.mSetting.mBrushSize && mUI.panelOption().largeBrush()) minInv = false;

		if (minInv) {
			minInvalidate();
		} else {
			invalidate();
		}
	}

	public void beginPaintTime() {
		mPaintTime = System.currentTimeMillis();
	}

	public void endPaintTime() {
		mPaintTime = System.currentTimeMillis() - mPaintTime;
	}

	public boolean FuncTouch(View v, MotionEvent event) {
		if (UI().rotMode()) {
			return FuncTouchRot(v, event);
		} else {
			return FuncTouchNormal(v, event);
		}
	}


	private void editNavi() {
		mNaviChanged = true;
		mNaviChangedTime = System.currentTimeMillis();
	}

	/**
	 * Called on timer ticks; it waits 1500 ms after the last editNavi, so a burst of edits
	 * produces one memory, title and navi update.
	 */
	private void checkNavi() {
		if (!mNaviChanged) return;

		long interval = System.currentTimeMillis() - mNaviChangedTime;
		if (interval < 1500) return;

		updateUsedMemory();
		updateTitle();
		if (mUI.mShowNavi) {
			mUI.panelNavi().updatePanel();
		}
		mNaviChanged = false;
	}

	private void minInvalidate(int x, int y) {
		// Square around a view-space touch point: half the brush size plus a 100 px margin; size
		// 40 at (300,200) gives Rect(180,80,420,320).
		int size = (int)(mUI.panelOption().currentBrush().sizeInClient() / 2);
		int mgn = 100;
		Rect ivr = new Rect(x - size - mgn, y - size - mgn, x + size + mgn, y + size + mgn);
		this.invalidate(ivr);
	}

	/**
	 * Draws a live preview of a two-finger pan or zoom from the cache, without native repainting.
	 * mode 1 moves and mode 2 zooms.
	 */
	private void drawScrollCache(int mode) {
		Canvas vcCanvas = new Canvas(mCanvas);
		if (mCanvasCacheMode == 0) {
			if (mode == MyMultitouch.MT_PINCH) {
				// zoom
				Matrix m = new Matrix();
				float z = mMT.mulSum();
				float x = mWidth / 2 - mWidth * z / 2;
				float y = mHeight / 2 - mHeight * z / 2;
				if (mHalfResolution) {
					x /= 2;
					y /= 2;
				}
				m.postScale(z, z);
				m.postTranslate(x, y);
				mCanvas.eraseColor(0xFF000000);
				vcCanvas.drawBitmap(mCanvasCache, m, null);
			}
			if (mode == MyMultitouch.MT_MOVE) {
				// move
				mCanvasOfsX += mMT.mMoveDifX;
				mCanvasOfsY += mMT.mMoveDifY;
				mCanvas.eraseColor(0xFF000000);
				vcCanvas.drawBitmap(mCanvasCache, (int)mCanvasOfsX, (int)mCanvasOfsY, null);
			}
		}
		if (mCanvasCacheMode == 1) {
			// The cache is centred at the origin, rotated by the view rotation (negated when
			// mirrored), and scaled by mCanvasCacheZMul times the pinch. It is then moved to the
			// screen centre plus the image-centre offset and pan, both scaled by the pinch. A
			// pinch zeroes the pan.
			float mz = 1;
			if (mode == MyMultitouch.MT_PINCH) {
				mz = mMT.mulSum();
				mCanvasOfsX = 0;
				mCanvasOfsY = 0;
			}
			if (mode == MyMultitouch.MT_MOVE) {
				mCanvasOfsX += mMT.mMoveDifX;
				mCanvasOfsY += mMT.mMoveDifY;
			}

			Bitmap bmp = mCanvasCache;
			float z = mCanvasCacheZMul * mz;


			float radian = MainActivity.nViewRot();
			if (MainActivity.nInMirror()) {
				radian = -radian;
			}

			Matrix m = new Matrix();
			m.postTranslate(-0.5f * (float)bmp.getWidth(), -0.5f * (float)bmp.getHeight());
			// Converts radians to degrees, negated: −360·r/(2π).
			m.postRotate(-360.0f * radian / 2 / (float)Math.PI);
			m.postScale(z, z);

			float x = 0.5f * mCanvas.getWidth();
			float y = 0.5f * mCanvas.getHeight();
			x += (mCanvasCacheX + mCanvasOfsX) * mz;
			y += (mCanvasCacheY + mCanvasOfsY) * mz;
			m.postTranslate(x, y);

			// Fills the bitmap with the outside colour first so areas the cache does not cover
			// show no stale pixels.
			mPaint.setColor(UITablet.OutsideCanvas); // bg color
			vcCanvas.drawRect(new Rect(0, 0, mCanvas.getWidth(), mCanvas.getHeight()), mPaint);

			vcCanvas.drawBitmap(bmp, m, mPaint);
		}
	}

	/**
	 * Routes down, move and up to the engine stroke and the UI, previews two-finger gestures, and
	 * commits them when the last finger lifts; pointer-down and pointer-up are handled only when
	 * the UI allows multitouch.
	 */
	public boolean FuncTouchNormal(View v, MotionEvent event) {
		boolean res = false;
		int action = event.getAction() & MotionEvent.ACTION_MASK;

		MainActivity act = (MainActivity)getContext();
		float press = defaultPressure(event.getPressure());

		int titleMode = 0;

		mLastPointerCount = event.getPointerCount();


		// Historical sampling needs the brush tool, the panel option and the setting to be on
		// together.
		boolean useHist = mUI.inBrushTool();
		if (!mUI.panelOption().historicalBrush()) useHist = false;
		if (!act.mSetting.mHistorical) useHist = false;
		mInHistorical = useHist;

		// check toolType
		boolean ignore = false;
		boolean onFinger = false;
		// Only pointer 0's tool type is checked; an ignored finger starts no engine stroke but can
		// still reach the UI.
		if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
			if (act.mSetting.mIgnoreFinger) ignore = true;
			onFinger = true;
		}
		// A stylus arriving during a finger touch rewrites the action so only the multitouch
		// branch runs; once multitouch is active, events return immediately.
		if (mStylusWhileTouching) {
			action = MotionEvent.ACTION_POINTER_DOWN; // single -> multi
			if (mMT.multiTouch()) {return res;} // and... NO-MOVE !!!
		}

		// check UIMode and touch
		boolean enable = true;
		// With mIgnoreUI, single-finger touches skip the UI, except inside the floating undo menu
		// while the title bar is hidden.
		if (act.mSetting.mIgnoreUI) {
			if (event.getPointerCount() == 1) {
				if (onFinger) {
					enable = false;
				}
			}
			if (act.mSetting.mHideTitlebar) {
				Rect hr = UI().floatingUndo().menuRect();
				if (hr.contains((int)event.getX(), (int)event.getY())) {
					enable = true;
				}
			}
		}

		// touch down
		if (action == MotionEvent.ACTION_DOWN) {
			// Clearing dirty state first means later partial invalidations cover only this stroke;
			// the pressure gamma is resent each stroke so setting changes apply.
			MainActivity.nClearDirty();
			mMT.onDown(event, mHalfResolution);
			MainActivity.nSetPressureGamma(act.mSetting.mPressGamma);

			mOnCanvas = mUI.insideCanvas(event);
			if (mOnCanvas && !ignore) {
				float x = event.getX();
				float y = event.getY();
				if (mHalfResolution) {
					x /= 2;
					y /= 2;
				}
				MainActivity.nTouchBegin(mCanvas, x, y, press);
			}
			if (enable) {
				UIEvent ui = new UIEvent();
				mUI.onDown(event, onFinger, ui);

				if (ui.onUndo) doUndo();
				if (ui.onRedo) doRedo();

				// Invalidates around the touch in view coordinates; returning true for ACTION_DOWN
				// keeps the rest of the gesture coming to this listener.
				minInvalidate((int)event.getX(), (int)event.getY());
			}
			res = true;
		}

		// touch move
		if (action == MotionEvent.ACTION_MOVE) {
			mBench.beginBench();

			// Strokes continue only for a single touch that has not already passed through
			// multitouch in this gesture.
			if (mMT.singleTouch() && mUI.canBrush()) {
				// single pointer index == 0
				if (!mMT.throughMultitouch()) {
					nativeMoveFunc(event, useHist, press, 0);
					titleMode = 1;
				}
			}

			// With two fingers, MyMultitouch classifies pan or pinch and only the preview changes;
			// the engine view is updated on release.
			if (mMT.touchNum() == 2 && mMT.fingerOnly(event)) {
				int mode = mMT.onMove(event, mHalfResolution);
				drawScrollCache(mode);
			}
			mBench.endBench();

			if (enable) {
				mUI.onMove(event);
			}

			minInvalidateInBrush(event);

			// updateTitle returns early whenever MyMultitouch reports any touch.
			updateTitle(titleMode);
		}

		// touch up
		if (action == MotionEvent.ACTION_UP) {
			boolean doUpdateTitle = false;

			// Commits the preview: a pinch applies the accumulated factor around its centre and
			// resets the factor, while a move sends the accumulated offsets and repaints; both are
			// timed for the debug title.
			if (mThroughMultiTouch) {
				// multitouch end
				mThroughMultiTouch = false;
				beginPaintTime();
				if (mMT.lastMode() == MyMultitouch.MT_PINCH) {
					MainActivity.nZoomMul(mCanvas, mMT.mulSum(), mMT.mMx, mMT.mMy);
					mMT.initMulSum();
					updateNaviPanel();
				}
				if (mMT.lastMode() == MyMultitouch.MT_MOVE) {
					MainActivity.nViewMove(mCanvasOfsX, mCanvasOfsY);
					MainActivity.nPaint(mCanvas);
					updateNaviPanel();
				}
				endPaintTime();
				doUpdateTitle = true;
			}

			mMT.onUp(true);

			mUI.onUp(event);

			// Lollipop and later run the UI timer here; earlier versions run it in onDraw.
			if (mAfterLollipop) {
				mUI.onTimer();
			}
			mUI.setOnStylus(false, 0, 0);

			float x = event.getX();
			float y = event.getY();
			if (mHalfResolution) {
				x /= 2;
				y /= 2;
			}
			MainActivity.nTouchEnd(mCanvas, x, y, press);

			boolean needPaint = false;

			// Gradient and move tools need a repaint after release, and move also refreshes every
			// layer entry; the repaint happens only if the touch began on the canvas.
			if (MainActivity.nGetTool() == UITablet.TOOL_GRAD) {
				needPaint = true;
			}

			if (MainActivity.nGetTool() == UITablet.TOOL_MOVE) {
				mUI.panelLayer().updateAll();
				needPaint = true;
			}

			if (needPaint && mOnCanvas) {
				MainActivity.nPaint(mCanvas);
			}

			mUI.panelLayer().afterEditLayer();
			mUI.floatingOverlay().onTouchUpAfterNativeUp();
			mUI.floatingUndo().updateView();

			if (doUpdateTitle) {
				updateUsedMemory();
				updateTitle();
			}

			if (mOnCanvas) editNavi();

			invalidate();
			// Clearing the timings makes each gesture's stroke average start fresh.
			mStrokeTimes.clear();
		}

		boolean canMultiTouch = mUI.canMultiTouch();
		if (canMultiTouch) {
			// 2nd pointer touch down
			if (action == MotionEvent.ACTION_POINTER_DOWN) {
				mMT.onDown(event, mHalfResolution);
				// On the first entry into two fingers the first finger's stroke is cancelled and a
				// preview source is captured. Mode 0 copies the screen. Mode 1 gets [width,
				// height, zoom] from nGetViewCacheSize, reallocates only on a size change, then
				// fills the cache.
				if (mMT.twoFinger() && !mThroughMultiTouch) {
					// multitouch begin
					MainActivity.nCancelBrush(mCanvas);
					if (mCanvasCacheMode == 0) {
						Canvas vcCanvas = new Canvas(mCanvasCache);
						vcCanvas.drawBitmap(mCanvas, 0, 0, null);
					}
					if (mCanvasCacheMode == 1) {
						float[] info = MainActivity.nGetViewCacheSize(768, 768);
						mCanvasCacheZ   = info[2];
						mCanvasCacheZMul = MainActivity.nViewZoom() / mCanvasCacheZ;

						if (mCanvasCache != null) {
							// check cache size
							if (info[0] != (float)mCanvasCache.getWidth() ||
							    info[1] != (float)mCanvasCache.getHeight()) {
								mCanvasCache.recycle();
								mCanvasCache = Bitmap.createBitmap(
									(int)info[0],
									(int)info[1],
									Bitmap.Config.ARGB_8888);
							}
						} else {
							// create first
							mCanvasCache = Bitmap.createBitmap(
								(int)info[0],
								(int)info[1],
								Bitmap.Config.ARGB_8888);
						}
						MainActivity.nGetViewCache(mCanvasCache);

						// Image centre in client coordinates minus the bitmap centre: centre
						// (1000,500) mapping to (640,420) on a 1280×800 bitmap gives an offset of
						// (0,20).
						float cx = 0.5f * MainActivity.nWidth();
						float cy = 0.5f * MainActivity.nHeight();
						float[] pos = MainActivity.nImageToClient(cx, cy);
						mCanvasCacheX = pos[0] - 0.5f * mCanvas.getWidth();
						mCanvasCacheY = pos[1] - 0.5f * mCanvas.getHeight();
					}
					mCanvasOfsX = 0;
					mCanvasOfsY = 0;
				}
				// Set on every pointer-down in this branch, even when twoFinger is false.
				mThroughMultiTouch = true;
			}

			// 2nd pointer touch up
			if (action == MotionEvent.ACTION_POINTER_UP) {
				mMT.onUp(false);
			}
		}

		return res;
	}

	/**
	 * While the dial is shown, a tap on OK ends rotation, a tap on reset zeroes it (ending only if
	 * it was nonzero), and both stop dragging; dragging rotates by the angle change around the
	 * view centre.
	 */
	public boolean FuncTouchRot(View v, MotionEvent event) {
		boolean res = false;

		int action = event.getAction() & MotionEvent.ACTION_MASK;

		if (action == MotionEvent.ACTION_DOWN) {
			mRotDown = true;
			mRotLastX = event.getX();
			mRotLastY = event.getY();
			res = true;

			// check touched
			Rect okRect = mUI.rotOkRect();
			// The button rects are local to the dial bitmap, which is centred in the view, so they
			// are shifted into view coordinates.
			okRect.offset(rotUILeft(), rotUITop());
			if (okRect.contains((int)mRotLastX, (int)mRotLastY)) {
				endRot();
				mRotDown = false;
			}
			Rect resetRect = mUI.rotResetRect();
			resetRect.offset(rotUILeft(), rotUITop());
			if (resetRect.contains((int)mRotLastX, (int)mRotLastY)) {
				if (rot() != 0) {
					mRot = 0;
					endRot();
				}
				mRotDown = false;
			}
		}
		if (action == MotionEvent.ACTION_UP) {
			mRotDown = false;
		}

		if (action == MotionEvent.ACTION_MOVE) {
			if (mRotDown) {
				// The centre is in view coordinates, so the half-size bitmap's centre is doubled.
				float cx = mCanvas.getWidth() / 2;
				float cy = mCanvas.getHeight() / 2;
				if (mHalfResolution) {
					cx *= 2;
					cy *= 2;
				}

				// positions relative to the canvas center
				float y1 = mRotLastY - cy;
				float x1 = mRotLastX - cx;
				float y2 = event.getY() - cy;
				float x2 = event.getX() - cx;

				// The product is nonzero only if none of the four relative coordinates is zero;
				// otherwise the angle step is skipped, but the last position still updates.
				if ((y1 * x1 * y2 * x2) != 0) {
					double d1 = Math.atan2(y1, x1);
					double d2 = Math.atan2(y2, x2);
					// Old angle minus new: moving from 0.5 to 0.7 rad gives −0.2. The result wraps
					// into 0..2π, so 0.1 − 0.2 becomes about 6.18.
					double dif = d1 - d2;
					if (MainActivity.nInMirror()) {
						dif = -dif;
					}
					mRot += dif;
					if (mRot > Math.PI * 2) {
						mRot -= (float)(Math.PI * 2);
					}
					if (mRot < 0) {
						mRot += (float)(Math.PI * 2);
					}
					invalidate();
				}
				mRotLastX = event.getX();
				mRotLastY = event.getY();

				updateTitle();

				mUI.updateRotUI();
			}
		}
		return res;
	}

	public void endRot() {
		// Does nothing outside rotate mode; otherwise it hands mRot to the engine, refreshes the
		// navi panel and drops touch state.
		if (!UI().rotMode()) return;

		UI().panelNavi2().endRot();
		MainActivity.nSetViewRotate(mCanvas, mRot);
		invalidate();

		UI().panelNavi().updatePanel();
		MT().clear();
	}

	public void updateUsedMemory() {
		mUsedMemory = MainActivity.nUseKB();
	}

	public void updateTitle() {
		updateTitle(0);
	}

	public void updateTitle(String s) {
		MainActivity act = (MainActivity)getContext();
		act.setTitle(s);
	}

	/**
	 * Mode 0 builds the normal title: zoom 0.5 × pinch 1 × touch zoom 1 gives "50% ", then flip,
	 * size, paint time in debug, file name and memory. Mode 1 shows stroke microseconds and the
	 * region string, with " *" once the 30-sample window is full.
	 */
	private void updateTitle(int mode) {
		MainActivity act = (MainActivity)getContext();

		if (mMT.touchNum() > 0) return;

		if (!showDebug()) mode = 0;

		if (mode == 0) {
			float z = MainActivity.nViewZoom() * mMT.mulSum() * UI().panelNavi2().touchZoom();
			int zp = (int)(100 * z);
			String s = String.valueOf(zp) + "% ";

			if (MainActivity.nInMirror()) {
				String ms = act.getString(R.string.flip);
				s += ms + " ";
			}

			s += String.valueOf(MainActivity.nWidth()) + " * " + String.valueOf(MainActivity.nHeight()) + " - ";

			if (showDebug()) s += String.valueOf(mPaintTime) + " ms - ";

			String fileName = act.mFilename;
			if (fileName == null) fileName = "Untitled";

			s += fileName + " - ";
			s += String.valueOf(mUsedMemory) + " KB";

			act.setTitle(s);
		}

		if (mode == 1) {
			String s = String.valueOf(mStrokeTime);
			if (mStrokeTimes.size() == 30) {
				s += " *";
			}
			if (mInHistorical) {
				s += " Hst, ";
			}
			s += mRectStr;
			act.setTitle(s);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
		resizeCanvas();
		resizeUI();

		MainActivity act = (MainActivity)getContext();
		// On first launch only, the floating undo bar is moved down by its own height, and the
		// flag is persisted.
		if (act.mSetting.mFirst) {
			UI().floatingUndo().mToolY += UI().floatingUndo().height();
			act.mSetting.mFirst = false;
			act.mSetting.saveState();
		}
	}

	public void resizeUI() {
		mUI.onResize(mWidth, mHeight, mUIScale);
		updateNaviPanel();
	}

	public void resizeCanvas() {
		// Both bitmaps are recreated at view size, halved in half resolution (1280×800 becomes
		// 640×400); the engine is resized, fitted and repainted.
		int w = mWidth;
		int h = mHeight;
		if (mHalfResolution) {
			w /= 2;
			h /= 2;
		}

		if (mCanvas != null) mCanvas.recycle();
		mCanvas = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas.setHasAlpha(false);

		if (mCanvasCache != null) mCanvasCache.recycle();
		mCanvasCache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvasCache.setHasAlpha(false);

		MainActivity.nResize(w, h);

		MainActivity.nZoomFit();
		paintAndInvalidate();
	}

	public void newCanvas(int w, int h) {
		// The size is stored as the default for the next new canvas, and the file name is cleared
		// so the canvas shows as untitled.
		MainActivity.nNew(w, h);
		MainActivity act = (MainActivity)getContext();
		act.mSetting.mNewWidth = w;
		act.mSetting.mNewHeight = h;
		act.mSetting.saveState();

		act.mFilename = null;
		act.setChanged();
		afterOpenCanvas();
	}

	public void afterOpenCanvas() {
		mRot = 0;
		fitAndInvalidate();
		UI().panelLayer().initSpring();
		UI().panelLayer().updateAll();
		UI().floatingUndo().updateView();
		updateUsedMemory();
		updateTitle();
	}

	public String getAppFolder() {
		String path = AppMisc.getAppFolder("LayerPaintHD");
		if (path == null) {
			Toast.makeText(getContext(), "Failed to get app folder", Toast.LENGTH_LONG).show();
		} else {
			path = path + "/";
			MainActivity.nSetTmpFolder(path);
		}
		return path;
	}

	/**
	 * With needFolderName, an existing path is refused with a toast and null. Otherwise the file
	 * is saved, marked changed and copied to the activity's temp path, and the path is returned.
	 */
	public String saveMdp(String mdpName, boolean needFolderName) {
		String path;
		String folder = getAppFolder();
		if (folder == null) {
			return null;
		} else {
			MainActivity act = (MainActivity)getContext();
			path = folder + mdpName;

			if (needFolderName) {
				File f = new File(path);
				if (f.exists()) {
					String mes = act.getString(R.string.error_file_exists);
					Toast.makeText(getContext(), mes, Toast.LENGTH_LONG).show();
					return null;
				}
			}

			MainActivity.nSaveMDP(path);

			act.setChanged();
			String tmpPath = act.tmpFullPath();
			AppMisc.copyFileFast(path, tmpPath);

			afterSave(path);
		}
		return path;
	}

	public String getBrushFolder() {
		String folder = AppMisc.getAppFolder("LayerPaintHD/bb");
		if (folder == null) {
			Toast.makeText(getContext(), "Failed to get app folder (bb)", Toast.LENGTH_LONG).show();
			return null;
		} else {
			folder = folder + "/";
		}
		return folder;
	}

	public String getTmpFolder() {
		String tmpPath = AppMisc.getAppFolder("LayerPaintHD/tmp");
		if (tmpPath == null) {
			Toast.makeText(getContext(), "Failed to get app folder (tmp)", Toast.LENGTH_LONG).show();
			return null;
		} else {
			tmpPath = tmpPath + "/";
			MainActivity.nSetTmpFolder(tmpPath);
		}
		return tmpPath;
	}

	public String saveTmpMdp(String name) {
		String tmpPath = getTmpFolder();

		if (tmpPath == null) {
			return null;
		} else {
			String path = tmpPath + name;
			MainActivity.nSaveMDP(path);
			return path;
		}
	}

	public String exportPsd(String psdName, boolean isTmp) {
		String path;
		// getAppFolder always runs, even when isTmp then switches the target to the tmp folder.
		String folder = getAppFolder();

		if (isTmp) {
			folder = getTmpFolder();
		}

		if (folder == null) {
			return null;
		} else {
			path = folder + psdName;
			MainActivity.nSavePSD(path);
			afterSave(path);
		}
		return path;
	}

	private void afterSave(String path) {
		Toast.makeText(getContext(), path, Toast.LENGTH_LONG).show();
		AppMisc.mediaScan((MainActivity)getContext(), path);
	}

	private boolean showDebug() {
		return mDebugView;
	}

	public void updateNaviPanel() {
		if (!UI().mShowNavi) return;
		PanelNavi p = UI().panelNavi();
		if (p != null) p.updatePanel();
	}

	public void paintAndInvalidate() {
		beginPaintTime();
		MainActivity.nPaint(mCanvas);
		endPaintTime();
		updateNaviPanel();
		invalidate();
	}

	public void fitAndInvalidate() {
		MainActivity.nZoomFit();
		paintAndInvalidate();
	}

	public void viewZoom(float z) {
		beginPaintTime();
		MainActivity.nZoomSet(mCanvas, z);
		endPaintTime();
		updateNaviPanel();
		invalidate();
	}

	public void viewZoomMul(float mulz) {
		// Multiplies the current zoom: 0.5 with mulz 2 sets 1.0.
		float z = MainActivity.nViewZoom() * mulz;
		viewZoom(z);
	}

	public void viewFlip() {
		beginPaintTime();
		MainActivity.nMirror(mCanvas);
		endPaintTime();
		invalidate();
	}

	public void beginFilter(int mode) {
		// Each filter resets its panel values and sends an initial preview; FILTER_SAMPLE passes
		// its hue with 100 and 100 for the other two parameters.
		mUI.setFilterMode(mode);

		if (mode == UITablet.FILTER_SAMPLE) {
			mUI.mFilterSample.initValue();
			MainActivity.nFilterHuePreview(mUI.mFilterSample.getHue(), 100, 100);
		}
		if (mode == UITablet.FILTER_HUE) {
			mUI.mFilterHue.initValue();
			MainActivity.nFilterHuePreview(
					mUI.mFilterHue.getHue(),
					mUI.mFilterHue.getSat(),
					mUI.mFilterHue.getBright());
		}
		if (mode == UITablet.FILTER_GAUSS) {
			mUI.mFilterGauss.initValue();
			MainActivity.nFilterGaussPreview(mUI.mFilterGauss.getStrength());
		}
		if (mode == UITablet.FILTER_MOSAIC) {
			mUI.mFilterMosaic.initValue();
			MainActivity.nFilterMosaicPreview(mUI.mFilterMosaic.getStrength());
		}

		MainActivity.nPaint(mCanvas);
	}

	public void cancelFilter() {
		MainActivity.nEndFilterMode();
		MainActivity.nPaint(mCanvas);
	}


	/**
	 * Offsets that centre the dial bitmap in the view.
	 */
	private int rotUILeft() {
		Bitmap src = mUI.rotUI();
		return mWidth / 2 - src.getWidth() / 2;
	}
	private int rotUITop() {
		Bitmap src = mUI.rotUI();
		return mHeight / 2 - src.getHeight() / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCanvas != null) {

			mMatrix.reset();
			if (mHalfResolution) mMatrix.postScale(2.0f, 2.0f);

			// The cached view is drawn while the navi panel is touched, in navi mode or in rotate
			// mode; otherwise mCanvas is copied directly.
			boolean useCache = false;
			if (UI().panelNavi().touching()) useCache = true;
			if (UI().naviMode()) {
				useCache = true;
			}
			if (UI().rotMode()) useCache = true;

			if (useCache) {
				PanelNavi panel = UI().panelNavi();

				float z = panel.viewCacheZMul();
				z *= UI().panelNavi2().touchZoom();
				int w = mCanvas.getWidth();
				int h = mCanvas.getHeight();
				float x = 0.5f * mCanvas.getWidth();
				float y = 0.5f * mCanvas.getHeight();
				if (mHalfResolution) {
					z *= 2;
					w *= 2;
					h *= 2;
					x *= 2;
					y *= 2;
				}


				Bitmap bmp = panel.viewCache();
				Matrix m = new Matrix();

				// The cache is centred at the origin, rotated, scaled and moved to the screen
				// centre. The focus point's offset from the image centre (x negated when mirrored)
				// is rotated the same way and scaled by the cache zoom times z, then subtracted so
				// that point lands on screen centre.
				if (mRot != 0) {
					float radian = mRot;
					if (MainActivity.nInMirror()) {
						radian = -radian;
					}

					m.postTranslate(-bmp.getWidth() / 2, -bmp.getHeight() / 2);

					m.postRotate(-360.0f * radian / 2 / (float)Math.PI);
					m.postScale(z, z);
					m.postTranslate(x, y);

					// relative to navi cache
					float cx = panel.mImgX - MainActivity.nWidth() / 2;
					float cy = panel.mImgY - MainActivity.nHeight() / 2;
					float cz = panel.viewCacheZ() * z;
					if (MainActivity.nInMirror()) {
						cx = -cx;
					}

					// Standard 2D rotation by −radian: at radian π/2, (100,0) becomes (0,−100).
					double x2 = cx * Math.cos(-radian) - cy * Math.sin(-radian);
					double y2 = cx * Math.sin(-radian) + cy * Math.cos(-radian);
					m.postTranslate(-(float)(x2 * cz), -(float)(y2 * cz));
				} else {

					// Without rotation the cache origin sits at screen centre and is shifted back
					// by mImgX, mImgY in scaled cache pixels; mirrored, x is measured from the
					// right edge instead.
					m.postScale(z, z);
					m.postTranslate(x, y);

					// relative to navi cache
					if (MainActivity.nInMirror()) {
						float ox = (panel.mImgX * panel.viewCacheZ() * z);
						float oy = (panel.mImgY * panel.viewCacheZ() * z);
						ox -= (MainActivity.nWidth() * panel.viewCacheZ() * z);
						m.postTranslate(ox, -oy);
					} else {
						float ox = (panel.mImgX * panel.viewCacheZ() * z);
						float oy = (panel.mImgY * panel.viewCacheZ() * z);
						m.postTranslate(-ox, -oy);
					}
				}

				mPaint.setColor(UITablet.OutsideCanvas); // bg color
				canvas.drawRect(new Rect(0, 0, w, h), mPaint);

				canvas.drawBitmap(bmp, m, mPaint);
			} else {
				if (mHalfResolution) {
					canvas.drawBitmap(mCanvas, mMatrix, mPaint);
				} else {
					canvas.drawBitmap(mCanvas, 0, 0, null);
				}
			}


			if (!mAfterLollipop) {
				mUI.onTimer();
			}
			boolean enableUI = true;
			// In rotate mode the dial replaces the normal overlay.
			if (UI().rotMode()) {
				enableUI = false;
				canvas.drawBitmap(mUI.rotUI(), rotUILeft(), rotUITop(), null);
			}
			if (enableUI) {
				mUI.onOverlay(canvas);
			}

			if (showDebug()) drawDebug(canvas);

			mBench.updateCycle();
		}
	}

	private void drawDebug(Canvas canvas) {
		// Debug bars sit above the toolbar, two tool units up when not in side mode. The red flag
		// jitters 0–9 px, the blue bar is 5 px per fps with yellow ticks every 10 fps (60 fps
		// gives 300 px and ticks 0..6), then green per touch and cyan per pointer.
		int ofsy = mHeight - UI().toolUnit();
		if (!UI().sideMode()) {
			ofsy -= UI().toolUnit(); // panel tab y
		}

		// flag
		Paint p = new Paint();
		p.setColor(0xFFFF0000);
		int x = 100;
		int y = ofsy - mTimerRnd;
		Rect r = new Rect(x, y, x + 8, y + 8);
		canvas.drawRect(r, p);

		// fps
		p.setColor(0xFF0000FF);
		x = 120;
		y = ofsy;
		r = new Rect(x, y, x + mBench.cycleFps() * 5, y + 8);
		canvas.drawRect(r, p);

		// 10fps
		p.setColor(0xFFFFFF00);
		for (int i = 0; i <= mBench.cycleFps() / 10; i++) {
			r = new Rect(x + 5 * 10 * i, y, x + 5 * 10 * i + 2, y + 8);
			canvas.drawRect(r, p);
		}

		// draw a green rectangle per touch
		p.setColor(0xFF00FF00);
		for (int i = 0; i < mMT.touchNum(); i++) {
			x = 100 + 14 * i;
			y = ofsy + 10;
			r = new Rect(x, y, x + 8, y + 8);
			canvas.drawRect(r, p);
		}

		// lastPointerCount
		p.setColor(0xFF00FFFF);
		for (int i = 0; i < mLastPointerCount; i++) {
			x = 100 + 14 * i;
			y = ofsy + 25;
			r = new Rect(x, y, x + 8, y + 8);
			canvas.drawRect(r, p);
		}
	}
}
