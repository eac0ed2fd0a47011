/*
 * Builds and drives the tablet drawing screen's user interface: the tool strip, the docked colour,
 * palette, option, navigation and layer panels, the filter and layer-colour dialogs, and the
 * overlay drawn over the canvas. Every size comes from one unit, mToolUnit, which is derived from
 * the dpi in the constructor and set again by onResize; onResize must run before drawing or touch
 * handling, because it creates the panels and bitmaps the other methods use. Touch events flow
 * through onDown, onMove and onUp, which route each point to the open dialog or else to the
 * floating tools and the panel under it. onOverlay draws all of this each frame, while onTimer and
 * fastRefreshing decide when to redraw often. Tool, layer, selection and filter state lives in the
 * native layer behind the static MainActivity calls.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds the layout flags, the touch state of the current gesture and the bitmaps of one screen
 * size; onResize throws away and rebuilds all size-dependent objects, so references handed out by
 * the accessors are not valid across a resize.
 */
public class UITablet {
    private MainActivity mAct = null; 
    
    private Bitmap mToolbar = null;
	private Bitmap mOptionUp = null;
	private Bitmap mOptionDown = null;
	private Bitmap mOptionRight = null;
	private Bitmap mOptionLeft = null;
	
	/**
	 * These tool ids index the toolbar after its first two slots, so tool t is drawn and hit at
	 * slot t + 2. The eraser is not a native tool: it is the brush with the option panel's eraser
	 * flag set.
	 */
	static public final int TOOL_BRUSH = 0;	    // ブラシ
	static public final int TOOL_ERASER = 1;	    // ブラシのイレイサーオプション
	static public final int TOOL_MOVE = 2;	    // レイヤーの移動
	static public final int TOOL_FILL = 3;		// 塗りつぶし
	static public final int TOOL_BUCKET = 4;		// バケツ塗りつぶし
	static public final int TOOL_GRAD = 5;		// グラデーション
	static public final int TOOL_SELECT = 6;		// 選択範囲
	/**
	 * Nine slots: slot 0 swaps or shows the foreground and background colours, slot 1 toggles the
	 * side panels, and slots 2 to 8 hold the seven tools TOOL_BRUSH to TOOL_SELECT.
	 */
	static public final int TOOL_NUM = 9;         // ツールバーの項目数
	static public final int TOOL_RESERV = 11;	    // 保留中。

	private Bitmap mToolBrush = null;
	private Bitmap mToolEraser = null;
	private Bitmap mToolBucket = null;
	private Bitmap mToolFill = null;
	private Bitmap mToolMove = null;
	private Bitmap mToolGrad = null;
    private Bitmap mToolSelect = null;
	private Bitmap mShadow = null;
	
	private PanelColor mPanelColor = null;
	private PanelColor2 mPanelColor2 = null;
	private PanelPalette mPanelPalette = null;
	private PanelOption mPanelOption = null;
	private PanelNavi mPanelNavi = null;
	private PanelNavi2 mPanelNavi2 = null;
	private PanelLayer mPanelLayer = null;
	/**
	 * Both the colour column and the option/layer panels start open; the first and second toolbar
	 * slots toggle them in onDown.
	 */
	private boolean mOpeningColor = true;
	private boolean mOpeningPanel = true;
	private long mOpeningColorTime = 0;
	private long mOpeningPanelTime = 0;

	// 各種フィルターのたぐい。
    public static final int FILTER_NONE = 0;
    public static final int FILTER_SAMPLE = 1;	// カラーサンプル
    public static final int FILTER_HUE = 2;		// 色相変更
    public static final int FILTER_GAUSS = 3;	// ガウス
    public static final int FILTER_MOSAIC = 4;	// モザイク
	public FilterSample mFilterSample = null;
	public FilterHue mFilterHue = null;
	public FilterGauss mFilterGauss = null;
	public FilterMosaic mFilterMosaic = null;
	
	private LayerColor mLayerColor = null;
	
	private FloatingOverlay mFloat = null;
	private FloatingUndo mUndo = null;
	private Bitmap mBrushPreview = null;
	private Bitmap mBrushPreviewStroke = null;
	private long mBrushPreviewShowTime = 0;
	
	// 回転、フリップのUI
	private Bitmap mRotUI = null;

	// サイズ。
	private int mToolUnitSrc = 10;	// 倍率をかける前のツール単位サイズ
	/**
	 * Sized so that one unit is about 8 mm on screen; onResize rescales it by a percentage of
	 * mToolUnitSrc.
	 */
	private int mToolUnit = 10;		// ツールの単位サイズ(px)
	private int mDpi = 10;
	private int mWidth = 10;		// 表示サイズ
	private int mHeight = 10;		// 表示サイズ

    public boolean mShowBrushSize = true;   // ブラシのサイズを表示する
    public boolean mToolLeft = true;	    // ツールバーの左右。
    public boolean mToolAlwaysLR = false;	// ツールバーを常に左右にする
    public boolean mShowNavi = true;
    public boolean mShowBrushOpaque = false;
    public boolean mUseLayerFolder = false;	// レイヤーフォルダー機能
    public boolean mWideLayerPanel = false;	// レイヤーパネルを広くする。
    
    /**
     * 最後にタッチアップした時刻。
     */
    private long mTouchUpTime = 0;
    
    /**
     * Set on touch-down when the press lands on the option or layer panel; fastRefreshing honours
     * it only for one second after the last touch-up.
     */
    private boolean mFastRefresh = false; // パネル操作中の高頻度更新

    /**
     * レイヤーカラーモードに突入中。
     */
    private boolean mLayerColorMode = false;
    public boolean layerColorMode() { return mLayerColorMode; }
    /**
     * Needs mLayerColor, so it must not be called before onResize has run. Entering the mode loads
     * the active layer's colour into the dialog so it opens on the present value.
     */
    public void setLayerColorMode(boolean b) {
        mLayerColorMode = b;
        // レイヤーカラーを計算し直す。
        if (mLayerColorMode) {
            int act = MainActivity.nGetActiveLayer();
            int color = MainActivity.nGetLayerColor(act);
            mLayerColor.setCurrentColor(color);
        }
    }
    private int mFilterMode = 0;
    public int filterMode() { return mFilterMode; }
    public void setFilterMode(int mode) { mFilterMode = mode; }
    /**
     * Multi-touch gestures are refused while a filter dialog or the layer-colour dialog is open,
     * since those take every touch.
     */
    public boolean canMultiTouch() {
        return mFilterMode == FILTER_NONE && !mLayerColorMode;
    }
    
    public int getWidth() { return mWidth; }
    public int getHeight() { return mHeight; }
    
    public int toolUnit() { return mToolUnit; }
    
    /** タッチ中ならtrue */
    private boolean mTouching = false;
    public boolean touching() { return mTouching; }

    /** 押している座標 */
    private float mTouchingX = 0;
    /**
     * The live pointer position, updated by onMove and by setOnStylus; mTouchX and mTouchY below
     * keep the touch-down point so the rectangle and line guides can span from start to current
     * point.
     */
    private float mTouchingY = 0;
    private float mTouchX = 0;
    private float mTouchY = 0;

    /** ブラシカーソル */
    private Rect mBrushCircleRect = null;
    public Rect brushCircleRect() { return mBrushCircleRect; }

    public FloatingOverlay floatingOverlay() { return mFloat; } 
    public FloatingUndo floatingUndo() { return mUndo; }

    /**
     * タッチダウンがカンバス上だったか
     */
    private boolean mOnCanvas = false;

    // 指によるタッチか
    private boolean mOnFinger = false;

    
    // ホバー・移動中にカンバス上にあるか
    private boolean mOnMoveCanvas = false;
    // スタイラスモードなら
    private boolean mOnStylus = false;
    /**
     * Only a true call moves the cursor position; a false call keeps the last point, so the brush
     * circle is not drawn at a stale spot while showBrushSize also drops it.
     */
    public void setOnStylus(boolean b, float x, float y) {
        mOnStylus = b;
        if (b) {
            mTouchingX = x;
            mTouchingY = y;
        }
    }
    
    public boolean openingPanel() { return mOpeningPanel; }
    public void closePanel() { mOpeningPanel = false; }
    public boolean openingColor() { return mOpeningColor; }
    public void closeColor() { mOpeningColor = false; }
    public boolean openingFilter() { return mFilterMode != FILTER_NONE; }
    public void closeFilter() { mFilterMode = FILTER_NONE; }
    
    // ラッソ選択。
    private ArrayList<PointF> mLassoArray = null;

    /**
     * 表示用。
     */
    static final public int OutsideCanvas = 0xff707070;	// 範囲外の色
    static final public int Hilight = 0x300095FF;		// ハイライト
    static final public int Hilight2 = 0x180095FF;		// ハイライト半分
    static final public int Theme = 0xff202020;			// 全体的なテーマ色
    static final public int PanelBG = 0xf0c0c0c0;		// パネルBG
    static final public int OpBG = 0xff606060;

    static final public int DisableOpaque = 0x20;
    
