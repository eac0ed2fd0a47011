package org.talvavan.layerpainthd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

/**
 * Static helpers: the app folders, bitmap stretching and drawing, saving and copying files, media
 * scans.
 */
public class AppMisc {

	/**
	 * subPath under the external storage directory, created if missing. No trailing separator;
	 * null when the folder cannot be made.
	 */
	public static String getAppFolder(String subPath) {
		File dir = new File(Environment.getExternalStorageDirectory(), subPath);
		if (!dir.isDirectory() && !dir.mkdirs()) return null;
		return dir.getAbsolutePath();
	}

	/**
	 * The folder MainView saves documents into, ending with a separator.
	 */
	public static String getSaveFolder(Context c) {
		return getAppFolder("LayerPaintHD") + "/";
	}

	public static void highQualityStretch(Context c, int drawableId, Bitmap dst) {
		Bitmap src = BitmapFactory.decodeResource(c.getResources(), drawableId);
		if (src == null) return;
		highQualityStretch(src, dst);
		src.recycle();
	}

	/**
	 * Draws src filtered over the whole of dst. Big reductions go by halves first, so that every
	 * source pixel still counts.
	 */
	public static void highQualityStretch(Bitmap src, Bitmap dst) {
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		Bitmap s = src;
		while (s.getWidth() >= dst.getWidth() * 2 && s.getHeight() >= dst.getHeight() * 2) {
			Bitmap half = Bitmap.createBitmap(s.getWidth() / 2, s.getHeight() / 2, Bitmap.Config.ARGB_8888);
			new Canvas(half).drawBitmap(s, null, new Rect(0, 0, half.getWidth(), half.getHeight()), paint);
			if (s != src) s.recycle();
			s = half;
		}
		new Canvas(dst).drawBitmap(s, null, new Rect(0, 0, dst.getWidth(), dst.getHeight()), paint);
		if (s != src) s.recycle();
	}

	/**
	 * A new bitmap height px tall, its width following src's aspect ratio.
	 */
	public static Bitmap fitHeight(Bitmap src, int height) {
		int w = src.getWidth() * height / src.getHeight();
		if (w < 1) w = 1;
		Bitmap dst = Bitmap.createBitmap(w, height, Bitmap.Config.ARGB_8888);
		highQualityStretch(src, dst);
		return dst;
	}

	public static Rect lineSize(String text, int textSizePx) {
		Paint paint = new Paint();
		paint.setTextSize(textSizePx);
		Rect rect = new Rect();
		paint.getTextBounds(text, 0, text.length(), rect);
		return rect;
	}

	/**
	 * A scroll bar at the right edge of the list: its top and length are the scrolled and shown
	 * parts of the list.
	 */
	public static void drawSpringScroll(SpringScroll s, Bitmap list) {
		if (!s.canScroll()) return;
		int w = list.getWidth();
		int h = list.getHeight();
		int bw = w / 40; if (bw < 3) bw = 3;
		int top = (int)(s.scrollPosRatio() * h);
		int len = (int)(s.scrollAreaRatio() * h);
		Paint paint = new Paint();
		paint.setColor(0x80404040);
		new Canvas(list).drawRect(new Rect(w - bw - 1, top, w - 1, top + len), paint);
	}

	public static void fillChecker(Bitmap dst, int c1, int c2, int cellPx) {
		dst.eraseColor(c1);
		Canvas c = new Canvas(dst);
		Paint paint = new Paint();
		paint.setColor(c2);
		for (int y = 0 ; y * cellPx < dst.getHeight() ; ++y) {
			for (int x = 1 - (y & 1) ; x * cellPx < dst.getWidth() ; x += 2) {
				c.drawRect(x * cellPx, y * cellPx, (x + 1) * cellPx, (y + 1) * cellPx, paint);
			}
		}
	}

	/**
	 * The first pixel whose RGB lies nearest to color.
	 */
	public static Point nearestPos(Bitmap bmp, int color) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
		int best = Integer.MAX_VALUE;
		Point p = new Point(0, 0);
		for (int i = 0 ; i < pixels.length ; ++i) {
			int dr = ((pixels[i] >> 16) & 0xff) - r;
			int dg = ((pixels[i] >> 8) & 0xff) - g;
			int db = (pixels[i] & 0xff) - b;
			int d = dr * dr + dg * dg + db * db;
			if (d < best) {
				best = d;
				p.set(i % w, i / w);
			}
		}
		return p;
	}

	/**
	 * Decodes uri scaled down to fit maxW x maxH, keeping its aspect ratio. The size comes back in
	 * outSize.
	 */
	public static Bitmap openFitBitmap(Context c, Uri uri, int maxW, int maxH, int[] outSize) throws IOException {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		InputStream in = c.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, opt);
		in.close();

		// Whole halvings keep the decode small; the last step scales exactly.
		int sample = 1;
		while (opt.outWidth / (sample * 2) >= maxW || opt.outHeight / (sample * 2) >= maxH) sample *= 2;
		opt = new BitmapFactory.Options();
		opt.inSampleSize = sample;
		in = c.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, opt);
		in.close();
		if (bitmap == null) return null;

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (w > maxW || h > maxH) {
			float z = Math.min((float)maxW / w, (float)maxH / h);
			w = Math.max(1, (int)(w * z));
			h = Math.max(1, (int)(h * z));
			Bitmap fit = Bitmap.createScaledBitmap(bitmap, w, h, true);
			if (fit != bitmap) bitmap.recycle();
			bitmap = fit;
		}
		outSize[0] = w;
		outSize[1] = h;
		return bitmap;
	}

	public static boolean savePng(Context c, String fullPath, Bitmap b) {
		return save(fullPath, b, Bitmap.CompressFormat.PNG, 100);
	}

	public static boolean saveJpeg(Context c, String fullPath, Bitmap b) {
		return save(fullPath, b, Bitmap.CompressFormat.JPEG, 95);
	}

	private static boolean save(String fullPath, Bitmap b, Bitmap.CompressFormat format, int quality) {
		try {
			FileOutputStream out = new FileOutputStream(fullPath);
			boolean ok = b.compress(format, quality, out);
			out.close();
			return ok;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Overwrites dstPath with a copy of srcPath.
	 */
	public static boolean copyFileFast(String srcPath, String dstPath) {
		try {
			FileChannel src = new FileInputStream(srcPath).getChannel();
			FileChannel dst = new FileOutputStream(dstPath).getChannel();
			long size = src.size();
			long pos = 0;
			while (pos < size) pos += src.transferTo(pos, size - pos, dst);
			src.close();
			dst.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies the files of assets/assetDir into destFolder. Files already there are kept, since
	 * user materials share the folder and this runs on every panel rebuild.
	 */
	public static void copyAssets(Context c, String assetDir, String destFolder) {
		if (destFolder == null) return;
		try {
			String[] names = c.getAssets().list(assetDir);
			if (names == null) return;
			byte[] buf = new byte[8192];
			for (String name : names) {
				File f = new File(destFolder, name);
				if (f.exists()) continue;
				InputStream in = c.getAssets().open(assetDir + "/" + name);
				OutputStream out = new FileOutputStream(f);
				int n;
				while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
				out.close();
				in.close();
			}
		} catch (IOException e) {
		}
	}

	public static void mediaScan(Context c, String path) {
		MediaScannerConnection.scanFile(c, new String[] { path }, null, null);
	}

	/**
	 * After a delete there is no path left to name, so the whole save folder is scanned.
	 */
	public static void mediaScan(Context c) {
		mediaScan(c, getSaveFolder(c));
	}
}
