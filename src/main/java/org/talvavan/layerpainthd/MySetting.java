/*
 * Loads the app's settings from the default SharedPreferences into public fields on construction,
 * and saveState writes every field back. Other code reads and changes the fields directly; nothing
 * persists until saveState runs, and calling openState again reloads, discarding unsaved changes.
 * On a first run, detected by the pressure key being absent, openState applies presets for a few
 * tablet models matched by substrings of Build.MODEL and shows the matched name in a toast.
 */
package org.talvavan.layerpainthd;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class MySetting {
	
 	/**
 	 * These initializers are overwritten by openState in the constructor, so the defaults that
 	 * take effect are the ones passed to the getters there; mNewWidth and mNewHeight start at 512
 	 * here but read back as 1024 when unset.
 	 */
 	public boolean mUsePressure = false;
 	public boolean mCheckerBG = false; 
 	public boolean mMultiThread = false; 
 	public boolean mInterpolate = true; 
 	public boolean mBrushSize = true;
 	public boolean mDebugView = false; 
 	public boolean mIgnoreFinger = false; 
 	public boolean mIgnoreUI = false; 
 	public boolean mVolumeUndo = false;
 	public boolean mHalfResolution = false;
 	public boolean mToolbarRight = false;
 	public boolean mToolbarAlwaysLR = false;
 	public boolean mNavi = false;
 	public boolean mPixelGrid = false;
 	public boolean mBrushOpaque = false;
 	public boolean mLayerFolder = false;
 	public boolean mLayerWide = false;
 	public boolean mHideTitlebar = false;
 	public boolean mHideBrushQuick = false;
 	public boolean mHistorical = true;
 	public boolean mViewAA = true;
 	public boolean mFirst = true;
 	public int mFloatX = 0, mFloatY = 0;
 	public int mUndoX = 0, mUndoY = 0;
	public String mPassname = null;
 	public int mNewWidth = 512;
 	public int mNewHeight = 512;
 	/**
 	 * Kept as a string; loads as "100" when unset and is set to "75" or "85" by the model presets.
 	 */
 	public String mUIScale = null;
 	public String mEditname = null;
 	public boolean mBadInit = false;
 	public boolean mForceNew = false;
 	public float mPressGamma = 1.0f;
 	public int mBrushCorrection = 0;
 	
 	public boolean isDeviceSHIELD() {
 		return( mIsDeviceSHIELD );
 	}
 	/**
 	 * Recomputed from Build.MODEL on every openState and never saved.
 	 */
 	private boolean mIsDeviceSHIELD = false;
 	
	/**
	 * Keys for the settings fields; the uppercase group below holds other saved state, and both
	 * groups share the default preferences file.
	 */
	public static final String	KEY_PRESSURE	= "pref_pressure";
	public static final String 	KEY_CHECKERBG  = "pref_checker";
	public static final String 	KEY_MULTITHREAD = "pref_mt";
	public static final String KEY_INTERPOLATE = "pref_interpolate";
	public static final String KEY_BRUSHSIZE = "pref_bs";
	public static final String KEY_DEBUGVIEW = "pref_debug";
	public static final String KEY_IGNORE_FINGER = "pref_ignore";
	public static final String KEY_IGNORE_UI = "pref_ignore_ui";
	public static final String KEY_UISCALE = "pref_uiscale";
	public static final String KEY_VOLUME = "pref_volume";
	public static final String KEY_HALF = "pref_half";
	public static final String KEY_TOOLBAR = "pref_toolbar";
	public static final String KEY_ALWAYS_LR = "pref_always_lr";
	public static final String KEY_NAVI = "pref_navi";
	public static final String KEY_PIXELGRID = "pref_pixel_grid";
	public static final String KEY_BRUSH_OPAQUE = "pref_brush_opaque";
	public static final String KEY_LAYER_FOLDER = "pref_layer_folder";
	public static final String KEY_LAYER_WIDE = "pref_layer_wide";
	public static final String KEY_HIDE_TITLEBAR = "pref_hide_titlebar";
	public static final String KEY_HIDE_BRUSH_QUICK = "pref_hide_brush_quick";
	
	
	public static final String KEY_FIRST = "FIRST";
	public static final String KEY_FLOATX = "FLOATX";
	public static final String KEY_FLOATY = "FLOATY";
	public static final String KEY_UNDOX = "UNDOX";
	public static final String KEY_UNDOY = "UNDOY";
	public static final String KEY_PASSNAME = "PASSNAME";
	public static final String KEY_NEWWIDTH = "NEWWIDTH";
	public static final String KEY_NEWHEIGHT = "NEWHEIGHT";
	public static final String KEY_EDITNAME = "EDITNAME";
	public static final String KEY_BADINIT = "BADINIT";
	public static final String KEY_PRESSGAMMA = "PRESSGAMMA";
	public static final String KEY_BRUSH_CORRECTION = "BRUSHCORRECTION";
	public static final String KEY_FORCENEW = "FORCENEW";
	
	private Context mContext;
	
	/**
	 * Loading happens here, so the fields hold stored values as soon as the object exists.
	 */
	public MySetting(Context	context)	{
		mContext	= context;
		openState();
	}

	public void openState() {
		SharedPreferences	settings =
			PreferenceManager.getDefaultSharedPreferences(mContext);
		
		boolean	firstTime;
		// saveState always writes this key, so once settings have been saved the presets below
		// stop running; until then they are reapplied and the toast shown on every openState.
		if	(!settings.contains(KEY_PRESSURE))	{
			firstTime	= true;
		}	else	{
			firstTime	= false;
		}
		// Each getter falls back to its default when its key is absent, which is what every field
		// gets on a first run before the presets.
		mUsePressure	= settings.getBoolean(KEY_PRESSURE, false);
		mCheckerBG	= settings.getBoolean(KEY_CHECKERBG, false);
		mMultiThread	= settings.getBoolean(KEY_MULTITHREAD, false);
		mInterpolate = settings.getBoolean(KEY_INTERPOLATE, true);
		mBrushSize = settings.getBoolean(KEY_BRUSHSIZE, true);
		mDebugView = settings.getBoolean(KEY_DEBUGVIEW, false);
		mIgnoreFinger = settings.getBoolean(KEY_IGNORE_FINGER, false);
		mIgnoreUI = settings.getBoolean(KEY_IGNORE_UI, false);
		mUIScale = settings.getString(KEY_UISCALE, "100");
		mVolumeUndo = settings.getBoolean(KEY_VOLUME, false);
		mHalfResolution = settings.getBoolean(KEY_HALF, false);
		mToolbarRight = settings.getBoolean(KEY_TOOLBAR, false);
		mToolbarAlwaysLR = settings.getBoolean(KEY_ALWAYS_LR, false);
		mNavi = settings.getBoolean(KEY_NAVI, false);
		mPixelGrid = settings.getBoolean(KEY_PIXELGRID, false);
		mBrushOpaque = settings.getBoolean(KEY_BRUSH_OPAQUE, false);
		mLayerFolder = settings.getBoolean(KEY_LAYER_FOLDER, false);
		mLayerWide = settings.getBoolean(KEY_LAYER_WIDE, false);
		mHideTitlebar = settings.getBoolean(KEY_HIDE_TITLEBAR, false);
		mHideBrushQuick = settings.getBoolean(KEY_HIDE_BRUSH_QUICK, false);
		mFirst= settings.getBoolean(KEY_FIRST, true);
		mFloatX = settings.getInt(KEY_FLOATX, 0);
		mFloatY = settings.getInt(KEY_FLOATY, 0);
		mUndoX = settings.getInt(KEY_UNDOX, 0);
		mUndoY = settings.getInt(KEY_UNDOY, 0);
		mPassname = settings.getString(KEY_PASSNAME, null);
		mNewWidth = settings.getInt(KEY_NEWWIDTH, 1024);
		mNewHeight = settings.getInt(KEY_NEWHEIGHT, 1024);
		mEditname = settings.getString(KEY_EDITNAME, null);
		mBadInit = settings.getBoolean(KEY_BADINIT, false);
		mForceNew = settings.getBoolean(KEY_FORCENEW, false);
		mPressGamma = settings.getFloat(KEY_PRESSGAMMA, 1.0f);
		// A stored 0 or negative gamma loads as 0.01.
		if( mPressGamma < 0.01f ) mPressGamma = 0.01f;
		mBrushCorrection = settings.getInt(KEY_BRUSH_CORRECTION, 0);

		String model = Build.MODEL;
		
		// Presets change only the in-memory fields and persist only once saveState is called.
		if (	firstTime &&
				model != null ) {
			String devname = null;
			// The model checks are independent, so a model matching several gets each block in
			// turn, later ones overriding earlier values and the name shown.
			if( model.indexOf("Cintiq") >= 0 && model.indexOf("Hybrid") >= 0 ) {
				mUsePressure = true;
				mBrushOpaque = true;
				mMultiThread = true;
				mNavi = true;
				devname = "Cintiq Companion Hybrid";
			}
			if( model.indexOf("SHIELD") >= 0 && model.indexOf("Tablet") >= 0 ) {
				mUsePressure = true;
				mBrushOpaque = true;
				mMultiThread = true;
				// The only preset that sets a brush correction, 3 instead of the loaded value.
				mUIScale = "75";
				mBrushCorrection = 3;
				devname = "NVIDIA SHIELD Tablet";
			}
			if( model.indexOf("Nexus 7") >= 0 ) {
				mUsePressure = true;
				mBrushOpaque = true;
				mMultiThread = true;
				mUIScale = "85";
				devname = "Nexus 7 Series";
			}
			// Any of these three substrings turns on pressure alone, leaving the other settings as
			// loaded.
			boolean found = false;
			if( model.indexOf("GT-N") >= 0 ) found = true;
			if( model.indexOf("SM-N") >= 0 ) found = true;
			if( model.indexOf("SM-P") >= 0 ) found = true;
			if( found ) {
				mUsePressure = true;
				devname = "GALAXY Note Series";
			}
			if( devname != null ) {
				// The cast requires the context to be an Activity whenever a model matched.
				Toast.makeText((Activity)mContext, devname,
		    Toast.LENGTH_LONG).show();
			}
		}
		
		// Same test as the SHIELD preset but without firstTime, so the flag is set on every load.
		if( model != null &&
			model.indexOf("SHIELD") >= 0 && 
			model.indexOf("Tablet") >= 0 ) {
			mIsDeviceSHIELD = true;
		}
		
	}
	/**
	 * Writes every field under its key, including mFirst, mBadInit and the others the rest of the
	 * app changes.
	 */
	public	void	saveState()	{
		SharedPreferences	settings	=
				PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor	editor	=	settings.edit();
		editor.putBoolean(KEY_PRESSURE,	mUsePressure);
		editor.putBoolean(KEY_CHECKERBG,	mCheckerBG);
		editor.putBoolean(KEY_MULTITHREAD,	mMultiThread);
		editor.putBoolean(KEY_INTERPOLATE,	mInterpolate);
		editor.putBoolean(KEY_BRUSHSIZE,	mBrushSize);
		editor.putBoolean(KEY_DEBUGVIEW,	mDebugView);
		editor.putBoolean(KEY_IGNORE_FINGER,	mIgnoreFinger);
		editor.putBoolean(KEY_IGNORE_UI,	mIgnoreUI);
		editor.putString(KEY_UISCALE,	mUIScale);
		editor.putBoolean(KEY_VOLUME,	mVolumeUndo);
		editor.putBoolean(KEY_HALF,	mHalfResolution);
		editor.putBoolean(KEY_TOOLBAR,	mToolbarRight);
		editor.putBoolean(KEY_ALWAYS_LR,	mToolbarAlwaysLR);
		editor.putBoolean(KEY_NAVI,	mNavi);
		editor.putBoolean(KEY_PIXELGRID,	mPixelGrid);
		editor.putBoolean(KEY_BRUSH_OPAQUE,	mBrushOpaque);
		editor.putBoolean(KEY_LAYER_FOLDER,	mLayerFolder);
		editor.putBoolean(KEY_LAYER_WIDE,	mLayerWide);
		editor.putBoolean(KEY_HIDE_TITLEBAR, mHideTitlebar);
		editor.putBoolean(KEY_HIDE_BRUSH_QUICK, mHideBrushQuick);
		editor.putBoolean(KEY_FIRST, mFirst);
		editor.putInt(KEY_FLOATX, mFloatX);
		editor.putInt(KEY_FLOATY, mFloatY);
		editor.putInt(KEY_UNDOX, mUndoX);
		editor.putInt(KEY_UNDOY, mUndoY);
		// Passing a null string removes the key, so the next openState reads back the null
		// default.
		editor.putString(KEY_PASSNAME, mPassname);
		editor.putInt(KEY_NEWWIDTH, mNewWidth);
		editor.putInt(KEY_NEWHEIGHT, mNewHeight);
		editor.putString(KEY_EDITNAME, mEditname);
		editor.putBoolean(KEY_BADINIT, mBadInit);
		editor.putBoolean(KEY_FORCENEW, mForceNew);
		editor.putFloat(KEY_PRESSGAMMA, mPressGamma);
		editor.putInt(KEY_BRUSH_CORRECTION, mBrushCorrection);
		// commit writes synchronously on the calling thread before returning, unlike apply.
		editor.commit();

	}
}
