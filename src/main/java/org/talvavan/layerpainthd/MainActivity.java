/*
 * Runs the painting screen: it builds the settings object and the drawing view, turns menu, key
 * and gallery-result events into dialogs or calls to the static native library, and keeps state
 * across launches. onCreate restores toolbar positions, then opens either a shared image or the
 * temporary MDP left by an earlier run. onResume rereads the settings, compares them with the
 * values captured just before, and resizes only the UI parts whose settings changed. onStop writes
 * the temporary MDP when the Java flag or the native side reports a change. Most edit actions make
 * one native call and then call afterEditCanvas to repaint and refresh the panels.
 */
package org.talvavan.layerpainthd;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.umeng.analytics.API;
import com.umeng.analytics.evc.zdhn.Dqwb;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

// LayerPaint HD メインクラス（外部インターフェイス）
public class MainActivity extends Activity {

	/**
	 * Built in onCreate, reread from storage by openState in onResume, and written back by
	 * saveState whenever a one-shot flag or a position is consumed or recorded.
	 */
	public MySetting mSetting;
	public MainView mView;

	/**
	 * Null means the canvas has no MDP name yet. menuSave then makes one from the millisecond
	 * clock, openBitmap clears it, onResume takes it from mPassname, and saveFileSettings stores
	 * it as mEditname for the next onCreate.
	 */
	public String mFilename = null; // 保存ファイル名
	/**
	 * Java-side dirty flag, ORed with nChanged() in onStop and reset after the temporary file is
	 * written. openBitmap sets it, so a freshly opened picture is saved even before any stroke.
	 */
	private boolean mChanged = false;

	// ファイル名・フォルダ名・メモリ関連
	public static final String DIALOG_STRING = "dialog";
	/**
	 * Joins the view's temp folder string straight to TMP_NAME with no separator added. onCreate
	 * reads this path and onStop writes it through saveTmpMdp.
	 */
	public String tmpFullPath() { return mView.getTmpFolder() + TMP_NAME; }
	public void setChanged() {mChanged = true;}

	// リクエストコード
	public static final int REQUEST_GALLERY_OPEN           = 100;
	/**
	 * Request codes are handed to startActivityForResult by openGallery and matched in
	 * onActivityResult. 100 and 101 are decoded at full size, and 102 to 104 are fitted inside
	 * MAX_BRUSH_WIDTH x MAX_BRUSH_HEIGHT and turned into brush materials.
	 */
	public static final int REQUEST_GALLERY_IMPORT         = 101;
	public static final int REQUEST_GALLERY_BRUSH_BITMAP   = 102; // 画像ブラシ素材
	public static final int REQUEST_GALLERY_BRUSH_SCATTER  = 103; // 散布ブラシ素材
	public static final int REQUEST_GALLERY_BRUSH_SCATTER_WC = 104; // 散布WCブラシ素材

	// テクスチャサイズ
	public static final int MAX_BRUSH_WIDTH  = 512;
	/**
	 * Bounds passed to AppMisc.openFitBitmap, so brush material images picked from the gallery are
	 * limited to a 512 x 512 box.
	 */
	public static final int MAX_BRUSH_HEIGHT = 512;

	// 一時保存ファイル名
	public static final String TMP_NAME = "unsaved.mdp";

	// 初期化処理
	@Override
	public void onCreate(Bundle state) {
		// Order matters below: window features must be requested before setContentView, the view
		// must exist before its toolbars are restored, and settings must be reflected after any
		// file is opened.
		super.onCreate(state);

		// 分析
		API.umeng(this);
		// Analytics hooks run first, before the settings object and the view exist.
		Dqwb.i(this);

		// 設定オブジェクト生成
		mSetting = new MySetting(this);

		// ステータスバー設定
		if (mSetting.mHideTitlebar) {
			// Fullscreen and no-title are applied only here, so a later change of mHideTitlebar
			// takes effect on the next creation. requestWindowFeature has to come before
			// setContentView on the next lines.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// ビュー生成
		mView = new MainView(this);
		// The view is created before any native open so that the UI objects below and tmpFullPath,
		// which asks the view for its temp folder, are usable.
		setContentView(mView);

		// フローティングツールバー位置復元
		mView.UI().floatingOverlay().mToolX = mSetting.mFloatX;
		// Restores the floating toolbar and undo button positions that savePositionSettings
		// recorded in the previous onStop.
		mView.UI().floatingOverlay().mToolY = mSetting.mFloatY;
		mView.UI().floatingUndo().mToolX = mSetting.mUndoX;
		mView.UI().floatingUndo().mToolY = mSetting.mUndoY;

		// ブラシ補正値復元
		mView.UI().floatingOverlay().setBrushCorrection(mSetting.mBrushCorrection);

		// UIスケール設定
		updateUIScale(); // ここでmViewへ代入

		// Intent受信
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if (type.startsWith("image/")) handleSendImage(intent);

		} else if (!mSetting.mBadInit) {

			// 一時保存ファイルから開く
			mSetting.mBadInit = true;
			// Crash guard: mBadInit is stored as true before the temporary MDP is opened and
			// stored as false afterwards. If nOpenMDP kills the process, the next launch sees true
			// and skips the restore instead of crashing again.
			mSetting.saveState();

			String path = tmpFullPath();
			File f = new File(path);
			if (f.exists()) {
				// The boolean result of nOpenMDP is not checked. The saved name is restored
				// whenever the file exists.
				nOpenMDP(path);
				mFilename = mSetting.mEditname; // ファイル名復元
			}
		}

		// Cleared on every path, including the send-intent path, so only an open that never
		// returns leaves the flag set.
		mSetting.mBadInit = false;
		mSetting.saveState();

		// 設定を反映
		reflectSettings();
	}

