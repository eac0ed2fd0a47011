/*
 * Holds one brush's settings in public fields and moves them between places: getProperty copies
 * them from another brush, saveProperty and loadProperty keep them in the app's default
 * SharedPreferences under keys built from a category and an index, and setNative pushes them to
 * the drawing code through MainActivity's static setters. getProperty, saveProperty and
 * loadProperty always handle the shared fields (type, name, pressure flags, size, minimum size,
 * opacity, soft edge, Iri-Nuki). Each type's option group is handled only when mType matches that
 * type, so the type must be right before those calls. largeBrush, sizeInClient and historicalBrush
 * scale mR by the current view zoom to judge the brush's size on screen.
 */
package org.talvavan.layerpainthd;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

//-----------------------------------------------------------------------
// このファイルでほとんどの筆設定が行われる。
// setDefault()で筆の初期設定、
// saveProperty(),loadProperty()で、筆のセーブ・ロード
// setNative()で、Nativeコードへ設定を設定する。
//-----------------------------------------------------------------------
public class BrushProperty {
	/**
	 * One of the type constants below; it decides which option group getProperty, setDefault,
	 * saveProperty, loadProperty and setNative touch.
	 */
	public  int     mType = PEN;              // Brush type
	public  String  mName = "Noname";         // Brush name
	public  boolean mPressWidth = true;       // Pressure changes width
	public  boolean mPressTrans = true ;      // Pressure changes Transparency
	/**
	 * Size in canvas units; sizeInClient and largeBrush multiply it by the view zoom.
	 */
	public  float   mR = 5.0f;                // Size
	/**
	 * Field default is 0.0, but loadProperty falls back to 0.5 when the key is missing.
	 */
	public  float   mMinR = 0.0f;             // Width pressure sensitivity
	public  float   mOpaque = 1.0f;           // Opaque
	public  boolean mSoftEdge = true;         // Soft edge
	public  boolean mIriNuki = false;         // Pen Iri-Nuki
	/**
	 * Never saved or loaded; only mBitmapName is stored, so after loadProperty this still holds
	 * whatever bitmap was set before.
	 */
	public  Bitmap  mBitmap = null;           // Bitmap for Scatter
	public  String  mBitmapName = null;       // Name of Bitmap for Scatter
	/**
	 * WC option group, sent by setNative as native options 0 and 1.
	 */
	public  int     mOptionWcMix = 70;        // WC Mix
	public  int     mOptionWcLoad = 30;       // WC Load
	/**
	 * BITMAP option group; the digit in each name is the option index setNative passes, and it is
	 * saved under keys bmp0 to bmp5.
	 */
	public  int     mOptionBmp0_Interval= 50; // Interval
	public  int     mOptionBmp1_Rotate  = 0;  // Rotate
	public  int     mOptionBmp2_Random  = 1;  // Random
	public  int     mOptionBmp3_Apply   = 1;  // Apply press
	public  int     mOptionBmp4_CJ      = 30; // Change Jittering
	public  int     mOptionBmp5_HJ      = 0;  // Hue Jittering
	/**
	 * SCATTER option group, indices 0 to 6, saved under keys scat0 to scat6.
	 */
	public  int     mOptionScat0_Strong = 10; //Strength
	public  int     mOptionScat1_Size   = 30; //Size
	public  int     mOptionScat2_Random = 40; //Random
	public  int     mOptionScat3_Rotate = 1;  //Rotate
	public  int     mOptionScat4_Apply  = 1;  //Apply press
	public  int     mOptionScat5_CJ     = 30; //Change Jittering
	public  int     mOptionScat6_HJ     = 0;  //Hue Jittering
	/**
	 * SCATTER_WC option group, indices 0 to 5, saved under keys scatwc0 to scatwc5.
	 */
	public  int     mOptionScatWc0_Strong = 20; //Strength
	public  int     mOptionScatWc1_Size   = 70; //Size
	public  int     mOptionScatWc2_Random = 20; //Random
	public  int     mOptionScatWc3_Rotate = 1;  //Rotate
	public  int     mOptionScatWc4_Mix    = 70; //Mix
	public  int     mOptionScatWc5_Load   = 30; //Load

	/**
	 * These values are stored as ints under the "type" key and passed to nSetBrushMode, so
	 * renumbering them changes the meaning of saved brushes.
	 */
	static public final int PEN     = 0;
	static public final int WC      = 1;
	static public final int AIR     = 2;
	static public final int BITMAP  = 3;
	static public final int SCATTER = 4;
	static public final int ERASER  = 5;
	static public final int SCATTER_WC = 6;
	static public final int FINGER  = 7;

