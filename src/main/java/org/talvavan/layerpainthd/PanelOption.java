/*
 * Runs the side panel that edits the brush and eraser presets. It keeps two preset lists, each
 * with its own selected index, and draws a size bar, an optional opacity bar, a scrollable preset
 * list and a row of four operation buttons into one bitmap. The constructor fills in factory
 * presets, replaces them with any saved in the default SharedPreferences, scales the button
 * images, sizes the bitmaps and selects brush mode. Touches arrive as onDown, onMove and onUp,
 * which share the down point, the drag flags and the mSpring scroll state. The mode decides which
 * list and index every current* method uses.
 */
package org.talvavan.layerpainthd;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class PanelOption {

	// Edit Tools
	static final int MODE_BRUSH  = 0;
	static final int MODE_ERASER = 1;
	/**
	 * Selects which preset list and index the current* methods, the drawing and the touch handlers
	 * work on; only MODE_BRUSH and MODE_ERASER are ever assigned.
	 */
	private int  mMode       = MODE_BRUSH;
	
	// Main App
	private MainActivity mAct = null;

	// View
	private Bitmap mView = null;
	private Bitmap mViewBrushList = null;
	private Bitmap mBrushBitmap = null;
	private Bitmap mBrushBatsu = null;
	/**
	 * Size in pixels of one panel cell: the panel is four cells wide, each operation button is one
	 * cell square, and list rows are two thirds of a cell tall.
	 */
	private int mToolUnit = 10;
	private boolean mTouching = false;
	private boolean mSizeDragging = false;
	private boolean mOpaqueDragging = false;
	/**
	 * Set when a tap in the list selects a preset and cleared when brushChanged() reads it, so
	 * each selection is reported once.
	 */
	private boolean mBrushChanged = false;
	public final float SCALE = 2.0f;
	
	// Brush
	private int mBrushIndex = 0;
	private int mEraserIndex = 0;
	private ArrayList<BrushProperty> mBrushList = null; 
	private ArrayList<BrushProperty> mEraserList = null; 
	
	// Brush List
	private SpringScroll mSpring = null;
	private int mDownX = 0;
	private int mDownY = 0;
	private boolean mListDown = false;
	/**
	 * Becomes true once the finger travels mToolUnit/3 pixels from the down point; it turns the
	 * gesture into a scroll, so no tap selection or press highlight happens.
	 */
	private boolean mMoved = false;
	/**
	 * -1 means no row is pressed; otherwise it is the list row under the finger at onDown.
	 */
	private int mHilightIndex = -1;

	// Add,Delete,UpLow,Property
	private Bitmap mOpAdd = null;
	private Bitmap mOpRemove = null;
	private Bitmap mOpUpper = null;
	private Bitmap mOpLower = null;
	private Bitmap mProp = null;
	static final int BRUSH_SELECT_W =4;
	static final int BRUSH_SELECT_H =3;
	
	public PanelOption(int toolUnit, MainActivity act) {
		mAct = act;
		mToolUnit = toolUnit;
		
		mBrushList = new ArrayList<BrushProperty>();
		mEraserList = new ArrayList<BrushProperty>();
		// Factory presets go in first, so loadBrush replaces a list only when a saved count above
		// zero exists.
		initBrush(act);
		loadBrush();
		
		Bitmap bmp =  BitmapFactory.decodeResource(act.getResources(), R.drawable.op_add);
		mOpAdd = AppMisc.fitHeight(bmp, mToolUnit);
		
		bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.op_remove);
		mOpRemove = AppMisc.fitHeight(bmp, mToolUnit);

		bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.op_upper);
		mOpUpper = AppMisc.fitHeight(bmp, mToolUnit);

		bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.op_lower);
		mOpLower = AppMisc.fitHeight(bmp, mToolUnit);

		bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.brush_prop);
		// The property icon is scaled to a list row's height, not a cell's, so it fits inside the
		// row it is drawn on.
		mProp = AppMisc.fitHeight(bmp, brushListHeight());
		
		mBrushBatsu = BitmapFactory.decodeResource(act.getResources(), R.drawable.brush_batsu);
		
		// resizeView dereferences mAct.mView, so the activity's view must exist before
		// construction; setBrush then draws the first frame.
		resizeView();
		
		setBrush();
	}

	public void resizeView() {
		
		// With mToolUnit 60 and the opacity bar shown, mView is 240x420: size row 0-60, opacity
		// row 60-120, list 120-360, buttons 360-420. The list bitmap is 240x240, which is six
		// 40-pixel rows.
		int w = mToolUnit * 4;
		int h = 0;
		if (mAct.mView.UI().mShowBrushOpaque) {
			h += mToolUnit;
		}
		mView = Bitmap.createBitmap(w, h + mToolUnit * 6, Bitmap.Config.ARGB_8888);

		mViewBrushList = Bitmap.createBitmap(w, mToolUnit * 4, Bitmap.Config.ARGB_8888);
		
		// Replaces the scroller, so scroll state held by the previous one is dropped on every
		// resize.
		mSpring = new SpringScroll();
		mSpring.onResize(mView.getWidth(), mViewBrushList.getHeight());
	}

	/**
	 * Leaves both lists empty with no fallback entry, so currentBrush() throws until a list is
	 * refilled.
	 */
	public void clearBrush() {
		mBrushList.clear();
		mEraserList.clear();
		
		mBrushIndex  = 0;
		mEraserIndex = 0;
	}
	
	public void initBrush(MainActivity act) {
		
		// Presets store only a file name, so the asset folder is copied here for setCurrentBrush
		// to load those files from.
		String destFolder = AppMisc.getAppFolder("LayerPaintHD/bb");
		AppMisc.copyAssets(act, "bb", destFolder);
		
		final String strPen    = act.getString(R.string.bn_pen);
		final String strPenIri    = act.getString(R.string.bn_pen_iri);
		final String strPencil = act.getString(R.string.bn_pencil);
		final String strAir    = act.getString(R.string.bn_air);
		final String strWc     = act.getString(R.string.bn_wc);
		final String strHard   = act.getString(R.string.bn_hard);
		final String strSoft   = act.getString(R.string.bn_soft);
		final String strBmp    = act.getString(R.string.bn_bitmap);
		final String strScat   = act.getString(R.string.bn_scatter);
		final String strScatWc = act.getString( R.string.bn_scatter_wc);
		final String strEraser = act.getString(R.string.bn_eraser);
		final String strFinger = act.getString(R.string.bn_finger);

		// Brush types: 0 pen, 1 water color, 2 air brush, 3 bitmap, 4 scatter, 5 eraser, 6 scatter water color, 7 finger
		BrushProperty bp = new BrushProperty(BrushProperty.PEN, true, false, false, 8, 0, 1.0f, strPenIri);
		bp.mIriNuki = true;
		
		mBrushList.add(new BrushProperty(BrushProperty.PEN, true, false, false, 8, 0, 1.0f, strPen));
		mBrushList.add(bp);
		mBrushList.add(new BrushProperty(BrushProperty.PEN, true, true, false, 5, 0.3f, 0.7f, strPencil));
		mBrushList.add(new BrushProperty(BrushProperty.AIR, true, true, true, 30, 0.5f, 0.3f, strAir));
		mBrushList.add(new BrushProperty(BrushProperty.WC, true, true, false, 30, 0.5f, 1.0f, strWc + strHard));
		mBrushList.add(new BrushProperty(BrushProperty.WC, true, true, true, 30, 0.5f, 1.0f, strWc + strSoft));
		mBrushList.add(new BrushProperty(BrushProperty.FINGER, true, false, true, 50, 0.0f, 1.0f, strFinger));
		
		// Bitmap and scatter presets also carry a file name from the copied folder and
		// type-specific option fields, which are set after construction.
		bp = new BrushProperty(BrushProperty.BITMAP, true, false, false, 100, 0.8f, 1.0f, strBmp);
		bp.mBitmapName = "bichu.png"; 
		bp.mOptionBmp0_Interval = 50;
		bp.mOptionBmp1_Rotate = 1;
		bp.mOptionBmp2_Random = 0;
		bp.mOptionBmp3_Apply = 1;
		mBrushList.add(bp);

		bp = new BrushProperty(BrushProperty.BITMAP, true, false, false, 100, 0.8f, 1.0f, strBmp + "2");
		bp.mBitmapName = "kakeami.png"; 
		bp.mOptionBmp0_Interval = 65;
		bp.mOptionBmp1_Rotate = 1;
		bp.mOptionBmp2_Random = 0;
		bp.mOptionBmp3_Apply = 1;
		mBrushList.add(bp);

		bp = new BrushProperty(BrushProperty.BITMAP, true, false, false, 100, 0.8f, 1.0f, "Droid");
		bp.mBitmapName = "droid.png"; 
		bp.mOptionBmp0_Interval = 100;
		bp.mOptionBmp1_Rotate = 1;
		bp.mOptionBmp2_Random = 0;
		bp.mOptionBmp3_Apply = 0;
		mBrushList.add(bp);
		
		bp = new BrushProperty(BrushProperty.SCATTER, true, true, false, 100, 0.5f, 1.0f, strScat);
		bp.mBitmapName = "particle.png";
		bp.mOptionScat6_HJ = 30;
		mBrushList.add(bp);

		bp = new BrushProperty(BrushProperty.SCATTER, true, true, false, 100, 0.5f, 1.0f, strScat + "2");
		bp.mBitmapName = "particle.png";
		bp.mOptionScat2_Random = 100;
		bp.mOptionScat5_CJ = 40;
		mBrushList.add(bp);

		bp = new BrushProperty(BrushProperty.SCATTER, true, false, false, 100, 0.5f, 1.0f, strScat + "3");
		bp.mBitmapName = "leaf.png";
		bp.mOptionScat2_Random = 50;
		bp.mOptionScat5_CJ = 30;
		mBrushList.add(bp);

		bp = new BrushProperty(BrushProperty.SCATTER, true, false, false, 100, 0.5f, 1.0f, strScat + "4");
		bp.mBitmapName = "flower4.png";
		bp.mOptionScat2_Random = 50;
		bp.mOptionScat5_CJ = 30;
		mBrushList.add(bp);

		bp = new BrushProperty(BrushProperty.SCATTER_WC, true, true, false, 100, 0.5f, 1.0f, strScatWc);
		bp.mBitmapName = "water.png";
		mBrushList.add(bp);
		
		bp = new BrushProperty(BrushProperty.SCATTER_WC, true, true, false, 100, 0.5f, 1.0f, strScatWc + "2");
		bp.mBitmapName = "leaf.png";
		bp.mOptionScatWc1_Size = 40;
		mBrushList.add(bp);

		bp = new BrushProperty(BrushProperty.SCATTER_WC, true, true, false, 100, 0.5f, 1.0f, strScatWc + "3");
		bp.mBitmapName = "leaf2.png";
		bp.mOptionScatWc1_Size = 40;
		mBrushList.add(bp);
		
		mEraserList.add(new BrushProperty(BrushProperty.ERASER, true, false, false, 40, 0, 1.0f, strEraser + strHard));
		mEraserList.add(new BrushProperty(BrushProperty.ERASER, true, false, true, 50, 0.3f, 1.0f, strEraser + strSoft));
	}

	static final String STR_BRUSH = "Brush"; 
	static final String STR_BRUSH_NUM = "BrushNum"; 
	static final String STR_ERASER = "Eraser"; 
	static final String STR_ERASER_NUM = "EraserNum"; 
	
	/**
	 * Stores each entry under its list prefix and position, then the counts; loadBrush reads back
	 * only the indices below the stored count.
	 */
	public void saveBrush() {

		for (int i = 0; i<mBrushList.size(); i++) {
			BrushProperty bp = mBrushList.get(i); 
			bp.saveProperty(mAct, STR_BRUSH, i);
		}

		for (int i = 0; i<mEraserList.size(); i++) {
			BrushProperty bp = mEraserList.get(i); 
			bp.saveProperty(mAct, STR_ERASER, i);
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mAct);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(STR_BRUSH_NUM, mBrushList.size());
		editor.putInt(STR_ERASER_NUM, mEraserList.size());
		editor.commit();
	}
	
	public void loadBrush() {

		// Load Brush Property
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mAct);
		
		// A missing or zero count leaves the factory presets from initBrush in place.
		final int brushNum = settings.getInt(STR_BRUSH_NUM, 0);
		if (brushNum > 0) {
			mBrushList.clear(); 
			for (int i =0; i<brushNum; i++) {
				BrushProperty bp = new BrushProperty(); 
				bp.loadProperty(mAct, STR_BRUSH, i);
				mBrushList.add(bp);				
			}
		}
		
		final int eraserNum = settings.getInt(STR_ERASER_NUM, 0);
		if (eraserNum > 0) {
			mEraserList.clear();
			for (int i =0; i<eraserNum; i++) {
				BrushProperty bp = new BrushProperty(); 
				bp.loadProperty(mAct, STR_ERASER, i);
				mEraserList.add(bp);				
			}
		}
		
		// Keeps at least one entry in each list, because currentBrush() indexes the list without a
		// size check.
		if (mBrushList.size() == 0) {
			BrushProperty bp = new  BrushProperty();
			mBrushList.add(bp);
		}
		
		if (mEraserList.size() == 0) {
			BrushProperty bp = new  BrushProperty();
			mEraserList.add(bp);
		}
	}
	
	public Bitmap view() {
		return mView;
	}
	
	public int width() {
		return mView.getWidth();
	}

	public int height() {
		return mView.getHeight();
	}
	
	public boolean touching() {
		return mTouching;
	}
	
	/**
	 * Integer math truncates: a 60-pixel unit gives 40-pixel rows, and a 10-pixel unit gives 6.
	 */
	public int brushListHeight() {
		return (mToolUnit * 2 / 3); 
	}
	
	/**
	 * Switching mode keeps both indices, so each list returns to its own last selection; the
	 * preset is reloaded and the panel redrawn.
	 */
	public void setBrush () {
		mMode = MODE_BRUSH;
		setCurrentBrush();
		updatePanel();
	}
	
	public void setEraser () {
		mMode = MODE_ERASER;
		setCurrentBrush();
		updatePanel();
	}

	public boolean isBrush() {
		return mMode == MODE_BRUSH;
	}

	public boolean isEraser() {
		return mMode == MODE_ERASER;
	}
	
	/**
	 * Assumes the selected index lies inside the list, which the non-empty fallback and
	 * removeCurrentBrush's wrap to 0 maintain.
	 */
	public BrushProperty currentBrush () {
		return isEraser() ? mEraserList.get(mEraserIndex) : mBrushList.get(mBrushIndex); 
	}
	
	/**
	 * Loads the current preset's bitmap file from the copied folder when it names one, then pushes
	 * the preset through setNative(); presets without a file name go straight to setNative().
	 */
	public void setCurrentBrush() {
		BrushProperty cb = currentBrush();
		if (cb.mBitmapName != null) {
			String path = AppMisc.getAppFolder("LayerPaintHD/bb");
			if (path != null) {
				path = path + "/" +cb.mBitmapName;
				File file = new File(path);
				if (file.exists()) {
					try {
						Uri uri  = Uri.fromFile(file);
						InputStream inStream =  mAct.getContentResolver().openInputStream(uri);
						// Only one decoded brush bitmap is held; the previous one is recycled
						// before the next is decoded.
						if (mBrushBitmap != null) {
							mBrushBitmap.recycle();
						}
						mBrushBitmap = BitmapFactory.decodeStream(inStream);
						inStream.close();
					} catch (Exception e) {
				    }			
					cb.mBitmap = mBrushBitmap;
				} else {
					// A missing file gets the placeholder bitmap, and both apply options are
					// zeroed so that bitmap is not applied as a stroke image.
					cb.mBitmap = mBrushBatsu;
					cb.mOptionBmp3_Apply = 0;
					cb.mOptionScat4_Apply = 0;
				}
			}
		}
		cb.setNative();
	}
	
	public ArrayList<BrushProperty> currentBrushList() {
		ArrayList<BrushProperty> list = mBrushList;
		if (isEraser() ) { list = mEraserList; }
		return list;
	}
	
	public int currentBrushIndex() {
		return isEraser() ? mEraserIndex : mBrushIndex;
	}
	
	public int currentBrushNum() {
		return isEraser() ? mEraserList.size() : mBrushList.size();
	}
	
	/**
	 * Swaps the selected preset with the one above it and moves the index with it, so the same
	 * preset stays selected: with index 2, entries 1 and 2 trade places and the index becomes 1.
	 */
	private void currentBrushUpper() {
		if (currentBrushNum() >= 2) {
			int bi = currentBrushIndex();
			if (bi == 0)
				return;
			ArrayList<BrushProperty> list = currentBrushList();
			BrushProperty tmp = list.get(bi-1);
			list.set(bi-1, list.get(bi));
			list.set(bi, tmp);
			if (mMode == MODE_BRUSH) mBrushIndex--;
			if (mMode == MODE_ERASER) mEraserIndex--;
			setCurrentBrush();
		}
	}

	private void currentBrushLower() {
		int num = currentBrushNum();
		if (num >= 2) {
			int bi = currentBrushIndex();
			if (bi >= num -1)
				return;
			ArrayList<BrushProperty> list = currentBrushList();
			BrushProperty tmp = list.get(bi+1);
			list.set(bi+1, list.get(bi));
			list.set(bi, tmp);
			if (mMode == MODE_BRUSH) mBrushIndex++;
			if (mMode == MODE_ERASER) mEraserIndex++;
			setCurrentBrush();
		}
	}
	
	/**
	 * Removes nothing itself; it shows the confirmation dialog, and removeCurrentBrush does the
	 * removal. It returns early when only one preset is left.
	 */
	public void removeCurrentBrushCaution() {
		if (cantBrushRemove()) {
			return;	
		}
		FragmentManager fm = mAct.getFragmentManager();
        DialogDeleteBrush dlg = new DialogDeleteBrush();
        dlg.show(fm, "dialog");			 
	}

	/**
	 * A list of one is never emptied. Removing the last entry wraps the selection to the top: with
	 * three presets and index 2, two remain and the index becomes 0.
	 */
	public void removeCurrentBrush() {
		if (isBrush()) {
			if (mBrushList.size() == 1)	return;
			mBrushList.remove(mBrushIndex);
			if (mBrushIndex >= mBrushList.size()) {
				mBrushIndex = 0;
			}
		}
		if (isEraser()) {
			if (mEraserList.size() == 1) return;
			mEraserList.remove(mEraserIndex);
			if (mEraserIndex >= mEraserList.size()) {
				mEraserIndex  = 0;
			}
		}
		setCurrentBrush();
		updatePanel();
	}
	
	public boolean historicalBrush() {
		BrushProperty cb = currentBrush();
		return cb.historicalBrush();
	}

	public boolean largeBrush() {
		BrushProperty cb = currentBrush();
		return cb.largeBrush();
	}

	/**
	 * Read-and-clear: a second call returns false until another selection sets the flag again.
	 */
	public boolean brushChanged() {
		boolean b = mBrushChanged;
		mBrushChanged = false;
		return b;
	}

	public boolean sizeDragging() {
		return mSizeDragging;
	}

	public boolean opaqueDragging() {
		return mOpaqueDragging;
	}

	/**
	 * The two branches are exclusive because mMode holds one value, so the panel is drawn once
	 * over a cleared background.
	 */
	public void updatePanel() {
		
		mView.eraseColor(UITablet.PanelBG);
		
		if (isBrush()) {
			updatePanelBrush();
		}
		
		if (isEraser()) {
			updatePanelBrush();
		}
	}
	
	/**
	 * Types 0 to 3 map to pen, air, water colour and finger; any other value keeps the default
	 * type and the name "New Brush". The new entry is inserted at the selected index without
	 * changing the index, so currentBrush() now returns it.
	 */
	public void addBrush(int type) {
		BrushProperty bp = new BrushProperty();
		
		if (type == 0) {
			bp.mType = BrushProperty.PEN;
		}
		if (type == 1) {
			bp.mType = BrushProperty.AIR;
		}
		if (type == 2) {
			bp.mType = BrushProperty.WC;
		}
		if (type == 3) {
			bp.mType = BrushProperty.FINGER;
		}
		
		bp.setDefault();
		bp.mName = "New Brush";
		if (type == 0) { bp.mName = mAct.getString(R.string.bn_pen); }
		if (type == 1) { bp.mName = mAct.getString(R.string.bn_air); }
		if (type == 2) { bp.mName = mAct.getString(R.string.bn_wc); }
		if (type == 3) { bp.mName = mAct.getString(R.string.bn_finger); }

		mBrushList.add(mBrushIndex, bp);
		bp.setNative();
	}

	public void addEraser() {
		BrushProperty bp = new BrushProperty();
		bp.mType = BrushProperty.ERASER;
		bp.setDefault();
		bp.mName = mAct.getString(R.string.bn_eraser);
		mEraserList.add(mEraserIndex, bp);
		bp.setNative();
	}

	/**
	 * Types 0 to 2 map to bitmap, scatter and scatter water colour. The preset is inserted at the
	 * selected index, and the given bitmap is handed to MainActivity.nSetBrushBitmap after
	 * setNative().
	 */
	public void addBrushMaterial(int type, Bitmap bmp, String bmpName, String name) {
		BrushProperty bp = new BrushProperty();
		if (type == 0) { bp.mType = BrushProperty.BITMAP; }
		if (type == 1) { bp.mType = BrushProperty.SCATTER; }
		if (type == 2) { bp.mType = BrushProperty.SCATTER_WC; }
		
		bp.setDefault();
		bp.mBitmapName = bmpName;
		bp.mName = name;
		mBrushList.add(mBrushIndex, bp);
		bp.setNative();
		MainActivity.nSetBrushBitmap(bmp);
	}

	/**
	 * Inserts the copy at the selected index, so the copy becomes the selection and the original
	 * moves down one place. No redraw happens here.
	 */
	public void duplicateBrush() {
		BrushProperty bp  = new BrushProperty();
		bp.getProperty(currentBrush());
		currentBrushList().add(currentBrushIndex() , bp);
	}

	/**
	 * Always false, so the add button is never dimmed.
	 */
	public boolean cantBrushAdd() {
		return false;
	}

	public boolean cantBrushRemove() {
		return currentBrushNum() <= 1; 
	}

	public boolean cantBrushUpper() {
		return currentBrushNum() <= 1 || currentBrushIndex() == 0; 
	}

	/**
	 * Dimmed when the selection is already the bottom entry or is the only one.
	 */
	public boolean cantBrushLower() {
		return currentBrushNum() <= 1 || currentBrushIndex() == currentBrushNum() -1; 
	}

	/**
	 * The list starts below one row, or two when the opacity bar is shown: 60 or 120 for a
	 * 60-pixel unit.
	 */
	private int brushListY() {
		int y = mToolUnit;
		if (mAct.mView.UI().mShowBrushOpaque) {
			y += mToolUnit;
		}
		return y;
	}
	
	public void updatePanelBrush() {

		ArrayList<BrushProperty> list = currentBrushList();
		int activeIndex = currentBrushIndex();
		
		// The scroller is told the row height and count on every redraw, so additions and removals
		// change its scroll range.
		mSpring.setItemSize(brushListHeight(), list.size());

		Canvas canvas = new Canvas(mView);
		
		Paint paint = new Paint();
		paint.setColor(0xffffffff);
		
		Paint paint2 = new Paint();
		paint2.setColor(0xff000000);
		paint2.setAntiAlias(true);

		// Current Brush Width
		BrushProperty bp = currentBrush();
		int bh = mToolUnit;

		// The bar length follows the piecewise width scale in BrushWidthToPos, so equal bar
		// lengths are not equal width steps.
		Rect r = new Rect(2, 2, BrushWidthToPos(bp.mR) - 2, bh- 2);
		canvas.drawRect(r, paint);
		
		// Widths under 10 get one decimal, for example 5.0, and the rest are truncated, for
		// example 30.
		String bss = String.valueOf ((int)bp.mR);
		if (bp.mR < 10) { bss = String.format("%.1f", bp.mR); } 
		int cs = (int)(0.4 * mToolUnit);
		int tx = BrushWidthToPos(bp.mR);
		// At 100 and above the bar nears the right edge, so the label starts at the left edge
		// instead.
		if (bp.mR >= 100) { tx = 0; }
		UITablet.drawText(canvas, cs, tx +(cs/4), mToolUnit/2 - cs/2, bss);
		
		// Current Opacity
		if (mAct.mView.UI().mShowBrushOpaque) {
			// Opacity from 0 to 1 maps linearly to the bar length and is shown as a whole percent,
			// so 0.3 reads as 30 %.
			Rect r2 = new Rect(2, mToolUnit + 2, BrushOpaqueToPos(bp.mOpaque) - 2,  mToolUnit + bh- 2);
			canvas.drawRect(r2, paint);

			String bos = String.valueOf((int)(bp.mOpaque * 100)) + " %";  
			int tx2 = 0;
			UITablet.drawText(canvas, cs, tx2 +(cs/4), mToolUnit + mToolUnit/2 - cs/2, bos);
		}
		
		// Add, Delete, Up, Low
		for (int i=0; i<4; i++) {
			// Button i sits in cell i of the bottom row: add, remove, up, down. A button that
			// cannot act is drawn with the reduced alpha.
			int x = mToolUnit * i;
			int y = mView.getHeight() - mToolUnit;
			Rect r2 = new Rect(x + 1, y + 1, x+mToolUnit-1, y +mToolUnit-1);                    
			paint.setColor(UITablet.OpBG);
			canvas.drawRect(r2, paint);
			
			Bitmap src = mOpAdd;
			if (i == 1) { src = mOpRemove; }
			if (i == 2) { src = mOpUpper; }
			if (i == 3) { src = mOpLower; }
			Paint opPaint = new Paint();
			if (i == 0 && cantBrushAdd()) { opPaint.setAlpha(UITablet.DisableOpaque); }
			if (i == 1 && cantBrushRemove()) { opPaint.setAlpha(UITablet.DisableOpaque); }
			if (i == 2 && cantBrushUpper())  { opPaint.setAlpha(UITablet.DisableOpaque); }
			if (i == 3 && cantBrushLower())  { opPaint.setAlpha(UITablet.DisableOpaque); }
			canvas.drawBitmap(src, x, y, opPaint);
		}
		
		// Brush or Eraser List
		mViewBrushList.eraseColor(0x00000000);

		// Rows are drawn at their list position plus the spring offset; rows outside the bitmap
		// are clipped by the canvas.
		Canvas canvas2 = new Canvas(mViewBrushList);
		for (int i=0; i<list.size(); i++) {

			paint.setColor(0xffffffff);
			BrushProperty bp1 = list.get(i);
			int lh = brushListHeight();
			int x = 0;
			int y = i * lh + mSpring.ofsy();
			Rect r2 = new Rect(1, y + 1, mView.getWidth() + x - 1, y +lh-1);                    
			canvas2.drawRect(r2, paint);
		
			// The selected row gets the main highlight. A pressed row gets the second highlight
			// only if it is not selected and the finger has not moved.
			if (i == activeIndex) {
				paint.setColor(UITablet.Hilight);
				canvas2.drawRect(r2, paint);
			}
			
			if (i != activeIndex && i == mHilightIndex && !mMoved) {
				paint.setColor(UITablet.Hilight2);
				canvas2.drawRect(r2, paint);
			}
			
			// A centred colour swatch three fifths of the row tall: for 40-pixel rows, 40/5*3/2 =
			// 12, so a 24-pixel square.
			int n = (lh/5*3)/2;
			Rect r3 = new Rect(lh/2 + x - n, lh/2 + y - n, lh/2 + x +n, lh/2 + y +n);
			paint.setColor(bp1.viewColor());
			canvas2.drawRect(r3, paint);

			paint.setColor(0xff404040);
			paint.setStrokeWidth(1.0f);
			paint.setStyle(Paint.Style.STROKE);
			canvas2.drawRect(r3, paint);
			paint.setStyle(Paint.Style.FILL);

			// Text is a third of a cell tall; the width starts at x = row height and the name 0.75
			// of a cell further right.
			int ofs =(int)( 0.75 *mToolUnit);
			cs = mToolUnit/3;
			UITablet.drawText(canvas2, cs, x +lh, lh/2 + y -cs/2, String.valueOf((int)bp1.mR));
			UITablet.drawText(canvas2, cs, x+lh+ofs, lh/2 + y -cs/2, bp1.mName);
			boolean drawProp = false;
			if (bp1.mType == BrushProperty.PEN) { drawProp = true; } 
			if (bp1.mType == BrushProperty.AIR) { drawProp = true; }
			if (bp1.mType == BrushProperty.ERASER) { drawProp = true; }  
			if (bp1.mType == BrushProperty.WC) { drawProp = true; }
			if (bp1.mType == BrushProperty.BITMAP) { drawProp = true; } 
			if (bp1.mType == BrushProperty.SCATTER) { drawProp = true; } 
			if (bp1.mType == BrushProperty.SCATTER_WC) { drawProp = true; } 
			if (bp1.mType == BrushProperty.FINGER) { drawProp = true; } 
			// All eight listed types set drawProp, and the icon appears only on the selected row;
			// onUp uses this same right-edge area to open the editor.
			if (i == activeIndex && drawProp) {
				canvas2.drawBitmap(mProp, mView.getWidth() - mProp.getHeight() -8, y, null);
			}
		}
		
		// The finished list bitmap is composited into the panel at brushListY, between the bars
		// and the buttons.
		AppMisc.drawSpringScroll(mSpring, mViewBrushList);
		canvas.drawBitmap(mViewBrushList, 0, brushListY(), null);
 	}

	/**
	 * For a 60-pixel unit with the opacity bar shown, this is the band 120 <= iy < 360, ending
	 * above the button row.
	 */
	private boolean insideBrushList(int iy) {
		int y = brushListY();
		int h = mToolUnit;
		return (iy >= y && iy < mView.getHeight() - h); 
	}
	
	private boolean insideBrushOp(int iy) {
		return (iy >= mView.getHeight() - mToolUnit); 
	}
	
	/**
	 * The panel width splits into thirds covering 0.5-10, 10-50 and 50-150, and dragging past the
	 * right edge extends to 500. For a width of 240: ix 40 gives 5.0, ix 120 gives about 30, ix
	 * 200 about 100, ix 300 gives 237.5, and ix 0 or less clamps to 0.5.
	 */
	private float PosToBrushWidth(int ix) {
		float f = (float) ix / mView.getWidth();
		
		if (f < 0.333) {
			f = f * 3 * 10;
			if (f < 0.5f ) { f = 0.5f; }
		} else if (f < 0.666) {
			f = (float)(f - 0.333) * 3;
			f = 10 + 40 * f;
		} else if (f < 1.000) {
			f = (float)(f - 0.666) * 3;
			f = 50 +100 * f;
		} else {
			f = 150 + (f - 1.0f) * 350;
			if (f > 500.0f) { f = 500.0f; }
		}
		
		return f;
	}

	private float PosToBrushOpaque(int ix) {
		float f = (float) ix / mView.getWidth();
		if (f < 0.0f)
			f = 0.0f;
		if (f > 1.0f)
			f = 1.0f;
		return f;
	}
	
	/**
	 * The inverse of the first three thirds of PosToBrushWidth; widths of 150 and above pin to the
	 * full width. For a width of 240, w 30 gives (20/40*0.333 + 0.333)*240, truncated to 119.
	 */
	private int BrushWidthToPos(float w) {
		int ix = 0;
		final float m = mView.getWidth();
		
		if (w < 10) {
			ix = (int)( m * (w/10) * 0.333);
		} else if (w < 50) {
			ix = (int)( m * ((w-10)/40 * 0.333 + 0.333));
		} else if (w < 150) {
			ix = (int)( m * (0.666 + (w-50)/100 * 0.333) );
		} else {
			ix = (int)m;
		}
			
		return ix;
	}

	private int BrushOpaqueToPos(float a) {
		return (int)( mView.getWidth() * a);
	}
	
	/**
	 * The down point is stored for moveDistance, and the scroller receives coordinates relative to
	 * the list top.
	 */
	public void onDown(int ix, int iy) {
		mTouching = true;
		mDownX = ix;
		mDownY = iy;

		if (isBrush() || isEraser()) {
			final int ofsy = brushListY();
			mSpring.onDown(ix, iy - ofsy);

			// Touches above the list start a drag on the size bar in the first row or on the
			// opacity bar in the second. When the opacity bar is hidden the list starts at
			// mToolUnit, so only a size drag can begin. The immediate onMove applies the touched
			// value.
			if (iy < ofsy) {
				if (iy < mToolUnit) {
					mSizeDragging = true;
					onMove(ix, iy);	
				}
				if (iy > mToolUnit) {
					mOpaqueDragging = true;
					onMove(ix, iy);	
				}
			}

			if (insideBrushList(iy)) {
				mListDown = true;
				mHilightIndex = activeBrushIndex(iy - ofsy);
			}

			// The button index is the cell under the finger, so ix / mToolUnit gives 0 to 3 across
			// the four-cell width.
			if (insideBrushOp(iy)) {
				int idx = ix/ mToolUnit;
				if (idx == 0) {
					if (isBrush()) { mAct.showAddBrushDialog(); } 
					if (isEraser()) { mAct.showAddEraserDialog(); } 
				}
				if (idx == 1) { removeCurrentBrushCaution(); }
				if (idx == 2) { currentBrushUpper(); }
				if (idx == 3) { currentBrushLower(); }
			}
			
		} // isBrush or isEraser
	}
	
	/**
	 * Calls are ignored outside a touch. During a bar drag the selected preset's width or opacity
	 * changes live, but setNative waits for onUp.
	 */
	public void onMove(int ix, int iy) {
		if (!mTouching)
			return;

		if (isBrush() || isEraser()) {
			
			ArrayList<BrushProperty> list = currentBrushList();
			int idx = currentBrushIndex();
			final int ofsy = brushListY();
			
			mSpring.onMove(ix, iy - ofsy, true);
			
			BrushProperty bp = list.get(idx);
			if (mSizeDragging) {
				bp.mR = PosToBrushWidth(ix);
			}
			if (mOpaqueDragging) {
				bp.mOpaque = PosToBrushOpaque(ix);
			}
			
			updatePanel();
		}	
		double len = moveDistance(ix, iy);			
		// With a 60-pixel unit, 20 pixels of travel ends tap handling for this gesture.
		if (len >= mToolUnit/3) {
			mMoved = true;
		}
	}
	
	/**
	 * Euclidean distance from the down point, with squares computed in int before widening to
	 * double.
	 */
	public double moveDistance(int ix, int iy) {
		double len = ((ix - mDownX) * (ix - mDownX) + (iy - mDownY) * (iy - mDownY));
		if (len != 0) {
			len = Math.sqrt(len);
		}
		return len;
	}
	
	/**
	 * Row under a list-relative y: with no scroll offset and 40-pixel rows, y 95 gives row 2.
	 * Truncation toward zero also makes small negative values row 0; onUp range-checks the result.
	 */
	private int activeBrushIndex(int iy) {
		return (iy - mSpring.ofsy()) / brushListHeight();
	}
	
	public void onUp(int ix, int iy) {
		mTouching = false;

		if (isBrush() || isEraser()) {
			
			// A finished bar drag commits the edited value with setNative() and clears both drag
			// flags.
			if (mSizeDragging || mOpaqueDragging) {
				ArrayList<BrushProperty> list = currentBrushList();
				int idx = currentBrushIndex();
				BrushProperty bp = list.get(idx);
				bp.setNative();
				mSizeDragging = false; 
				mOpaqueDragging = false;
			}

			final int ofsy = brushListY();
			mSpring.onUp(ix, iy - ofsy);
			updatePanel();

			boolean brushProp = false;
			// A tap that selects a different row only changes the selection. A tap on the selected
			// row's right edge opens the property editor and does not report a brush change. An
			// out-of-range row leaves indexChanged true, so no editor opens.
			if (mListDown && !mMoved) {
				int px = mView.getWidth() - mProp.getWidth() - 8;
				brushProp = (ix >= px); 
				boolean indexChanged = true;

				double len = moveDistance(ix, iy);			
				if (len < mToolUnit/3) {
					ArrayList<BrushProperty> list = currentBrushList();
					int idx = activeBrushIndex(iy - ofsy);
					if (idx >= 0 && idx < list.size()) {
						indexChanged = (currentBrushIndex() != idx);
						if (mMode == MODE_BRUSH) mBrushIndex = idx;
						if (mMode == MODE_ERASER) mEraserIndex = idx;
						setCurrentBrush();
						mBrushChanged = true;
					}
				}

				if (brushProp && !indexChanged) {
					mAct.showBrushEdit(-1, false);
					mBrushChanged = false;
				}
			}
			
			// Gesture state is reset so the next onDown starts clean.
			mListDown = false;
			mMoved = false;
			mHilightIndex = -1;
		} 
	}

	/**
	 * Forwards the periodic tick to the scroller; the panel is redrawn only on the next
	 * updatePanel call.
	 */
	public void onTimer() {
		mSpring.onTimer();
	}
	
	/**
	 * Releases every owned bitmap and empties both lists, so the panel must not be drawn or
	 * queried for a brush afterwards.
	 */
	public void recycle() {
		mView.recycle();
		mViewBrushList.recycle();
		mOpAdd.recycle();
		mOpRemove.recycle();
		mOpUpper.recycle();
		mOpLower.recycle();
		mProp.recycle();
		mBrushBatsu.recycle();
		if (mBrushBitmap != null) mBrushBitmap.recycle();
		mBrushList.clear();
		mEraserList.clear();
	}
}