	// Intent受信
	void handleSendImage(Intent intent) {
		Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (imageUri != null) {
			try {
				// getBitmap decodes the whole image at full size. On a missing or unreadable
				// stream the error is only printed and the canvas is left as the native side had
				// it.
				Bitmap b = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
				nOpenBitmap(b);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// UIスケール設定
	public void updateUIScale() {
		// Maps the stored string to a percentage by exact match. Null or any other text, for
		// example "120", leaves the default 100.
		int scale = 100;
		if (mSetting.mUIScale != null) {
			if (mSetting.mUIScale.equals("300")) scale = 300;
			if (mSetting.mUIScale.equals("200")) scale = 200;
			if (mSetting.mUIScale.equals("150")) scale = 150;
			if (mSetting.mUIScale.equals("85")) scale = 85;
			if (mSetting.mUIScale.equals("75")) scale = 75;
			if (mSetting.mUIScale.equals("50")) scale = 50;
		}
		// onResume compares this field before and after the call to decide whether resizeUI is
		// needed.
		mView.mUIScale = scale;
	}

	// ネイティブライブラリのロード
	static { try { System.loadLibrary("NativeLib"); } catch(UnsatisfiedLinkError e) {}}

	// メニュー生成
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	// メニュー実行前
	private void beforeExecMenu() {
		// Called first by every menu entry and by onStop, so an in-progress transform is cancelled
		// before the action runs.
		mView.cancelTransform();
	}

	// 全消去
	public void menuClear() {
		beforeExecMenu();
		layerClear();
	}

	// 新規作成ダイアログ
	public void menuNew() {
		beforeExecMenu();
		showNewDialog();
	}

	// インポートエクスポートダイアログ
	public void menuImportExport() {
		beforeExecMenu();
		showImportExportDialog();
	}

	// 共有ダイアログ
	public void menuShare() {
		beforeExecMenu();
		showShareDialog();
	}

	// ファイル保存処理
	public void menuSave() {
		beforeExecMenu();
		if (mFilename == null) {
			// An unnamed canvas gets the current millisecond count plus ".mdp". Later saves reuse
			// that name because mFilename is now non-null.
			mFilename = System.currentTimeMillis() + ".mdp";
		}

		// MDP保存
		mView.saveMdp(mFilename, false);
		// The title is refreshed after saving so the shown name matches mFilename.
		mView.updateTitle();
	}

	// 名前をつけて保存ダイアログ
	public void menuSaveAs() {
		beforeExecMenu();
		showSaveAsDialog();
	}

	// ファイルオープン
	public void menuOpen() {
		beforeExecMenu();
		goGalleryActivity(this);
	}

	// 画像編集ダイアログ
	public void menuCanvas() {
		beforeExecMenu();
		showCanvasDialog();
	}

	// レイヤ操作ダイアログ
	public void menuLayer() {
		beforeExecMenu();
		showLayerDialog();
	}

	// フィルタメニュー
	public void menuFilter() {
		beforeExecMenu();
		showFilterDialog();
	}

	// その他メニュー
	public void menuOthers() {
		beforeExecMenu();
		showEtcDialog();
	}

	// 環境設定画面へ飛ぶ
	public void menuSettings() {
		beforeExecMenu();
		goEnvActivity(this);
	}

	// メニュー選択
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		// Any view rotation is ended before the selected item is handled.
		mView.endRot();

		// 特殊モードをキャンセル
		if (mView.UI().filterMode() != UITablet.FILTER_NONE) {
			// A live filter preview is switched off in both the UI and the native side, then
			// repainted, so the menu action sees the canvas without the preview.
			mView.UI().setFilterMode(UITablet.FILTER_NONE);
			nEndFilterMode();
			mView.paintAndInvalidate();
		}

		switch (item.getItemId()) {
		case R.id.menu_settings:     menuSettings(); break; // 環境設定
		case R.id.menu_clear:        menuClear();    break; // 全消去
		case R.id.menu_new:          menuNew();      break; // 新規作成
		case R.id.menu_save:         menuSave();     break; // 上書き保存
		case R.id.menu_saveas:       menuSaveAs();   break; // 別名で保存
		case R.id.menu_open:         menuOpen();     break; // ギャラリーへ
		case R.id.menu_import_export: menuImportExport(); break; // インポートエクスポート
		case R.id.menu_share:         menuShare(); break; // 共有
		case R.id.menu_canvas:        menuCanvas(); break; // 画像編集
		case R.id.menu_layer:         menuLayer(); break; // レイヤ操作
		case R.id.menu_filter:        menuFilter(); break; // フィルタ
		case R.id.menu_others:        menuOthers(); break; // その他

		// Unknown ids go to the framework, and its result is returned as is.
		default: ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	// 「戻る」キー
	@Override
	public boolean onKeyDown(int code, KeyEvent event) {
		// Returning true consumes the key. The back branch handles one state per press in priority
		// order: rotation, open filter, layer colour mode, open panel or colour picker, and only
		// then the exit dialog.
		boolean ret = true;

		if (code == KeyEvent.KEYCODE_BACK) {
			// 戻るキー処理
			if (mView.UI().panelNavi2().rotChanging()) {
				mView.endRot(); // 回転モードを抜ける
			} else if (mView.UI().openingFilter()) {
				mView.cancelFilter();
				mView.UI().closeFilter();
				mView.invalidate();
			} else if (mView.UI().layerColorMode()) {
				mView.UI().setLayerColorMode(false);
				mView.invalidate();
			} else if (mView.UI().openingPanel() || mView.UI().openingColor()) {
				mView.UI().closePanel();
				mView.UI().closeColor();
				mView.UI().updateToolbar();
				mView.invalidate();
			} else {
				// 「終了しますか」ダイアログ
				FragmentManager manager = getFragmentManager();
				DialogExit dialog = new DialogExit();
				dialog.show(manager, DIALOG_STRING);
			}

		} else if (code == KeyEvent.KEYCODE_VOLUME_DOWN && mSetting.mVolumeUndo) {
			// Only the first down event acts, so holding a volume key performs one undo or redo,
			// not a repeating stream.
			if (event.getRepeatCount() == 0) {
				mView.doUndo();
				mView.invalidate();
			}

		} else if (code == KeyEvent.KEYCODE_VOLUME_UP && mSetting.mVolumeUndo) {
			if (event.getRepeatCount() == 0) {
				mView.doRedo();
				mView.invalidate();
			}

		} else {
			// Other keys, and the volume keys when mVolumeUndo is off, return false so the system
			// handles them as usual, for example by changing the volume.
			ret = false;
		}

		return ret;
	}

	// 以下メニュー処理呼び出し

	public void importPsd() {
		Intent intent = new Intent();
		// Starts the PSD gallery by explicit package and class name rather than by intent action.
		intent.setClassName("org.talvavan.layerpainthd", "org.talvavan.layerpainthd.GalleryPsdActivity");
		startActivity(intent);
	}

	public void exportPsd() {
		// Writes to the app folder (tmp false) under a millisecond-count name. Success or failure
		// is not reported here.
		String filename = System.currentTimeMillis() + ".psd";
		mView.exportPsd(filename, false);
	}

	private String savePng(String filename, boolean tmp, boolean alpha) {
		// Allocates a canvas-sized ARGB_8888 bitmap and has the native side flatten the layers
		// into it, keeping transparency when alpha is true. At 4 bytes a pixel, a 2000 x 1500
		// canvas needs 12,000,000 bytes. The method returns the written path, or null when the
		// folder is unavailable.
		Bitmap bitmap = Bitmap.createBitmap(nWidth(), nHeight(), Bitmap.Config.ARGB_8888);
		nRasterize(bitmap, alpha);
		String filepath = mView.getAppFolder();
		// tmp selects the temp folder used by the share methods. Otherwise the file goes to the
		// user-visible app folder.
		if (tmp) filepath = mView.getTmpFolder();

		String fp = null;
		if (filepath != null) {
			AppMisc.savePng(this, filepath + filename, bitmap);
			fp = filepath + filename;
		}

		return fp;
	}

	public void exportPng(boolean alpha) {
		String filename = System.currentTimeMillis() + ".png";
		// The returned path is not used. Export only writes the file.
		savePng(filename, false, alpha);

	}

	private String saveJpeg(String filename, boolean tmp) {
		// Same flow as savePng, but it always rasterizes without alpha because JPEG has no
		// transparency channel.
		Bitmap bitmap = Bitmap.createBitmap(nWidth(), nHeight(), Bitmap.Config.ARGB_8888);
		nRasterize(bitmap, false);
		String filepath = mView.getAppFolder();
		if (tmp) filepath = mView.getTmpFolder();

		String fp = null;
		if (filepath != null) {
			AppMisc.saveJpeg(this, filepath + filename, bitmap);
			fp = filepath + filename;
		}

		return fp;
	}

	public void exportJpeg() {
		String filename = System.currentTimeMillis() + ".jpg";
		saveJpeg(filename, false);
	}

	// ファイル共有のインテント送信
	private void shareFile(String fp, String type) {
		// Wraps the file path in a file Uri as EXTRA_STREAM and lets the system chooser, with no
		// title, pick the target app.
		Uri u = Uri.fromFile(new File(fp));

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType(type);
		i.putExtra(Intent.EXTRA_STREAM, u);
		startActivity(Intent.createChooser(i, null));
	}

	// 以下shareメニュー用
	public void sharePng(boolean alpha) { // PNG共有（透明対応）
		// A fixed name in the temp folder, so each share overwrites the previous temporary copy.
		String filename = "share_tmp.png";
		String fp = savePng(filename, true, alpha);
		if (fp != null) {
			shareFile(fp, "image/png");
		}
	}

	public void shareJpeg() { // JPEG共有
		String filename = "share_tmp.jpg";
		String fp = saveJpeg(filename, true);
		if (fp != null) {
			shareFile(fp, "image/jpg");
		}
	}

	public void shareMdp() { // MDP共有
		String filename = "share_tmp.mdp";
		// saveTmpMdp returns the written path or null. Sharing happens only on non-null.
		String fp = mView.saveTmpMdp(filename);
		if (fp != null) {
			shareFile(fp, "image/mdp");
		}
	}

	public void sharePsd() { // PSD共有
		String filename = "share_tmp.psd";
		// exportPsd with tmp true writes into the temp folder and returns the path, or null.
		String fp = mView.exportPsd(filename, true);
		if (fp != null) {
			shareFile(fp, "image/psd");
		}
	}

	// 以下画像編集

	public void afterEditCanvas() {
		// Shared tail of every native canvas edit: repaint, refresh layer thumbnails if that panel
		// exists, update the undo/redo icons, then memory use and title.
		mView.paintAndInvalidate();
		PanelLayer pl = mView.UI().panelLayer();
		if (pl != null) pl.updateAll(); // サムネイル更新
		mView.UI().floatingUndo().updateView(); // Undoアイコン更新
		mView.updateUsedMemory();
		mView.updateTitle();
	}

	// 画像全体をトリミング
	public void canvasCrop() {
		nCanvasCrop();
		afterEditCanvas();
	}

	// 画像サイズ変更ダイアログを表示
	public void canvasResize() {
		// This no-argument overload only opens the dialog. The (w, h, mode) overload below applies
		// the resize.
		FragmentManager manager = getFragmentManager();
		DialogResize dialog = new DialogResize();
		dialog.show(manager, DIALOG_STRING);
	}

	// 画像サイズ変更処理
	public void canvasResize(int w, int h, int mode) {
		nCanvasResize(w, h, mode);
		afterEditCanvas();
	}

	// 用紙解像度ダイアログ
	public void canvasResolution() {
		FragmentManager manager = getFragmentManager();
		DialogResolution dialog = new DialogResolution();
		dialog.show(manager, DIALOG_STRING);
	}

	// 解像度設定
	public void canvasResolution(int x, int y) {
		// Both values must lie in 1..10000 inclusive. Anything else, for example (0, 350), is
		// ignored with no message and no repaint.
		if (x >= 1 && y >= 1 && x <= 10000 && y <= 10000) {
			nCanvasResolution(x, y);
			afterEditCanvas();
		}
	}

	// 以下画像回転
	public void canvasRotateLeft() {
		// The native id selects the operation: 0 rotate left, 1 rotate right, 2 flip horizontal, 3
		// flip vertical, as the four methods below map them.
		nCanvasRotate(0);
		afterEditCanvas();
	}
	public void canvasRotateRight() {
		nCanvasRotate(1);
		afterEditCanvas();
	}
	public void canvasFlipHorizon() {
		nCanvasRotate(2);
		afterEditCanvas();
	}
	public void canvasFlipVert() {
		nCanvasRotate(3);
		afterEditCanvas();
	}

	// 以下フィルタ実行
	public void filterHue() {
		// Hue, Gauss and Mosaic start an interactive filter mode in the view. Mono has no
		// parameters and is applied immediately.
		mView.beginFilter(UITablet.FILTER_HUE);
	}
	public void filterGauss() {
		mView.beginFilter(UITablet.FILTER_GAUSS);
	}
	public void filterMosaic() {
		mView.beginFilter(UITablet.FILTER_MOSAIC);
	}
	public void filterMono() {
		nFilterMono();
		afterEditCanvas();
	}

	// レイヤクリア
	public void layerClear() {
		nClearLayer();
		afterEditCanvas();
	}

	// レイヤ反転
	public void layerVert() {
		// nLayerFlip takes 0 from layerVert and 1 from layerHorizon. Only the active layer is
		// passed on, unlike nCanvasRotate, which acts on the whole canvas.
		nLayerFlip(0);
		afterEditCanvas();
	}

	// レイヤ反転
	public void layerHorizon() {
		nLayerFlip(1);
		afterEditCanvas();
	}

	// 画像をインポート
	public void layerImport() {
		// startActivityForResult returns at once. The picked image arrives later in
		// onActivityResult under request 101, which imports it and repaints.
		openGallery(REQUEST_GALLERY_IMPORT);
		afterEditCanvas();
	}

	// レイヤー統合
	public void layerMerge() {
		nLayerMerge();
		afterEditCanvas();
	}

	// フォルダを統合
	public void layerMergeFolder() {
		nLayerMergeFolder();
		afterEditCanvas();
	}

	// レイヤーコピー
	public void layerDuplicate() {
		nLayerDuplicate();
		afterEditCanvas();
	}

	// ペン初期化ダイアログ開く
	public void etcBrushInit() {
		FragmentManager manager = getFragmentManager();
		DialogInitBrush dialog = new DialogInitBrush();
		dialog.show(manager, DIALOG_STRING);
	}

	// ペン初期化実行
	public void etcBrushInitExec() {
		// Order: drop all brushes, rebuild the defaults, select the current one, then redraw the
		// option panel.
		mView.UI().panelOption().clearBrush();
		mView.UI().panelOption().initBrush(this);
		mView.UI().panelOption().setCurrentBrush();
		mView.UI().panelOption().updatePanel();
	}

	// ペン複製
	public void etcBrushDuplicate() {
		mView.UI().panelOption().duplicateBrush();
		mView.UI().panelOption().updatePanel();
	}

	// 筆圧補正
	public void etcBrushPressureGamma() {
		FragmentManager manager = getFragmentManager();
		DialogPressureGamma dialog = new DialogPressureGamma();
		dialog.show(manager, DIALOG_STRING);
	}

	// フルスクリーンメニュー
	public void showFullscreenMenu() {
		FragmentManager manager = getFragmentManager();
		DialogFullscreenMenu dialog = new DialogFullscreenMenu();
		dialog.show(manager, DIALOG_STRING);
	}

	// 以下素材ブラシ関連

	// ブラシ追加メニュー
	public void showAddBrushDialog() {
		FragmentManager manager = getFragmentManager();
		DialogAddBrush dialog = new DialogAddBrush();
		dialog.show(manager, DIALOG_STRING);
	}

	// 消しゴム新規作成
	public void showAddEraserDialog() {
		// Adds an eraser entry first, then opens the eraser dialog (mode 1) marked as new.
		mView.UI().panelOption().addEraser();
		showBrushEdit(1, true);
	}

	// ブラシ編集ダイアログ表示（mode:-1=現在のブラシの種類に従う）（新規or編集）
	public void showBrushEdit(int mode, boolean bNew) {
		// With mode -1 the dialog follows the current brush type: pen, air and finger map to 0,
		// eraser 1, WC 2, bitmap 3, scatter 4, scatter WC 5. A type not listed leaves -1, and any
		// mode outside 0..5 opens no dialog.
		if (mode == -1) {
			// 現在のブラシの種類からダイアログを決める
			BrushProperty bp = mView.UI().panelOption().currentBrush();
			if (bp.mType == BrushProperty.PEN) mode = 0;
			if (bp.mType == BrushProperty.AIR) mode = 0;
			if (bp.mType == BrushProperty.FINGER) mode = 0;
			if (bp.mType == BrushProperty.ERASER) mode = 1;
			if (bp.mType == BrushProperty.WC) mode = 2;
			if (bp.mType == BrushProperty.BITMAP) mode = 3;
			if (bp.mType == BrushProperty.SCATTER) mode = 4;
			if (bp.mType == BrushProperty.SCATTER_WC) mode = 5;
		}

		// ブラシ編集ダイアログ開く
		FragmentManager manager = getFragmentManager();
		if (mode == 0) {
			DialogBrushPen dialog = new DialogBrushPen();
			dialog.mNewBrush = bNew;
			dialog.show(manager, DIALOG_STRING);
		}
		if (mode == 1) {
			DialogBrushEraser dialog = new DialogBrushEraser();
			dialog.mNewBrush = bNew;
			dialog.show(manager, DIALOG_STRING);
		}
		if (mode == 2) {
			DialogBrushWc dialog = new DialogBrushWc();
			dialog.mNewBrush = bNew;
			dialog.show(manager, DIALOG_STRING);
		}
		if (mode == 3) {
			DialogBrushBitmap dialog = new DialogBrushBitmap();
			dialog.mNewBrush = bNew;
			dialog.show(manager, DIALOG_STRING);
		}
		if (mode == 4) {
			DialogBrushScatter dialog = new DialogBrushScatter();
			dialog.mNewBrush = bNew;
			dialog.show(manager, DIALOG_STRING);
		}
		if (mode == 5) {
			DialogBrushScatterWc dialog = new DialogBrushScatterWc();
			dialog.mNewBrush = bNew;
			dialog.show(manager, DIALOG_STRING);
		}
	}

	// ブラシ素材を追加
	public void addMaterialBrush(int type, Bitmap bitmap) {
		// Runs only when the brush folder is available. The picked bitmap is saved as a PNG named
		// by the millisecond clock, added to the brush list under a type-specific label, and the
		// matching registration dialog opens as new. Type 0 is bitmap, 1 is scatter and 2 is
		// scatter WC, matching requests 102 to 104.
		String folder = mView.getBrushFolder();
		if (folder != null) {
			String basename = String.valueOf(System.currentTimeMillis());
			String filename = basename + ".png";

			// PNG保存
			String path = folder + filename;
			AppMisc.savePng(this, path, bitmap);

			// リストに追加
			String s = getString(R.string.bn_bitmap); // ブラシ名
			if (type == 1) s = getString(R.string.bn_scatter);
			if (type == 2) s = getString(R.string.bn_scatter_wc);
			mView.UI().panelOption().addBrushMaterial(type, bitmap, filename, s);

			FragmentManager manager = getFragmentManager();
			if (type == 0) {
				// 画像ブラシ登録ダイアログ
				DialogBrushBitmap dialog = new DialogBrushBitmap();
				dialog.mNewBrush = true;
				dialog.show(manager, DIALOG_STRING);
			}
			if (type == 1) {
				// 散布ブラシ登録ダイアログ
				DialogBrushScatter dialog = new DialogBrushScatter();
				dialog.mNewBrush = true;
				dialog.show(manager, DIALOG_STRING);
			}
			if (type == 2) {
				// 散布WCブラシ登録ダイアログ
				DialogBrushScatterWc dialog = new DialogBrushScatterWc();
				dialog.mNewBrush = true;
				dialog.show(manager, DIALOG_STRING);
			}
		}
	}

	// ブラシ素材インポートメニューの処理
	public void editImportBrush(int i) {
		// Items 0, 1 and 3 open the pen dialog, 2 opens the WC dialog, and 4 to 6 start the
		// gallery pickers for the three material kinds. Other values do nothing.
		if (i == 0) showBrushEdit(0, true);

		if (i == 1) showBrushEdit(0, true);

		if (i == 2) showBrushEdit(2, true);

		if (i == 3) showBrushEdit(0, true);

		// 画像ブラシ素材
		if (i == 4) openGallery(REQUEST_GALLERY_BRUSH_BITMAP);

		// 散布ブラシ素材
		if (i == 5) openGallery(REQUEST_GALLERY_BRUSH_SCATTER);

		// 散布WCブラシ素材
		if (i == 6) openGallery(REQUEST_GALLERY_BRUSH_SCATTER_WC);
	}

	// 以下Activity移動処理

	// 設定画面へ移動
	public static void goEnvActivity(Context con) {
		// Static and Context-based so other screens can open settings too. onResume picks up the
		// changes on return.
		Intent intent = new Intent();
		intent.setClassName("org.talvavan.layerpainthd", "org.talvavan.layerpainthd.PrefActivity");
		con.startActivity(intent);
	}

	// ギャラリーを開く(ファイル選択)
	public static void goGalleryActivity(Context con) {
		Intent intent = new Intent();
		intent.setClassName("org.talvavan.layerpainthd", "org.talvavan.layerpainthd.GalleryActivity");
		con.startActivity(intent);
	}

	// ギャラリーを開く(ファイル操作)
	public static void goGalleryManageActivity(Context con) {
		Intent intent = new Intent();
		intent.setClassName("org.talvavan.layerpainthd", "org.talvavan.layerpainthd.GalleryManageActivity");
		con.startActivity(intent);
	}

	// ギャラリーへ移動(画像選択)
	public void openGallery(int i) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, i);
	}

	// 「名前をつけて保存」ダイアログ
	private void showSaveAsDialog() {
		FragmentManager manager = getFragmentManager();
		DialogSaveAs dialog = new DialogSaveAs();
		dialog.show(manager, DIALOG_STRING);
	}

	// インポート・エクスポートダイアログ
	private void showImportExportDialog() {
		FragmentManager manager = getFragmentManager();
		DialogImportExport dialog = new DialogImportExport();
		dialog.show(manager, DIALOG_STRING);
	}

	// 共有ダイアログ
	private void showShareDialog() {
		FragmentManager manager = getFragmentManager();
		DialogShare dialog = new DialogShare();
		dialog.show(manager, DIALOG_STRING);
	}

	// 画像編集ダイアログ
	private void showCanvasDialog() {
		FragmentManager manager = getFragmentManager();
		DialogCanvas dialog = new DialogCanvas();
		dialog.show(manager, DIALOG_STRING);
	}

	// レイヤ操作ダイアログ
	private void showLayerDialog() {
		FragmentManager manager = getFragmentManager();
		DialogLayer dialog = new DialogLayer();
		dialog.show(manager, DIALOG_STRING);
	}
	
	// フィルタダイアログ
	private void showFilterDialog() {
		FragmentManager manager = getFragmentManager();
		DialogFilter dialog = new DialogFilter();
		dialog.show(manager, DIALOG_STRING);
	}

	// その他ダイアログ
	private void showEtcDialog() {
		FragmentManager manager = getFragmentManager();
		DialogEtc dialog = new DialogEtc();
		dialog.show(manager, DIALOG_STRING);
	}
	
	// レイヤ名ダイアログ表示
	public void showLayerNameDialog() {
		FragmentManager manager = getFragmentManager();
		DialogLayerName dialog = new DialogLayerName();
		dialog.show(manager, DIALOG_STRING);
	}

	// 設定をネイティブに反映
	private void reflectSettings() {
		// Pushes the native flags first, then copies the UI fields. It runs in onCreate and again
		// in onResume after openState, where the values captured beforehand reveal which settings
		// changed.
		nSetCheckerBG(mSetting.mCheckerBG);
		nSetMultiThread(mSetting.mMultiThread);
		nSetViewAA(mSetting.mViewAA);
		nSetBrushInterpolate(mSetting.mInterpolate);
		nSetPixelGrid(mSetting.mPixelGrid);

		// 設定
		mView.UI().mShowBrushSize = mSetting.mBrushSize;
		mView.UI().mToolLeft = !mSetting.mToolbarRight; // 左手
		mView.UI().mToolAlwaysLR = mSetting.mToolbarAlwaysLR; // 左右ツールバー
		mView.UI().mShowNavi = mSetting.mNavi; // ナビゲータボタン
		mView.UI().mShowBrushOpaque = mSetting.mBrushOpaque; // 不透明度表示
		mView.UI().mUseLayerFolder = mSetting.mLayerFolder; // レイヤフォルダ
		mView.UI().mWideLayerPanel = mSetting.mLayerWide; // レイヤ幅広

		// Debug drawing and half-resolution are plain view fields. onResume calls resizeCanvas
		// when mHalfResolution differs from the old value.
		mView.mDebugView = mSetting.mDebugView;

		// オプション
		mView.mHalfResolution = mSetting.mHalfResolution;
	}

	// 新規作成ダイアログ
	public void showNewDialog() {
		FragmentManager manager = getFragmentManager();
		DialogNew dialog = new DialogNew();
		dialog.show(manager, DIALOG_STRING);
	}

	// 描画モードダイアログ
	public void showBlendDialog() {
		FragmentManager manager = getFragmentManager();
		DialogBlend dialog = new DialogBlend();
		dialog.show(manager, DIALOG_STRING);
	}

	// フォルダ描画モードダイアログ
	public void showBlendFolderDialog() {
		FragmentManager manager = getFragmentManager();
		DialogBlendFolder dialog = new DialogBlendFolder();
		dialog.show(manager, DIALOG_STRING);
	}

	// 指定された画像を開く
	private void openBitmap(Bitmap bitmap) {
		nOpenBitmap(bitmap);

		mFilename = null; // 保存ファイル名消去
		setChanged(); // 強制保存にする
		mView.afterOpenCanvas(); // 画像開いた後の処理
	}

	// 指定された画像をインポートする
	private void importBitmap(Bitmap bitmap) {
		nImportBitmap(bitmap);
		mView.paintAndInvalidate();
	}

	// ギャラリーから画像を受け取った処理
	@Override
	protected void onActivityResult(int reqcode, int result, Intent intent) {
		// Only RESULT_OK is handled. Open and import decode at full size, while brush materials
		// are fitted to 512 x 512.
		boolean bOpen = reqcode == REQUEST_GALLERY_OPEN;
		boolean bImport = reqcode == REQUEST_GALLERY_IMPORT;
		boolean bBitmap = reqcode == REQUEST_GALLERY_BRUSH_BITMAP;
		boolean bScatter = reqcode == REQUEST_GALLERY_BRUSH_SCATTER;
		boolean bScatterWc = reqcode == REQUEST_GALLERY_BRUSH_SCATTER_WC;

		// 画像をリサイズなしで開く関係
		if ((bOpen || bImport) && result == RESULT_OK) {
			try {
				// Any failure, such as a missing stream or a decode error, is caught and ignored,
				// leaving the canvas unchanged.
				Uri uri = intent.getData();

				// 画像ロード
				InputStream in = getContentResolver().openInputStream(uri);
				// decodeStream yields null for data it cannot decode. The open path checks for
				// that before replacing the canvas.
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();

				// 開き操作実行
				if (bOpen && bitmap != null) openBitmap(bitmap);
				if (bImport) importBitmap(bitmap);

			} catch (Exception e) {
			}
		}

		// 画像リサイズして開く関係
		if ((bBitmap || bScatter || bScatterWc) && result == RESULT_OK) {
			try {
				Uri uri = intent.getData();

				// 画像ロード（リサイズイン）
				int[] fitSize = new int[2];
				// Fits the image inside MAX_BRUSH_WIDTH x MAX_BRUSH_HEIGHT and fills fitSize
				// through the array argument.
				Bitmap bitmap = AppMisc.openFitBitmap(this, uri, MAX_BRUSH_WIDTH, MAX_BRUSH_HEIGHT, fitSize);

				// 画像ブラシ・素材ブラシ追加
				if (bBitmap) addMaterialBrush(0, bitmap);
				if (bScatter) addMaterialBrush(1, bitmap);
				if (bScatterWc) addMaterialBrush(2, bitmap);

			} catch (Exception e) {
			}
		}
	}

	// 拡張子を取得
	private String getFileExt(String fn) {
		// Splits on literal dots and lowercases the last piece with the default locale: "a.b.MDP"
		// gives "mdp", and a name without dots is returned whole.
		String[] array = fn.split("\\.");
		String ext = array[array.length - 1];
		return ext.toLowerCase(Locale.getDefault());
	}

	// 再開時・環境設定終了後の処理
	@Override
	protected void onResume() {
		// 以前の設定値を取得
		boolean oldHalf = mView.mHalfResolution;
		// Values captured before openState, so each one can be compared with the reloaded setting
		// below. oldWide comes from mSetting but is compared with the UI field that
		// reflectSettings sets.
		boolean oldAlways = mView.UI().mToolAlwaysLR;
		boolean oldBrushOp = mView.UI().mShowBrushOpaque;
		boolean oldHide = mSetting.mHideTitlebar;
		boolean oldWide = mSetting.mLayerWide;
		// Rereads the stored settings, which the settings screen or a gallery may have changed
		// while this activity was paused.
		mSetting.openState();

		// 設定値を反映
		reflectSettings();
		// Read after reflectSettings but before updateUIScale, because only updateUIScale writes
		// mUIScale.
		int oldScale = mView.mUIScale;
		updateUIScale();
		if (oldScale != mView.mUIScale) {
			mView.resizeUI();
			String s = "UI Scale Changed (" + String.valueOf(mView.mUIScale) + " %)";
			Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
		}

		// 「表示サイズ」設定が変わった場合
		if (oldHalf != mView.mHalfResolution) {
			mView.resizeCanvas();
			mView.updateTitle();
			String s = "View Resolution Changed";
			Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
		}

		// 「左右ツールバー」設定が変わった場合
		if (oldAlways != mView.UI().mToolAlwaysLR) {
			mView.UI().resizeToolbar();
			mView.UI().updateToolbar();
		}

		// 「不透明度表示」設定が変わった場合
		if (oldBrushOp != mView.UI().mShowBrushOpaque) {
			if (mView.UI().panelOption() != null) {
				mView.UI().panelOption().resizeView();
				mView.UI().panelOption().updatePanel();
			}
		}

		// 「レイヤ幅広」設定が変わった場合
		if (oldWide != mView.UI().mWideLayerPanel) {
			if (mView.UI().panelLayer() != null) {
				mView.UI().panelLayer().resizeUI();
				mView.UI().panelLayer().updatePanel();
			}
			if (mView.UI().panelNavi() != null) {
				mView.UI().panelNavi().resizeUI();
				mView.UI().panelNavi().updatePanel();
			}
		}

		// ファイルを開く
		if (mSetting.mPassname != null) {
			// mPassname is a one-shot handoff: it is cleared and saved at once so a later resume
			// does not reopen it. A non-MDP name such as "photo.png" becomes null, so menuSave
			// makes a new timestamped .mdp name instead of using the picked file's name.
			mFilename = mSetting.mPassname;
			mSetting.mPassname = null; // 一回きり
			mSetting.saveState();
			if (!getFileExt(mFilename).equals("mdp")) {
				mFilename = null;
			}
			// A newly handed-off file goes through afterOpenCanvas. Otherwise a plain repaint is
			// enough.
			mView.afterOpenCanvas();
		} else {
			mView.paintAndInvalidate();
		}

		// 新規作成
		if (mSetting.mForceNew) {
			// Also one-shot: cleared and saved before the canvas is replaced with mNewWidth x
			// mNewHeight and fitted to the view.
			mSetting.mForceNew = false;
			mSetting.saveState();
			mView.newCanvas(mSetting.mNewWidth, mSetting.mNewHeight);
			mView.fitAndInvalidate();
			Toast.makeText(this, "New", Toast.LENGTH_SHORT).show();
		}

		// Window flags are set only in onCreate, so a changed titlebar setting is just announced
		// here.
		if (mSetting.mHideTitlebar != oldHide) {
			String message = getString(R.string.summ_hide_titlebar);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}

		// レイヤーサムネイルを再表示
		PanelLayer pl = mView.UI().panelLayer();
		if (pl != null) pl.updateAll();

		// The framework's onResume runs last, after all settings and files have been applied.
		super.onResume();
	}

	// サスペンド時処理（一時保存ファイルを保存）
	@Override
	protected void onStop() {
		// Positions are recorded on every stop, whether or not the canvas changed.
		savePositionSettings(); // ツールバー位置などを記録

		beforeExecMenu(); // 念の為

		// Writes the temporary MDP read by the next onCreate, together with the current file name,
		// then clears the Java flag.
		if (nChanged() || mChanged) {
			mView.saveTmpMdp(TMP_NAME);
			saveFileSettings();
			mChanged = false;

			// デバッグ用
			mView.debugToast("Saved");
		}

		// Brush settings are saved on every stop, after the canvas check.
		mView.UI().panelOption().saveBrush(); // ブラシ設定を記録
		super.onStop();
	}

	// 位置設定の記録
	public void savePositionSettings() {
		// フローティングツールバー位置記録
		mSetting.mFloatX = mView.UI().floatingOverlay().mToolX;
		// Mirrors the restore in onCreate: floating toolbar and undo button coordinates plus the
		// brush correction value.
		mSetting.mFloatY = mView.UI().floatingOverlay().mToolY;
		mSetting.mUndoX = mView.UI().floatingUndo().mToolX;
		mSetting.mUndoY = mView.UI().floatingUndo().mToolY;

		// ブラシ補正値記録
		mSetting.mBrushCorrection = mView.UI().floatingOverlay().getBrushCorrection();

		mSetting.saveState();
	}

	// 保存ファイル名記録
	public void saveFileSettings() {
		// Stored as mEditname, which onCreate copies back into mFilename after reopening the
		// temporary file.
		mSetting.mEditname = mFilename;
		mSetting.saveState();
	}

	// native method
    public static native void initialize(int width, int height);

    public static native long test();

    /**
     * The natives are static and take no instance handle, so every caller shares one canvas state
     * on the native side.
     */
    public static native void     nNew(int w, int h);

    /**
     * Canvas pixel size, used by savePng and saveJpeg to size the bitmap they rasterize into.
     */
    public static native int      nWidth();
    public static native int      nHeight();

    /**
     * Return a success flag. onCreate ignores the result of nOpenMDP.
     */
    public static native boolean  nOpenMDP (String filepath);
    public static native boolean  nSaveMDP (String filepath);
    public static native boolean  nOpenPSD (String filepath);
    public static native boolean  nSavePSD (String filepath);
    public static native void     nOpenBitmap(Bitmap bitmap);
    public static native void     nImportBitmap(Bitmap bitmap);

    public static native void     nPaint(Bitmap v);
    public static native void     nNaviPaint(Bitmap v);

    public static native void     nViewMove(float x, float y);
    public static native void     nZoom(Bitmap v, boolean bMoveCenter, float x, float y);
    public static native void     nZoomSet(Bitmap v, float scale);
    public static native void     nZoomMul(Bitmap v, float scale, float cx, float cy);

    public static native void     nZoomIn(Bitmap v);
    public static native void     nZoomOut(Bitmap v);
    public static native void     nZoomFit();
    public static native void     nSetViewRotate(Bitmap v, float angle);
    public static native void     nResetViewRotate(Bitmap v);
    public static native void     nAddViewRotate(Bitmap v, boolean rot, int mode);
    public static native void     nSetViewCenter(float x, float y);
    public static native float    nViewZoom();
    public static native float    nViewRot();
    public static native void     nSetViewAA(boolean bEnabled);
    public static native float[]  nClientToImage(float x, float y);
    public static native float[]  nImageToClient(float x, float y);
    public static native float[]  nNaviClientToImage(int x, int y);

    public static native void     nSetCheckerBG(boolean bCheck);
    public static native void     nSetPixelGrid(boolean bGrid);

    public static native void     nResize (int w, int h);
    public static native void     nResize2 (Bitmap v, int w, int h);
    public static native void     nNaviResize (int w, int h);
    public static native void     nSetTmpFolder (String filename);

    /**
     * Stroke input: the Bitmap argument is passed with each position and pressure.
     */
    public static native void     nTouchBegin(Bitmap v, float x, float y, float pressure);
    public static native void     nTouchMove (Bitmap v, float x, float y, float pressure);
    public static native void     nTouchEnd(Bitmap v, float x, float y, float pressure);
	public static native void     nSetAnchorRange(int dp);
	public static native void	  nSetSelectMode(int mode);
	public static native int	  nGetSelectMode();
	public static native void	  nSetSnapMode(int mode);
	public static native int	  nGetSnapMode();
    public static native void     nSetMultiThread(boolean multi);
    public static native void     nSetBrushInterpolate(boolean interpolate);
    public static native void     nClearLayer();
    public static native void     nAddLayer();
    public static native void     nAddLayer1();
    public static native void     nDeleteLayer();
    public static native void     nAddLayer8();
    public static native void     nLayerUpper();
    public static native void     nLayerLower();
    public static native boolean  nCanLayerAdd();
    public static native boolean  nCanLayerRemove();
    public static native boolean  nCanLayerUpper();
    public static native boolean  nCanLayerLower();
    public static native boolean  nCanLayerMerge();
    public static native void     nSetGradFill(int fill);
    public static native void     nSetColor(int r, int g, int b);
    public static native void     nSetColorBG(int r, int g, int b);
    public static native void     nSetLayerVisible(int i, boolean bVisible);
    public static native void     nSetLayerAlpha(int i, int alpha);
    public static native void     nSetLayerBlend(int i, int mode);
    public static native void     nSetLayerClipping(int i, boolean bClipping);
    public static native void     nSetActiveLayer(int i);
    public static native void     nSetLayerName(int i, String name);
    public static native void     nSetLayerLockAlpha(int i, boolean bLock);
    public static native void     nSetLayerColor(int i, int color);
    public static native int      nGetLayerNum();
    public static native int      nGetActiveLayer();
    public static native String   nGetLayerName(int i);
    public static native int      nGetLayerColor(int i);
    public static native int      nGetLayerIndent(int i);
    public static native boolean  nGetFolderOpen(int i);
    public static native int      nGetLayerAlpha(int i);
    public static native boolean  nGetLayerClipping(int i);
    public static native boolean  nGetLayerVisible(int i);
    public static native int      nGetLayerBlend(int i);
    public static native boolean  nGetLayerLockAlpha(int i);
    public static native int      nGetLayerBpp(int i);
    public static native boolean  nLayerClippable(int i);
    public static native int[]    nGetLayerThumbSize(int i);

    public static native void     nSetPressureGamma(float higamma);
    public static native void     nSetCurveBarHeight(int height);

    public static native void	  nBeginSelectTransform(int type);
    public static native boolean  nCancelSelectTransform();
    public static native void	  nDoneSelectTransform();
    public static native void     nSetBucketExtend(int extend);
    public static native void     nSetGradMode(int mode);
    public static native void     nSetBrushSnapVanish1(float x1, float y1, float x2, float y2);
    public static native void     nSetBrushSnapVanish2(float x1, float y1, float x2, float y2);
    public static native void     nSetBrushSnapRadial(float x, float y);
    public static native void     nSetBrushSnapEllipse(float x, float y);

    public static native void     nSelectClear();
    public static native int[]	  nTransformAnchor();
    public static native void     nSetBrushBitmap(Bitmap bitmap);

    public static native void     nAnts(Bitmap bitmap);

    public static native void     nGetLayerThumb(int i, Bitmap bitmap);

    /**
     * Native dirty flag read in onStop alongside mChanged to decide whether the temporary file
     * must be written.
     */
    public static native boolean  nChanged();
    public static native void     nSetFolderOpen(int i, boolean b);

    /**
     * Fills a bitmap of nWidth x nHeight with the flattened image, with transparency when bAlpha
     * is true.
     */
    public static native void     nRasterize(Bitmap bitmap, boolean bAlpha);
    public static native void     nClearDirty();
    public static native int[]     nGetDirty();

    public static native void     nGetThumbMDP(Bitmap bitmap);
    public static native void     nGetThumbPSD(Bitmap bitmap);
    public static native int[]    nGetThumbSizeMDP(String filename);
    public static native int[]    nGetThumbSizePSD(String filename);

    public static native int      nGetTool();
    public static native void     nSetTool(int id);
    public static native void     nMirror(Bitmap v);
    public static native void     nSetBrushMode(int mode);
    public static native void     nSetBrushSize(float size);
    public static native void     nSetBrushOption(int opt, int value);
    public static native void     nSetBrushOpaque(float opaque);
    public static native void     nSetBucketAA(boolean bAA);
    public static native void     nSetBrushSoftEdge(boolean bSoft);
    public static native void     nSetBrushPressWidth(boolean bPress);
    public static native void     nSetBrushPressTrans(boolean bPress);
    public static native void     nSetBrushIriNuki(boolean bIri);
    public static native void     nSetBrushAA(boolean bAA);
    public static native void     nSetBrushSnapPara(float x1, float y1, float x2, float y2);
    public static native void     nSetBrushCorrection(int correction);
    public static native void     nSetBrushMinR(float rad);
    public static native void	  nSetBrushDraw(int mode);
    public static native int[]    nSpoitColor(int x, int y);
    public static native void     nGetBrushPreview(Bitmap bitmap);
    public static native boolean  nSelectExists();
    public static native boolean  nSelectMoving();
    public static native boolean  nSelectTransforming();
    public static native boolean  nSelectCutCopyPasteEnabled(int type);
    public static native int[]    nGetLayerIndex();

    public static native      void	nSelectCutCopyPaste(int type, Bitmap bitmap);
    public static native      void	nLayerMerge();
    public static native      void	nLayerMergeFolder();
    public static native      void	nLayerDuplicate();
    public static native      void	nLayerFlip(int id);
    public static native      void	nFilterHue(int hu, int sa, int va);
    public static native      void	nFilterGauss(float va);
    public static native      void	nFilterMosaic(int va);
    public static native      void	nFilterMono();
    public static native      void	nFilterHuePreview(int hu, int sa, int va);
    public static native      void	nFilterGaussPreview(float va);
    public static native      void	nFilterMosaicPreview(int va);
    /**
     * Called from onOptionsItemSelected when a filter mode is active, before any menu action runs.
     */
    public static native      void	nEndFilterMode();
    public static native      void	nAddLayerFolder();

    public static native      void	nCanvasCrop();
    public static native      void	nCanvasResize(int w, int h, int mode);
    public static native      void	nCanvasResolution(int x, int y);
    public static native      void	nCanvasRotate(int id);
    public static native     void	nGetViewCache(Bitmap cache);
    public static native      float[]nGetViewCacheSize(int w, int h);
    public static native      int	nBuildMerged();
    public static native      boolean	nInMirror();

    /**
     * Both take the view bitmap and return an int. The activity's volume keys go through the
     * view's doUndo and doRedo rather than calling these directly.
     */
    public static native      int 	nRedo(Bitmap v);
    public static native      int  nUndo(Bitmap v);
    public static native      void	nCancelBrush(Bitmap v);

    public static native      boolean nCanUndo();
    public static native      boolean nCanRedo();
    public static native      boolean nBrushing();

    public static native      int nFloatingToolbarMode();
    public static native      int nUseKB();
}