	/**
	 * Sets the same type and name the field initializers already give; every other field keeps its
	 * initializer value.
	 */
	public BrushProperty() {
		mType = PEN;
		mName = "Noname";
	}

	/**
	 * Only the shared fields are set; mIriNuki, the bitmap and all option groups keep their
	 * initializer values.
	 */
	public BrushProperty(int type, boolean pressWidth, boolean pressTrans, boolean softEdge, float r, float minR,
			float opaque, String name) {
		mType = type;
		mName = name;
		mPressWidth = pressWidth;
		mPressTrans = pressTrans;
		mSoftEdge = softEdge;
		mR = r;
		mMinR = minR;
		mOpaque = opaque;
	}

	// Is size (zoom at least 1) larger than 150 ?
	public boolean largeBrush() {
		// Zoom is clamped up to 1 so zooming out never makes a brush count as small: mR 200 at
		// zoom 0.5 gives 200, which is large, and mR 100 at zoom 2 gives 200, also large, while mR
		// 100 at zoom 0.5 gives 100, which is not.
		float zoom = MainActivity.nViewZoom();
		if (zoom < 1.0f) {
			zoom = 1.0f;
		}
		if (mR * zoom > 150) {
			return true;
		}else{
			return false;
		}
	}

	// Size in Client Coordination
	public float sizeInClient() {
		// Unlike largeBrush there is no clamp here, so mR 40 at zoom 0.5 gives 20.
		float zoom = MainActivity.nViewZoom();
		return mR * zoom;
	}

