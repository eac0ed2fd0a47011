package org.talvavan.layerpainthd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Sample stroke of the native brush, shown in the brush dialogs. The dialogs push each change to
 * the native brush before they call updatePreview.
 */
public class BrushPreviewView extends View {

	public Bitmap mBitmap = null;

	public BrushPreviewView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BrushPreviewView(Context context) {
		this(context, null);
	}

	public BrushPreviewView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The dialogs never render on opening, so the first size renders once.
		if (mBitmap != null) mBitmap.recycle();
		mBitmap = null;
		if (w > 0 && h > 0) mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		updatePreview();
	}

	public void updatePreview() {
		if (mBitmap == null) return;
		MainActivity.nGetBrushPreview(mBitmap);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null) {
			// The stroke comes on a clear ground; white behind it, as in UITablet's preview.
			canvas.drawColor(0xffffffff);
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
	}
}
