/*
 * Draws a movable toolbar over the view and handles its touches, and the toolbar's cells and
 * pulldown lists follow the mode that MainActivity.nFloatingToolbarMode() reports. doResize builds
 * every image at the current cell size: each panel is a horizontal strip of square cells, each
 * pulldown is a vertical column of cells, and the update methods redraw them whenever a chosen
 * entry or the hovered row changes. Touches arrive in the order down, move, up. onTouchDown
 * records which cell was hit and which pulldown opens; onTouchMove tracks the hovered row in
 * mSubIndex, drags the toolbar or moves a snap guide; onTouchUp applies the chosen row through
 * MainActivity setters and clears the flags. onOverlay draws the toolbar and stores the open
 * pulldown's bounds in mPopupRect, which onTouchMove reads, so hover hit tests depend on the last
 * drawn frame.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * All toolbar state lives in instance fields, and the public mToolX/mToolY are the top-left corner
 * in view pixels, clamped by forceToolPos before every draw.
 */
public class FloatingOverlay {

    /**
     * Toolbar modes, compared against MainActivity.nFloatingToolbarMode(); with FLOAT_NONE
     * onOverlay draws no panel and onTouchMove returns false at once.
     */
    static final int FLOAT_NONE = 0;
    static final int FLOAT_BRUSH = 1;
    static final int FLOAT_BUCKET = 2;
    static final int FLOAT_SELECT = 3;
    static final int FLOAT_GRAD = 4;

    /**
     * Cell indices in the brush strip as insideIndex returns them: cell n spans x from mToolX +
     * n*mToolUnit, and the index chosen on touch down decides which pulldown opens.
     */
    static final int BRUSH_HANDLE = 0;
    static final int BRUSH_SNAP = 1;
    static final int BRUSH_SNAPSETTING = 2;
    static final int BRUSH_AA = 3;
    static final int BRUSH_CORRECT = 4;

    /**
     * Bucket strip cells; cell 0 drags the toolbar in every mode, because onTouchDown sets
     * mDragging for index 0 whatever the mode.
     */
    static final int BUCKET_HANDLE = 0;
    static final int BUCKET_AA = 1;
    static final int BUCKET_EXTEND = 2;

    /**
     * Select strip cells; the edit icon is two cells wide, so SELECT_EDIT and SELECT_EDIT2 both
     * open the same edit pulldown.
     */
    static final int SELECT_HANDLE = 0;
    static final int SELECT_MODE = 1;
    static final int SELECT_CLEAR = 2;
    static final int SELECT_EDIT = 3;
    static final int SELECT_EDIT2 = 4;

    /**
     * Snap modes; each value is also an index into mToolSnapIcon and a row of the snap pulldown,
     * so onTouchUp passes the hovered row straight to MainActivity.nSetSnapMode.
     */
    static final int SNAP_NONE = 0;
    static final int SNAP_PARA = 1;
    static final int SNAP_XY = 2;
    static final int SNAP_RADIAL = 3;
    static final int SNAP_VANISH = 4;
    static final int SNAP_ELLIPSE = 5;

    /**
     * Phases while placing two vanishing lines: ONE while the first line is dragged, ONE_DONE
     * after its release, TWO while the second is dragged; a release in TWO sends both lines and
     * ends setting.
     */
    static final int VANISH_NONE = 0;
    static final int VANISH_ONE = 1;
    static final int VANISH_ONE_DONE = 2;
    static final int VANISH_TWO = 3;

    /**
     * Gradient strip cells: handle, mode pulldown and fill pulldown.
     */
    static final int GRAD_HANDLE = 0;
    static final int GRAD_MODE = 1;
    static final int GRAD_FILL = 2;

    /**
     * When false, onOverlay draws nothing and onTouchUp and onTouchMove return false at once;
     * onTouchDown does not check it.
     */
    private boolean mEnabled = false;
    /**
     * View size from onSize, used to clamp the toolbar and to choose whether a pulldown opens
     * above or below it.
     */
    private int mWidth = 32;
    private int mHeight = 32;
    /**
     * Side length in pixels of one cell; every bitmap size and the row height in pulldown hit
     * tests derive from it.
     */
    private int mToolUnit = 50;

    public int mToolX = 4;
    public int mToolY = 4;
    /**
     * Offset from the toolbar corner to the finger at touch down, so a drag keeps the same point
     * of the toolbar under the finger.
     */
    private int mTouchOfsX = 0;
    private int mTouchOfsY = 0;

    /**
     * Hovered pulldown row, or -1 for none; reset on each down and move, it drives the highlight
     * in the update methods, and onTouchUp applies it only when it is not -1.
     */
    private int mSubIndex = -1;

    /**
     * mSnapSetting is true while a snap guide is being placed on the view; mSnapSettingUpped
     * becomes true at the first touch up after setting starts, so the release of the tap that
     * turned setting on does not count as finishing the guide.
     */
    private boolean mSnapSetting = false;
    private boolean mSnapSettingUpped = false;

    /**
     * Guide points are kept in view pixels for drawing in onOverlay; copies sent to MainActivity
     * are scaled by 0.5 when the view is at half resolution.
     */
    private float mSnapParaX; // Pixel coordinate
    private float mSnapParaY;
    private float mSnapParaX2;
    private float mSnapParaY2;
    private float mSnapRadialX;
    private float mSnapRadialY;
    private float mSnapEllipseX;
    private float mSnapEllipseY;
    /**
     * The first vanishing line runs from (X, Y) to (X2, Y2) and the second from (X3, Y3) to (X4,
     * Y4).
     */
    private float mSnapVanishX;
    private float mSnapVanishY;
    private float mSnapVanishX2;
    private float mSnapVanishY2;
    private float mSnapVanishX3;
    private float mSnapVanishY3;
    private float mSnapVanishX4;
    private float mSnapVanishY4;

    /**
     * The first switch to vanish mode turns guide setting on by itself, and the first switch to
     * ellipse mode centres the ellipse on the canvas; each flag is cleared after its first use and
     * is never set again.
     */
    private boolean mFirstVanishSelect = true;
    private boolean mFirstEllipseSelect = true;

    /**
     * Chosen entry of each panel button, used to pick the icon shown on the strip; onTouchUp
     * updates them together with the matching MainActivity setter.
     */
    private int mBrushSnapIndex = 0;
    private int mBrushAAIndex = 0;
    private int mBrushCorrectionIndex = 0;
    private int mBucketAAIndex = 0;
    private int mGradModeIndex = 0;
    private int mGradFillIndex = 0;
    private int mSelectModeIndex = 0;
    private int mBucketExtendIndex = 0;

    private int mSnapVanishPhase = VANISH_NONE;

    /**
     * Set at touch down when the finger lands on the transform OK or Cancel button; they highlight
     * that button and trigger done or cancel on touch up.
     */
    private boolean mTouchTransformOk = false;
    private boolean mTouchTransformCancel = false;
    /**
     * mTouching is true when the down landed on the strip; mDragging is true when it landed on
     * cell 0.
     */
    private boolean mTouching = false;
    private boolean mDragging = false;
    /**
     * Each flag marks an open pulldown: onOverlay draws it and fills mPopupRect, onTouchMove
     * hit-tests it, and onTouchUp applies the hovered row and clears the flag.
     */
    private boolean mSnapDown = false;
    private boolean mAADown = false;
    private boolean mCorrectionDown = false;
    private boolean mExtendDown = false;
    private boolean mSelectModeDown = false;
    private boolean mSelectEditDown = false;
    private boolean mGradModeDown = false;
    private boolean mGradFillDown = false;
    /**
     * Set when the select clear button is pressed, so that the view is repainted once the touch
     * ends.
     */
    private boolean mUpdateViewOnUp = false;