	// Is draw History
	public boolean historicalBrush() {
		// True only for a PEN or ERASER that largeBrush does not call large; for example a PEN
		// with mR 100 at zoom 2 reaches 200 and gives false.
		boolean ret = false;
		if (! largeBrush()) {
			if (mType == PEN) {
				ret = true;
			} else if (mType == ERASER) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Returns an opaque ARGB color for each type; PEN and any value outside the constants share
	 * the dark gray fallback.
	 */
	public int viewColor() {
		int vCol;
		if (mType == WC     ) {
			vCol = 0xFF83E6FF;
		}else if (mType == AIR    ) {
			vCol = 0xFFD0D0D0;
		}else if (mType == BITMAP ) {
			vCol = 0xFFEEE323;
		}else if (mType == SCATTER) {
			vCol = 0xFF3A59F8;
		}else if (mType == ERASER ) {
			vCol = 0xFFFFFFFF;
		}else if (mType == SCATTER_WC) {
			vCol = 0xFFBE22FF;
		}else if (mType == FINGER ) {
			vCol = 0xFFFFE4CF;
		}else{
			vCol = 0xFF303030;
		}
		return vCol;
	}

	/**
	 * Replaces the bitmap only; mBitmapName and the option groups keep their old values.
	 */
	public void setType(int type, Bitmap bmp) {
		mType = type;
		mBitmap = bmp;
	}

	/**
	 * Copies from prop into this object; the option group copied is chosen by prop's type, which
	 * has just been assigned to mType, and PEN, AIR, ERASER and FINGER copy no options. The bitmap
	 * is copied by reference.
	 */
	public void getProperty(BrushProperty prop) {
		mType = prop.mType;
		mName = prop.mName;
		mPressWidth = prop.mPressWidth;
		mPressTrans = prop.mPressTrans;
		mR = prop.mR;
		mMinR = prop.mMinR;
		mOpaque   = prop.mOpaque;
		mSoftEdge = prop.mSoftEdge;
		mIriNuki  = prop.mIriNuki;
		if (mType == WC) {
			mOptionWcMix  = prop.mOptionWcMix;
			mOptionWcLoad = prop.mOptionWcLoad;
		}
		if (mType == BITMAP) {
			mBitmap = prop.mBitmap;
			mBitmapName = prop.mBitmapName;
			mOptionBmp0_Interval= prop.mOptionBmp0_Interval;
			mOptionBmp1_Rotate  = prop.mOptionBmp1_Rotate;
			mOptionBmp2_Random  = prop.mOptionBmp2_Random;
			mOptionBmp3_Apply   = prop.mOptionBmp3_Apply;
			mOptionBmp4_CJ      = prop.mOptionBmp4_CJ;
			mOptionBmp5_HJ      = prop.mOptionBmp5_HJ;
		}
		if (mType == SCATTER) {
			mBitmap = prop.mBitmap;
			mBitmapName         = prop.mBitmapName;
			mOptionScat0_Strong = prop.mOptionScat0_Strong;
			mOptionScat1_Size   = prop.mOptionScat1_Size;
			mOptionScat2_Random = prop.mOptionScat2_Random;
			mOptionScat3_Rotate = prop.mOptionScat3_Rotate;
			mOptionScat4_Apply  = prop.mOptionScat4_Apply;
			mOptionScat5_CJ     = prop.mOptionScat5_CJ;
			mOptionScat6_HJ     = prop.mOptionScat6_HJ;
		}
		if (mType == SCATTER_WC) {
			mBitmap = prop.mBitmap;
			mBitmapName         = prop.mBitmapName;
			mOptionScatWc0_Strong = prop.mOptionScatWc0_Strong;
			mOptionScatWc1_Size   = prop.mOptionScatWc1_Size;
			mOptionScatWc2_Random = prop.mOptionScatWc2_Random;
			mOptionScatWc3_Rotate = prop.mOptionScatWc3_Rotate;
			mOptionScatWc4_Mix    = prop.mOptionScatWc4_Mix;
			mOptionScatWc5_Load   = prop.mOptionScatWc5_Load;
		}
	}

	/**
	 * Leaves mType and mName untouched and resets opacity, soft edge and Iri-Nuki for every type
	 * first; only AIR then lowers opacity to 0.25. For a type outside the constants only those
	 * three fields change.
	 */
	public void setDefault() {
		mOpaque = 1.0f;
		mSoftEdge = false;
		mIriNuki  = false;

		if (mType == PEN) {
			mPressWidth = true;
			mPressTrans = false;
			mR = 5.0f;
			mMinR = 0.0f;
		}

		if (mType == WC) {
			mPressWidth = true;
			mPressTrans = true;
			mR = 50.0f;
			mMinR = 0.5f;
			mOptionWcMix  = 70;
			mOptionWcLoad = 30;
		}

		if (mType == AIR) {
			mPressWidth = true;
			mPressTrans = true;
			mR = 50.0f;
			mMinR = 0.6f;
			mOpaque = 0.25f;
		}

		if (mType == FINGER) {
			mPressWidth = true;
			mPressTrans = false;
			mR = 50.0f;
			mMinR = 0.0f;
		}

		if (mType == BITMAP) {
			mPressWidth = true;
			mPressTrans = false;
			mR = 40.0f;
			mMinR = 0.6f;
			mOptionBmp0_Interval= 50;
			mOptionBmp1_Rotate  = 0;
			mOptionBmp2_Random  = 1;
			mOptionBmp3_Apply   = 1;
			mOptionBmp4_CJ      = 30;
			mOptionBmp5_HJ      = 0;
		}

		if (mType == SCATTER) {
			mPressWidth = true;
			mPressTrans = true;
			mR = 60.0f;
			mMinR = 0.6f;
			mOptionScat0_Strong = 10;
			mOptionScat1_Size   = 30;
			mOptionScat2_Random = 40;
			mOptionScat3_Rotate = 1;
			mOptionScat4_Apply  = 1;
			mOptionScat5_CJ     = 30;
			mOptionScat6_HJ     = 0;
		}

		if (mType == SCATTER_WC) {
			mPressWidth = true;
			mPressTrans = true;
			mR = 60.0f;
			mMinR = 0.6f;
			mOptionScatWc0_Strong = 20;
			mOptionScatWc1_Size   = 70;
			mOptionScatWc2_Random = 20;
			mOptionScatWc3_Rotate = 1;
			mOptionScatWc4_Mix    = 70;
			mOptionScatWc5_Load   = 30;
		}

		if (mType == ERASER) {
			mPressWidth = true;
			mPressTrans = false;
			mR = 5.0f;
			mMinR = 0.0f;
		}
	}

	/**
	 * Keys are the category, then the index, then the field name, for example category "b" and
	 * index 3 give "b3type". There is no separator, so "b" with 12 and "b1" with 2 share the same
	 * prefix.
	 */
	public void saveProperty(Context context, String category, int i) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = settings.edit();
		String s = category + String.valueOf(i);
		editor.putInt(    s + "type"     , mType);
		editor.putString( s + "name"     , mName);
		editor.putBoolean(s + "pressWidth" , mPressWidth);
		editor.putBoolean(s + "pressTrans" , mPressTrans);
		editor.putFloat(  s + "r"        , mR);
		editor.putFloat(  s + "minR"     , mMinR);
		editor.putFloat(  s + "opaque"   , mOpaque);
		editor.putBoolean(s + "softEdge" , mSoftEdge);
		editor.putBoolean(s + "iriNuki"  , mIriNuki);
		if (mType == WC) {
			editor.putInt(s + "wcMix" , mOptionWcMix);
			editor.putInt(s + "wcLoad", mOptionWcLoad);
		}
		if (mType == BITMAP) {
			// A null name writes nothing, so any value stored earlier under this key stays in
			// place.
			if (mBitmapName != null) {
				editor.putString( s + "bitmapName", mBitmapName);
			}
			editor.putInt(s + "bmp0", mOptionBmp0_Interval);
			editor.putInt(s + "bmp1", mOptionBmp1_Rotate);
			editor.putInt(s + "bmp2", mOptionBmp2_Random);
			editor.putInt(s + "bmp3", mOptionBmp3_Apply);
			editor.putInt(s + "bmp4", mOptionBmp4_CJ);
			editor.putInt(s + "bmp5", mOptionBmp5_HJ);
		}
		if (mType == SCATTER) {
			if (mBitmapName != null) {
				editor.putString( s + "bitmapName", mBitmapName);
			}
			editor.putInt(s + "scat0", mOptionScat0_Strong);
			editor.putInt(s + "scat1", mOptionScat1_Size);
			editor.putInt(s + "scat2", mOptionScat2_Random);
			editor.putInt(s + "scat3", mOptionScat3_Rotate);
			editor.putInt(s + "scat4", mOptionScat4_Apply);
			editor.putInt(s + "scat5", mOptionScat5_CJ);
			editor.putInt(s + "scat6", mOptionScat6_HJ);
		}
		if (mType == SCATTER_WC) {
			if (mBitmapName != null) {
				editor.putString( s + "bitmapName", mBitmapName);
			}
			editor.putInt(s + "scatwc0", mOptionScatWc0_Strong);
			editor.putInt(s + "scatwc1", mOptionScatWc1_Size);
			editor.putInt(s + "scatwc2", mOptionScatWc2_Random);
			editor.putInt(s + "scatwc3", mOptionScatWc3_Rotate);
			editor.putInt(s + "scatwc4", mOptionScatWc4_Mix);
			editor.putInt(s + "scatwc5", mOptionScatWc5_Load);
		}
		// commit writes synchronously and returns whether it succeeded; the result is ignored
		// here.
		editor.commit();
	}

	/**
	 * Fallbacks for missing keys differ from setDefault and the field initializers: pressTrans
	 * false, minR 0.5, WC mix and load 50, and 50 for every bitmap and scatter option. mBitmap is
	 * not restored here; only its name is read.
	 */
	public void loadProperty(Context context, String category, int i) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		String s = category + String.valueOf(i);
		// The type is read first because it decides which option group is read below.
		mType       = settings.getInt(    s + "type"       , PEN);
		mName       = settings.getString( s + "name"       , "Noname");
		mPressWidth = settings.getBoolean(s + "pressWidth" , true);
		mPressTrans = settings.getBoolean(s + "pressTrans" , false);
		mR        = settings.getFloat(s + "r"     , 5.0f);
		mMinR     = settings.getFloat(s + "minR"  , 0.5f);
		mOpaque   = settings.getFloat(s + "opaque", 1.0f);
		mSoftEdge = settings.getBoolean(s + "softEdge" , false);
		mIriNuki  = settings.getBoolean(s + "iriNuki"  , false);
		if (mType == WC) {
			mOptionWcMix  = settings.getInt(s + "wcMix" , 50);
			mOptionWcLoad = settings.getInt(s + "wcLoad", 50);
		}
		if (mType == BITMAP) {
			// Null when no name was stored for this brush.
			mBitmapName       = settings.getString( s + "bitmapName", null);
			mOptionBmp0_Interval= settings.getInt(s + "bmp0", 50);
			mOptionBmp1_Rotate  = settings.getInt(s + "bmp1", 50);
			mOptionBmp2_Random  = settings.getInt(s + "bmp2", 50);
			mOptionBmp3_Apply   = settings.getInt(s + "bmp3", 50);
			mOptionBmp4_CJ      = settings.getInt(s + "bmp4", 50);
			mOptionBmp5_HJ      = settings.getInt(s + "bmp5", 50);
		}
		if (mType == SCATTER) {
			mBitmapName       = settings.getString( s + "bitmapName", null);
			mOptionScat0_Strong = settings.getInt(s + "scat0", 50);
			mOptionScat1_Size   = settings.getInt(s + "scat1", 50);
			mOptionScat2_Random = settings.getInt(s + "scat2", 50);
			mOptionScat3_Rotate = settings.getInt(s + "scat3", 50);
			mOptionScat4_Apply  = settings.getInt(s + "scat4", 50);
			mOptionScat5_CJ     = settings.getInt(s + "scat5", 50);
			mOptionScat6_HJ     = settings.getInt(s + "scat6", 50);
		}
		if (mType == SCATTER_WC) {
			mBitmapName       = settings.getString( s + "bitmapName", null);
			mOptionScatWc0_Strong = settings.getInt(s + "scatwc0", 50);
			mOptionScatWc1_Size   = settings.getInt(s + "scatwc1", 50);
			mOptionScatWc2_Random = settings.getInt(s + "scatwc2", 50);
			mOptionScatWc3_Rotate = settings.getInt(s + "scatwc3", 50);
			mOptionScatWc4_Mix    = settings.getInt(s + "scatwc4", 50);
			mOptionScatWc5_Load   = settings.getInt(s + "scatwc5", 50);
		}
	}

