/*
 * Shows a 3x3 grid and lets a tap choose one cell, kept as mIndex in row-major order from 0 (top
 * left) to 8 (bottom right). The view keeps its own bitmap, reallocated to the view's size
 * whenever that size changes. It redraws the bitmap after each size change or tap, with the chosen
 * cell tinted.
 */
package org.talvavan.layerpainthd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DialogResizeView extends View {

    public Bitmap mBitmap = null;
    public int mWidth = 100;
    public int mHeight = 100;
    /**
     * Starts at 4, the centre cell.
     */
    public int mIndex = 4;

    public DialogResizeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return FuncTouch(v, event);
            }
        });

    }

    public DialogResizeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialogResizeView(Context context) {
        this(context, null);
    }

    public boolean FuncTouch(View v, MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Cell size uses integer division, so the last pixels of a side that isn't a
                // multiple of 3 fall past column or row 2; they count as column or row 2.
                int w = mWidth / 3;
                int h = mHeight / 3;
                int x = Math.min(2, (int)(event.getX() / w));
                int y = Math.min(2, (int)(event.getY() / h));
                // For example, in a 300x300 view a tap at (250, 120) gives cells of 100, x = 2, y
                // = 1 and index 5.
                mIndex = (y * 3) + x;
                // The clamp keeps the index inside 0..8.
                if (mIndex < 0) mIndex = 0;
                if (mIndex > 8) mIndex = 8;
                updateView();
                break;
        }

        // Returning false leaves the event unconsumed; only ACTION_DOWN changes the selection.
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;

        // The previous bitmap is freed before one matching the new size is created; updateView
        // draws into this bitmap, so it must exist before any redraw.
        if (mBitmap != null) mBitmap.recycle();
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        updateView();
    }

    public void updateView() {
        // 背景
        mBitmap.eraseColor(0xffe0e0e0);

        // 選択位置の長方形描画
        int w = mBitmap.getWidth() / 3;
        int h = mBitmap.getHeight() / 3;

        // Column and row are recovered from the index, reversing the computation in FuncTouch.
        int x = mIndex % 3;
        int y = mIndex / 3;

        Paint ps = new Paint();
        // A translucent blue is drawn over the grey background, in the selected cell only.
        ps.setColor(0x300095ff);
        Rect r = new Rect(x * w, y * h, (x * w) + w, (y * h) + h);
        Canvas c = new Canvas(mBitmap);
        c.drawRect(r, ps);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }
}