    /**
     * mPopupRect holds the last drawn pulldown's bounds; mOkRect and mCancelRect hold the
     * transform buttons' bounds. onOverlay fills all three and they stay empty until the first
     * draw that shows them.
     */
    private Rect mPopupRect;
    private Rect mOkRect;
    private Rect mCancelRect;

    private Bitmap mToolOk = null;
    private Bitmap mToolCancel = null;

    /**
     * Row backgrounds and highlights for pulldowns; the variants ending in 2 are two cells wide
     * and serve the edit list and the OK/Cancel buttons.
     */
    private Bitmap mToolPulldownBG = null;
    private Bitmap mToolPulldownBG2 = null;
    private Bitmap mToolPulldownHilight = null;
    private Bitmap mToolPulldownHilight2 = null;

    /**
     * mToolBrush is the composed strip drawn each frame, and mToolBrushPanel is its stretched
     * background; mToolSnap, mToolAA and mToolCorrection are pulldown columns composed ahead of
     * time.
     */
    private Bitmap mToolBrush = null;
    private Bitmap mToolBrushPanel = null;
    private Bitmap mToolSnap = null;
    private ArrayList<Bitmap> mToolSnapIcon = null;
    private Bitmap mToolSnapButton = null;
    private Bitmap mToolAA = null;
    private ArrayList<Bitmap> mToolAAIcon = null;
    private Bitmap mToolCorrection = null;
    private ArrayList<Bitmap> mToolCorrectionIcon = null;

    private Bitmap mToolBucket = null;
    private Bitmap mToolBucketPanel = null;
    private Bitmap mToolExtend = null;
    private ArrayList<Bitmap> mToolExtendIcon = null;

    private Bitmap mToolSelect = null;
    private Bitmap mToolSelectPanel = null;
    private Bitmap mToolSelectMode = null;
    private ArrayList<Bitmap> mToolSelectModeIcon = null;
    private Bitmap mToolSelectClear = null;
    private Bitmap mToolSelectEdit = null;
    private ArrayList<Bitmap> mToolSelectEditIcon = null;

    private Bitmap mToolGrad = null;
    private Bitmap mToolGradPanel = null;
    private Bitmap mToolGradMode = null;
    private ArrayList<Bitmap> mToolGradModeIcon = null;
    private Bitmap mToolGradFill = null;
    private ArrayList<Bitmap> mToolGradFillIcon = null;

    /**
     * Owning activity, used to load resources and to reach the view for repaints, canvas size,
     * side mode and resolution.
     */
    private MainActivity mAct = null;

    /**
     * The Rects are created before doResize because later code reads them; doResize then builds
     * all bitmaps.
     */
    public FloatingOverlay(MainActivity act, int toolUnit) {
        mAct = act;

        mPopupRect = new Rect();
        mOkRect = new Rect();
        mCancelRect = new Rect();

        doResize(toolUnit);
    }

    /**
     * Decodes a drawable and stretches it into a new w by h ARGB bitmap with
     * AppMisc.highQualityStretch; only the stretched bitmap is returned.
     */
    private Bitmap floatResource(int id, int w, int h) {
        Bitmap dest = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Bitmap bmp = BitmapFactory.decodeResource(mAct.getResources(), id);
        AppMisc.highQualityStretch(bmp, dest);
        return dest;
    }

    /**
     * The brush strip is five cells: handle, snap, snap setting, the AA button and correction. The
     * snap and correction pulldowns have six rows and the AA pulldown has two. Icon order must
     * match the SNAP_ constants, since the snap index doubles as the mode value.
     */
    private void initBrushImage() {
        mToolBrush = Bitmap.createBitmap(mToolUnit * 5, mToolUnit, Bitmap.Config.ARGB_8888);
        mToolBrushPanel = Bitmap.createBitmap(mToolUnit * 5, mToolUnit, Bitmap.Config.ARGB_8888);
        Bitmap bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_brush);
        AppMisc.highQualityStretch(bmp, mToolBrushPanel);

        mToolSnap = Bitmap.createBitmap(mToolUnit, mToolUnit * 6, Bitmap.Config.ARGB_8888);
        mToolSnapIcon = new ArrayList<Bitmap>();
        mToolSnapIcon.add(floatResource(R.drawable.snap_off, mToolUnit, mToolUnit));
        mToolSnapIcon.add(floatResource(R.drawable.snap_para, mToolUnit, mToolUnit));
        mToolSnapIcon.add(floatResource(R.drawable.snap_grid, mToolUnit, mToolUnit));
        mToolSnapIcon.add(floatResource(R.drawable.snap_radial, mToolUnit, mToolUnit));
        mToolSnapIcon.add(floatResource(R.drawable.snap_vanish, mToolUnit, mToolUnit));
        mToolSnapIcon.add(floatResource(R.drawable.snap_ellipse, mToolUnit, mToolUnit));
        mToolSnapButton = floatResource(R.drawable.snap_button, mToolUnit, mToolUnit);

        mToolAA = Bitmap.createBitmap(mToolUnit, mToolUnit * 2, Bitmap.Config.ARGB_8888);
        mToolAAIcon = new ArrayList<Bitmap>();
        mToolAAIcon.add(floatResource(R.drawable.aa_on, mToolUnit, mToolUnit));
        mToolAAIcon.add(floatResource(R.drawable.aa_off, mToolUnit, mToolUnit));

        mToolCorrection = Bitmap.createBitmap(mToolUnit, mToolUnit * 6, Bitmap.Config.ARGB_8888);
        mToolCorrectionIcon = new ArrayList<Bitmap>();
        mToolCorrectionIcon.add(floatResource(R.drawable.snap_correction, mToolUnit, mToolUnit));
        mToolCorrectionIcon.add(floatResource(R.drawable.snap_correction1, mToolUnit, mToolUnit));
        mToolCorrectionIcon.add(floatResource(R.drawable.snap_correction2, mToolUnit, mToolUnit));
        mToolCorrectionIcon.add(floatResource(R.drawable.snap_correction3, mToolUnit, mToolUnit));
        mToolCorrectionIcon.add(floatResource(R.drawable.snap_correction4, mToolUnit, mToolUnit));
        mToolCorrectionIcon.add(floatResource(R.drawable.snap_correction5, mToolUnit, mToolUnit));

