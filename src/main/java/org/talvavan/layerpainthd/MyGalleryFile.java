/*
 * One gallery entry: path, name, modification time, image size and cached thumbnail.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;

public class MyGalleryFile{
	public String mFullpath; // Full-path
	public String mFilename; // Filename with extension
	public long mTime; // Time
	public int mWidth = 1;
	public int mHeight = 1;
	public Bitmap mThumb = null;
}