    /**
     * Worked example for dpi 320: 320 * 0.8 / 2.54 is 100.79, truncated to 100 and plus 1 gives a
     * unit of 101 px.
     */
    public UITablet(int dpi, MainActivity act) {
        mAct = act;
		mDpi = dpi;
		// 約8mm
		mToolUnit = (int)(mDpi * 0.8 / 2.54f) + 1;
        // The unit is clamped to 10 to 512 px, so very low or very high dpi values still give
        // usable bitmap sizes.
        mToolUnit = mToolUnit < 10 ? 10 : mToolUnit;
        mToolUnit = mToolUnit > 512 ? 512 : mToolUnit;
        mToolUnitSrc = mToolUnit;

        // The floating overlay and undo bar are built here with the dpi-based unit, so
        // insideCanvas and the hit tests can use them even before onResize replaces them.
        mLassoArray = new ArrayList<PointF>();
        mBrushCircleRect = new Rect();

        initFloating();
        initUndo();
    }
    
    private void initFloating() {
        // The floating overlay object is kept across resizes and only resized; the first call
        // creates it and enables it.
        if (mFloat != null) {
            mFloat.doResize(mToolUnit);
        } else {
            mFloat = new FloatingOverlay(mAct, mToolUnit);
            mFloat.setEnabled(true);
        }
    }
    
    // 作り直してもツールの位置は引き継ぐ。
    private void initUndo() {
        int x = 0;
        int y = 0;
        if (mUndo != null) {
            x = mUndo.mToolX;
            y = mUndo.mToolY;
        }
        // Unlike the overlay, the undo bar is rebuilt each time; only its mToolX and mToolY are
        // carried over, so the bar stays where the user put it.
        mUndo = new FloatingUndo(mAct, mToolUnit);
        mUndo.mToolX = x;
        mUndo.mToolY = y;
    }
    
    public PanelColor panelColor() { return mPanelColor; }
    public PanelColor2 panelColor2() { return mPanelColor2; }
    public PanelPalette panelPalette() { return mPanelPalette; }
    public PanelOption panelOption() { return mPanelOption; }
    public PanelNavi panelNavi() { return mPanelNavi; }
    public PanelNavi2 panelNavi2() { return mPanelNavi2; }
    public PanelLayer panelLayer() { return mPanelLayer; }
    public Bitmap rotUI() { return mRotUI; }
    
    public static final int SNAP_NONE = 0;
    public static final int SNAP_PARA = 1;
    public static final int SNAP_XY = 2;
    public static final int SNAP_RADIAL = 3;
    
    public boolean canBrush() {
        // Brush strokes are blocked while the floating overlay reports snapSetting.
        return !mFloat.snapSetting();
    }
    public boolean brushing(MyMultitouch mt) {
        // A stroke is live only when the press began on the canvas, is still held, is a single
        // touch and a brush-type tool is active.
        return mOnCanvas && mTouching && mt.singleTouch() && inBrushTool();
    }
    
    /**
     * 画面が横長か、ツールバーを常に左右にする時true.
     */
    public boolean sideMode() { return mToolAlwaysLR || (mWidth > mHeight); }

    /**
     * ツールバーの位置が、現在のモードで右に来ている時true
     */
    public boolean toolbarLocatedRight() {
        // In bottom-bar mode the toolbar is never on the right, whatever mToolLeft says.
        return sideMode() && !mToolLeft;
    }
    
    /**
     * ナビパネルでズーム変更中ならtrue
     */
    public boolean naviMode() { return mPanelNavi2.zoomChanging(); }

    public boolean rotMode() { return mPanelNavi2.rotChanging(); }

    /**
     * Hit rectangle of the toolbar. In bottom-bar mode the bitmap is as wide as the screen, so bx
     * is 0 even when mToolLeft is false, and the bar sits mToolUnit above the bottom.
     */
    private Rect toolRect() {
    	int bx = 0;
    	if (!mToolLeft) bx = mWidth - mToolbar.getWidth();
        int by = 0;
        if (!sideMode()) by = mHeight - mToolUnit;
    	return new Rect(bx, by, bx + mToolbar.getWidth(), by + mToolbar.getHeight());
    }
    private int toolBarX() {
        int x = 0;
        if (sideMode() && !mToolLeft) {
            x = mWidth - mToolbar.getWidth();
        }
        return x;
    }
    private int toolBarY() {
        int y = 0;
        if (!sideMode()) {
            y = mHeight - mToolbar.getHeight();
        }
        return y;
    }
    
    /**
     * Left-hand panels start right of the toolbar only when the toolbar is a left column;
     * otherwise they start at x 0.
     */
    private int leftPanelX() {
        int x = mToolbar.getWidth();
        if (!mToolLeft) x = 0;
        if (!sideMode()) x = 0;
        return x;
    }
    /**
     * Right-hand panels take the layer panel's width from the right edge, and step left by the
     * toolbar width when the toolbar is a right column.
     */
    private int rightPanelX() {
        int x = mWidth - mPanelLayer.width();
        if (sideMode() && !mToolLeft) x -= mToolbar.getWidth();
        return x;
    }

    private Rect colorPanelRect() {
        int x = leftPanelX();
        int y = 0;
        return new Rect(x, y, x + mPanelColor.width(), y + mPanelColor.height());
    }
    /**
     * The second colour panel sits directly right of the first, and the palette below the first,
     * forming the top-left colour group.
     */
    private Rect colorPanel2Rect() {
        int x = leftPanelX() + mPanelColor.width();
        int y = 0;
        return new Rect(x, y, x + mPanelColor2.width(), y + mPanelColor2.height());
    }
    private Rect palettePanelRect() {
        int x = leftPanelX();
        int y = mPanelColor.height();
        return new Rect(x, y, x + mPanelPalette.width(), y + mPanelPalette.height());
    }
    /**
     * The option panel stacks under the colour panel and palette; when the colour group is closed
     * it moves up to y 0.
     */
    private Rect optionPanelRect() {
        int x = leftPanelX();
        int y = mPanelColor.height() + mPanelPalette.height();
        if (!mOpeningColor) y = 0;
        return new Rect(x, y, x + mPanelOption.width(), y + mPanelOption.height());
    }
    private Rect naviPanelRect() {
        int x = rightPanelX();
        int y = 0;
        return new Rect(x, y, x + mPanelNavi.width(), y + mPanelNavi.height());
    }
    /**
     * The second navigation panel sits immediately left of the first, at the top right.
     */
    private Rect naviPanel2Rect() {
        int x = rightPanelX() - mPanelNavi2.width();
        int y = 0;
        return new Rect(x, y, x + mPanelNavi2.width(), y + mPanelNavi2.height());
    }
    /**
     * The layer panel sits under the navigation panel when that is shown, else at the top.
     */
    private Rect layerPanelRect() {
        int x = rightPanelX();
        int y = 0;
        if (mShowNavi) y += mPanelNavi.height();
        return new Rect(x, y, x + mPanelLayer.width(), y + mPanelLayer.height());
    }
    
    /**
     * @param e
     * @return カンバスの上ならtrue
     */
    public boolean insideCanvas(MotionEvent e) {
        return insideCanvas(e.getX(), e.getY());
    }
    /**
     * Returns false as soon as the point hits any visible control, and also whenever a mode
     * captures the whole screen (snap setting, filter dialog, layer-colour dialog). The checks
     * only reject, so their order changes nothing but speed.
     */
    public boolean insideCanvas(float getx, float gety) {
        int ix = (int)getx;
        int iy = (int)gety;
        Rect rect = toolRect();
        if (rect.contains(ix, iy)) return false;
        rect = mFloat.toolRect();
        if (rect.contains(ix, iy)) return false;
        rect = mUndo.toolRect();
        if (rect.contains(ix, iy)) return false;
        rect = mUndo.spoitRect();
        if (rect.contains(ix, iy)) return false;
        rect = mUndo.clearSelectRect();
        // The clear-selection button blocks the canvas only while a selection exists; without one
        // the point counts as canvas.
        if (rect.contains(ix, iy) && MainActivity.nSelectExists()) return false;
        
        // The menu button of the undo bar is only treated as a control when the setting hides the
        // title bar.
        if (mAct.mSetting.mHideTitlebar){
            rect = mUndo.menuRect();
            if (rect.contains(ix, iy)) return false;
        }
        
        if (mFloat.snapSetting()) return false;

        // 変形中のOK、キャンセルボタン。
        if (MainActivity.nSelectTransforming()) {
            rect = mFloat.okRect();
            if (rect.contains(ix, iy)) return false;
            rect = mFloat.cancelRect();
            if (rect.contains(ix, iy)) return false;
        }
        // フィルターダイアログ表示中なら。
        if (mFilterMode != FILTER_NONE) return false;
        // レイヤーカラーモード中なら。
        if (mLayerColorMode) return false;
        
        // The option panel is tested only when a brush tool is active, matching when it is drawn,
        // so with another tool its area reaches the canvas.
        if (mOpeningPanel) {
            if (showOptionPanel()) {
                rect = optionPanelRect();
                if (rect.contains(ix, iy)) return false;
            }
            rect = layerPanelRect();
            if (rect.contains(ix, iy)) return false;
        }

        if (mShowNavi) {
            rect = naviPanelRect();
            if (rect.contains(ix, iy)) return false;
            
            rect = naviPanel2Rect();
            if (rect.contains(ix, iy)) return false;
        }
        if (mOpeningColor) {
            rect = colorPanelRect();
            if (rect.contains(ix, iy)) return false;
            
            rect = colorPanel2Rect();
            if (rect.contains(ix, iy)) return false;
            
            rect = palettePanelRect();
            if (rect.contains(ix, iy)) return false;
        }
        
        return true;
    }
    