        // updateBrushImage draws the pulldown backgrounds, so initEtcImage must have run first, as
        // doResize ensures.
        updateBrushImage();
    }

    /**
     * Recomposes the strip from the current chosen indices and rebuilds each pulldown column with
     * a highlight on row mSubIndex; it is called after any change to those indices or to the hover
     * row.
     */
    private void updateBrushImage() {
        Paint paint = new Paint();
        Paint paintSB = new Paint();
        // The snap-setting button is faded for SNAP_NONE and SNAP_XY, which are the modes for
        // which onTouchDown does not toggle guide setting.
        if (mBrushSnapIndex == FloatingOverlay.SNAP_NONE) {
            paintSB.setAlpha(UITablet.DisableOpaque);
        }
        if (mBrushSnapIndex == FloatingOverlay.SNAP_XY) {
            paintSB.setAlpha(UITablet.DisableOpaque);
        }
        // Cleared first because the panel and icons carry alpha; drawing over the previous frame
        // would blend old icons into new ones.
        mToolBrush.eraseColor(0x00000000);
        Canvas canvas = new Canvas(mToolBrush);
        canvas.drawBitmap(mToolBrushPanel, 0, 0, null);
        canvas.drawBitmap(mToolSnapIcon.get(mBrushSnapIndex), mToolUnit, 0, null);
        canvas.drawBitmap(mToolSnapButton, mToolUnit * 2, 0, paintSB);
        canvas.drawBitmap(mToolAAIcon.get(mBrushAAIndex), mToolUnit * 3, 0, null);
        canvas.drawBitmap(mToolCorrectionIcon.get(mBrushCorrectionIndex), mToolUnit * 4, 0, null);
        Canvas canvas1 = new Canvas(mToolSnap);
        // mSubIndex is shared by every pulldown, so all three columns highlight the same row
        // number, and only the open column is drawn.
        for (int i = 0; i < 6; i++) {
            canvas1.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, paint);
            canvas1.drawBitmap(mToolSnapIcon.get(i), 0, mToolUnit * i, paint);
            if (mSubIndex == i) {
                canvas1.drawBitmap(mToolPulldownHilight, 0, mToolUnit * i, paint);
            }
        }
        canvas1 = new Canvas(mToolAA);
        for (int i = 0; i < 2; i++) {
            canvas1.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, paint);
            canvas1.drawBitmap(mToolAAIcon.get(i), 0, mToolUnit * i, paint);
            if (mSubIndex == i) {
                canvas1.drawBitmap(mToolPulldownHilight, 0, mToolUnit * i, paint);
            }
        }
        canvas1 = new Canvas(mToolCorrection);
        for (int i = 0; i < 6; i++) {
            canvas1.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, paint);
            canvas1.drawBitmap(mToolCorrectionIcon.get(i), 0, mToolUnit * i, paint);
            if (mSubIndex == i) {
                canvas1.drawBitmap(mToolPulldownHilight, 0, mToolUnit * i, paint);
            }
        }
    }

    /**
     * The bucket strip is three cells: handle, the AA button and extend. Its AA icon comes from
     * mToolAAIcon, which initBrushImage builds, so the brush images must be built first.
     */
    private void initBucketImage() {
        mToolBucket = Bitmap.createBitmap(mToolUnit * 3, mToolUnit, Bitmap.Config.ARGB_8888);
        mToolBucketPanel = Bitmap.createBitmap(mToolUnit * 3, mToolUnit, Bitmap.Config.ARGB_8888);
        Bitmap bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_bucket);
        AppMisc.highQualityStretch(bmp, mToolBucketPanel);

        mToolExtend = Bitmap.createBitmap(mToolUnit, mToolUnit * 3, Bitmap.Config.ARGB_8888);
        mToolExtendIcon = new ArrayList<Bitmap>();
        mToolExtendIcon.add(floatResource(R.drawable.bucket_extend0, mToolUnit, mToolUnit));
        mToolExtendIcon.add(floatResource(R.drawable.bucket_extend1, mToolUnit, mToolUnit));
        mToolExtendIcon.add(floatResource(R.drawable.bucket_extend2, mToolUnit, mToolUnit));

        updateBucketImage();
    }

    /**
     * Recomposes the bucket strip from mBucketAAIndex and mBucketExtendIndex and rebuilds the
     * three-row extend pulldown with the hover highlight.
     */
    private void updateBucketImage() {
        Paint paint = new Paint();
        mToolBucket.eraseColor(0x00000000);
        mToolExtend.eraseColor(0xff0000ff);
        Canvas canvas = new Canvas(mToolBucket);
        canvas.drawBitmap(mToolBucketPanel, 0, 0, null);
        canvas.drawBitmap(mToolAAIcon.get(mBucketAAIndex), mToolUnit * 1, 0, null);
        canvas.drawBitmap(mToolExtendIcon.get(mBucketExtendIndex), mToolUnit * 2, 0, null);
        Canvas canvas1 = new Canvas(mToolExtend);
        for (int i = 0; i < 3; i++) {
            canvas1.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, paint);
            canvas1.drawBitmap(mToolExtendIcon.get(i), 0, mToolUnit * i, paint);
            if (mSubIndex == i) {
                canvas1.drawBitmap(mToolPulldownHilight, 0, mToolUnit * i, paint);
            }
        }
    }

    /**
     * The select strip is five cells: handle, mode, clear and a two-cell edit button. Six edit
     * icons two cells wide are built: the first five are the rows of the edit pulldown and the
     * sixth is shown on the strip.
     */
    private void initSelectImage() {
        mToolSelect = Bitmap.createBitmap(mToolUnit * 5, mToolUnit, Bitmap.Config.ARGB_8888);
        mToolSelectPanel = Bitmap.createBitmap(mToolUnit * 5, mToolUnit, Bitmap.Config.ARGB_8888);
        Bitmap bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_select);
        AppMisc.highQualityStretch(bmp, mToolSelectPanel);

        mToolSelectMode = Bitmap.createBitmap(mToolUnit, mToolUnit * 2, Bitmap.Config.ARGB_8888);
        mToolSelectModeIcon = new ArrayList<Bitmap>();
        mToolSelectModeIcon.add(floatResource(R.drawable.select_rect, mToolUnit, mToolUnit));
        mToolSelectModeIcon.add(floatResource(R.drawable.select_lasso, mToolUnit, mToolUnit));
        mToolSelectClear = floatResource(R.drawable.select_clear, mToolUnit, mToolUnit);

        mToolSelectEdit = Bitmap.createBitmap(mToolUnit * 2, mToolUnit * 5, Bitmap.Config.ARGB_8888);
        mToolSelectEditIcon = new ArrayList<Bitmap>();
        mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_cut, mToolUnit * 2, mToolUnit));
        mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_copy, mToolUnit * 2, mToolUnit));
        mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_paste, mToolUnit * 2, mToolUnit));
        mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_transform, mToolUnit * 2, mToolUnit));
        mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_free, mToolUnit * 2, mToolUnit));
        mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_edit, mToolUnit * 2, mToolUnit));

        updateSelectImage();
    }

    /**
     * Dimming follows MainActivity state: clear is faded when nSelectExists() is false, and edit
     * row i is drawn at alpha 48 when nSelectCutCopyPasteEnabled(i) is false.
     */
    private void updateSelectImage() {
        Paint paint = new Paint();
        Paint paintClear = new Paint();
        if (!MainActivity.nSelectExists()) {
            paintClear.setAlpha(UITablet.DisableOpaque);
        }
        mToolSelect.eraseColor(0x00000000);
        Canvas canvas = new Canvas(mToolSelect);
        canvas.drawBitmap(mToolSelectPanel, 0, 0, null);
        canvas.drawBitmap(mToolSelectModeIcon.get(mSelectModeIndex), mToolUnit * 1, 0, null);
        canvas.drawBitmap(mToolSelectClear, mToolUnit * 2, 0, paintClear);
        // The panel button shows the "edit" icon, which is not part of the pulldown
        canvas.drawBitmap(mToolSelectEditIcon.get(5), mToolUnit * 3, 0, null);
        Canvas canvas1 = new Canvas(mToolSelectMode);
        for (int i = 0; i < 2; i++) {
            canvas1.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, paint);
            canvas1.drawBitmap(mToolSelectModeIcon.get(i), 0, mToolUnit * i, paint);
            if (mSubIndex == i) {
                canvas1.drawBitmap(mToolPulldownHilight, 0, mToolUnit * i, paint);
            }
        }
        canvas1 = new Canvas(mToolSelectEdit);
        for (int i = 0; i < 5; i++) {
            canvas1.drawBitmap(mToolPulldownBG2, 0, mToolUnit * i, paint);
            // The paint is shared by all rows, so alpha is set to full before each icon and then
            // lowered only for a disabled row.
            paint.setAlpha(0xff);
            if (!MainActivity.nSelectCutCopyPasteEnabled(i)) {
                paint.setAlpha(48);
            }
            canvas1.drawBitmap(mToolSelectEditIcon.get(i), 0, mToolUnit * i, paint);
            // Restored so that the next row's background, drawn with the same paint, is not faded.
            paint.setAlpha(0xff);
            if (mSubIndex == i) {
                canvas1.drawBitmap(mToolPulldownHilight2, 0, mToolUnit * i, null);
            }
        }
    }

    /**
     * The gradient strip is three cells: handle, mode and fill, each pulldown with two rows.
     */
    private void initGradImage() {
        mToolGrad = Bitmap.createBitmap(mToolUnit * 3, mToolUnit, Bitmap.Config.ARGB_8888);
        mToolGradPanel = Bitmap.createBitmap(mToolUnit * 3, mToolUnit, Bitmap.Config.ARGB_8888);
        Bitmap bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_grad);
        AppMisc.highQualityStretch(bmp, mToolGradPanel);

        mToolGradMode = Bitmap.createBitmap(mToolUnit, mToolUnit * 2, Bitmap.Config.ARGB_8888);
        mToolGradModeIcon = new ArrayList<Bitmap>();
        mToolGradModeIcon.add(floatResource(R.drawable.grad_linear, mToolUnit, mToolUnit));
        mToolGradModeIcon.add(floatResource(R.drawable.grad_circular, mToolUnit, mToolUnit));

        mToolGradFill = Bitmap.createBitmap(mToolUnit, mToolUnit * 2, Bitmap.Config.ARGB_8888);
        mToolGradFillIcon = new ArrayList<Bitmap>();
        mToolGradFillIcon.add(floatResource(R.drawable.grad_forebg, mToolUnit, mToolUnit));
        mToolGradFillIcon.add(floatResource(R.drawable.grad_fore, mToolUnit, mToolUnit));

        updateGradImage();
    }

    private void updateGradImage() {
        Paint paint = new Paint();
        mToolGrad.eraseColor(0x00000000);
        Canvas canvas = new Canvas(mToolGrad);
        canvas.drawBitmap(mToolGradPanel, 0, 0, null);
        canvas.drawBitmap(mToolGradModeIcon.get(mGradModeIndex), mToolUnit * 1, 0, null);
        canvas.drawBitmap(mToolGradFillIcon.get(mGradFillIndex), mToolUnit * 2, 0, null);
        Canvas canvas1 = new Canvas(mToolGradMode);
        for (int i = 0; i < 2; i++) {
            canvas1.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, paint);
            canvas1.drawBitmap(mToolGradModeIcon.get(i), 0, mToolUnit * i, paint);
            if (mSubIndex == i) {
                canvas1.drawBitmap(mToolPulldownHilight, 0, mToolUnit * i, paint);
            }
        }
        canvas1 = new Canvas(mToolGradFill);
        for (int i = 0; i < 2; i++) {
            canvas1.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, paint);
            canvas1.drawBitmap(mToolGradFillIcon.get(i), 0, mToolUnit * i, paint);
            if (mSubIndex == i) {
                canvas1.drawBitmap(mToolPulldownHilight, 0, mToolUnit * i, paint);
            }
        }
    }

    /**
     * Builds the parts shared by all modes: OK and Cancel buttons two cells wide, and one-cell and
     * two-cell row backgrounds and highlights that every update method draws.
     */
    private void initEtcImage() {
        mToolOk = Bitmap.createBitmap(mToolUnit * 2, mToolUnit, Bitmap.Config.ARGB_8888);
        Bitmap bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_ok);
        AppMisc.highQualityStretch(bmp, mToolOk);

        mToolCancel = Bitmap.createBitmap(mToolUnit * 2, mToolUnit, Bitmap.Config.ARGB_8888);
        bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_cancel);
        AppMisc.highQualityStretch(bmp, mToolCancel);

        mToolPulldownBG = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
        bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.pd_bg);
        AppMisc.highQualityStretch(bmp, mToolPulldownBG);

        mToolPulldownBG2 = Bitmap.createBitmap(mToolUnit * 2, mToolUnit, Bitmap.Config.ARGB_8888);
        bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.pd_bg2);
        AppMisc.highQualityStretch(bmp, mToolPulldownBG2);

        mToolPulldownHilight = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
        bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.pd_hilight);
        AppMisc.highQualityStretch(bmp, mToolPulldownHilight);

        mToolPulldownHilight2 = Bitmap.createBitmap(mToolUnit * 2, mToolUnit, Bitmap.Config.ARGB_8888);
        bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.pd_hilight2);
        AppMisc.highQualityStretch(bmp, mToolPulldownHilight2);
    }

    /**
     * Rebuilds every bitmap at the new cell size. The order matters: shared parts first, and brush
     * before bucket for the AA icons. The toolbar position is not changed here; onOverlay clamps
     * it on the next draw.
     */
    public void doResize(int toolUnit) {
        mToolUnit = toolUnit;
        initEtcImage();
        initBrushImage();
        initBucketImage();
        initSelectImage();
        initGradImage();
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Returns the strip for the current mode; any other mode, FLOAT_NONE included, falls back to
     * the brush strip, so size and hit tests then use the brush width.
     */
    private Bitmap toolBitmap() {
        int mode = MainActivity.nFloatingToolbarMode();
        Bitmap src = mToolBrush;
        if (mode == FloatingOverlay.FLOAT_BUCKET) {
            src = mToolBucket;
        }
        if (mode == FloatingOverlay.FLOAT_SELECT) {
            src = mToolSelect;
        }
        if (mode == FloatingOverlay.FLOAT_GRAD) {
            src = mToolGrad;
        }
        return src;
    }

    /**
     * The bounds test includes its edges, and the cell is the x offset divided by the unit: with
     * unit 50 and mToolX 4, gx 130 gives (130-4)/50 = 2, the snap-setting cell in brush mode.
     */
    private int insideIndex(float gx, float gy) {
        Bitmap src = toolBitmap();
        if (gx < mToolX || gy < mToolY || mToolX + src.getWidth() < gx || mToolY + src.getHeight() < gy) {
            return -1;
        } else {
            return (int)((gx - mToolX) / mToolUnit);
        }
    }

    /**
     * New Rect each call, covering the strip for the current mode at the current position.
     */
    public Rect toolRect() {
        Bitmap src = toolBitmap();
        return new Rect(mToolX, mToolY, mToolX + src.getWidth(), mToolY + src.getHeight());
    }

    /**
     * Returns the field itself, so changes made to it by a caller also change the hit tests in
     * onTouchDown.
     */
    public Rect okRect() {
        return mOkRect;
    }

    public Rect cancelRect() {
        return mCancelRect;
    }

    /**
     * True only while a select transform is active and the point lies in OK or Cancel as last
     * drawn by onOverlay.
     */
    public boolean insideOkCancel(int x, int y) {
        boolean ok = false;
        if (MainActivity.nSelectTransforming()) {
            if (okRect().contains(x, y)) {
                ok = true;
            } else if (cancelRect().contains(x, y)) {
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Keeps the strip inside the view. Outside side mode one extra cell is kept free at the
     * bottom: with height 800, a strip 50 high and unit 50, maxy = 800-50-50 = 700. In side mode
     * with mToolLeft the left cell is kept free. Maximum clamps run before minimum ones, so in a
     * view narrower than the strip the left limit wins.
     */
    private void forceToolPos() {
        Bitmap src = toolBitmap();
        int maxy = mHeight - src.getHeight();
        if (!mAct.mView.UI().sideMode()) {
            maxy -= mToolUnit;
        }
        if (mToolX > mWidth - src.getWidth()) {
            mToolX = mWidth - src.getWidth();
        }
        if (mToolY > maxy) {
            mToolY = maxy;
        }
        if (mAct.mView.UI().sideMode()) {
            int minx = mToolUnit;
            if (!mAct.mView.UI().mToolLeft) {
                minx = 0;
            }
            if (mToolX < minx) {
                mToolX = minx;
            }
        } else {
            if (mToolX < 0) {
                mToolX = 0;
            }
        }
        if (mToolY < 0) {
            mToolY = 0;
        }
    }

    public boolean snapSetting() {
        return mSnapSetting;
    }

    public boolean touching() {
        return mTouching;
    }

    /**
     * Clamps the position on every frame so a resize or a change of mode never leaves the strip
     * off screen.
     */
    public void onOverlay(Canvas canvas) {
        if (!mEnabled) {
            return;
        }
        int floatingMode = MainActivity.nFloatingToolbarMode();
        forceToolPos();
        if (floatingMode == FloatingOverlay.FLOAT_BRUSH) {
            canvas.drawBitmap(mToolBrush, mToolX, mToolY, null);
        }
        if (floatingMode == FloatingOverlay.FLOAT_BUCKET) {
            canvas.drawBitmap(mToolBucket, mToolX, mToolY, null);
        }
        if (floatingMode == FloatingOverlay.FLOAT_SELECT) {
            canvas.drawBitmap(mToolSelect, mToolX, mToolY, null);
        }
        if (floatingMode == FloatingOverlay.FLOAT_GRAD) {
            canvas.drawBitmap(mToolGrad, mToolX, mToolY, null);
        }
        // A pulldown sits under the cell that opened it. When the strip is in the top half it
        // opens downward from one unit below mToolY, and otherwise it ends at mToolY: with unit 50
        // and a 300-high snap list, mToolY 600 in an 800 view gives y 300, and mToolY 100 gives y
        // 150.
        if (mSnapDown) {
            Bitmap src = mToolSnap;
            int x = mToolX + mToolUnit * 1;
            int y = mToolY - src.getHeight();
            if (mToolY < mHeight / 2) {
                y = mToolY + mToolUnit;
            }
            canvas.drawBitmap(src, x, y, null);
            mPopupRect.set(x, y, x + src.getWidth(), y + src.getHeight());
        }
        if (mAADown) {
            // The AA button is cell 3 in the brush strip and cell 1 in the bucket strip, so the
            // pulldown x follows the mode.
            int idx = FloatingOverlay.BRUSH_AA;
            if (floatingMode == FloatingOverlay.FLOAT_BUCKET) {
                idx = FloatingOverlay.BUCKET_AA;
            }
            Bitmap src = mToolAA;
            int x = mToolX + mToolUnit * idx;
            int y = mToolY - src.getHeight();
            if (mToolY < mHeight / 2) {
                y = mToolY + mToolUnit;
            }
            canvas.drawBitmap(src, x, y, null);
            mPopupRect.set(x, y, x + src.getWidth(), y + src.getHeight());
        }
        if (mCorrectionDown) {
            Bitmap src = mToolCorrection;
            int x = mToolX + mToolUnit * 4;
            int y = mToolY - src.getHeight();
            if (mToolY < mHeight / 2) {
                y = mToolY + mToolUnit;
            }
            canvas.drawBitmap(src, x, y, null);
            mPopupRect.set(x, y, x + src.getWidth(), y + src.getHeight());
        }
        if (mExtendDown) {
            Bitmap src = mToolExtend;
            int x = mToolX + mToolUnit * 2;
            int y = mToolY - src.getHeight();
            if (mToolY < mHeight / 2) {
                y = mToolY + mToolUnit;
            }
            canvas.drawBitmap(src, x, y, null);
            mPopupRect.set(x, y, x + src.getWidth(), y + src.getHeight());
        }
        if (mSelectModeDown) {
            Bitmap src = mToolSelectMode;
            int x = mToolX + mToolUnit * 1;
            int y = mToolY - src.getHeight();
            if (mToolY < mHeight / 2) {
                y = mToolY + mToolUnit;
            }
            canvas.drawBitmap(src, x, y, null);
            mPopupRect.set(x, y, x + src.getWidth(), y + src.getHeight());
        }
        if (mSelectEditDown) {
            Bitmap src = mToolSelectEdit;
            int x = mToolX + mToolUnit * 3;
            int y = mToolY - src.getHeight();
            if (mToolY < mHeight / 2) {
                y = mToolY + mToolUnit;
            }
            canvas.drawBitmap(src, x, y, null);
            mPopupRect.set(x, y, x + src.getWidth(), y + src.getHeight());
        }
        // While a transform is active, OK and Cancel are stacked as two rows over cells 3 and 4,
        // above the strip at mToolY minus two button heights or below it in the top half. Their
        // rects are refreshed on every frame for the touch tests.
        if (MainActivity.nSelectTransforming()) {
            int x = mToolX + mToolUnit * 3;
            int y = mToolY - mToolOk.getHeight() * 2;
            if (mToolY < mHeight / 2) {
                y = mToolY + mToolUnit;
            }
            canvas.drawBitmap(mToolPulldownBG2, x, y, null);
            canvas.drawBitmap(mToolOk, x, y, null);
            if (mTouchTransformOk) {
                canvas.drawBitmap(mToolPulldownHilight2, x, y, null);
            }
            mOkRect.set(x, y, x + mToolOk.getWidth(), y + mToolOk.getHeight());
            canvas.drawBitmap(mToolPulldownBG2, x, mToolUnit + y, null);
            canvas.drawBitmap(mToolCancel, x, mToolUnit + y, null);
            if (mTouchTransformCancel) {
                canvas.drawBitmap(mToolPulldownHilight2, x, mToolUnit + y, null);
            }
            mCancelRect.set(x, mToolUnit + y, x + mToolCancel.getWidth(), mToolUnit + y + mToolCancel.getHeight());
        }
        if (mGradModeDown) {
            Bitmap src = mToolGradMode;
            int x = mToolX + mToolUnit * 1;
            int y = mToolY - src.getHeight();
            if (mToolY < mHeight / 2) {
                y = mToolY + mToolUnit;
            }
            canvas.drawBitmap(src, x, y, null);
            mPopupRect.set(x, y, x + src.getWidth(), y + src.getHeight());
        }
        if (mGradFillDown) {
            Bitmap src = mToolGradFill;
            int x = mToolX + mToolUnit * 2;
            int y = mToolY - src.getHeight();
            if (mToolY < mHeight / 2) {
                y = mToolY + mToolUnit;
            }
            canvas.drawBitmap(src, x, y, null);
            mPopupRect.set(x, y, x + src.getWidth(), y + src.getHeight());
        }
        // While a guide is placed, the whole view is dimmed with black at alpha 0x40 and the guide
        // is drawn in red; setColor also sets alpha, so the guide is opaque.
        if (mSnapSetting) {
            Rect rect = new Rect();
            rect.set(0, 0, mWidth, mHeight);
            Paint paint = new Paint();
            paint.setColor(0xff000000);
            paint.setAlpha(0x40);
            canvas.drawRect(rect, paint);
            int snapMode = MainActivity.nGetSnapMode();

            if (snapMode == FloatingOverlay.SNAP_PARA) {
                paint.setColor(0xffff0000);
                paint.setStrokeWidth(5);
                canvas.drawLine(mSnapParaX, mSnapParaY, mSnapParaX2, mSnapParaY2, paint);
            }
            if (snapMode == FloatingOverlay.SNAP_RADIAL) {
                paint.setColor(0xffff0000);
                canvas.drawCircle(mSnapRadialX, mSnapRadialY, 10, paint);
            }
            if (snapMode == FloatingOverlay.SNAP_ELLIPSE) {
                paint.setColor(0xffff0000);
                canvas.drawCircle(mSnapEllipseX, mSnapEllipseY, 10, paint);
            }
            // The first vanishing line appears from phase ONE on and the second only in phase TWO.
            if (snapMode == FloatingOverlay.SNAP_VANISH) {
                paint.setColor(0xffff0000);
                paint.setStrokeWidth(5);
                if (mSnapVanishPhase >= FloatingOverlay.VANISH_ONE) {
                    canvas.drawLine(mSnapVanishX, mSnapVanishY, mSnapVanishX2, mSnapVanishY2, paint);
                }
                if (mSnapVanishPhase == FloatingOverlay.VANISH_TWO) {
                    canvas.drawLine(mSnapVanishX3, mSnapVanishY3, mSnapVanishX4, mSnapVanishY4, paint);
                }
            }
        }
    }

    /**
     * Stores the view size and clamps the strip to it at once.
     */
    public void onSize(int w, int h) {
        mWidth = w;
        mHeight = h;
        forceToolPos();
    }

    public void onTouchDown(float gx, float gy) {
        int floatingMode = MainActivity.nFloatingToolbarMode();
        int ix = (int)gx;
        int iy = (int)gy;

        // idx is -1 off the strip; mTouching records whether the strip was hit.
        int idx = insideIndex(gx, gy);
        mTouching = idx != -1;
        // While a guide is being set, a touch off the strip starts it at the finger. A parallel
        // line starts with both ends there; radial and ellipse move their centre there.
        if (mSnapSetting && !mTouching) {
            if (mBrushSnapIndex == FloatingOverlay.SNAP_PARA) {
                mSnapParaX = gx;
                mSnapParaY = gy;
                mSnapParaX2 = gx;
                mSnapParaY2 = gy;
            }
            if (mBrushSnapIndex == FloatingOverlay.SNAP_RADIAL) {
                mSnapRadialX = gx;
                mSnapRadialY = gy;
            }
            if (mBrushSnapIndex == FloatingOverlay.SNAP_ELLIPSE) {
                mSnapEllipseX = gx;
                mSnapEllipseY = gy;
            }
            // A down in phase NONE starts the first line and one in ONE_DONE starts the second;
            // downs in ONE or TWO leave both lines alone. The two tests run in sequence, but
            // moving to ONE does not satisfy the ONE_DONE test.
            if (mBrushSnapIndex == FloatingOverlay.SNAP_VANISH) {
                if (mSnapVanishPhase == FloatingOverlay.VANISH_NONE) {
                    mSnapVanishX = gx;
                    mSnapVanishY = gy;
                    mSnapVanishX2 = gx;
                    mSnapVanishY2 = gy;
                    mSnapVanishPhase = FloatingOverlay.VANISH_ONE;
                }
                if (mSnapVanishPhase == FloatingOverlay.VANISH_ONE_DONE) {
                    mSnapVanishX3 = gx;
                    mSnapVanishY3 = gy;
                    mSnapVanishX4 = gx;
                    mSnapVanishY4 = gy;
                    mSnapVanishPhase = FloatingOverlay.VANISH_TWO;
                }
            }
        }
        // The offset is taken only on a strip hit, so a drag that began elsewhere cannot reuse an
        // old offset.
        if (mTouching) {
            mTouchOfsX = (int)gx - mToolX;
            mTouchOfsY = (int)gy - mToolY;
        }
        // Cell 0 starts a drag in every mode, and the hover row is reset so no stale row is
        // applied on release.
        mDragging = idx == FloatingOverlay.BRUSH_HANDLE;
        mSubIndex = -1;
        if (floatingMode == FloatingOverlay.FLOAT_BRUSH) {
            mAADown = idx == FloatingOverlay.BRUSH_AA;
            mCorrectionDown = idx == FloatingOverlay.BRUSH_CORRECT;
            mSnapDown = idx == FloatingOverlay.BRUSH_SNAP;
            // Opening the snap pulldown ends any guide placement in progress.
            if (mSnapDown) {
                mSnapSetting = false;
            }
            // Setting toggles only for the modes that have a guide. Toggling restarts the vanish
            // phases and clears mSnapSettingUpped, so the release of this tap does not end the new
            // setting.
            if (idx == FloatingOverlay.BRUSH_SNAPSETTING) {
                boolean canSetting = false;
                if (MainActivity.nGetSnapMode() == FloatingOverlay.SNAP_PARA) {
                    canSetting = true;
                }
                if (MainActivity.nGetSnapMode() == FloatingOverlay.SNAP_RADIAL) {
                    canSetting = true;
                }
                if (MainActivity.nGetSnapMode() == FloatingOverlay.SNAP_VANISH) {
                    canSetting = true;
                }
                if (MainActivity.nGetSnapMode() == FloatingOverlay.SNAP_ELLIPSE) {
                    canSetting = true;
                }
                if (canSetting) {
                    mSnapSetting = !mSnapSetting;
                    mSnapVanishPhase = FloatingOverlay.VANISH_NONE;
                    mSnapSettingUpped = false;
                }
            }
            updateBrushImage();
        }
        if (floatingMode == FloatingOverlay.FLOAT_BUCKET) {
            mAADown = idx == FloatingOverlay.BUCKET_AA;
            mExtendDown = idx == FloatingOverlay.BUCKET_EXTEND;
            updateBucketImage();
        }
        // Select buttons are ignored during a transform. Clear acts at once on down, and the
        // repaint is deferred to onTouchUp through mUpdateViewOnUp.
        if (floatingMode == FloatingOverlay.FLOAT_SELECT && !MainActivity.nSelectTransforming()) {
            mSelectModeDown = idx == FloatingOverlay.SELECT_MODE;
            if (idx == FloatingOverlay.SELECT_CLEAR) {
                mUpdateViewOnUp = true;
                MainActivity.nSelectClear();
            }
            if (idx == FloatingOverlay.SELECT_EDIT) {
                mSelectEditDown = true;
            }
            if (idx == FloatingOverlay.SELECT_EDIT2) {
                mSelectEditDown = true;
            }
            updateSelectImage();
        }
        // OK and Cancel are tested against the rects from the last frame, whatever cell idx holds.
        if (MainActivity.nSelectTransforming()) {
            if (mOkRect.contains(ix, iy)) {
                mTouchTransformOk = true;
            }
            if (mCancelRect.contains(ix, iy)) {
                mTouchTransformCancel = true;
            }
        }
        if (floatingMode == FloatingOverlay.FLOAT_GRAD) {
            mGradModeDown = idx == FloatingOverlay.GRAD_MODE;
            mGradFillDown = idx == FloatingOverlay.GRAD_FILL;
            updateGradImage();
        }
    }

    /**
     * Rebuilds the select strip so the clear button and the edit rows match the current results of
     * nSelectExists and nSelectCutCopyPasteEnabled.
     */
    public void onTouchUpAfterNativeUp() {
        if (mEnabled && MainActivity.nFloatingToolbarMode() == FloatingOverlay.FLOAT_SELECT) {
            updateSelectImage();
        }
    }

    public int getBrushCorrection() {
        return mBrushCorrectionIndex;
    }

    /**
     * MainActivity receives twice the row index, so row 3 becomes 6, while the unscaled index is
     * kept to choose the icon.
     */
    public void setBrushCorrection(int value) {
        MainActivity.nSetBrushCorrection(value * 2);
        mBrushCorrectionIndex = value;
        updateBrushImage();
    }

    /**
     * Returns whether the down landed on the strip. The value is read before cancelOperation
     * clears mTouching, and each open pulldown applies its hovered row here.
     */
    public boolean onTouchUp(float gx, float gy) {
        if (!mEnabled) {
            return false;
        }
        boolean touched = mTouching;
        int floatingMode = MainActivity.nFloatingToolbarMode();
        if (floatingMode == FloatingOverlay.FLOAT_BRUSH) {
            if (mSnapDown) {
                // A snap row is applied only when it differs from MainActivity's current mode,
                // which also skips the repaint when nothing changes.
                if (mSubIndex != -1) {
                    int mode = mSubIndex;
                    int oldMode = MainActivity.nGetSnapMode();
                    if (mode != oldMode) {
                        MainActivity.nSetSnapMode(mode);
                        mBrushSnapIndex = mode;
                        updateBrushImage();
                        // Setting turns on without a separate tap, so the next touch on the view
                        // starts the first vanishing line.
                        if (mode == FloatingOverlay.SNAP_VANISH) {
                            if (mFirstVanishSelect) {
                                mSnapSetting = true;
                            }
                            mFirstVanishSelect = false;
                        }
                        if (mode == FloatingOverlay.SNAP_ELLIPSE) {
                            if (mFirstEllipseSelect) {
                                // The first ellipse selection centres the ellipse at half the
                                // canvas width and height.
                                float cx = mAct.mView.getCanvas().getWidth()/2;
                                float cy = mAct.mView.getCanvas().getHeight()/2;
                                MainActivity.nSetBrushSnapEllipse(cx, cy);
                            }
                            mFirstEllipseSelect = false;
                        }
                        mAct.mView.paintAndInvalidate();
                    }
                }
            }
            if (mAADown) {
                if (mSubIndex != -1) {
                    if (mSubIndex == 0) {
                        MainActivity.nSetBrushAA(true);
                    }
                    if (mSubIndex == 1) {
                        MainActivity.nSetBrushAA(false);
                    }
                    mBrushAAIndex = mSubIndex;
                    updateBrushImage();
                }
            }
            if (mCorrectionDown) {
                if (mSubIndex != -1) {
                    setBrushCorrection(mSubIndex);
                }
            }
            mSnapDown = false;
            mCorrectionDown = false;
            // Finishing a guide: for non-vanish modes the points were already sent during moves,
            // so a release just ends setting. For vanish, a release in ONE moves to ONE_DONE, and
            // one in TWO sends both lines, scaled by m, and ends setting; at half resolution (400,
            // 300) is sent as (200, 150).
            if (mSnapSetting && mSnapSettingUpped) {
                if (mBrushSnapIndex != FloatingOverlay.SNAP_VANISH) {
                    mSnapSetting = false;
                    mAct.mView.paintAndInvalidate();
                } else {
                    if (mSnapVanishPhase == FloatingOverlay.VANISH_ONE) {
                        mSnapVanishPhase = FloatingOverlay.VANISH_ONE_DONE;
                    }
                    if (mSnapVanishPhase == FloatingOverlay.VANISH_TWO) {
                        float m = 1.0f;
                        if (mAct.mView.mHalfResolution) {
                            m *= 0.5f;
                        }
                        MainActivity.nSetBrushSnapVanish1(mSnapVanishX * m, mSnapVanishY * m, mSnapVanishX2 * m, mSnapVanishY2 * m);
                        MainActivity.nSetBrushSnapVanish2(mSnapVanishX3 * m, mSnapVanishY3 * m, mSnapVanishX4 * m, mSnapVanishY4 * m);
                        mSnapSetting = false;
                        mAct.mView.paintAndInvalidate();
                    }
                }
            }
            // Any brush-mode release arms mSnapSettingUpped, so the next touches on the view edit
            // the guide.
            mSnapSettingUpped = true;
        }
        if (floatingMode == FloatingOverlay.FLOAT_BUCKET) {
            if (mAADown) {
                if (mSubIndex != -1) {
                    if (mSubIndex == 0) {
                        MainActivity.nSetBucketAA(true);
                    }
                    if (mSubIndex == 1) {
                        MainActivity.nSetBucketAA(false);
                    }
                    mBucketAAIndex = mSubIndex;
                    updateBucketImage();
                }
            }
            if (mExtendDown) {
                if (mSubIndex != -1) {
                    MainActivity.nSetBucketExtend(mSubIndex);
                    mBucketExtendIndex = mSubIndex;
                    updateBucketImage();
                }
            }
            // mAADown is cleared for every mode near the end, and mExtendDown is cleared here.
            mExtendDown = false;
        }
        // Transform OK and Cancel complete on release in any mode; each flag is cleared so it
        // fires once.
        if (mTouchTransformOk) {
            MainActivity.nDoneSelectTransform();
            mAct.mView.paintAndInvalidate();
            mTouchTransformOk = false;
        }
        if (mTouchTransformCancel) {
            MainActivity.nCancelSelectTransform();
            mAct.mView.paintAndInvalidate();
            mTouchTransformCancel = false;
        }

        if (floatingMode == FloatingOverlay.FLOAT_SELECT) {
            if (mSelectModeDown) {
                if (mSubIndex != -1) {
                    if (mSubIndex == 0) {
                        MainActivity.nSetSelectMode(0);
                    }
                    if (mSubIndex == 1) {
                        MainActivity.nSetSelectMode(1);
                    }
                    mSelectModeIndex = mSubIndex;
                }
            }
            if (mSelectEditDown) {
                if (mSubIndex != -1) {
                    // Rows 0 and 2 change the canvas and are followed by afterEditCanvas, while
                    // row 1 only copies.
                    if (mSubIndex == 0) {
                        MainActivity.nSelectCutCopyPaste(0, mAct.mView.getCanvas());
                        mAct.afterEditCanvas();
                    }
                    if (mSubIndex == 1) {
                        MainActivity.nSelectCutCopyPaste(1, mAct.mView.getCanvas());
                    }
                    if (mSubIndex == 2) {
                        MainActivity.nSelectCutCopyPaste(2, mAct.mView.getCanvas());
                        mAct.afterEditCanvas();
                    }
                    // Row 3 begins a transform of type 0 and row 4 one of type 1. The anchor range
                    // is half a cell, halved again at half resolution, plus one: unit 50 gives
                    // 25+1 = 26, or 12+1 = 13 at half resolution.
                    if (mSubIndex == 3 || mSubIndex == 4) {
                        int type = 0;
                        if (mSubIndex == 4) {
                            type = 1;
                        }
                        MainActivity.nBeginSelectTransform(type);
                        mAct.mView.paintAndInvalidate();
                        int range = mToolUnit / 2;
                        if (mAct.mView.mHalfResolution) {
                            range /= 2;
                        }
                        range++;
                        MainActivity.nSetAnchorRange(range);

                    }
                }
            }
            mSelectModeDown = false;
            mSelectEditDown = false;
        }
        if (floatingMode == FloatingOverlay.FLOAT_GRAD) {
            if (mGradModeDown) {
                if (mSubIndex != -1) {
                    if (mSubIndex == 0) {
                        MainActivity.nSetGradMode(0);
                    }
                    if (mSubIndex == 1) {
                        MainActivity.nSetGradMode(1);
                    }
                    mGradModeIndex = mSubIndex;
                    updateGradImage();
                }
            }
            if (mGradFillDown) {
                if (mSubIndex != -1) {
                    if (mSubIndex == 0) {
                        MainActivity.nSetGradFill(0);
                    }
                    if (mSubIndex == 1) {
                        MainActivity.nSetGradFill(1);
                    }
                    mGradFillIndex = mSubIndex;
                    updateGradImage();
                }
            }
            mGradModeDown = false;
            mGradFillDown = false;
        }
        // The repaint requested by the clear button on touch down happens here, after which the
        // flag is reset.
        if (mUpdateViewOnUp) {
            mAct.mView.paintAndInvalidate();
        }
        mUpdateViewOnUp = false;
        mAADown = false;
        cancelOperation();
        return touched;
    }

    /**
     * Ends a drag and a strip touch without applying anything; the pulldown flags are left as they
     * are.
     */
    public void cancelOperation() {
        mTouching = false;
        mDragging = false;
    }

    /**
     * Returns true while a guide is being edited, otherwise mTouching. A hovered row is (iy -
     * mPopupRect.top) / mToolUnit: with top 150, unit 50 and iy 260, row 2.
     */
    public boolean onTouchMove(float gx, float gy) {
        if (!mEnabled) {
            return false;
        }
        int ix = (int)gx;
        int iy = (int)gy;
        int floatingMode = MainActivity.nFloatingToolbarMode();

        if (floatingMode == FloatingOverlay.FLOAT_NONE) {
            return false;
        }
        // The row is cleared first so that moving outside the pulldown removes the highlight and
        // nothing is applied on release.
        mSubIndex = -1;
        if (mSnapDown) {
            if (mPopupRect.contains(ix, iy)) {
                mSubIndex = (iy - mPopupRect.top) / mToolUnit;
            }
            updateBrushImage();
        }
        if (mAADown) {
            if (mPopupRect.contains(ix, iy)) {
                mSubIndex = (iy - mPopupRect.top) / mToolUnit;
            }
            updateBrushImage();
        }
        if (mCorrectionDown) {
            if (mPopupRect.contains(ix, iy)) {
                mSubIndex = (iy - mPopupRect.top) / mToolUnit;
            }
            updateBrushImage();
        }
        if (mExtendDown) {
            if (mPopupRect.contains(ix, iy)) {
                mSubIndex = (iy - mPopupRect.top) / mToolUnit;
            }
            updateBucketImage();
        }
        // Editing a guide takes precedence over select and gradient hover and over dragging. A
        // parallel guide sends its start and the finger each move, and radial and ellipse centres
        // follow the finger. Vanishing lines only move their current end and are sent on release.
        if (mSnapSetting && mSnapSettingUpped) {
            float m = 1.0f;
            if (mAct.mView.mHalfResolution) {
                m *= 0.5f;
            }
            int snapMode = MainActivity.nGetSnapMode();
            if (snapMode == FloatingOverlay.SNAP_PARA) {
                MainActivity.nSetBrushSnapPara(mSnapParaX * m, mSnapParaY * m, gx * m, gy * m);
                mSnapParaX2 = gx;
                mSnapParaY2 = gy;
            }
            if (snapMode == FloatingOverlay.SNAP_RADIAL) {
                MainActivity.nSetBrushSnapRadial(gx * m, gy * m);
                mSnapRadialX = gx;
                mSnapRadialY = gy;
            }
            if (snapMode == FloatingOverlay.SNAP_ELLIPSE) {
                MainActivity.nSetBrushSnapEllipse(gx * m, gy * m);
                mSnapEllipseX = gx;
                mSnapEllipseY = gy;
            }
            if (snapMode == FloatingOverlay.SNAP_VANISH) {
                if (mSnapVanishPhase == FloatingOverlay.VANISH_TWO) {
                    mSnapVanishX4 = gx;
                    mSnapVanishY4 = gy;
                } else {
                    mSnapVanishX2 = gx;
                    mSnapVanishY2 = gy;
                }
            }
            // Returns true wherever the finger is, so the move counts as handled by the toolbar.
            return true;
        } else {
            if (mSelectModeDown) {
                if (mPopupRect.contains(ix, iy)) {
                    mSubIndex = (iy - mPopupRect.top) / mToolUnit;
                }
                updateSelectImage();
            }
            if (mSelectEditDown) {
                if (mPopupRect.contains(ix, iy)) {
                    mSubIndex = (iy - mPopupRect.top) / mToolUnit;
                }
                updateSelectImage();
            }
            if (mGradModeDown) {
                if (mPopupRect.contains(ix, iy)) {
                    mSubIndex = (iy - mPopupRect.top) / mToolUnit;
                }
                updateGradImage();
            }
            if (mGradFillDown) {
                if (mPopupRect.contains(ix, iy)) {
                    mSubIndex = (iy - mPopupRect.top) / mToolUnit;
                }
                updateGradImage();
            }
            // The strip follows the finger at the offset recorded on down and is clamped at once,
            // so mToolX/mToolY never leave the view between frames.
            if (mDragging) {
                mToolX = (int)gx - mTouchOfsX;
                mToolY = (int)gy - mTouchOfsY;
                forceToolPos();
            }
        }
        return mTouching;
    }
}