	public void setNative() {
		MainActivity.nSetBrushMode(     mType);
		MainActivity.nSetBrushPressWidth(mPressWidth);
		MainActivity.nSetBrushPressTrans(mPressTrans);
		MainActivity.nSetBrushSize(      mR);
		MainActivity.nSetBrushMinR(      mMinR);
		MainActivity.nSetBrushOpaque(    mOpaque);
		MainActivity.nSetBrushSoftEdge(  mSoftEdge);
		// Iri-Nuki is sent as false for every type first, and the real flag follows only for PEN.
		MainActivity.nSetBrushIriNuki(false);
		if (mType == PEN) {
			MainActivity.nSetBrushIriNuki(mIriNuki);
		}
		if (mType == WC     ) {
			// Option indices are positional: WC sends 0 and 1, BITMAP 0 to 5, SCATTER 0 to 6,
			// SCATTER_WC 0 to 5, and PEN, AIR, ERASER and FINGER send none.
			MainActivity.nSetBrushOption(0, mOptionWcMix );
			MainActivity.nSetBrushOption(1, mOptionWcLoad);
		}
		if (mType == BITMAP ) {
			// With a null bitmap nSetBrushBitmap is not called at all, though the options are
			// still sent.
			if (mBitmap != null) {
				MainActivity.nSetBrushBitmap(mBitmap);
			}
			MainActivity.nSetBrushOption(0, mOptionBmp0_Interval);
			MainActivity.nSetBrushOption(1, mOptionBmp1_Rotate);
			MainActivity.nSetBrushOption(2, mOptionBmp2_Random);
			MainActivity.nSetBrushOption(3, mOptionBmp3_Apply);
			MainActivity.nSetBrushOption(4, mOptionBmp4_CJ);
			MainActivity.nSetBrushOption(5, mOptionBmp5_HJ);
		}
		if (mType == SCATTER) {
			if (mBitmap != null) {
				MainActivity.nSetBrushBitmap(mBitmap);
			}
			MainActivity.nSetBrushOption(0, mOptionScat0_Strong);
			MainActivity.nSetBrushOption(1, mOptionScat1_Size);
			MainActivity.nSetBrushOption(2, mOptionScat2_Random);
			MainActivity.nSetBrushOption(3, mOptionScat3_Rotate);
			MainActivity.nSetBrushOption(4, mOptionScat4_Apply);
			MainActivity.nSetBrushOption(5, mOptionScat5_CJ);
			MainActivity.nSetBrushOption(6, mOptionScat6_HJ);
		}
		if (mType == SCATTER_WC) {
			if (mBitmap != null) {
				MainActivity.nSetBrushBitmap(mBitmap);
			}
			MainActivity.nSetBrushOption(0, mOptionScatWc0_Strong);
			MainActivity.nSetBrushOption(1, mOptionScatWc1_Size);
			MainActivity.nSetBrushOption(2, mOptionScatWc2_Random);
			MainActivity.nSetBrushOption(3, mOptionScatWc3_Rotate);
			MainActivity.nSetBrushOption(4, mOptionScatWc4_Mix);
			MainActivity.nSetBrushOption(5, mOptionScatWc5_Load);
		}
	}
}