    /**
     * y is the top of the text; adding fontsize turns it into a baseline, for example y 10 with
     * size 24 draws at baseline 34.
     */
    public static void drawText(Canvas canvas, int fontsize, int x, int y, String s) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(fontsize);
        p.setColor(Color.BLACK);
        // drawTextはbaseline指定なので。
        canvas.drawText(s, x, y + fontsize, p);
    }
    
	/**
	 * Maps the native brush tool to TOOL_ERASER (1) when the option panel's eraser flag is set, so
	 * callers see brush and eraser as separate ids.
	 */
	public int getTool() {
		int idx = MainActivity.nGetTool();
		if (idx == TOOL_BRUSH && panelOption().isEraser()) {
		    idx++;
		}
		return idx;
	}
	/**
	 * Relies on TOOL_BRUSH and TOOL_ERASER being the two lowest ids.
	 */
	public static boolean isBrushTool(int tool) {
		return tool <= TOOL_ERASER;
	}
	/**
	 * The brush-ness of the old tool is read before anything changes, so the snap redraw below can
	 * tell a switch between brush and non-brush tools.
	 */
	public void setTool(int idx, boolean updateUI) {
	    boolean wasBrush = isBrushTool(getTool());
	    boolean isBrush = isBrushTool(idx);
		
		if (idx == TOOL_BRUSH) {
			MainActivity.nSetTool(TOOL_BRUSH);
			panelOption().setBrush();
			updateBrushPreview(true);
		}
		if (idx == TOOL_ERASER) {
            // The eraser is set as the native brush tool plus the eraser flag, so the native side
            // sees TOOL_BRUSH for both.
            MainActivity.nSetTool(TOOL_BRUSH);
		    panelOption().setEraser();
            updateBrushPreview(true);
		}
		if (idx == TOOL_MOVE) {
			MainActivity.nSetTool(TOOL_MOVE);
		}
		if (idx == TOOL_FILL) {
			MainActivity.nSetTool(TOOL_FILL);
		}
		if (idx == TOOL_BUCKET) {
			MainActivity.nSetTool(TOOL_BUCKET);
		}
		if (idx == TOOL_GRAD) {
			MainActivity.nSetTool(TOOL_GRAD);
		}
		if (idx == TOOL_SELECT) {
			MainActivity.nSetTool(TOOL_SELECT);
		}
		if (updateUI) {
            updateToolbar();
		}
        
		// スナップ中にブラシとそれ以外を切り替えた時は再描画。
        if (MainActivity.nGetSnapMode() != UITablet.SNAP_NONE) {
            // The snap display depends on whether a brush is active, so crossing that line while
            // snapping needs a full repaint.
            if (wasBrush != isBrush) {
                mAct.mView.paintAndInvalidate();
            }
        }
	}
	
    // 前景、背景色表示
    public static void drawForeBG(int col1, int col2, Canvas c, int dx, int dy, int sz) {
        // The background square is offset by sz/3 and drawn first so the foreground square covers
        // its corner; for sz 100 the squares are 55 px, the back one at 33 to 88 and the front at
        // 0 to 55, each with a dark outline.
        Paint p = new Paint();
        Paint p2 = new Paint();
        p2.setStyle(Paint.Style.STROKE);
        int r = (int)(sz * 0.55);
        Rect rect = new Rect(dx + sz/3, dy + sz/3, dx + sz/3 + r, dy + sz/3 + r);
        p.setStyle(Paint.Style.FILL);
        p.setColor(col2);				// 背景色。
        c.drawRect(rect, p);
        p2.setColor(0xff404040);
        c.drawRect(rect, p2);
        
        rect = new Rect(dx, dy, dx + r, dy + r);
        p.setColor(col1);				// 前景色。
        c.drawRect(rect, p);
        p2.setColor(0xff404040);
        c.drawRect(rect, p2);
    }
	
	/**
	 * Must run after the panels exist and after mToolUnit is final, since every icon is scaled to
	 * the current unit and resizeToolbar reads mWidth and mHeight.
	 */
	public void initToolbar() {
        // オプションバー
        int s = (int)(mToolUnit * 0.75);
        // The four panel arrows are three quarters of a unit, for example 75 px for a 101 px unit,
        // and are centred inside slot 1 by updateToolbar.
        mOptionUp = Bitmap.createBitmap(s, s, Config.ARGB_8888);
        mOptionDown = Bitmap.createBitmap(s, s, Config.ARGB_8888);
        mOptionRight = Bitmap.createBitmap(s, s, Config.ARGB_8888);
        mOptionLeft = Bitmap.createBitmap(s, s, Config.ARGB_8888);
        AppMisc.highQualityStretch(mAct, R.drawable.panel_up, mOptionUp);
        AppMisc.highQualityStretch(mAct, R.drawable.panel_down, mOptionDown);
        AppMisc.highQualityStretch(mAct, R.drawable.panel_right, mOptionRight);
        AppMisc.highQualityStretch(mAct, R.drawable.panel_left, mOptionLeft);
    	s = mToolUnit;
        // ツールバー
        mToolBrush = Bitmap.createBitmap(s, s, Config.ARGB_8888);
        mToolEraser = Bitmap.createBitmap(s, s, Config.ARGB_8888);
    	mToolMove = Bitmap.createBitmap(s, s, Config.ARGB_8888);
        mToolFill = Bitmap.createBitmap(s, s, Config.ARGB_8888);
        mToolBucket = Bitmap.createBitmap(s, s, Config.ARGB_8888);
        mToolGrad = Bitmap.createBitmap(s, s, Config.ARGB_8888);
        mToolSelect = Bitmap.createBitmap(s, s, Config.ARGB_8888);
        AppMisc.highQualityStretch(mAct, R.drawable.tool_brush, mToolBrush);
        AppMisc.highQualityStretch(mAct, R.drawable.tool_eraser, mToolEraser);
        AppMisc.highQualityStretch(mAct, R.drawable.tool_move, mToolMove);
        AppMisc.highQualityStretch(mAct, R.drawable.tool_fill, mToolFill);
        AppMisc.highQualityStretch(mAct, R.drawable.tool_bucket, mToolBucket);
        AppMisc.highQualityStretch(mAct, R.drawable.tool_grad, mToolGrad);
        AppMisc.highQualityStretch(mAct, R.drawable.tool_select, mToolSelect);
        // シャドー
        mShadow = Bitmap.createBitmap(s, s / 4, Config.ARGB_8888);
        // The shadow strip is one unit wide and a quarter unit high; onOverlay tiles it under the
        // panels.
        AppMisc.highQualityStretch(mAct, R.drawable.shadow, mShadow);
        
        resizeToolbar();
	}
	/**
	 * The old bitmap is recycled before a new one is made. A column is one unit wide and as tall
	 * as the screen; a bottom bar is as wide as the screen and one unit high.
	 */
	public void resizeToolbar() {
	    if (mToolbar != null) mToolbar.recycle();
        if (sideMode()) {
            mToolbar = Bitmap.createBitmap(mToolUnit, mHeight, Config.ARGB_8888);
        } else {
            mToolbar = Bitmap.createBitmap(mWidth, mToolUnit, Config.ARGB_8888);
        }
	}
	/**
	 * Redraws the whole strip from scratch; onUp, onDown, setTool and the colour panel call it so
	 * the highlight and the colour swatch follow the state.
	 */
	public void updateToolbar() {
		mToolbar.eraseColor(Theme);
    	Canvas c = new Canvas(mToolbar);
		Paint p = new Paint();
        // Padding is a twentieth of a unit with a floor of 2 px; for a 101 px unit it is 5, giving
        // slot boxes from 5 to 96 within each unit.
        int pd = mToolUnit / 20; if (pd < 2) pd = 2;	// ツールバーのパディング
        for (int i = 0 ; i < TOOL_NUM ; ++i) {
            Rect r = new Rect(pd, i * mToolUnit + pd, mToolUnit - pd, i * mToolUnit + mToolUnit - pd);
            if (!sideMode()) {
                r = new Rect(i * mToolUnit + pd, pd, i * mToolUnit + mToolUnit - pd, mToolUnit - pd);
            }

            p.setColor(0x40FFFFFF);
            // Slot i shows tool i minus 2, so with the eraser active (getTool 1) slot 3 is drawn
            // brighter.
            if (i-2 == getTool()) {	// 先頭2つはツールではないので補正がいる。
                p.setColor(0x80FFFFFF);
            }
            c.drawRect(r, p);
            
            // 前景色交換。
            if (i == 0) {
                // Slot 0 shows the current foreground and background colours read from
                // panelColor(), so this needs the colour panel to exist.
                drawForeBG(panelColor().currentColor(), panelColor().bgColor(), c, r.left, r.top, mToolUnit);
            }
            // オプションパネル表示
            if (i == 1) {
                Paint p2 = new Paint();
                p2.setAlpha(200);
                // The arrow points the way the panels will move: when open it points toward the
                // toolbar edge, when closed away from it; in bottom-bar mode down means close and
                // up means open.
                int ofs = mToolUnit / 2 - mOptionLeft.getWidth() / 2;
                if (sideMode()) {
                    if (mOpeningPanel) {
                        if (mToolLeft) {
                            c.drawBitmap(mOptionLeft, ofs+0, ofs+mToolUnit, p2);
                        }
                        if (!mToolLeft) {
                            c.drawBitmap(mOptionRight, ofs+0, ofs+mToolUnit, p2);
                        }
                    } else {
                        if (mToolLeft) {
                            c.drawBitmap(mOptionRight, ofs+0, ofs+mToolUnit, p2);
                        }
                        if (!mToolLeft) {
                            c.drawBitmap(mOptionLeft, ofs+0, ofs+mToolUnit, p2);
                        }
                    }
                } else {
                    if (mOpeningPanel) {
                        c.drawBitmap(mOptionDown, ofs+mToolUnit, ofs+0, p2);
                    } else {
                        c.drawBitmap(mOptionUp, ofs+mToolUnit, ofs+0, p2);
                    }
                }
            }
            
            Bitmap bmp = null;
            // Icons are full-unit bitmaps drawn at the slot origin with no padding, on top of the
            // padded background box.
            if (i == TOOL_BRUSH+2) bmp = mToolBrush;	// 2以降はツールのアイコン。
            if (i == TOOL_ERASER+2) bmp = mToolEraser;
            if (i == TOOL_BUCKET+2) bmp = mToolBucket;
            if (i == TOOL_FILL+2) bmp = mToolFill;
            if (i == TOOL_MOVE+2) bmp = mToolMove;
            if (i == TOOL_GRAD+2) bmp = mToolGrad;
            if (i == TOOL_SELECT+2) bmp = mToolSelect;
            if (bmp != null) {
                int bx = 0, by = i * mToolUnit;
                if (!sideMode()) {
                    bx = i * mToolUnit; by = 0;
                }
                c.drawBitmap(bmp, bx, by, null);
            }
        }
	}
	
	/**
	 * Rebuilds everything that depends on the screen size or unit, in an order that matters: the
	 * unit first, then the floating tools, the panels, the toolbar (which reads panelColor), the
	 * rotation UI and the brush preview (which reads mPanelOption), then the dialogs.
	 */
	public void onResize(int width, int height, int scalePercent) {
        mWidth = width;
        mHeight = height;
        
        // Screen diagonal in inches from pixel size and dpi: 1080 by 1920 at 320 dpi is about 2203
        // px, shown as 6.88 inch.
        float inch = (float) (Math.sqrt(width * width + height * height) / mDpi);
        String s = String.format(Locale.getDefault(), "%.2f", inch) + " inch " + String.valueOf(mDpi) + " dpi (";
        int nproc = Runtime.getRuntime().availableProcessors();
        s += String.valueOf(nproc) + " Core)";
        Toast.makeText(mAct, s, Toast.LENGTH_LONG).show();
		
        // 短辺の1/11を上限にする。
        int minSide = width;
        if (height < width) minSide = height;
		// The base unit may shrink to a eleventh of the short side but never grows back here, so a
		// later larger size keeps the smaller base.
		if (minSide / 11 < mToolUnitSrc) {
			mToolUnitSrc = minSide / 11;
			mToolUnit = mToolUnitSrc;
		}
        // Worked example: on 1080 by 1920 the base 101 becomes 1080 / 11 = 98, and at scalePercent
        // 150 the unit is 98 * 150 / 100 = 147.
        mToolUnit = mToolUnitSrc * scalePercent / 100;
        MainActivity.nSetCurveBarHeight(mToolUnit);

        initFloating();
        mFloat.onSize(width, height);
        
        initUndo();
        mUndo.onSize(width, height);

        if (mPanelColor != null) mPanelColor.recycle();
		mPanelColor = new PanelColor(mToolUnit);
		if (mPanelPalette != null) mPanelPalette.recycle();
		mPanelPalette = new PanelPalette(mToolUnit, mAct);
		if (mPanelColor2 != null) mPanelColor2.recycle();
		mPanelColor2 = new PanelColor2(mToolUnit, mAct);
		if (mPanelOption != null) {
		    // The current brush is saved before the old option panel is released, so the new panel
		    // can start from it.
		    mPanelOption.saveBrush();
		    mPanelOption.recycle();
		}
		mPanelOption = new PanelOption(mToolUnit, mAct);
		if (mPanelNavi != null) mPanelNavi.recycle();
		mPanelNavi = new PanelNavi(mToolUnit, mAct);
        if (mPanelNavi2 != null) mPanelNavi2.recycle();
        mPanelNavi2 = new PanelNavi2(mToolUnit, mAct);
		if (mPanelLayer != null) mPanelLayer.recycle();
		mPanelLayer = new PanelLayer(mToolUnit, mAct);
		
        initToolbar();
        updateToolbar();
        
        if (mRotUI != null) mRotUI.recycle();
        mRotUI = Bitmap.createBitmap(mToolUnit*6, mToolUnit*6, Config.ARGB_8888);
        updateRotUI();

        // ブラシ大きさプレビュー
        int previewWidth = width / 3 * 2;
        // Portrait uses two thirds of the width; landscape takes two thirds again, so 1920 wide
        // gives 1280 and then 852 px, 284 px high.
        if (mWidth > mHeight) previewWidth = previewWidth / 3 * 2;  // 横画面ではスケールダウン。
        if (mBrushPreview != null) mBrushPreview.recycle();
        mBrushPreview = Bitmap.createBitmap(previewWidth, previewWidth / 3, Config.ARGB_8888);
        if (mBrushPreviewStroke != null) mBrushPreviewStroke.recycle();
        // The stroke part fills what is left right of the square circle area: 852 - 284 = 568 px
        // wide in that example.
        mBrushPreviewStroke = Bitmap.createBitmap(mBrushPreview.getWidth() - mBrushPreview.getHeight(), mBrushPreview.getHeight(), Config.ARGB_8888);
        updateBrushPreview(true);
        
		// フィルタダイアログ
        if (mFilterSample != null) mFilterSample.recycle();
		mFilterSample = new FilterSample(mToolUnit, mAct);
        if (mFilterHue != null) mFilterHue.recycle();
		mFilterHue = new FilterHue(mToolUnit, mAct);
        if (mFilterGauss != null) mFilterGauss.recycle();
		mFilterGauss = new FilterGauss(mToolUnit, mAct);
        if (mFilterMosaic != null) mFilterMosaic.recycle();
		mFilterMosaic = new FilterMosaic(mToolUnit, mAct);
        // レイヤーカラー
		if (mLayerColor != null) mLayerColor.recycle();
		mLayerColor = new LayerColor(mAct, mToolUnit);
        
        // Each resize resets the native foreground to black and background to white.
        MainActivity.nSetColor(0, 0, 0);	// 黒。
        MainActivity.nSetColorBG(255, 255, 255); // 白。
	}
	
    /**
     * Both buttons span from one and a half to four and a half units across the 6-unit rotation
     * bitmap; OK is the row above the centre line (units 2 to 3) and Reset the row below (3 to 4).
     */
    public Rect rotOkRect() {
        int pd = mToolUnit / 2;
        int dx = 2;
        int dy = 2;
        return new Rect(mToolUnit*dx-pd, mToolUnit*dy, mToolUnit*(dx+2)+pd, mToolUnit*(dy+1));
    }
    public Rect rotResetRect() {
        int pd = mToolUnit / 2;
        int dx = 2;
        int dy = 3;
        return new Rect(mToolUnit*dx-pd, mToolUnit*dy, mToolUnit*(dx+2)+pd, mToolUnit*(dy+1));
    }
    /**
     * Redraws the rotation dial: a faint 3-unit disc, a white ring, a dark 2-unit hub, a knob for
     * the current angle and the OK and Reset buttons.
     */
    public void updateRotUI() {
        mRotUI.eraseColor(Color.TRANSPARENT);
        Canvas c = new Canvas(mRotUI);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.BLACK);
        p.setAlpha(0x20);
        c.drawCircle(mRotUI.getWidth()/2, mRotUI.getHeight()/2, mToolUnit*3, p);
        p.setColor(Color.WHITE);
        p.setAlpha(196);
        c.drawCircle(mRotUI.getWidth()/2, mRotUI.getHeight()/2, mToolUnit*3-3, p);
        p.setColor(0xff404040);
        p.setAlpha(196);
        c.drawCircle(mRotUI.getWidth()/2, mRotUI.getHeight()/2, mToolUnit*2, p);
        
        double rot = mAct.mView.rot();
        // In mirror mode the angle is flipped so the knob turns the same way the user sees the
        // image turn.
        if (MainActivity.nInMirror()) rot = -rot;
        double len = mToolUnit * 2.5f;
        // The knob starts at distance 2.5 units from the centre; with cx 0 the formulas reduce to
        // rx = -len sin(rot) and ry = -len cos(rot), so rot 0 puts it straight above the centre.
        double cx = len * 0, cy = len;
        
        // 回転角を示すつまみの位置
        double rx = cx * Math.cos(rot) - cy * Math.sin(rot);
        double ry = cx * Math.sin(rot) - cy * Math.cos(rot);
        p.setColor(0xff808080);
        c.drawCircle((float)(mRotUI.getWidth()/2) + (float)rx, (float)(mRotUI.getHeight()/2) + (float)ry, mToolUnit/4, p);

        Rect rok = rotOkRect();
        Rect rrr = rotResetRect();
        // Trimming 2 px from the shared edge leaves a 4 px gap between the OK and Reset boxes.
        rok.bottom -= 2;
        rrr.top += 2;
        p.setColor(0xffa0a0a0);
        c.drawRect(rok, p);
        c.drawRect(rrr, p);

        String okstr = "OK";
        String rrstr = "Reset";
        int s = (int)(mToolUnit * 0.6f);
        Rect or = AppMisc.lineSize(okstr, s);
        Rect rr = AppMisc.lineSize(rrstr, s);
        p.setTextSize(s);
        p.setColor(0xff404040);
        int okx = rok.left + rok.width()/2 - or.width()/2;
        // The text is centred using the width and height from AppMisc.lineSize; adding the font
        // size s turns the top position into the baseline that drawText needs.
        int oky = rok.top + s + rok.height()/2 - or.height()/2;
        int rrx = rrr.left + rrr.width()/2 - rr.width()/2;
        int rry = rrr.top + s + rrr.height()/2 - rr.height()/2;
        c.drawText(okstr, okx, oky, p);
        // Reset is dimmed only when the angle is exactly zero.
        if (rot == 0) p.setAlpha(0x40);	// 回転していなければ灰色表示。
        c.drawText(rrstr, rrx, rry, p);
    }
	
    /**
     * Draws the brush-size circle in the left square and the stroke sample to its right; onMove
     * passes false to keep the costly native stroke while the size is dragged.
     */
    private void updateBrushPreview(boolean updateStroke) {
        mBrushPreview.eraseColor(Color.WHITE);
        BrushProperty bp = mPanelOption.currentBrush();
        if (bp != null) {
            
            int h = mBrushPreview.getHeight();
            
            Paint p = new Paint();
            p.setColor(Color.BLACK);
            p.setAntiAlias(true);
            // Same scale chain as the cursor circle in onOverlay: half of mR, doubled in
            // half-resolution mode, then times the view zoom, so the preview matches the on-canvas
            // size.
            float r = bp.mR * 0.5f;	// 半分サイズ。
            if (mAct.mView.mHalfResolution) r *= 2;
            r *= MainActivity.nViewZoom();
            Canvas c = new Canvas(mBrushPreview);
            c.drawCircle(h/2, h/2, r, p);
            
            if (updateStroke) {
                // ネイティブにブラシ登録して描画させる。
                bp.setNative();
                MainActivity.nGetBrushPreview(mBrushPreviewStroke);
            }
            // The stroke bitmap starts at x equal to the preview height, right after the square
            // that holds the circle.
            c.drawBitmap(mBrushPreviewStroke, mBrushPreview.getHeight(), 0, p);
            
            p.setStyle(Paint.Style.STROKE);
            c.drawRect(new Rect(0, 0, mBrushPreview.getWidth(), mBrushPreview.getHeight()), p);
        }
    }
    
    /**
     * Only while fastRefreshing is true are the layer and option panels ticked and redrawn; during
     * a size or opacity drag the preview timer is renewed so it stays visible.
     */
    public void onTimer() {
        if (fastRefreshing()) {
            
            // レイヤーパネルの更新。
            mPanelLayer.onTimer();
            mPanelLayer.updatePanel();
            
            // オプションパネルの更新。
            mPanelOption.onTimer();
            mPanelOption.updatePanel();
            if (mPanelOption.sizeDragging() || mPanelOption.opaqueDragging()) {
                mBrushPreviewShowTime = System.currentTimeMillis();
            }
        }
    }
    
    /**
     * 画面全体を高頻度でアップデートする必要があるかを判定する。
     */
    public boolean fastRefreshing() {
        boolean ret = false;
        // The && binds tighter than ||, so the one-second window after touch-up applies only to
        // mFastRefresh; the preview and the floating or undo touches force fast refresh on their
        // own.
        if ((System.currentTimeMillis() - mTouchUpTime < 1000) && mFastRefresh || brushPreviewShowing() || mFloat.touching() || mUndo.touching()) {
            ret = true;
        }
        return ret;
    }
    
    /**
     * The preview lasts 1500 ms, or 500 ms when the quick-hide setting is on.
     */
    private long brushPreviewMs() {
        long ms = 1500;
        if (mAct.mSetting.mHideBrushQuick) ms = 500;
        return ms;
    }
    // ブラシプレビューを表示すべきかを返す。
    public boolean brushPreviewShowing() {
        boolean b = false;
        if (mPanelOption != null) {
            long dif = System.currentTimeMillis() - mBrushPreviewShowTime;
            if (dif < brushPreviewMs()) b = true;
        }
        return b;
    }

	/**
	 * getTool never returns TOOL_ERASER from the native side because setTool stores the eraser as
	 * the brush, so the native id is compared here.
	 */
	public boolean inBrushTool() {
		if (MainActivity.nGetTool() == TOOL_BRUSH) return true;
		if (MainActivity.nGetTool() == TOOL_ERASER) return true;
		return false;
	}
	
	private boolean showColorPanel() {
	    if (mOpeningColor) return true;
        return false;
	}
	private boolean showPanel() {
	    if (mOpeningPanel) return true;
	    return false;
	}
    /**
     * The option panel belongs to brush tools only; drawing, touch and insideCanvas all use this
     * same test.
     */
    private boolean showOptionPanel() {
        boolean b = false;
        if (inBrushTool()) b = true;
        return b;
    }
	/**
	 * Connects the recorded lasso points in order; with fewer than two points nothing is drawn.
	 */
	private void drawLines(Canvas canvas, int col, boolean offset) {
        if (mLassoArray.size() >= 2) {
            Paint p = new Paint();
            p.setStyle(Paint.Style.STROKE);
            p.setColor(col);
            for (int i = 0 ; i < mLassoArray.size()-1 ; ++i) {
                PointF pt1 = mLassoArray.get(i);
                PointF pt2 = mLassoArray.get(i+1);
                int ox = 0;
                int oy = 0;
                // 線の向きに直交して1pxずらす。
                if (offset) {
                    // A mostly horizontal segment is shifted 1 px down, any other 1 px right, so
                    // the white copy sits beside the black one and the outline shows on any
                    // background.
                    if (Math.abs(pt1.x - pt2.x) > Math.abs(pt1.y - pt2.y)) oy++;
                    else ox++;
                }
                canvas.drawLine(ox+pt1.x, oy+pt1.y, ox+pt2.x, oy+pt2.y, p);
            }
        }
	}
    /**
     * @return ブラシサイズを表示すべき場合(ペン＆タッチが押しているとき)にtrue
     */
    public boolean showBrushSize() {
        // Needs a press or stylus hover, the size option on, no multi-touch and a brush tool; a
        // finger must have gone down on the canvas, while a pen must be over the canvas as tracked
        // by onHoverOrMove.
        boolean b = false;
        if (mTouching && mShowBrushSize) b = true;
        if (mOnStylus && mShowBrushSize) b = true;
        
        if (mAct.mView.MT().multiTouch()) b = false;
        
        if (!inBrushTool()) b = false;
        
        if (mOnFinger) {
            if (!mOnCanvas) b = false;  // 指の場合、カンバスの範囲でのブラシ表示。
        } else {
            if (!mOnMoveCanvas) b = false; // ペンホバーの場合。
        }
        
        return b;
    }
	// オーバーレイ描画
	public void onOverlay(Canvas canvas) {
	    // パネル初期化前は何もしない。
		if (mPanelColor != null) {	
		    
			// 矩形、投げ縄のガイド表示
			boolean sq = false;
            boolean pol = false;
    		// The rectangle guide is shown for the fill tool and for rectangle selection (select
    		// mode 0) while a press that began on the canvas is held; lasso (mode 1) uses pol
    		// instead.
    		if (MainActivity.nGetTool() == TOOL_FILL && mTouching && mOnCanvas) {
    		    sq = true;
    		}
    		if (MainActivity.nGetTool() == TOOL_SELECT && mTouching && mOnCanvas) {
    		    if (MainActivity.nGetSelectMode() == 0) {	// 矩形選択
    		        sq = true;
        		    if (MainActivity.nSelectMoving()) sq = false;
        		    if (MainActivity.nSelectTransforming()) sq = false;
    		    }
    		    if (MainActivity.nGetSelectMode() == 1) {	// 投げ縄選択
    		        pol = true;
                    if (MainActivity.nSelectMoving()) sq = false;
                    if (MainActivity.nSelectTransforming()) sq = false;
    		    }
    		}
		    // With the ignore-finger setting, finger presses draw none of these guides.
		    if (mAct.mSetting.mIgnoreFinger) {
		        if (mOnFinger) sq = false;
		    }
		    if (sq) {
        		if (mAct.mView.MT().singleTouch()) {
        		    int x = (int)mTouchX;
        			int y = (int)mTouchY;
        			int w = (int)(mTouchingX - mTouchX);
        			int h = (int)(mTouchingY - mTouchY);
        			// The rectangle is normalised so it works in any drag direction: down at
        			// (100,100) and now at (60,150) gives w -40, so x becomes 60, w 40 and h 50.
        			if (w < 0) {
        			    x += w;
        			    w = -w;
        			}
                    if (h < 0) {
                        y += h;
                        h = -h;
                    }
                    Paint p = new Paint();
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(Color.BLACK);
                    Rect r = new Rect(x,y,x+w,y+h);
                    canvas.drawRect(r, p);
                    p.setColor(Color.WHITE);
                    // The white frame is 1 px larger on every side, giving a two-tone outline.
                    r = new Rect(x-1,y-1,x+w+1,y+h+1);
                    canvas.drawRect(r, p);
        		}
            }
            if (mAct.mSetting.mIgnoreFinger) {
                if (mOnFinger) pol = false;
            }
            if (pol) {
                if (mAct.mView.MT().singleTouch()) {
                    // The lasso path is hidden while the selection is being moved.
                    if (mLassoArray.size() > 0 && !MainActivity.nSelectMoving()) {
                        drawLines(canvas, Color.BLACK, false);
                        drawLines(canvas, Color.WHITE, true);
                    }
                }
            }

            // 線グラデーション。
            boolean ln = false;
            if (MainActivity.nGetTool() == UITablet.TOOL_GRAD && mTouching && mOnCanvas) {
                ln = true;
            }
            if (mAct.mSetting.mIgnoreFinger) {
                if (mOnFinger) ln = false;
            }
            if (ln) {
                if (mAct.mView.MT().singleTouch()) {
                    Paint p = new Paint();
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(Color.BLACK);
                    canvas.drawLine(mTouchX, mTouchY, mTouchingX, mTouchingY, p);
                    p.setColor(Color.WHITE);
                    // The gradient guide line is drawn twice, the white copy 1 px to the right of
                    // the black one.
                    canvas.drawLine(1+mTouchX, mTouchY, 1+mTouchingX, mTouchingY, p);
                }
            }

            int alayer = MainActivity.nGetActiveLayer();
            int bpp = MainActivity.nGetLayerBpp(alayer);
            boolean dr = showBrushSize();
            if (mAct.mSetting.mIgnoreFinger) {
                if (mOnFinger) dr = false;
            }
            // Layers with bpp 0 never show the brush circle.
            if (bpp == 0) dr = false;
			if (dr) {
				// ブラシサイズの表示。
                        float rad = MainActivity.nViewZoom() * 0.5f;
                        // The circle radius uses the same zoom, half-size and half-resolution
                        // scaling as updateBrushPreview.
                        rad *= panelOption().currentBrush().mR;
                        if (mAct.mView.mHalfResolution) rad *= 2;
                        Paint p = new Paint();
                        p.setColor(0xff404040);
                        p.setAntiAlias(true);
                        p.setStrokeWidth(1);
                        p.setStyle(Paint.Style.STROKE);
                        canvas.drawCircle(mTouchingX, mTouchingY, rad, p);
						
						// 再描画エリアの計算。
						int sz = (int)(rad + 8); // 8マージン。
						// The redraw box adds an 8 px margin around the circle: a radius of 20
						// gives sz 28 and a 56 px square centred on the pointer, read by callers
						// through brushCircleRect.
						int x = (int)mTouchingX;
						int y = (int)mTouchingY;
						mBrushCircleRect.set(x-sz, y-sz, x+sz, y+sz);
			}
			
            // 変形アンカー表示
			// マルチタッチ時、来てしまっていることがあるので考慮。
            boolean anc = false;
            if (MainActivity.nSelectTransforming() && mAct.mView.MT().singleTouch()) {
                anc = true;
            }
            if (mAct.mView.MT().throughMultitouch()) {
                // マルチタッチの透過中は出さない。
                anc = false;
            }
            
            // そしてナビパネルのズーム操作中は出ない。
            if (mAct.mView.UI().panelNavi().touching()) anc = false;
            if (mAct.mView.UI().panelNavi2().zoomChanging()) anc = false;
            
            if (anc) {
                // The native call returns x,y pairs, so num is the number of corners; in
                // half-resolution mode coordinates are doubled to screen pixels, and the path is
                // closed back to the first corner before the fill.
                int[] pts = MainActivity.nTransformAnchor();
                int num = pts.length/2;
                float mag = 1.0f;
                if (mAct.mView.mHalfResolution) mag = 2.0f;
                Path path = new Path();
                path.moveTo(pts[0] * mag, pts[1] * mag);
                for (int i = 1 ; i < num ; ++i) {
                    path.lineTo(pts[0+i*2] * mag, pts[1+i*2] * mag);
                }
                path.lineTo(pts[0] * mag, pts[1] * mag);	// 閉じる。
                Paint p = new Paint();
                p.setStyle(Paint.Style.FILL);
                p.setColor(0x8000FF00);
                canvas.drawPath(path, p);
            }
            
            // ツールバー表示
        	canvas.drawBitmap(mToolbar, toolBarX(), toolBarY(), null);
        	
        	// When a filter dialog is shown it hides every other panel; otherwise the layer-colour
        	// dialog is tried next and hides the rest in the same way.
        	boolean filt = drawFilterPanel(canvas);

        	if (!filt) {
                // レイヤーカラー展開機能
                boolean coldlg = drawLayerColor(canvas);
                if (!coldlg) {
                    // 色パネル
                    if (showColorPanel()) {
                        canvas.drawBitmap(mPanelColor.view(), colorPanelRect().left, colorPanelRect().top, null);
                        canvas.drawBitmap(mPanelColor2.view(), colorPanel2Rect().left, colorPanel2Rect().top, null);
                        canvas.drawBitmap(mPanelPalette.view(), palettePanelRect().left, palettePanelRect().top, null);
                        // The shadow row under the colour group is skipped when the option panel
                        // is drawn below it, since that panel then fills the space.
                        boolean opOv = false;
                        if (showPanel() && showOptionPanel()) opOv = true;
                        if (!opOv) {
                            int sy = palettePanelRect().bottom;
                            int sx = colorPanelRect().left;
                            for (int i = 0 ; i < 4 ; ++i) {
                                canvas.drawBitmap(mShadow, mShadow.getWidth() * i + sx, sy, null);
                            }
                        }
                        canvas.drawBitmap(mShadow, colorPanel2Rect().left, colorPanel2Rect().bottom, null);
                    }
                    
                    // ナビパネル
                    if (mShowNavi) {
                        Rect rc = naviPanelRect();
                        canvas.drawBitmap(mPanelNavi.view(), rc.left, rc.top, null);
                        rc = naviPanel2Rect();
                        canvas.drawBitmap(mPanelNavi2.view(), rc.left, rc.top, null);
                        if (!showPanel()) {
                            Rect r = naviPanelRect();
                            // With the layer panel closed, shadow tiles span the navigation
                            // panel's width, counted in layer-panel units.
                            for (int i = 0 ; i < mPanelLayer.widthUnit() ; ++i) {
                                canvas.drawBitmap(mShadow, r.left + mShadow.getWidth() * i, r.bottom, null);
                            }
                        }
                        rc = naviPanel2Rect();
                        canvas.drawBitmap(mShadow, rc.left, rc.bottom, null);
                    }
                    
                    // パネルを開いている時だけ表示。
                    if (showPanel()) {
                        if (showOptionPanel()) {
                            // ブラシオプション
                            Rect rc = optionPanelRect();
                            int bx = rc.left;
                            canvas.drawBitmap(mPanelOption.view(), bx, rc.top, null);
                            for (int i = 0 ; i < 4 ; ++i) {
                                canvas.drawBitmap(mShadow, mShadow.getWidth() * i + bx, rc.bottom, null);
                            }
                        }
                        
                        // レイヤーパネル
                        Rect rc = layerPanelRect();
                        canvas.drawBitmap(mPanelLayer.view(), rc.left, rc.top, null);
                        mPanelLayer.overlayPopup(canvas, rc.left, rc.top);
                        for (int i = 0 ; i < mPanelLayer.widthUnit() ; ++i) {
                            canvas.drawBitmap(mShadow, rc.left + mShadow.getWidth() * i, rc.bottom, null);
                        }
                    }
                    
                    // Undoとフローティングツール
                    mUndo.onOverlay(canvas);
                    mFloat.onOverlay(canvas);
                    
                    if (brushPreviewShowing()) {
                        long dif = System.currentTimeMillis() - mBrushPreviewShowTime;
                        long dm = brushPreviewMs() / 2;
                        Paint p = new Paint();
                        if (dif > dm) {
                            // 後半はフェードアウト
                            long a = 255 - (dif - dm) * 255 / dm;
                            p.setAlpha((int)a);
                        }
                        // ブラシプレビュー位置。
                        int x = mWidth/2 - mBrushPreview.getWidth()/2;
                        int y = mToolUnit / 2;
                        // The preview sits half a unit from the top; in bottom-bar mode with the
                        // colour group closed it is centred on the screen instead.
                        if (!sideMode() && !openingColor()) {
                            y = mHeight/2 - mBrushPreview.getHeight()/2;
                        }
                        canvas.drawBitmap(mBrushPreview, x, y, p);
                    }
                }
        	}
		}
	}

    /**
     * Returns true when a filter dialog was drawn so onOverlay skips the normal panels; the dialog
     * places itself from the screen size.
     */
    private boolean drawFilterPanel(Canvas canvas) {
        boolean filt = true;
        if (mFilterMode == FILTER_NONE) filt = false;
        
        if (mFilterMode == FILTER_SAMPLE) {
            // カラーサンプル表示。
            FilterSample flt = mFilterSample;
            Rect rc = flt.rect(mWidth, mHeight);
            canvas.drawBitmap(flt.view(), rc.left, rc.top, null);
            flt.drawShadow(canvas, rc.left, rc.top);
        }
        if (mFilterMode == FILTER_HUE) {
            FilterHue flt = mFilterHue;
            Rect rc = flt.rect(mWidth, mHeight);
            canvas.drawBitmap(flt.view(), rc.left, rc.top, null);
            flt.drawShadow(canvas, rc.left, rc.top);
        }
        // ガウシアン。
        if (mFilterMode == FILTER_GAUSS) {
            FilterGauss flt = mFilterGauss;
            Rect rc = flt.rect(mWidth, mHeight);
            canvas.drawBitmap(flt.view(), rc.left, rc.top, null);
            flt.drawShadow(canvas, rc.left, rc.top);
        }
        // モザイク
        if (mFilterMode == FILTER_MOSAIC) {
            FilterMosaic flt = mFilterMosaic;
            Rect rc = flt.rect(mWidth, mHeight);
            canvas.drawBitmap(flt.view(), rc.left, rc.top, null);
            flt.drawShadow(canvas, rc.left, rc.top);
        }
        return filt;
    }
    
    /**
     * Returns whether the layer-colour dialog is open and drawn, which blocks the normal panels in
     * onOverlay.
     */
    private boolean drawLayerColor(Canvas canvas) {
        boolean coldlg = true;
        if (!mLayerColorMode) coldlg = false;
        if (coldlg) {
            Bitmap bmp = mLayerColor.view();
            Rect rc = mLayerColor.rect(mWidth, mHeight);
            canvas.drawBitmap(bmp, rc.left, rc.top, null);
        }
        return coldlg;
    }

    /**
     * Only presses inside the open filter dialog are passed on, converted to the dialog's own
     * coordinates.
     */
    private void onDownFilter(int x, int y) {
        // カラーサンプルダイアログ表示処理。
        if (mFilterMode == FILTER_SAMPLE) {
            Rect rc = mFilterSample.rect(mWidth, mHeight);
            if (rc.contains(x, y)) {
                x -= rc.left;
                y -= rc.top;
                mFilterSample.onDown(x,y);
            }
        }
        // 色相変更処理。
        if (mFilterMode == FILTER_HUE) {
            Rect rc = mFilterHue.rect(mWidth, mHeight);
            if (rc.contains(x, y)) {
                x -= rc.left;
                y -= rc.top;
                mFilterHue.onDown(x,y);
            }
        }
        // ガウシアン
        if (mFilterMode == FILTER_GAUSS) {
            Rect rc = mFilterGauss.rect(mWidth, mHeight);
            if (rc.contains(x, y)) {
                x -= rc.left;
                y -= rc.top;
                mFilterGauss.onDown(x,y);
            }
        }
        // モザイク
        if (mFilterMode == FILTER_MOSAIC) {
            Rect rc = mFilterMosaic.rect(mWidth, mHeight);
            if (rc.contains(x, y)) {
                x -= rc.left;
                y -= rc.top;
                mFilterMosaic.onDown(x,y);
            }
        }
    }

    /**
     * Code 1 from the dialog applies its colour to the active layer and repaints; any non-zero
     * code closes the dialog, 0 keeps it open.
     */
    private void onDownLayerColor(int x, int y) {
        Rect rc = mLayerColor.rect(mWidth, mHeight);
        if (rc.contains(x, y)) {
            x -= rc.left;
            y -= rc.top;
            int res = mLayerColor.onDown(x,y);
            // 1: 色を決定
            if (res == 1) {
                int act = MainActivity.nGetActiveLayer();
                MainActivity.nSetLayerColor(act, mLayerColor.currentColor());
                mAct.mView.paintAndInvalidate();
            }
            // 0以外: ダイアログを閉じる
            if (res != 0) {
                mLayerColorMode = false;
                mAct.mView.invalidate();
            }
        }
    }

    /**
     * タッチダウン
     * @param e タッチイベント
     * @param onFinger 指タッチかのboolean
     * @param ui UIイベント
     */
    public void onDown(MotionEvent e, boolean onFinger, UIEvent ui) {
        onDown(e.getX(), e.getY(), onFinger, ui);
    }
    /**
     * Every press resets the gesture state first; mOnCanvas is decided once here and kept for the
     * whole gesture, so a drag that starts on a panel never becomes a stroke.
     */
    public void onDown(float getx, float gety, boolean onFinger, UIEvent ui) {
        int x = (int)getx;
        int y = (int)gety;

        mTouching = true;
        mTouchX = getx;
        mTouchY = gety;
        mTouchingX = getx;
        mTouchingY = gety;
        mFastRefresh = false;
        mOnCanvas = insideCanvas(getx, gety);
        mOnFinger = onFinger;

        // The open filter or layer-colour dialog takes the press alone; the toolbar, panels and
        // floating tools get nothing in that case.
        if (mFilterMode != FILTER_NONE) {
            onDownFilter(x, y);
        } else if (mLayerColorMode) {
            onDownLayerColor(x, y);
        } else {
            mFloat.onTouchDown(x,y);
            // The floating overlay gets first claim; the undo bar sees the press only if the
            // overlay did not take it.
            if (!mFloat.touching()) {
                mUndo.onTouchDown(x,y, ui);
            }

            Rect rect = mFloat.toolRect();
            // Presses on the floating tool, the undo bar or the colour picker button stop here;
            // the undo bar also cancels any transform in progress.
            if (!rect.contains(x, y)) {
                // Undoツールバー
                if (mUndo.toolRect().contains(x, y)) {
                    // 変形はキャンセルしておく。
                    mAct.mView.cancelTransform();
                } else if (!mUndo.spoitRect().contains(x, y)) {
                    // クリア選択範囲
                    if (mUndo.clearSelectRect().contains(x, y) && MainActivity.nSelectExists()) {
                        MainActivity.nSelectClear();
                        mAct.mView.paintAndInvalidate();
                    } else {
                        boolean onDialog = false;
                        rect = toolRect();
                        if (rect.contains(x, y)) {
                            onDialog = true;
                            int bx = x - rect.left;
                            int by = y - rect.top;
                            // 縦横どっちも。
                            int number = by / mToolUnit;
                            // The slot is counted along the bar's length: with a 100 px unit in
                            // column mode, by 250 gives slot 2, which selects tool 0, the brush.
                            if (!sideMode()) number = bx / mToolUnit;
                            
                            if (number == 0) {
                                // Slots 0 and 1 toggle the colour group and the side panels; the
                                // toolbar is then redrawn so the arrow in slot 1 flips.
                                mOpeningColor = mOpeningColor ? false : true;
                                mOpeningColorTime = System.currentTimeMillis();
                            }
                            if (number == 1) {
                                mOpeningPanel = mOpeningPanel ? false : true;
                                mOpeningPanelTime = System.currentTimeMillis();
                            }
                            if (number >= 2) {
                                int tool = number - 2;
                                setTool(tool, false);
                            }
                            updateToolbar();
                        }
                        if (mOpeningColor) {
                            // 色ダイアログ
                            rect = colorPanelRect();
                            if (rect.contains(x, y)) {
                                onDialog = true;
                                mPanelColor.onDown(x - rect.left, y - rect.top);
                            }
                            rect = colorPanel2Rect();
                            if (rect.contains(x, y)) {
                                onDialog = true;
                                mPanelColor2.onDown(x - rect.left, y - rect.top);
                            }
                            rect = palettePanelRect();
                            if (rect.contains(x, y)) {
                                onDialog = true;
                                mPanelPalette.onDown(x - rect.left, y - rect.top);
                                // A palette press copies the touched swatch into the colour panel
                                // and refreshes the second colour panel.
                                mPanelColor.setColor(mPanelPalette.mTouchColor);
                                panelColor2().updatePanel();
                            }
                        }
                        
                        if (mShowNavi) {
                            rect = naviPanelRect();
                            if (rect.contains(x, y)) {
                                mPanelNavi.onDown(x - rect.left, y - rect.top);
                            }
                            rect = naviPanel2Rect();
                            if (rect.contains(x, y)) {
                                mPanelNavi2.onDown(x - rect.left, y - rect.top);
                            }
                        }
                        
                        if (mOpeningPanel) {
                            if (showOptionPanel()) {
                                rect = optionPanelRect();
                                if (rect.contains(x, y)) {
                                    onDialog = true;
                                    mPanelOption.onDown(x - rect.left, y - rect.top);
                                    mFastRefresh = true;
                                }
                            }
                            rect = layerPanelRect();
                            if (rect.contains(x, y)) {
                                onDialog = true;
                                mPanelLayer.onDown(x - rect.left, y - rect.top);
                                mFastRefresh = true;
                            }
                        }
                        
                        // The transform's OK and Cancel buttons may overlap a panel; a press there
                        // must not cancel the transform, so the flag is cleared.
                        if (mFloat.insideOkCancel((int)getx, (int)gety)) {
                            onDialog = false;
                        }

                        // パネル操作時は変形をキャンセル。
                        if (onDialog) {
                            mAct.mView.cancelTransform();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * ホバーや移動時に、カンバス上にあるかを記録する。
     * @param e
     */
    public void onHoverOrMove(MotionEvent e) {
        // Stores whether a hover or move is over the canvas, which showBrushSize uses for pen
        // input.
        mOnMoveCanvas = insideCanvas(e);
    }
    /**
     * Unlike onDownFilter there is no containment test, so a drag begun on a filter control keeps
     * getting moves after leaving the dialog, in dialog coordinates that may be negative.
     */
    private void onMoveFilter(int x, int y) {
        if (mFilterMode == FILTER_SAMPLE) {
            Rect rc = mFilterSample.rect(mWidth, mHeight);
            x -= rc.left;
            y -= rc.top;
            mFilterSample.onMove(x, y);
        }
        if (mFilterMode == FILTER_HUE) {
            Rect rc = mFilterHue.rect(mWidth, mHeight);
            x -= rc.left;
            y -= rc.top;
            mFilterHue.onMove(x, y);
        }
        if (mFilterMode == FILTER_GAUSS) {
            Rect rc = mFilterGauss.rect(mWidth, mHeight);
            x -= rc.left;
            y -= rc.top;
            mFilterGauss.onMove(x, y);
        }
        if (mFilterMode == FILTER_MOSAIC) {
            Rect rc = mFilterMosaic.rect(mWidth, mHeight);
            x -= rc.left;
            y -= rc.top;
            mFilterMosaic.onMove(x, y);
        }
    }

    private void onMoveLayerColor(int x, int y) {
        Rect rc = mLayerColor.rect(mWidth, mHeight);
        if (rc.contains(x, y)) {
            x -= rc.left;
            y -= rc.top;
            mLayerColor.onMove(x, y);
        }
    }
    /**
     * Updates the live pointer first so the overlay guides and cursor follow, then feeds every
     * panel; they get moves even outside their rectangles, so drags that started on them continue.
     */
    public void onMove(MotionEvent e) {
        int x = (int)e.getX();
        int y = (int)e.getY();
        mTouchingX = e.getX();
        mTouchingY = e.getY();

        onHoverOrMove(e);
        
        if (mFilterMode != FILTER_NONE) {
            onMoveFilter(x, y);
        }
        if (mLayerColorMode) {
            onMoveLayerColor(x, y);
        }
        
        // ラッソ選択の点を記録
        if (MainActivity.nGetTool() == TOOL_SELECT && MainActivity.nGetSelectMode() == 1) {
            boolean pol = true;
            // Lasso points are kept only for a gesture that started on the canvas and not during a
            // transform; onUp clears the list.
            if (!mOnCanvas) pol = false;
            if (MainActivity.nSelectTransforming()) pol = false;
            if (pol) {
                mLassoArray.add(new PointF(e.getX(), e.getY()));
            }
        }

        mFloat.onTouchMove(x, y);
        mUndo.onTouchMove(x, y);
        
        // ドラッグツールで。
        Rect rect = colorPanelRect();
        // The toolbar and second colour panel refresh only while the pointer is over the colour
        // panel, since slot 0 shows the current colour.
        mPanelColor.onMove(x - rect.left, y - rect.top);
        if (rect.contains(x, y)) {
            updateToolbar();
            mPanelColor2.updatePanel();
        }

        // ドラッグツールで。
        if (mShowNavi) {
            rect = naviPanelRect();
            mPanelNavi.onMove(x - rect.left, y - rect.top);
        }
        rect = optionPanelRect();
        mPanelOption.onMove(x - rect.left, y - rect.top);
        // While the size or opacity slider is dragged the preview circle is redrawn and kept
        // visible, but the native stroke is not rebuilt on each move.
        if (mPanelOption.sizeDragging() || mPanelOption.opaqueDragging()) {
            updateBrushPreview(false);  // ストロークは更新しない。
            mBrushPreviewShowTime = System.currentTimeMillis();
        }

        // ドラッグツールで。
        rect = layerPanelRect();
        mPanelLayer.onMove(x - rect.left, y - rect.top);
    }

    /**
     * For each filter, a release after changing a value runs the native preview; then the dialog
     * gets onUp, after which OK ends filter mode and applies the values and Cancel just ends it.
     */
    private void onUpFilter(int x, int y) {
        boolean closed = false;
        // カラーサンプル。
        if (mFilterMode == FILTER_SAMPLE) {
            FilterSample flt = mFilterSample;
            if (flt.valueChanging()) {
                // The colour-sample dialog reuses the hue preview with saturation and brightness
                // fixed at 100.
                MainActivity.nFilterHuePreview(flt.getHue(), 100, 100);
                mAct.mView.paintAndInvalidate();
            }
            {
                Rect rc = flt.rect(mWidth, mHeight);
                flt.onUp(x - rc.left, y - rc.top);
            }
            if (flt.onOk()) {
                MainActivity.nEndFilterMode();
                MainActivity.nFilterHue(flt.getHue(), 100, 100);
                closed = true;
            }
            if (flt.onCancel()) {
                MainActivity.nEndFilterMode();
                closed = true;
            }
        }
        
        // 色相変更。
        if (mFilterMode == FILTER_HUE) {
            FilterHue flt = mFilterHue;
            if (flt.valueChanging()) {
                MainActivity.nFilterHuePreview(flt.getHue(), flt.getSat(), flt.getBright());
                mAct.mView.paintAndInvalidate();
            }
            {
                Rect rc = flt.rect(mWidth, mHeight);
                flt.onUp(x - rc.left, y - rc.top);
            }
            if (flt.onOk()) {
                MainActivity.nEndFilterMode();
                MainActivity.nFilterHue(flt.getHue(), flt.getSat(), flt.getBright());
                closed = true;
            }
            if (flt.onCancel()) {
                MainActivity.nEndFilterMode();
                closed = true;
            }
        }
        
        // ガウシアン
        if (mFilterMode == FILTER_GAUSS) {
            FilterGauss flt = mFilterGauss;
            if (flt.valueChanging()) {
                MainActivity.nFilterGaussPreview(flt.getStrength());
                mAct.mView.paintAndInvalidate();
            }
            {
                Rect rc = flt.rect(mWidth, mHeight);
                flt.onUp(x - rc.left, y - rc.top);
            }
            if (flt.onOk()) {
                MainActivity.nEndFilterMode();
                MainActivity.nFilterGauss(flt.getStrength());
                closed = true;
            }
            if (flt.onCancel()) {
                MainActivity.nEndFilterMode();
                closed = true;
            }
        }
        
        // モザイク
        if (mFilterMode == FILTER_MOSAIC) {
            FilterMosaic flt = mFilterMosaic;
            if (flt.valueChanging()) {
                MainActivity.nFilterMosaicPreview(flt.getStrength());
                mAct.mView.paintAndInvalidate();
            }
            {
                Rect rc = flt.rect(mWidth, mHeight);
                flt.onUp(x - rc.left, y - rc.top);
            }
            if (flt.onOk()) {
                MainActivity.nEndFilterMode();
                MainActivity.nFilterMosaic(flt.getStrength());
                closed = true;
            }
            if (flt.onCancel()) {
                MainActivity.nEndFilterMode();
                closed = true;
            }
        }
        
        // Either button closes the dialog, leaving filter mode so the normal panels and canvas
        // input come back.
        if (closed) {
            setFilterMode(FILTER_NONE);
            mAct.mView.paintAndInvalidate();
        }
    }
    private void onUpLayerColor(int x, int y) {
        Rect rc = mLayerColor.rect(mWidth, mHeight);
        if (rc.contains(x, y)) {
            x -= rc.left;
            y -= rc.top;
            mLayerColor.onUp(x, y);
        }
    }
    public void onUp(MotionEvent e) {
        onUp(e.getX(), e.getY());
    }
    /**
     * Dialog releases go only to the open dialog; otherwise every floating tool and panel gets the
     * release, whether or not the pointer is over it, so their drags end.
     */
    public void onUp(float getx, float gety) {
        int x = (int)getx;
        int y = (int)gety;

        boolean noDialog = true;
        if (mFilterMode != FILTER_NONE) {
            noDialog = false;
            onUpFilter(x, y);
        }
        if (mLayerColorMode) {
            noDialog = false;
            onUpLayerColor(x, y);
        }

        if (noDialog) {
            
            Rect rect;
            mFloat.onTouchUp(x,y);
            mUndo.onTouchUp(x,y);

            // ドラッグツールで。
            rect = colorPanelRect();
            mPanelColor.onUp(x - rect.left, y - rect.top);

            // The drag flags are read before mPanelOption.onUp, and on such a release the preview
            // is rebuilt with a fresh native stroke, unlike during the drag.
            if (mPanelOption.sizeDragging() || mPanelOption.opaqueDragging()) {
                updateBrushPreview(true);
                mBrushPreviewShowTime = System.currentTimeMillis();
            }

            // ドラッグツールで。
            rect = optionPanelRect();
            mPanelOption.onUp(x - rect.left, y - rect.top);
            // ブラシ再設定
            if (mPanelOption.brushChanged()) {
                updateBrushPreview(true);
                mBrushPreviewShowTime = System.currentTimeMillis();
            }

            // ドラッグツールで。
            rect = naviPanelRect();
            mPanelNavi.onUp(x - rect.left, y - rect.top);

            // ドラッグツールで。
            rect = layerPanelRect();
            mPanelLayer.onUp(x - rect.left, y - rect.top);
            
        }
        
        // Whatever happened, the gesture ends here: the lasso is cleared, the release time starts
        // the one-second fast-refresh window, touching is reset and the toolbar is redrawn.
        mLassoArray.clear();
        
        mTouchUpTime = System.currentTimeMillis();

        mTouching = false;
        updateToolbar();
    }
}
