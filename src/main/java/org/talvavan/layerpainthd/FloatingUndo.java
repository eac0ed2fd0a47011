/*
 * Draws a floating strip of four square cells and handles its touches: a drag handle, undo, redo,
 * and a view button that opens a three-row pulldown (actual size, fit, flip). onSize sets the area
 * bounds. onOverlay clamps the strip into that area, paints it, and paints an eyedropper button,
 * an optional clear-selection button, an optional fullscreen-menu button, and the eyedropper
 * cursor with a color swatch. A gesture runs down, move, up: down picks a cell or button, move
 * drags the strip or tracks the pulldown row or eyedropper cursor, and up applies the chosen
 * action or picked color and clears every gesture flag. Button rectangles are recorded while
 * drawing, so touch hit tests use the positions from the last onOverlay.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

public class FloatingUndo {
	
	private MainActivity mAct = null;
	
	private Bitmap mView = null;
	
	/**
	 * Side length in pixels of one cell; every button, pulldown row and strip cell is this size.
	 */
	private int mToolUnit = 50;
	
	private int mWidth = 32;
	
	private int mHeight = 32;
	
	/**
	 * True only while the current gesture started on cell 0, the drag handle.
	 */
	private boolean mDragging = false;
	
	private boolean mTouching = false;
	
	/**
	 * Top-left corner of the strip, kept inside the area by forceToolPos.
	 */
	public int mToolX = 4;
	
	public int mToolY = 4;
	
	/**
	 * Touch position minus strip corner at touch-down, so a drag keeps the grabbed point under the
	 * finger.
	 */
	private int mTouchOfsX = 0;
	
	private int mTouchOfsY = 0;
	
	private int mSpoitCursorX = 0;
	
	private int mSpoitCursorY = 0;
	
	/**
	 * Where the eyedropper gesture began; onTouchUp measures the drag distance from here.
	 */
	private int mSpoitCursorDownX = 0;
	
	private int mSpoitCursorDownY = 0;
	
	/**
	 * These rectangles are refreshed in onOverlay; mClearSelectRect is only updated while a
	 * selection exists, so otherwise it keeps its last drawn position.
	 */
	private Rect mSpoitRect = null;
	
	private Rect mMenuRect = null;
	
	private Rect mClearSelectRect = null;
	
	private boolean mSpoiting = false;
	
	/**
	 * Alpha for enabled icons; ALPHA_OFF below is used for disabled ones.
	 */
	public static final int ALPHA_ON = 160;
	
	public static final int ALPHA_OFF = 32;
	
	private Bitmap mResBase = null;
	
	private Bitmap mResUndo = null;
	
	private Bitmap mResRedo = null;
	
	private Bitmap mResView = null;
	
	private boolean mViewDown = false;
	
	/**
	 * Highlighted pulldown row, 0 to 2, or -1 for none.
	 */
	private int mViewIndex = -1;
	
	private Bitmap mToolPulldownBG = null;
	
	private Bitmap mToolPulldownHilight = null;
	
	private Bitmap mOption = null;
	
	private ArrayList<Bitmap> mOptionIcon = null;
	
	private Bitmap mToolMenu = null;
	
	private Bitmap mToolSpoit = null;
	
	private Bitmap mToolSpoitCursor = null;
	
	private Bitmap mToolSpoitColor = null;
	
	private Bitmap mToolClearSelect = null;
	
	public boolean touching()
	{
		return mTouching;
	}
	
	public Rect spoitRect()
	{
		return mSpoitRect;
	}

	public Rect menuRect()
	{
		return mMenuRect;
	}
	

	public Rect clearSelectRect()
	{
		return mClearSelectRect;
	}

	
	public boolean spoiting()
	{
		return mSpoiting;
	}
	
	public int width()
	{
		return mView.getWidth();
	}
	
	public int height()
	{
		return mView.getHeight();
	}
	
	/**
	 * Packs components into an opaque color, assuming each is 0 to 255; for example (255, 128, 0)
	 * gives 0xffff8000.
	 */
	private int getARGB(int r, int g, int b)
	{
		return 0xff000000 + (r << 16) + (g << 8) + b;
	}

	/**
	 * Moves a component 48 toward the middle so the swatch border contrasts with the sampled
	 * color; for example 100 becomes 148 and 200 becomes 152.
	 */
	private int shiftColorValue(int value)
	{
		if (value < 128)
		{
			return value + 48; 
		}
		return value - 48;
	}

	/**
	 * Scales every resource to mToolUnit. The strip and its base are 4 units wide and 1 high, and
	 * the pulldown is 1 wide and 3 high, one row per option icon.
	 */
	public FloatingUndo(MainActivity act, int toolUnit)
	{
		mAct = act;
		mToolUnit = toolUnit;
		mMenuRect = new Rect();
		mSpoitRect = new Rect();
		mClearSelectRect = new Rect();
		
		mView = Bitmap.createBitmap(mToolUnit * 4, mToolUnit, Bitmap.Config.ARGB_8888);
		
		mResBase = Bitmap.createBitmap(mToolUnit * 4, mToolUnit, Bitmap.Config.ARGB_8888);
		AppMisc.highQualityStretch(act, R.drawable.float_undo, mResBase);

		mResUndo = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
		AppMisc.highQualityStretch(act, R.drawable.undo, mResUndo);

		mResRedo = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
		AppMisc.highQualityStretch(act, R.drawable.redo, mResRedo);

		mResView = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
		AppMisc.highQualityStretch(act, R.drawable.view, mResView);

		mOption = Bitmap.createBitmap(mToolUnit, mToolUnit * 3, Bitmap.Config.ARGB_8888);
		
		mOptionIcon = new ArrayList<Bitmap>();
		mOptionIcon.add(floatResource(R.drawable.view100, mToolUnit, mToolUnit));
		mOptionIcon.add(floatResource(R.drawable.viewadjust, mToolUnit, mToolUnit));
		mOptionIcon.add(floatResource(R.drawable.flip, mToolUnit, mToolUnit));
		
		mToolPulldownBG = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
		Bitmap bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.pd_bg);
		AppMisc.highQualityStretch(bmp, mToolPulldownBG);
		
		mToolPulldownHilight = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
		bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.pd_hilight);
		AppMisc.highQualityStretch(bmp, mToolPulldownHilight);
		
		mToolMenu = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
		bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.fullscreen_menu);
		AppMisc.highQualityStretch(bmp, mToolMenu);

		mToolSpoit = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
		bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_spoit);
		AppMisc.highQualityStretch(bmp, mToolSpoit);

		mToolSpoitCursor = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
		bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_spoit_cursor);
		AppMisc.highQualityStretch(bmp, mToolSpoitCursor);
		
		// The swatch is 0.7 of a unit square; for example a unit of 50 gives 35 pixels.
		int w = (int)(0.7 * mToolUnit);
		mToolSpoitColor = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);

		mToolClearSelect = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
		bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.select_clear_shortcut);
		AppMisc.highQualityStretch(bmp, mToolClearSelect);

		// Runs last because it draws the bitmaps loaded above.
		updateView();
	}
	
	private Bitmap floatResource(int id, int w, int h)
	{
		Bitmap dest = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Bitmap b = BitmapFactory.decodeResource(mAct.getResources(), id);
		AppMisc.highQualityStretch(b, dest);
		return dest;
	}
	
	/**
	 * Clamps mToolX and mToolY into the area. Outside side mode, the bottom limit leaves one more
	 * unit free. In side mode, the left limit is one unit when mToolLeft is set and 0 otherwise.
	 * Lower bounds are applied after upper ones, so they win when the area is smaller than the
	 * strip. Example: width 800 and unit 50 give a strip 200 wide and a maximum x of 600.
	 */
	private void forceToolPos()
	{
		final Bitmap src = mView;
		int maxy = mHeight - src.getHeight();
		if (!mAct.mView.UI().sideMode())
		{
			maxy -= mToolUnit;
		}
		
		if (mToolX > mWidth - src.getWidth())
		{
			mToolX = mWidth - src.getWidth();
		}
		if (mToolY > maxy)
		{
			mToolY = maxy;
		}
		
		if (mAct.mView.UI().sideMode())
		{
			int minx = mToolUnit;
			if (!mAct.mView.UI().mToolLeft)
			{
				minx = 0;
			}
			if (mToolX < minx)
			{
				mToolX = minx;
			}
		}
		else
		{
			if (mToolX < 0)
			{
				mToolX = 0;
			}
		}

		if (mToolY < 0)
		{
			mToolY = 0;
		}
	}
	
	/**
	 * Redraws the strip with cell i at x = i * unit. Undo and redo are dimmed when the native side
	 * reports nothing to undo or redo; the view icon always uses ALPHA_ON.
	 */
	public void updateView()
	{
		Paint paint = new Paint();
		
		mView.eraseColor(0);
		
		Canvas c = new Canvas(mView);
		
		c.drawBitmap(mResBase, 0, 0, null);
		
		paint.setAlpha(ALPHA_ON);
		if (!MainActivity.nCanUndo()) paint.setAlpha(ALPHA_OFF);
		c.drawBitmap(mResUndo, mToolUnit * 1, 0, paint);

		paint.setAlpha(ALPHA_ON);
		if (!MainActivity.nCanRedo()) paint.setAlpha(ALPHA_OFF);
		c.drawBitmap(mResRedo, mToolUnit * 2, 0, paint);

		paint.setAlpha(ALPHA_ON);
		c.drawBitmap(mResView, mToolUnit * 3, 0, paint);
	}
	
	/**
	 * Row 0 is dimmed and never highlighted when the zoom is already 1.0. For the other rows, the
	 * highlight is drawn under the icon of the row in mViewIndex.
	 */
	private void updatePulldown()
	{
		Paint paint = new Paint();
		
		mOption.eraseColor(0);
		
		Canvas c = new Canvas(mOption);
		for (int i = 0; i < 3; i++) 
		{
			boolean doHilight = true;
			paint.setAlpha(ALPHA_ON);
			if (i == 0 && MainActivity.nViewZoom() == 1.0f) 
			{
				paint.setAlpha(ALPHA_OFF);
				doHilight = false;
			}
			
			c.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, null);
			
			if (doHilight)
			{
				if (mViewIndex == i)
				{
					c.drawBitmap(mToolPulldownHilight, 0, mToolUnit * i, null);
				}
			}

			c.drawBitmap(mOptionIcon.get(i), 0, mToolUnit * i, paint);
		}
	}
	
	public Rect toolRect()
	{
		final Bitmap src = mView;
		return new Rect(mToolX, mToolY, mToolX + src.getWidth(), mToolY + src.getHeight());
	}
	
	/**
	 * Aligns the pulldown with cell 3. It opens three units above the strip, or just below it when
	 * the strip is in the top half. Example: height 1000, unit 50 and mToolY 600 give y = 450.
	 */
	public Rect optionRect()
	{
		final Bitmap src = mOption;
		int x = mToolX + mToolUnit * 3;
		int y = mToolY - mToolUnit * 3;
		if (mToolY < mHeight / 2)
		{
			y = mToolY + mToolUnit;
		}
		return new Rect(x, y, x + src.getWidth(), y + src.getHeight());
	}

	private int spoitButtonX()
	{
		return mToolX + mToolUnit;
	}
	
	/**
	 * Places the button one unit plus a third below the strip top, flipping above if it would
	 * reach the bottom edge. Example: unit 50, mToolY 900, height 1000 give 966, and 50 + 966 >=
	 * 1000, so the result is 834.
	 */
	private int spoitButtonY()
	{
		int dy = mToolY + mToolUnit + mToolUnit/3;
		if (mToolUnit + dy >= mHeight)
		{
			dy = mToolY - mToolUnit - mToolUnit/3;
		}
		
		return dy;
	}

	/**
	 * Starts one and a third units left of the right edge, for example 1000 - 50 - 16 = 934. It
	 * moves left one unit for a right-side toolbar, then by the layer panel width plus one unit
	 * when the navigator shows, or by the panel width alone when the panel is open.
	 */
	private int menuButtonX()
	{
		int x = mWidth - mToolUnit - mToolUnit / 3;
		if (mAct.mView.UI().toolbarLocatedRight())
		{
			x -= mToolUnit;
		}

		if (mAct.mView.UI().mShowNavi)
		{
			int n = mAct.mView.UI().panelLayer().widthUnit();
			x -= mToolUnit * (n + 1);
		}
		else
		{
			int n = mAct.mView.UI().panelLayer().widthUnit();
			if (mAct.mView.UI().openingPanel())
			{
				x -= mToolUnit * n;
			}
		}
		return x;
	}
	
	private int menuButtonY()
	{
		return 0;
	}
	
	public void onOverlay(Canvas canvas)
	{
		// Clamping before drawing moves the strip back inside after a resize.
		forceToolPos();
		canvas.drawBitmap(mView, mToolX, mToolY, null);
		
		if (mAct.mSetting.mHideTitlebar)
		{
			int x = menuButtonX();
			int y = menuButtonY();
			final Bitmap src = mToolMenu;
			canvas.drawBitmap(src, x, y, null);
			mMenuRect.set(x, y, x + src.getWidth(), y + src.getHeight());
		}

		Paint paint = new Paint();
		
		if (mSpoiting)
		{
			// The eyedropper button is faded while it is in use.
			paint.setAlpha(64);
		}
		
		int x = spoitButtonX();
		int y = spoitButtonY();
		final Bitmap src = mToolSpoit;
		canvas.drawBitmap(src, x, y, paint);
		mSpoitRect.set(x, y, x + src.getWidth(), y + src.getHeight());
		
		if (MainActivity.nSelectExists()) {	
			final Paint paint2 = new Paint();
			x = spoitButtonX() + mToolUnit + mToolUnit/3;
			y = spoitButtonY();
			final Bitmap src2 = mToolClearSelect;
			canvas.drawBitmap(src2, x, y, paint2);
			mClearSelectRect.set(x, y, x + src2.getWidth(), y + src2.getHeight());
		}
		
		if (mSpoiting)
		{
			// The cursor is drawn two units above the touch and sampled one unit above it, keeping
			// the point visible above the finger.
			y = mSpoitCursorY - mToolUnit * 2;
			canvas.drawBitmap(mToolSpoitCursor, mSpoitCursorX, y, null);
			
			int spx = mSpoitCursorX;
			int spy = mSpoitCursorY - mToolUnit;
			// In half resolution, screen coordinates are halved before sampling.
			if (mAct.mView.mHalfResolution)
			{
				spx = spx / 2;
				spy = spy / 2;
			}
			Canvas c2 = new Canvas(mToolSpoitColor);
			Paint paint2 = new Paint();
			int col[] = MainActivity.nSpoitColor(spx, spy);
			paint2.setColor(getARGB(col[0], col[1], col[2]));
			
			int bgR = shiftColorValue(col[0]);
			int bgG = shiftColorValue(col[1]);
			int bgB = shiftColorValue(col[2]);
			// A 2-pixel inset is filled with the sampled color; the erased border shows the
			// shifted contrast color.
			Rect rect = new Rect(2, 2, mToolSpoitColor.getWidth()-2, mToolSpoitColor.getHeight()-2);
			mToolSpoitColor.eraseColor(getARGB(bgR, bgG, bgB));
			c2.drawRect(rect, paint2);

			canvas.drawBitmap(mToolSpoitColor, mSpoitCursorX + mToolUnit, y, null);
		}
		
		if (mViewDown)
		{
			Rect r = optionRect();
			canvas.drawBitmap(mOption, r.left, r.top, null);
		}
	}
	
	public void onSize(int w, int h)
	{
		mWidth = w;
		mHeight = h;
	}
	
	/**
	 * Cell index comes from the x offset; for example, unit 50 and a touch 120 px right of the
	 * strip edge give cell 2, redo. ui.onUndo and ui.onRedo are set as flags for the caller. Hit
	 * tests for the other buttons use rectangles from the last onOverlay. Always returns true.
	 */
	public boolean onTouchDown(float gx, float gy, UIEvent ui)
	{
		int ix = (int)gx;
		int iy = (int)gy;
		mViewDown = false;
		mViewIndex = -1;
		Rect r = toolRect();
		if (r.contains(ix, iy))
		{
			mTouching = true;
			int idx = (ix - r.left) / mToolUnit;
			mDragging = idx == 0;
			ui.onUndo = idx == 1;
			ui.onRedo = idx == 2;
			mViewDown = idx == 3;
			mViewIndex = -1;
			if (mViewDown)
			{
				updatePulldown();
			}
		}
		
		// A drag on the handle cannot also start the eyedropper.
		if (!mDragging)
		{
			if (mSpoitRect.contains(ix, iy))
			{
				mSpoitCursorX = ix;
				mSpoitCursorY = iy;
				mSpoitCursorDownX = ix;
				mSpoitCursorDownY = iy;
				mSpoiting = true;
			}
		}

		if (mAct.mSetting.mHideTitlebar)
		{
			if (mMenuRect.contains(ix, iy))
			{
				mAct.showFullscreenMenu();
			}
		}

		// The offset is stored only when the touch hit the strip.
		if (mTouching)
		{
			mTouchOfsX = (int)gx - mToolX;
			mTouchOfsY = (int)gy - mToolY;
		}
		return true;
	}
	
	/**
	 * Applies only the pulldown row highlighted at release; -1 does nothing.
	 */
	public boolean onTouchUp(float gx, float gy)
	{
		int ix = (int)gx;
		int iy = (int)gy;
		if (mViewDown)
		{
			if (mViewIndex == 0)
			{
				if (MainActivity.nViewZoom() != 1.0f)
				{
					mAct.mView.viewZoom(1.0f);
				}
			}
			if (mViewIndex == 1)
			{
				mAct.mView.fitAndInvalidate();
			}
			if (mViewIndex == 2)
			{
				mAct.mView.viewFlip();
			}
			
			// The title is refreshed whenever any row was chosen.
			if (mViewIndex >= 0 && mViewIndex <= 2)
			{
				mAct.mView.updateTitle();
			}
		}

		// A color is picked only if the cursor moved at least one unit in pixels; for example dx
		// 30 and dy 40 give 50, which is enough with a unit of 50.
		if (mSpoiting)
		{
			int dx = mSpoitCursorX - mSpoitCursorDownX;
			int dy = mSpoitCursorY - mSpoitCursorDownY;
			float dist = dx * dx + dy * dy;
			if (dist != 0)
			{
				dist = (float)Math.sqrt(dist);
			}
			// Only pick a color if the cursor was dragged away from the button
			if (dist >= mToolUnit)
			{
				// Uses the same one-unit-above offset as the sample point drawn in onOverlay.
				iy -= mToolUnit;
				if (mAct.mView.mHalfResolution)
				{
					ix = ix / 2;
					iy = iy / 2;
				}
				int col[] = MainActivity.nSpoitColor(ix, iy);
				int argb = getARGB(col[0], col[1], col[2]);
				UITablet ui = mAct.mView.UI();
				ui.panelColor().setColor(argb);
				ui.panelColor2().updatePanel();
				ui.updateToolbar();
			}
		}

		// Ends the gesture; the next onTouchDown starts from these cleared flags.
		mTouching = false;
		mDragging = false;
		mViewDown = false;
		mSpoiting = false;
		return true;
	}
	
	/**
	 * An eyedropper gesture takes precedence; otherwise the strip drag and pulldown tracking can
	 * both run. Always returns true.
	 */
	public boolean onTouchMove(float gx, float gy)
	{
		int ix = (int)gx;
		int iy = (int)gy;
		if (mSpoiting)
		{
			mSpoitCursorX = ix;
			mSpoitCursorY = iy;
		}
		else
		{
			if (mDragging)
			{
				mToolX = (int)gx - mTouchOfsX;
				mToolY = (int)gy - mTouchOfsY;
				forceToolPos();
			}
			if (mViewDown)
			{
				mViewIndex = -1;
				Rect r = optionRect();
				if (r.contains(ix, iy))
				{
					// Row index comes from the y offset; for example, unit 50 and a touch 70 px
					// below the top give row 1, fit.
					int idx = (iy - r.top) / mToolUnit;
					if (idx == 0) mViewIndex = 0;
					if (idx == 1) mViewIndex = 1;
					if (idx == 2) mViewIndex = 2;
				}
				updatePulldown();
			}
		}

		return true;
	}
};
