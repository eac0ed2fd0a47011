/*
 * Draws the widgets of the filter panels into a caller's bitmap, measured in tool units. A button
 * is 4 units by 1. A slider row is 7 units wide, with its name in the first 2 units and a bar in
 * the other 5. Each drawing is inset by BM pixels on every side, which matches the touch rects the
 * filter panels build. Every call makes its own Paint and Canvas, so nothing is kept between
 * calls.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class FilterHelper {
	/**
	 * Inset margin in pixels between a widget's cell and its drawn rectangle.
	 */
	public static final int BM = 2;
	public static final int ColorBG = 0xFF404040;
	public static final int ColorButton = 0xFFA0A0A0;
	public static final int ColorButtonHighlight = 0xFFD0D0D0;
	public static final int ColorSlider = 0xFFD0D0D0;
	public static final int ColorSliderText = 0xFFD0D0D0;

	public int mToolUnit = 1;

	public FilterHelper(int fToolUnit) {
		mToolUnit = fToolUnit;
	}

	public void drawButton(Bitmap destView, String str, int ixPos, int iyPos, boolean onDown) {
			Paint paint = new Paint();

			paint.setColor(ColorButton);
			if ( onDown)
				paint.setColor(ColorButtonHighlight);
			paint.setAntiAlias(true);
			int wx = 4 * mToolUnit;
			int wy = 1 * mToolUnit;
			
			Canvas canvas = new Canvas(destView);
			Rect rect = new Rect(ixPos + BM, iyPos + BM, ixPos + wx - BM, iyPos + wy - BM);
			canvas.drawRect(rect, paint);
			
			// ラベルをボタン中央に描く
			int tSize = (int)( 0.6f * mToolUnit );
			rect = AppMisc.lineSize(str, tSize);
			int cx = ixPos + wx / 2 - rect.width() / 2;
			// Baseline for the label: adding tSize moves from the top edge down to the baseline,
			// then the measured text height is centered in the row.
			int cy = iyPos + tSize + wy / 2 - rect.height() / 2;
			paint.setTextSize(tSize);
			paint.setColor(ColorBG);
			canvas.drawText(str, cx, cy, paint);
	}
	
	public void drawSlider(Bitmap destView, String strName, String strValue, float value, int ixPos, int iyPos) {
		int tu = mToolUnit;
			Paint paint = new Paint();
			
			paint.setColor(ColorSlider);
			paint.setAntiAlias( true);

			int ixBar = ixPos + 2*tu;
			int wx = 5*tu;
			int wy = 1*tu;
			Canvas canvas = new Canvas(destView);
			Rect rectBase = new Rect(ixBar + BM, iyPos + BM, ixBar + wx - BM, iyPos + wy - BM);
			canvas.drawRect(rectBase, paint);
			
			// value はパーセント
			wx = (int)(value/100*rectBase.width());
			Rect rectHit = new Rect(rectBase.left, rectBase.top, rectBase.left + wx, rectBase.bottom);
			paint.setColor(0xFFFFFFFF);
			canvas.drawRect(rectHit, paint);
			
			int tSize = (int)( 0.4f * tu );
			paint.setTextSize(tSize);
			paint.setColor(ColorSliderText);
			{	int cx = ixPos + tSize/3;
				int cy = iyPos + tSize + wy/2 - tSize/2;
				canvas.drawText( strName, cx, cy, paint);
			}
			// The value text is drawn in black at the bar's left end, over the light bar.
			paint.setColor(0xFF000000);
			{	int cx = ixBar + tSize/3;
				int cy = iyPos + tSize + wy/2 - tSize/2;
				canvas.drawText( strValue, cx, cy, paint);
			}
			
	}
	 
}
