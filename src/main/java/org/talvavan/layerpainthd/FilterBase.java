/*
 * Abstract base for a filter panel drawn as a bitmap near the bottom of the screen; touch handling
 * and panel drawing are left to subclasses. It places and shadows that bitmap and exposes OK and
 * cancel as one-shot flags. onOk and onCancel each return their flag and clear it, so a caller
 * sees each press once.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

// フィルターベースクラス
public abstract class FilterBase {
    protected MainActivity mAct = null;

    /**
     * Stays null here; width, height and rect read it, so a subclass must create it before they
     * are called.
     */
    protected Bitmap mView = null; // ウィンドウ用ビットマップ
    protected int mToolUnit = 10; // ボタンの基本大きさ
    protected FilterHelper mHelper = null; // フィルター計算ヘルパー

    protected Rect mRectOk = null;
    protected Rect mRectCancel = null;

    protected boolean mDownOk = false;
    protected boolean mDownCancel = false;
    protected boolean mOnOk = false;
    protected boolean mOnCancel = false;

    public FilterBase(int toolUnit, MainActivity act) {
        mToolUnit = (int) (1.0f * toolUnit);
        mAct = act;

        mHelper = new FilterHelper(mToolUnit);
    }

    public boolean onOk() {
        // Read-and-clear: this returns true at most once for each time mOnOk is set.
        boolean res = mOnOk;
        mOnOk = false;

        return res;
    }

    public boolean onCancel() {
        boolean res = mOnCancel;
        mOnCancel = false;

        return res;
    }

    // プレビュービットマップを取得
    public Bitmap view() {
        return mView;
    }

    public int width() {
        return mView.getWidth();
    }

    public int height() {
        return mView.getHeight();
    }

    public abstract boolean valueChanging();
    public abstract void initValue();
    public abstract void updatePanel();
    public abstract void onDown(int ix, int iy);
    public abstract void onMove(int ix, int iy);
    public abstract void onUp(int ix, int iy);

    public void recycle() {
        if (mView != null) {
            mView.recycle();
        }
    }

    // フィルタービュー矩形を取得
    public Rect rect(int screenWidth, int screenHeight) {
        int dx = screenWidth / 2 - mView.getWidth() / 2;
        // The bitmap is centred horizontally and sits one and a third tool units above the bottom;
        // a 1000x800 screen, a 400x200 bitmap and a unit of 60 give dx 300 and dy 520.
        int dy = screenHeight - mView.getHeight() - mToolUnit - (mToolUnit / 3);

        return new Rect(dx,
                dy,
                dx + mView.getWidth(),
                dy + mView.getHeight());
    }

    // 四角影描画
    public void drawShadow(Canvas canvas, int dx, int dy) {
        Paint p = new Paint();
        p.setColor(0xff000000);
        p.setAlpha(64);
        // The shadow reaches one eighth of a tool unit beyond each side, drawn in black at alpha
        // 64.
        int m = (mToolUnit / 8);
        Rect r = new Rect(dx - m,
                dy - m,
                dx + this.width() + m,
                dy + this.height() + m);
        canvas.drawRect(r, p);
    }
}
