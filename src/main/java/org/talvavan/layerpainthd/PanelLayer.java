/*
 * Draws and handles touch for a layer panel: a top strip with an opacity bar, a blend-mode label
 * and clipping/lock-alpha toggles, a scrollable list of layer rows, and a bottom row of layer
 * buttons. Layer state is read through static MainActivity calls, cached per row in LayerProperty
 * objects by updateList, and painted into mView by updatePanel, which also pastes in mScrollArea
 * as drawn by updateScrollArea. Touches arrive as onDown, onMove, onUp: onDown records the start
 * point and sets gesture flags, onMove updates pending values, and onUp commits the action and
 * clears every flag. mList and mListIndex are parallel, so list position i stands for layer
 * mListIndex[i].
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

public class PanelLayer {
	/**
	 * Values returned by MainActivity.nGetLayerBpp; 0 marks a folder, and a full-colour layer is
	 * compared against the literal 32.
	 */
	static final int BPP_FOLDER		= 0;
	static final int BPP_8		= 8;
	static final int BPP_1		= 1;
	
	/**
	 * Codes returned by nGetLayerBlend; updatePanel picks a label for each, and any other code
	 * shows the normal label.
	 */
	static final int BLEND_THROUGH 	= 0;
	static final int BLEND_NORMAL 	= 1;	//通常
	static final int BLEND_MUL	 	= 2;	//乗算
	static final int BLEND_ADD	 	= 3;	//加算
	
	static final int INST_RECT_S	= 3;

	/**
	 * Undo/redo instruction types that change which layers exist or their order; afterUndoRedo
	 * rebuilds the row list only for these.
	 */
	static final int INST_ADD 		= 11;
    static final int INST_DELETE 	= 12;
    static final int INST_INSERT 	= 13;
    static final int INST_INSERTS	= 14;
    static final int INST_ALL 		= 50;
    static final int INST_MERGE 	= 21;
    static final int INST_MOVE 		= 22;

	static final int BLEND_OVERLAY 	= 5;	//オーバーレイ
	static final int BLEND_SCREEN 	= 6;	//スクリーン
	static final int BLEND_LIGHTEN 	= 7;	//比較（明）
	static final int BLEND_DARKEN	= 8;	//比較（暗）
	static final int BLEND_DIFFERENCE	= 9;	//差の絶対値

	static final int BLEND_DODGE 	= 10;
	static final int BLEND_BURN 	= 11;

	
	
	/**
	 * Strip of four add-layer choices, each mToolUnit square; mAddPopupping stays true from a
	 * press on the add button in folder mode until onUp.
	 */
	private Bitmap		mAddPopup = null;
	private boolean		mAddPopupping = false;
	
	MainActivity		mAct = null;
	private Bitmap		mView = null;
	/**
	 * Base size in pixels for all geometry; with 40 the panel is 160 wide (240 in wide mode) and
	 * 360 tall, and each row is 60 tall.
	 */
	private int			mToolUnit = 10;
	private Bitmap		mScrollArea = null;
	private SpringScroll mSpring = null;
	
	
	/**
	 * mTouching is set in onDown and cleared in onUp; while mOpaqueChanging is set, mDragOpaque
	 * holds the alpha shown in the bar until onUp writes it to the layer.
	 */
	private boolean		mTouching = false;
	private boolean		mOpaqueChanging = false;
	private int			mDragOpaque = 255;
	private int			mDownX = 0;
	private int			mDownY = 0;
	private boolean		mLayerDown = false;
	/**
	 * Becomes true once the finger has moved mToolUnit/3 from the down point, and stays true until
	 * onUp; it suppresses taps and the pressed-row highlight.
	 */
	private boolean		mMoved = false;
	/**
	 * List index of the pressed row, or -1 when no row is pressed.
	 */
	private int			mHilightIndex = -1;

	private Bitmap		mClipping = null;
	private Bitmap		mClippingBase = null;
	private Bitmap		mClippingCheck = null;
	private Bitmap		mLockAlphaBase = null;
	private Bitmap		mLayerOpAdd = null;
	private Bitmap		mLayerOpRemove = null;
	private Bitmap		mLayerOpUpper = null;
	private Bitmap		mLayerOpLower = null;
	private Bitmap		mLayerOpGear = null;
	private Bitmap		mLayerFolderOpen = null;
	private Bitmap		mLayerFolderClose = null;
	
	private Bitmap		mAdd32 = null;
	private Bitmap		mAdd8 = null;
	private Bitmap		mAdd1 = null;
	private Bitmap		mAddFolder = null;
	
	private Bitmap		mProp = null;
	
	/**
	 * List entries in the order given by nGetLayerIndex; the last entry is drawn as the top row.
	 */
	private ArrayList<LayerProperty>	mList = null;
	private int[] mListIndex = null;
	
	/**
	 * Decodes each icon resource and scales it with AppMisc.fitHeight: most to one unit high, the
	 * clipping mark to a row height, and the property icon to half a row.
	 */
	public PanelLayer(int toolUnit, MainActivity act) {
		mToolUnit = toolUnit;
		mAct = act;
		{
	    	Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.clipping);
	    	mClipping = AppMisc.fitHeight(bmp, layerHeight());
		}
		{
	    	Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.clipping_base);
	    	mClippingBase = AppMisc.fitHeight(bmp, mToolUnit);
		}
		{
	    	Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.clipping_check);
	    	mClippingCheck = AppMisc.fitHeight(bmp, mToolUnit);
		}
		{
	    	Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.lockapha_base);
	    	mLockAlphaBase = AppMisc.fitHeight(bmp, mToolUnit);
		}
		{
	    	Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.layer_op_add);
	    	mLayerOpAdd = AppMisc.fitHeight(bmp, mToolUnit);
		}
		{
	    	Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.layer_op_remove);
	    	mLayerOpRemove = AppMisc.fitHeight(bmp, mToolUnit);
		}
		{
	    	Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.layer_op_upper);
	    	mLayerOpUpper = AppMisc.fitHeight(bmp, mToolUnit);
		}
		{
	    	Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.layer_op_lower);
	    	mLayerOpLower = AppMisc.fitHeight(bmp, mToolUnit);
		}
		{
	    	Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.layer_op_gear);
	    	mLayerOpGear = AppMisc.fitHeight(bmp, mToolUnit);
		}		
		{
	    	Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.layer_folder_open);
	    	mLayerFolderOpen = AppMisc.fitHeight(bmp, mToolUnit);
	    	bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.layer_folder);
	    	mLayerFolderClose = AppMisc.fitHeight(bmp, mToolUnit);
		}		
		{
	    	Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.layer_color);
	    	mAdd32 = AppMisc.fitHeight(bmp, mToolUnit);
		}
		{
	    	Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.layer_8bit);
	    	mAdd8 = AppMisc.fitHeight(bmp, mToolUnit);
		}
		{
	    	Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.layer_1bit);
	    	mAdd1 = AppMisc.fitHeight(bmp, mToolUnit);
		}
		{
	    	Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.layer_folder2);
	    	mAddFolder = AppMisc.fitHeight(bmp, mToolUnit);
		}
		
		// The add icons are decoded above, so this first updateAddPopup(-1) can draw every cell,
		// with none dimmed.
		mAddPopup = Bitmap.createBitmap(mToolUnit * 4, mToolUnit, Bitmap.Config.ARGB_8888);
		updateAddPopup(-1);

		{
	    	Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.brush_prop);
	    	mProp = AppMisc.fitHeight(bmp, layerHeight() / 2);
		}
		
		// Must exist before updateList and resizeUI, because both call into the spring.
		mSpring = new SpringScroll();

		updateList();	//リスト作成
	    resizeUI();
	}
	/**
	 * Number of mToolUnit columns; the wide layout adds room for layer names and the gear button.
	 */
	public int widthUnit() {
		return mAct.mView.UI().mWideLayerPanel ? 6 : 4;
	}
	/**
	 * Recycles and reallocates both bitmaps, then repaints. The scroll area gets 9 - 3 - 1 = 5
	 * units of height, e.g. 200 px when mToolUnit is 40.
	 */
	public void resizeUI() {
		int h = mToolUnit * 9;
		if (mView != null) {
			mView.recycle();
		}
		mView = Bitmap.createBitmap(mToolUnit * widthUnit(), h, Bitmap.Config.ARGB_8888);
		int hs = h - topPanelHeight() - bottomPanelHeight();
		if (mScrollArea != null) {
			mScrollArea.recycle();
		}
		mScrollArea = Bitmap.createBitmap(mView.getWidth(), hs, Bitmap.Config.ARGB_8888);
		mSpring.onResize(mScrollArea.getWidth(), mScrollArea.getHeight());
		updatePanel();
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
	/**
	 * The int cast truncates, e.g. mToolUnit 25 gives 37.
	 */
	public int layerHeight() {
		return (int)(mToolUnit * 1.5f);
	}
	public int topPanelHeight() {
		return mToolUnit * 3;
	}
	public int bottomPanelHeight() {
		return mToolUnit * 1;
	}
	/**
	 * Left strip of each row holding the eye mark; onUp toggles visibility for taps with x below
	 * this.
	 */
	public int visibleWidth() {
		return mToolUnit;
	}
	/**
	 * Scroll area position in panel coordinates, directly under the top panel.
	 */
	public Rect scrollAreaRect() {
		int x = 0;
		int y = topPanelHeight();
		return new Rect(x, y, x + mScrollArea.getWidth(), y + mScrollArea.getHeight());
	}
	/**
	 * Visual row i, counted from the top, draws list entry size-i-1 at y = i*layerHeight plus the
	 * spring offset; activeIndex inverts this mapping.
	 */
	private void updateScrollArea() {
		mScrollArea.eraseColor(Color.TRANSPARENT);
		Paint paint = new Paint();
		Canvas canvas = new Canvas(mScrollArea);
		Paint paint2 = new Paint();
		paint2.setColor(0xff606060);
		paint2.setStyle(Paint.Style.STROKE);	//枠線
		
		int act = MainActivity.nGetActiveLayer();
		for (int i = 0; i < mList.size(); i++) {
			int idx = mList.size() - i - 1;
			int absIdx = mListIndex[idx];
			LayerProperty prop = mList.get(idx);
			int x = 0;
			int y = layerHeight() * i + mSpring.ofsy();
			// The 1 px inset leaves a gap between neighbouring rows.
			Rect rect = new Rect(x + 1, y + 1, x + mScrollArea.getWidth() - 1, y + layerHeight() - 1);
			paint.setColor(Color.WHITE);
			canvas.drawRect(rect, paint);
			// The active row gets a Hilight fill over white; another pressed row gets Hilight2
			// only while the finger has not moved.
			if (absIdx == act) {	//選択中レイヤー枠
				paint.setColor(UITablet.Hilight);
				canvas.drawRect(rect, paint);
			}
			if (absIdx != act) {
				if (idx == mHilightIndex) {	//ハイライト
					if (mMoved == false) {
						paint.setColor(UITablet.Hilight2);
						canvas.drawRect(rect, paint);
					}
				}
			}
			paint.setColor(Color.WHITE);
			paint.setAntiAlias(true);
			// The white circle is drawn on every row; the grey inner dot appears only for visible
			// layers.
			canvas.drawCircle(x + visibleWidth() / 2, y + layerHeight() / 2, mToolUnit / 6, paint);	//目
			if (prop.mVisible) {
				paint.setColor(0xffc0c0c0);
				canvas.drawCircle(x + mToolUnit / 2, y + layerHeight() / 2, mToolUnit / 8, paint);	//目
			}
			
			{
				// Each nesting level shifts the thumbnail and name right by half a unit.
				int indent = MainActivity.nGetLayerIndent(absIdx);
				indent *= mToolUnit / 2;
				int bpp = MainActivity.nGetLayerBpp(absIdx);
				int textOfsX = 0;
				if (prop.mThumb != null) {
					// The thumbnail fits a box 1.5 rows wide by 1 row tall at 90%, and the smaller
					// factor keeps its aspect. With a row of 60 and a 400x300 thumb, zx = 0.2025
					// and zy = 0.18, so it is drawn 72x54.
					float zx = (float)layerHeight() * 1.5f / prop.mThumb.getWidth() * 0.9f;	//横最大でも9割
					float zy = (float)layerHeight() / prop.mThumb.getHeight() * 0.9f;		//縦最大でも9割
					float z = zx;
					if (zy < zx) {
						z = zy;
					}
					int tw = (int)(prop.mThumb.getWidth() * z);
					int th = (int)(prop.mThumb.getHeight() * z);
					int dx = x + mToolUnit + indent;
					int dy = y + layerHeight() / 2 - th / 2;
					// The clipping mark pushes both the thumbnail and the name right by its width.
					if (prop.mClipping) {
						canvas.drawBitmap(mClipping, dx, dy, null);	//クリッピングマーク
						dx += mClipping.getWidth();
						
						textOfsX += mClipping.getWidth();
					}
					
					if (bpp != BPP_FOLDER) {
						Matrix m = new Matrix();
						m.postScale(z, z);
						m.postTranslate(dx, dy);
						Paint p = new Paint();
						p.setFilterBitmap(true);
						canvas.drawBitmap(prop.mThumb, m, p);
						
						canvas.drawRect(new Rect(dx, dy, dx + tw, dy + th), paint2);	//境界線
						// 1-bit and 8-bit layers get a small swatch of the layer colour near the
						// right edge; ORing in 0xff000000 makes it opaque.
						if (bpp == BPP_1 || bpp == BPP_8) {
							int col = 0xff000000 | MainActivity.nGetLayerColor(absIdx);
							Paint lc = new Paint();
							lc.setColor(col);
							int t = mToolUnit / 5;
							int lx = x + width() - 8 - t * 3 / 2;
							int ly = y + layerHeight() - t * 3 / 2;
							canvas.drawRect(new Rect(lx, ly, lx + t, ly + t), lc);
						}
						
						textOfsX += (int)(prop.mThumb.getWidth() * z);
					}
					
					// Folders show an open or closed icon instead of the thumbnail. This branch is
					// reached only when mThumb is non-null, and the name is moved right by the
					// icon's height.
					if (bpp == BPP_FOLDER) {
						Bitmap l = mLayerFolderOpen;
						if (MainActivity.nGetFolderOpen(absIdx) == false) {
							l = mLayerFolderClose;
						}
						dx = x + mToolUnit + indent;
						dy = y + layerHeight() / 2 - l.getHeight() / 2;
						if (prop.mClipping) {
							dx += mClipping.getWidth();
						}
						canvas.drawBitmap(l, dx, dy, null);
						
						textOfsX += l.getHeight();
					}
				}
				// Names appear only in the wide layout. They start after the eye strip, the indent
				// and the offset gathered above, plus a fifth of a row.
				if (mAct.mView.UI().mWideLayerPanel) {
					if (prop.mName != null) {
						int tw = textOfsX + layerHeight() / 5;
						int cs = (int)(0.5 * mToolUnit);
						int tx = x + visibleWidth() + tw + indent;
						int ty = y + layerHeight() / 2 - cs / 2;
						UITablet.drawText(canvas, cs, tx, ty, prop.mName);
					}
				}
				{	//プロパティアイコン
					// Shown only on the active row of a 1-bit or 8-bit layer, at the right edge,
					// where onUp checks for a tap that turns on layer colour mode.
					boolean drawLC = false;
					if (bpp == BPP_1) {
						drawLC = true;
					}
					if (bpp == BPP_8) {
						drawLC = true;
					}
					if (absIdx == act && drawLC) {
						int dy = y + layerHeight() / 2 - mProp.getHeight() / 2;
						canvas.drawBitmap(mProp, mView.getWidth() - mProp.getHeight() - 8, dy, null);
					}
				}
			}
		}
		AppMisc.drawSpringScroll(mSpring, mScrollArea);
	}

	/**
	 * Cells hold, from left to right: folder, 1-bit, 8-bit and colour layer, the same order onUp
	 * uses for indices 0 to 3. The cell at activeIndex gets a half-alpha background to mark the
	 * one under the finger; -1 marks none.
	 */
	private void updateAddPopup(int activeIndex) {
		mAddPopup.eraseColor(UITablet.PanelBG);
		Paint p = new Paint();
		p.setColor(UITablet.OpBG);
		Canvas c = new Canvas(mAddPopup);
		for (int i = 0; i < 4; i++) {
			int dx = mToolUnit * i;
			Rect r = new Rect(dx + 2, 2, dx + mToolUnit - 2, mToolUnit - 2);

			if (i == activeIndex) {
				p.setAlpha(128);
			}else {
				p.setAlpha(255);
			}
			
			c.drawRect(r, p);
			
			if (i == 0) {
				c.drawBitmap(mAddFolder, dx, 0, null);
			}
			if (i == 1) {
				c.drawBitmap(mAdd1, dx, 0, null);
			}
			if (i == 2) {
				c.drawBitmap(mAdd8, dx, 0, null);
			}
			if (i == 3) {
				c.drawBitmap(mAdd32, dx, 0, null);
			}
		}
	}
	
	/**
	 * Resets the spring to the current row count and height.
	 */
	public void initSpring() {
		mSpring.setItemSize(layerHeight(), mList.size());
		mSpring.init();
	}
	/**
	 * Releases the old rows' thumbnails, then rebuilds one LayerProperty for each entry of
	 * nGetLayerIndex. The row count is that array's length, not nGetLayerNum. forceOfs runs after
	 * the item count changes so the offset suits the new list.
	 */
	public void updateList() {
		if (mList != null) {
			for (int i = 0; i < mList.size(); i++) {
				mList.get(i).clearThumb();
			}
		}
		int layerNum = MainActivity.nGetLayerNum();
		mListIndex = MainActivity.nGetLayerIndex();
		layerNum = mListIndex.length;
		
		mList = new ArrayList<LayerProperty>();
		for (int i = 0; i < layerNum; i++) {
			mList.add(new LayerProperty());
		}
		for (int i = 0; i < mList.size(); i++) {
			updateListUI(i);
		}
		mSpring.setItemSize(layerHeight(), mList.size());
		mSpring.forceOfs();
	}
	/**
	 * Indices out of range on either side are skipped without error, so the row keeps its
	 * defaults.
	 */
	public void updateListUI(int uiIndex) {
		if (uiIndex >= 0 && uiIndex < mList.size()) {
			LayerProperty prop = mList.get(uiIndex);
			int absIdx = mListIndex[uiIndex];
			if (absIdx >= 0 && absIdx < MainActivity.nGetLayerNum()) {
				prop.updateThumb(absIdx);
				prop.mVisible = MainActivity.nGetLayerVisible(absIdx);
				prop.mAlpha = MainActivity.nGetLayerAlpha(absIdx);
				prop.mClipping = MainActivity.nGetLayerClipping(absIdx);
				prop.mName = MainActivity.nGetLayerName(absIdx);
			}
		}
	}
	/**
	 * Refreshes every row that maps to absIndex; if none does, nothing happens.
	 */
	public void updateListAbs(int absIndex) {
		for (int i = 0; i < mListIndex.length; i++) {
			if (mListIndex[i] == absIndex) {
				updateListUI(i);
			}
		}
	}
	public void updateAll() {
		updateList();
		updatePanel();
	}
	/**
	 * One-unit-high strip along the bottom of the panel, holding the layer buttons.
	 */
	private Rect opRect() {
		int x = 0;
		int y = mView.getHeight() - mToolUnit;
		return new Rect(x, y, x + width(), y + mToolUnit);
	}
	/**
	 * Paints the top panel from top to bottom (opacity bar, blend label, toggles), then the scroll
	 * area, then the buttons. Every value is read afresh from the active layer.
	 */
	public void updatePanel() {
		mView.eraseColor(UITablet.PanelBG);
		Canvas canvas = new Canvas(mView);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);

		int ofsy = 0;
		int act = MainActivity.nGetActiveLayer();	//アクティブレイヤー
		int alpha = MainActivity.nGetLayerAlpha(act);
		int bpp = MainActivity.nGetLayerBpp(act);
		// During an opacity drag the bar shows the pending value instead of the stored one.
		if (mOpaqueChanging) {
			alpha = mDragOpaque;
		}
		int cs = (int)(0.4 * mToolUnit);
		//透明度
		{
			// Full alpha fills 80% of the width. For a width of 160 and alpha 128, the bar ends at
			// 80 - 2 = 78 and the label reads 12800/255 = 50%.
			Rect r = new Rect(2, ofsy + 2, (int)((float)alpha * 0.8f * mView.getWidth() / 255) - 2, ofsy + mToolUnit - 2);
			canvas.drawRect(r, paint);
			String per = String.valueOf(100 * alpha / 255) + "%";
			UITablet.drawText(canvas, cs, r.left + cs / 4, r.top + mToolUnit / 2 - cs / 2, per);
		}
		ofsy += mToolUnit;
		{	//テキスト：描画モード
			Rect blendRect = new Rect(2, ofsy + 2, widthUnit() * mToolUnit - 2, ofsy + mToolUnit - 2);
			paint.setColor(0xffe0e0e0);
			canvas.drawRect(blendRect, paint);
			int bm = MainActivity.nGetLayerBlend(act);
			String s = mAct.getString(R.string.blend_normal);
			if (bm == BLEND_THROUGH) {
				s = mAct.getString(R.string.blend_through);
			}
			if (bm == BLEND_MUL) {
				s = mAct.getString(R.string.blend_mul);
			}
			if (bm == BLEND_ADD) {
				s = mAct.getString(R.string.blend_add);
			}
			if (bm == BLEND_OVERLAY) {
				s = mAct.getString(R.string.blend_overlay);
			}
			if (bm == BLEND_SCREEN) {
				s = mAct.getString(R.string.blend_screen);
			}
			if (bm == BLEND_LIGHTEN) {
				s = mAct.getString(R.string.blend_lighten);
			}
			if (bm == BLEND_DARKEN) {
				s = mAct.getString(R.string.blend_darken);
			}
			if (bm == BLEND_DIFFERENCE) {
				s = mAct.getString(R.string.blend_difference);
			}
			if (bm == BLEND_DODGE) {
				s = mAct.getString(R.string.blend_dodge);
			}
			if (bm == BLEND_BURN) {
				s = mAct.getString(R.string.blend_burn);
			}
			UITablet.drawText(canvas, cs, blendRect.left + cs / 4, ofsy + mToolUnit / 2 - cs / 2, s);
		}
		ofsy += mToolUnit;
		{
			// Toggles that don't apply are drawn at alpha 64: clipping when the layer isn't
			// clippable, and lock alpha unless bpp is 32. The check marks use the same dimmed
			// paint.
			boolean clippable = MainActivity.nLayerClippable(act);
			Paint cp = new Paint();
			if (clippable == false) {
				cp.setAlpha(64);
			}
			Paint lp = new Paint();
			if (bpp != 32) {
				lp.setAlpha(64);
			}
			// onDown divides this row into halves two units wide: the left one toggles clipping,
			// the right one lock alpha.
			ofsy = mToolUnit * 2;
			int lockx = mClippingBase.getWidth();
			canvas.drawBitmap(mClippingBase, 0, ofsy, cp);
			canvas.drawBitmap(mLockAlphaBase, lockx, ofsy, lp);
			if (MainActivity.nGetLayerClipping(act)) {
				canvas.drawBitmap(mClippingCheck, 0, ofsy, cp);
			}
			if (MainActivity.nGetLayerLockAlpha(act)) {
				canvas.drawBitmap(mClippingCheck, lockx, ofsy, lp);
			}
		}

		updateScrollArea();
		// A second canvas on the same mView, used for the scroll area and the buttons.
		Canvas panelCanvas = new Canvas(mView);
		panelCanvas.drawBitmap(mScrollArea, 0, topPanelHeight(), null);

		Rect opArea = opRect();
		
		paint.setColor(UITablet.OpBG);
		// Columns: 0 add, 1 remove, 2 up, 3 down, 5 gear. Column 4 stays empty in the wide layout,
		// and the narrow layout shows only 0 to 3. Buttons whose nCanLayer* check fails are drawn
		// at DisableOpaque; the gear is never dimmed.
		for (int i = 0; i < widthUnit(); i++) {
			boolean showOp = true;
			if (mAct.mView.UI().mWideLayerPanel) {
				if (i == 4) showOp = false;
			}else {
				if (i >= 4) showOp = false;
			}
			if (showOp) {
    			int dx = i * mToolUnit;
    			int dy = opArea.top;
    			Rect fr = new Rect(dx + 1, dy + 1, dx + mToolUnit - 1, dy + mToolUnit - 1);
    			panelCanvas.drawRect(fr, paint);
    			Bitmap src = mLayerOpAdd;
    			if (i == 1) {
    				src = mLayerOpRemove;
    			}
    			if (i == 2) {
    				src = mLayerOpUpper;
    			}
    			if (i == 3) {
    				src = mLayerOpLower;
    			}
    			if (i == 5) {
    				src = mLayerOpGear;
    			}
    			Paint p = new Paint();
    			if (i == 0) {
    				if (MainActivity.nCanLayerAdd() == false) {
    					p.setAlpha(UITablet.DisableOpaque);
    				}
    			}
    			if (i == 1) {
    				if (MainActivity.nCanLayerRemove() == false) {
    					p.setAlpha(UITablet.DisableOpaque);
    				}
    			}
    			if (i == 2) {
    				if (MainActivity.nCanLayerUpper() == false) {
    					p.setAlpha(UITablet.DisableOpaque);
    				}
    			}
    			if (i == 3) {
    				if (MainActivity.nCanLayerLower() == false) {
    					p.setAlpha(UITablet.DisableOpaque);
    				}
    			}
    			panelCanvas.drawBitmap(src, dx, dy, p);
			}
		}
	}
	/**
	 * Refreshes only the active layer's row before repainting, not the whole list.
	 */
	public void afterEditLayer() {
		int act = MainActivity.nGetActiveLayer();
		updateListAbs(act);
		updatePanel();
	}
	/**
	 * Other instruction types leave the list as it is; this method doesn't repaint the panel.
	 */
	public void afterUndoRedo(int instType) {
		boolean b = false;
		if (instType == INST_ADD) b = true;
		if (instType == INST_DELETE) b = true;
		if (instType == INST_INSERT) b = true;
		if (instType == INST_INSERTS) b = true;
		if (instType == INST_ALL) b = true;	//レイヤー全体
		if (instType == INST_MERGE) b = true;
		if (instType == INST_MOVE) b = true;
		if (b) {
			updateList();
		}
	}
	/**
	 * Turns a y inside the scroll area into a list index. With a row of 60, offset 0 and 5 layers,
	 * y=130 gives row 2 and index 5-2-1 = 2; rows below the last layer give -1.
	 */
	private int activeIndex(int iy) {
		int act = -1;
		if (mList == null) {
			act = -1;
		}else {
			int num = mList.size();
			int row = (iy - mSpring.ofsy()) / layerHeight();	//見かけ上の行
			act = num - row - 1;
			if (act < 0) {
				act = -1; 
			}else if (act >= num) {
				act = -1;
			}
		}
		return act;
	}
	private boolean actOk(int idx) {
		if (mList != null) {
			if (idx >= 0 && idx < mList.size()) {
				return true;
			}
		}
		return false;
	}
	public void onTimer() {
		mSpring.onTimer();
	}
	
	/**
	 * Rebuilds the rows and, if asked, repaints the main canvas too.
	 */
	private void afterEdit(boolean doPaint) {
		updateList();
		if (doPaint) {
			mAct.mView.paintAndInvalidate();
		}
	}
	/**
	 * Presses on the top panel are routed by iy/mToolUnit: row 0 starts an opacity drag, row 1
	 * opens the blend dialog (a folder variant for folders), row 2 toggles clipping or lock alpha.
	 * Lock alpha skips afterEdit; the updatePanel call at the end shows the change.
	 */
	public void onDown(int ix, int iy) {
		mDownX = ix;
		mDownY = iy;
		mTouching = true;

		int act = MainActivity.nGetActiveLayer();	//アクティブレイヤー

		if (iy < topPanelHeight()) {	//上部パネル
			int bpp = MainActivity.nGetLayerBpp(act);
			int yidx = iy / mToolUnit;
			if (yidx == 0) {
				mOpaqueChanging = true;
				// mTouching is already set, so onMove turns the down position into the opacity at
				// once.
				onMove(ix, iy);
			}
			if (yidx == 1) {
				if (bpp != BPP_FOLDER) {
    				mAct.showBlendDialog();
				}else {
    				mAct.showBlendFolderDialog();
				}
			}
			if (yidx == 2) {
				int idx = ix / (mToolUnit * 2);
				
				if (idx == 0) {
    				boolean clippable = MainActivity.nLayerClippable(act);
    				if (clippable) {
        				boolean b = MainActivity.nGetLayerClipping(act);
        				MainActivity.nSetLayerClipping(act, !b);
        				afterEdit(true);
    				}
				}
				if (idx == 1) {
					if (bpp == 32) {
						boolean b = MainActivity.nGetLayerLockAlpha(act);
						MainActivity.nSetLayerLockAlpha(act, !b);
					}
				}
			}
		}
		Rect sr = scrollAreaRect();
		if (sr.contains(ix, iy)) {
			int x = ix - sr.left;
			int y = iy - sr.top;
			// A row press only records the highlight and starts the spring drag; selection waits
			// for onUp, and happens only if the finger didn't move.
			if (activeIndex(y) != -1) {
				mLayerDown = true;
				mSpring.onDown(x, y);
				mHilightIndex = activeIndex(y);
			}
		}
		Rect opArea = opRect();
		// Buttons act on press. In folder mode, add opens the popup instead, and the choice is
		// made in onUp; the list is still rebuilt for add, but the canvas is not repainted.
		if (opArea.contains(ix, iy)) {
			int idx = ix / mToolUnit;
			if (idx == 0) {
				if (mAct.mView.UI().mUseLayerFolder == false) {
					MainActivity.nAddLayer();
				}else {
					mAddPopupping = true;
					updateAddPopup(-1);
					mAct.mView.invalidate();
				}
			}
			if (idx == 1) {
				MainActivity.nDeleteLayer();
			}
			if (idx == 2) {
				MainActivity.nLayerUpper();
			}
			if (idx == 3) {
				MainActivity.nLayerLower();
			}
			if (idx == 5) {
				mAct.showLayerNameDialog();
			}
			afterEdit(idx != 0);
		}
		
		updatePanel();
	}
	/**
	 * Maps x so that 80% of the width means 255, clamped to 0..255. With a width of 160, ix=64
	 * gives f=0.5 and alpha 127. The spring receives y relative to the scroll area.
	 */
	public void onMove(int ix, int iy) {
		if (mTouching) {
			if (mOpaqueChanging) {
				float f = (float)ix / mView.getWidth() / 0.8f;
				int alpha = (int)(255f * f);
				if (alpha < 0) {
					alpha = 0;
				}
				if (alpha > 255) {
					alpha = 255;
				}
				mDragOpaque = alpha;
			}
			if (mAddPopupping) {
				int idx = -1;
				Rect r = addPopupRect();
				if (r.contains(ix, iy)) {
					idx = (ix - r.left) / mToolUnit;
				}
				updateAddPopup(idx);
				mAct.mView.invalidate();
			}
			mSpring.onMove(ix, iy - topPanelHeight(), true);	//垂直方向のみつかう
			updatePanel();
		}
		double len = moveDistance(ix, iy);
		// mToolUnit/3 uses integer division; the check also runs when no touch is active.
		if (len >= mToolUnit / 3) {
			mMoved = true;
		}
	}
	/**
	 * Euclidean distance from the down point; the square root is skipped for zero.
	 */
	public double moveDistance(int ix, int iy) {
		double len = (ix - mDownX) * (ix - mDownX) + (iy - mDownY) * (iy - mDownY);
		if (len != 0.0) {
			len = Math.sqrt(len);
		}
		return len;
	}
	/**
	 * Lies to the left of the panel (negative x in panel coordinates) and shares its bottom with
	 * the button row; overlayPopup draws it at the same offset from the panel origin.
	 */
	private Rect addPopupRect() {
		int dx = -mToolUnit * 4 - mToolUnit / 2;
		int dy = height() - mToolUnit;
		return new Rect(dx, dy, dx + mAddPopup.getWidth(), dy + mAddPopup.getHeight());
	}
	/**
	 * The spring and the repaint come first; then the pending opacity is committed, the tap or
	 * popup choice is handled, and the gesture flags are cleared.
	 */
	public void onUp(int ix, int iy) {
		mSpring.onUp(ix, iy - topPanelHeight());
		updatePanel();

		if (mOpaqueChanging) {
			int act = MainActivity.nGetActiveLayer();	//アクティブレイヤー
			MainActivity.nSetLayerAlpha(act, mDragOpaque);
			mAct.mView.paintAndInvalidate();
		}
		
		// A tap is a row press whose finger never crossed the move threshold; the distance is
		// checked again at release.
		if (mLayerDown && mMoved == false) {
			double len = moveDistance(ix, iy);
			if (len < mToolUnit / 3) {
				int act = activeIndex(iy - topPanelHeight());
				if (actOk(act)) {
					int absIdx = mListIndex[act];
					// touchSame is taken before the layer is made active. Tapping the row that is
					// already active toggles a folder and, for 1-bit or 8-bit layers, a tap within
					// the right margin of icon width + 8 turns on layer colour mode.
					if (ix >= visibleWidth()) {
						boolean touchSame = false;
						if (absIdx == MainActivity.nGetActiveLayer()) {
							touchSame = true;
						}
						MainActivity.nSetActiveLayer(absIdx);
						if (touchSame) {
							openCloseFolder(absIdx);
						}
						
						if (touchSame) {
							int bpp = MainActivity.nGetLayerBpp(absIdx);
							boolean ok = false;
							if (bpp == BPP_1) {	//1bit
								ok = true;
							}
							if (bpp == BPP_8) {	//8bit
								ok = true;
							}
							
							int m = mProp.getWidth() + 8;	//アイコンの幅 + 8
							if (ok) {
								if (width() - m <= ix) {
									mAct.mView.UI().setLayerColorMode(true);
								}
							}
						}
						
						
					}
					// Taps in the eye strip toggle visibility and don't change the selection.
					if (ix < visibleWidth()) {
						MainActivity.nSetLayerVisible(absIdx, !MainActivity.nGetLayerVisible(absIdx));
						afterEdit(true);
					}
				}
			}
		}
		// Releasing outside the popup adds nothing; cell indices follow the order drawn in
		// updateAddPopup.
		if (mAct.mView.UI().mUseLayerFolder) {
			if (mAddPopupping) {
				Rect r = addPopupRect();
				if (r.contains(ix, iy)) {
					int idx = (ix - r.left) / mToolUnit;
					if (idx == 0) {
						MainActivity.nAddLayerFolder();
					}
					if (idx == 1) {
						MainActivity.nAddLayer1();
					}
					if (idx == 2) {
						MainActivity.nAddLayer8();
					}
					if (idx == 3) {
						MainActivity.nAddLayer();
					}
					afterEdit(false);
				}
			}
		}
		
		// Clears all gesture state so the next onDown starts fresh.
		mTouching = false;
		mOpaqueChanging = false;
		mLayerDown = false;
		mMoved = false;
		mHilightIndex = -1;
		mAddPopupping = false;
	}
	/**
	 * Layers that aren't folders are ignored; for a folder the open state is flipped and the rows
	 * are rebuilt.
	 */
	private void openCloseFolder(int absIdx) {
		int bpp = MainActivity.nGetLayerBpp(absIdx);
		if (bpp == BPP_FOLDER) {
			boolean b = MainActivity.nGetFolderOpen(absIdx);
			MainActivity.nSetFolderOpen(absIdx, !b);
			updateList();
		}
	}
	/**
	 * Frees only mView and mScrollArea.
	 */
	public void recycle() {
		mView.recycle();
		mScrollArea.recycle();
	}
	/**
	 * x and y give the panel's origin on c; the strip is drawn left of it, level with the button
	 * row.
	 */
	public void overlayPopup(Canvas c, int x, int y) {
		if (mAddPopupping) {
			int dx = x - mAddPopup.getWidth() - mToolUnit / 2;
			int dy = height() + y - mAddPopup.getHeight();
			c.drawBitmap(mAddPopup, dx, dy, null);
		}
	}
}
