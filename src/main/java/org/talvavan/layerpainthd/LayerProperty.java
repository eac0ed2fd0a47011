/*
 * Holds one layer's display settings (blend mode, alpha, visibility and flags) and a thumbnail
 * bitmap that native code fills by layer index.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;

public class LayerProperty {
	/**
	 * Blend modes are the ints 0 to 6 kept in mBlend.
	 */
	public static final int BLEND_THROUGH = 0;
	public static final int BLEND_NORMAL = 1;
	public static final int BLEND_MUL = 2;
	public static final int BLEND_ADD = 3;
	public static final int BLEND_INVERSE = 4;
	public static final int BLEND_OVERLAY = 5;
	public static final int BLEND_SCREEN = 6;
    public int mBlend = BLEND_NORMAL;
    public int mAlpha = 255;
    public boolean mVisible = true;
    public boolean mDraft = false;
    public boolean mClipping = false;
    public boolean mLock = false;
    public boolean mProtect = false;
    public String mName = "Layer";
    // Thumbnail data
    public Bitmap mThumb = null;
    public void clearThumb(){
        if (mThumb != null) mThumb.recycle();
        mThumb = null;
    }
    /**
     * Recycles the old thumbnail and asks native code for the size of layer index. It then has
     * native code fill a new bitmap of that size.
     */
    public void updateThumb(int index){
        clearThumb();
        int[] size = MainActivity.nGetLayerThumbSize(index);
        mThumb = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        MainActivity.nGetLayerThumb(index, mThumb);
    }
}
