/*
 * Exercises document files end to end: saving and reopening MDP, writing and reading PSD, the
 * gallery activities, export, sharing and the unsaved temp file. Tests drive MainActivity through
 * menu() and dialogRow() and the gallery screens through galleryList(); after a gallery item
 * click, restarting the main activity shows the chosen file. layers() and pixels() snapshot the
 * document so a round trip can be compared as one string plus an exact pixel array.
 * opensPsdWithRawAndRleChannels assembles a PSD byte by byte, using layer(r, d, ...) for each
 * record and its channel data.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The document files: MDP and PSD, the galleries, save, export, share and the temp file. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	static String appFolder() { return AppMisc.getAppFolder("LayerPaintHD") + "/"; }
	static String tmpFolder() { return AppMisc.getAppFolder("LayerPaintHD/tmp") + "/"; }

	/**
	 * Runs the tasks queued on the main looper, so work the app posts after a click has finished
	 * before the test checks anything.
	 */
	static void idle() { ShadowLooper.idleMainLooper(); }

	static void menu(MainActivity act, int id) {
		act.onOptionsItemSelected(new RoboMenuItem(id));
		idle();
	}

	// Taps a row of the dialog the menu opened.
	static void dialogRow(MainActivity act, int listId, int row) {
		// Menu dialogs are fragments under the tag DIALOG_STRING; the list is taken from that
		// fragment's view.
		DialogFragment d = (DialogFragment) act.getFragmentManager().findFragmentByTag(MainActivity.DIALOG_STRING);
		ListView lv = d.getView().findViewById(listId);
		shadowOf(lv).performItemClick(row);
		idle();
	}

	static ListView galleryList(Class<? extends android.app.Activity> c) {
		// The gallery activity is fully set up and idled so its list rows exist before the caller
		// reads them.
		android.app.Activity a = Robolectric.buildActivity(c).setup().get();
		idle();
		return a.findViewById(R.id.listViewGallery);
	}

	static int[] pixels() {
		Bitmap b = RunningApp.composite(true);
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return px;
	}

	// Every property the layer panel shows, of every layer, and the active layer.
	static String layers() {
		// The header is "WxH active N", so splitting on spaces and newlines puts the active index
		// at token 2; each later line holds one layer's bpp, name, colour, indent, alpha, blend,
		// visible, clipping, lock alpha and folder-open flags.
		StringBuilder s = new StringBuilder(MainActivity.nWidth() + "x" + MainActivity.nHeight() + " active "
				+ MainActivity.nGetActiveLayer());
		for (int i = 0; i < MainActivity.nGetLayerNum(); i++)
			s.append("\n").append(MainActivity.nGetLayerBpp(i)).append(' ').append(MainActivity.nGetLayerName(i))
					.append(' ').append(Integer.toHexString(MainActivity.nGetLayerColor(i))).append(' ')
					.append(MainActivity.nGetLayerIndent(i)).append(' ').append(MainActivity.nGetLayerAlpha(i))
					.append(' ').append(MainActivity.nGetLayerBlend(i)).append(' ').append(MainActivity.nGetLayerVisible(i))
					.append(' ').append(MainActivity.nGetLayerClipping(i)).append(' ')
					.append(MainActivity.nGetLayerLockAlpha(i)).append(' ').append(MainActivity.nGetFolderOpen(i));
		return s.toString();
	}

	static void stroke(RunningApp app, float x0, float y0, float x1, float y1) {
		// Image coordinates are turned into view coordinates first, so the drag paints at the
		// given image points whatever the zoom.
		float[] a = app.imageToView(x0, y0), b = app.imageToView(x1, y1);
		app.drag(a[0], a[1], b[0], b[1]);
	}

	static byte[] read(String path) throws IOException { return Files.readAllBytes(new File(path).toPath()); }

	@Test
	public void unsavedWorkSurvivesARestart() throws IOException {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		MainActivity.nAddLayer();
		MainActivity.nSetLayerName(1, "kept");
		c.get().mFilename = "work.mdp";
		String before = layers();
		int[] px = pixels();
		// Pausing and stopping must write the whole document to tmp/unsaved.mdp; the next start
		// restores layers, pixels and mFilename from it.
		c.pause().stop();
		assertTrue(new File(tmpFolder() + "unsaved.mdp").exists());

		MainActivity act = new RunningApp().act;
		assertEquals(before, layers());
		assertArrayEquals(px, pixels());
		assertEquals("work.mdp", act.mFilename);

		// A restore that died leaves the flag set: the next start skips the temp file.
		MySetting s = new MySetting(act);
		s.mBadInit = true;
		s.saveState();
		new RunningApp();
		// With the flag set the temp file is not loaded, leaving a fresh one-layer canvas, and the
		// start clears the flag again.
		assertEquals(1, MainActivity.nGetLayerNum());
		assertFalse(new MySetting(act).mBadInit);
	}

	@Test
	public void saveAndSaveAs() throws IOException {
		RunningApp app = new RunningApp();
		menu(app.act, R.id.menu_save);
		String name = app.act.mFilename;
		// A first save with no name picks an all-digit .mdp name, and the saved bytes match the
		// temp copy exactly.
		assertTrue(name, name.matches("\\d+\\.mdp"));
		byte[] first = read(appFolder() + name);
		assertArrayEquals(first, read(tmpFolder() + "unsaved.mdp"));

		stroke(app, 500, 500, 700, 650);
		menu(app.act, R.id.menu_save);
		assertEquals(name, app.act.mFilename);
		// A save after a stroke keeps the same name but rewrites the file.
		assertFalse(Arrays.equals(first, read(appFolder() + name)));

		saveAs(app.act, "picture");
		assertEquals("picture.mdp", app.act.mFilename);
		first = read(appFolder() + "picture.mdp");
		stroke(app, 300, 300, 400, 200);
		saveAs(app.act, "picture");  // a taken name writes nothing
		assertArrayEquals(first, read(appFolder() + "picture.mdp"));
	}

	static void saveAs(MainActivity act, String name) {
		menu(act, R.id.menu_saveas);
		DialogFragment d = (DialogFragment) act.getFragmentManager().findFragmentByTag(MainActivity.DIALOG_STRING);
		((EditText) d.getView().findViewById(R.id.editTextSaveAs)).setText(name);
		d.getView().findViewById(R.id.buttonSaveAsOk).performClick();
		idle();
	}

	@Test
	public void openFromTheGallery() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		MainActivity.nAddLayer8();
		menu(c.get(), R.id.menu_save);
		String name = c.get().mFilename, saved = layers();
		// Replacing the canvas before leaving means the layers seen after reopening can only come
		// from the saved file.
		c.get().mView.newCanvas(300, 200);
		c.pause().stop();

		ListView lv = galleryList(GalleryActivity.class);
		assertEquals(name, ((TextView) lv.getChildAt(0).findViewById(R.id.textViewGalleryFile)).getText().toString());
		// 1200 * 1200 is the size of the canvas a plain start gives, as read from the file.
		assertEquals("1200 * 1200 px", ((TextView) lv.getChildAt(0).findViewById(R.id.textViewGallerySize)).getText().toString());
		shadowOf(lv).performItemClick(0);
		c.restart().start().resume();
		idle();
		assertEquals(saved, layers());
		assertEquals(name, c.get().mFilename);
	}

	@Test
	public void importPsdFromTheGallery() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		MainActivity.nAddLayer();
		MainActivity.nSetLayerName(1, "top");
		MainActivity.nSetLayerAlpha(1, 100);
		assertTrue(MainActivity.nSavePSD(appFolder() + "in.psd"));
		c.get().mView.newCanvas(300, 200);
		c.pause().stop();

		ListView lv = galleryList(GalleryPsdActivity.class);
		assertEquals("in.psd", ((TextView) lv.getChildAt(0).findViewById(R.id.textViewGalleryFile)).getText().toString());
		assertEquals("1200 * 1200 px", ((TextView) lv.getChildAt(0).findViewById(R.id.textViewGallerySize)).getText().toString());
		shadowOf(lv).performItemClick(0);
		c.restart().start().resume();
		idle();
		assertEquals(1200, MainActivity.nWidth());
		assertEquals("top", MainActivity.nGetLayerName(1));
		assertEquals(100, MainActivity.nGetLayerAlpha(1));
		// Unlike opening an MDP, importing a PSD leaves the document with no filename.
		assertNull(c.get().mFilename);
	}

	@Test
	public void exportPsd() throws IOException {
		RunningApp app = new RunningApp();
		menu(app.act, R.id.menu_import_export);
		dialogRow(app.act, R.id.listViewImportExport, 1);
		// Exactly one all-digit .psd name must appear; it starts with the PSD signature and
		// reports a 256 by 256 thumbnail of a 1200 by 1200 image.
		File[] psd = new File(appFolder()).listFiles((d, n) -> n.matches("\\d+\\.psd"));
		assertEquals(1, psd.length);
		assertEquals("8BPS", new String(read(psd[0].getPath()), 0, 4, "ISO-8859-1"));
		assertArrayEquals(new int[] {256, 256, 1200, 1200}, MainActivity.nGetThumbSizePSD(psd[0].getPath()));
	}

	@Test
	public void shareThroughTheChooser() {
		RunningApp app = new RunningApp();
		String[] types = {"image/png", "image/png", "image/jpg", "image/mdp", "image/psd"};
		String[] names = {"share_tmp.png", "share_tmp.png", "share_tmp.jpg", "share_tmp.mdp", "share_tmp.psd"};
		// Each of the five share rows writes its own share_tmp file into the temp folder and hands
		// it to a chooser wrapping a send intent of the matching type; rows 0 and 1 both give a
		// PNG.
		for (int i = 0; i < 5; i++) {
			menu(app.act, R.id.menu_share);
			dialogRow(app.act, R.id.listViewShare, i);
			Intent chooser = shadowOf(app.act).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(types[i], send.getType());
			Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
			assertEquals(tmpFolder() + names[i], u.getPath());
			assertTrue(new File(u.getPath()).length() > 0);
		}
		assertEquals(1200, MainActivity.nGetThumbSizeMDP(tmpFolder() + "share_tmp.mdp")[2]);
	}

	@Test
	public void galleryManagerDeletesAndRenames() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		c.get().mFilename = "b.mdp";
		menu(c.get(), R.id.menu_save);
		c.get().mFilename = "a.mdp";
		menu(c.get(), R.id.menu_save);
		c.pause().stop();  // a.mdp is the one being edited
		// Setting b.mdp's time 100 seconds back makes the newest-first list read a.mdp, then
		// b.mdp, so row 1 is b.
		new File(appFolder() + "b.mdp").setLastModified(System.currentTimeMillis() - 100000);

		ListView lv = galleryList(GalleryManageActivity.class);  // newest first: a.mdp, b.mdp
		shadowOf(lv).performItemClick(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);  // rename b.mdp to a taken name
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("a");
		// Renaming to a name already taken leaves b.mdp in place; the second try with "c" moves it
		// to c.mdp.
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(new File(appFolder() + "b.mdp").exists());
		shadowOf(lv).performItemClick(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("c");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(appFolder() + "b.mdp").exists());
		assertTrue(new File(appFolder() + "c.mdp").exists());

		shadowOf(lv).performItemClick(0);  // delete a.mdp
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(appFolder() + "a.mdp").exists());
		MainActivity.nAddLayer();
		// Deleting the open drawing resets the document on return: the layer added just before is
		// gone and there is no filename.
		c.restart().start().resume();  // the open drawing is gone: a new canvas
		idle();
		assertEquals(1, MainActivity.nGetLayerNum());
		assertNull(c.get().mFilename);
	}

	@Test
	public void mdpKeepsEveryLayerKindPropertyAndPixel() throws IOException {
		RunningApp app = new RunningApp();
		// The comments track the final indices: 0 white, 1 the 8-bit layer and 2 the 1-bit layer
		// inside the folder at 3, and 4 a plain layer on top.
		MainActivity.nAddLayerFolder();   // 1
		MainActivity.nAddLayer8();        // 2, then into the folder
		MainActivity.nLayerLower();
		MainActivity.nAddLayer1();        // 2 in the folder, the folder 3
		MainActivity.nAddLayer();         // 4
		int[] blends = {1, 9, 0, 6, 11};
		for (int i = 0; i < 5; i++) {
			MainActivity.nSetActiveLayer(i);
			stroke(app, 100 + 150 * i, 200, 400 + 100 * i, 900);
			MainActivity.nSetLayerName(i, "L\u00e9" + i + "\u263a");
			MainActivity.nSetLayerAlpha(i, 40 + 50 * i);
			MainActivity.nSetLayerBlend(i, blends[i]);
			// The product wraps as an int and the OR forces full alpha; for i = 1 it gives
			// 0xFE204060, then 0xFF204060.
			MainActivity.nSetLayerColor(i, 0xff102030 * (i + 1) | 0xff000000);
		}
		MainActivity.nSetLayerVisible(2, false);
		MainActivity.nSetLayerClipping(4, true);
		MainActivity.nSetLayerLockAlpha(4, true);
		MainActivity.nSetFolderOpen(3, false);
		MainActivity.nSetActiveLayer(2);
		String saved = layers();
		int[] px = pixels();
		String a = tmpFolder() + "a.mdp", b = tmpFolder() + "b.mdp";
		assertTrue(MainActivity.nSaveMDP(a));

		MainActivity.nNew(10, 10);
		assertTrue(MainActivity.nOpenMDP(a));
		assertEquals(saved, layers());
		assertArrayEquals(px, pixels());
		// A freshly opened MDP reports a change but has no undo history.
		assertTrue(MainActivity.nChanged());
		assertFalse(MainActivity.nCanUndo());
		assertTrue(MainActivity.nSaveMDP(b));
		// Saving the opened document again must reproduce the first file byte for byte.
		assertArrayEquals(read(a), read(b));
	}

	@Test
	public void psdWrittenAndReadBack() {
		RunningApp app = new RunningApp();
		MainActivity.nAddLayerFolder();
		MainActivity.nAddLayer8();
		MainActivity.nLayerLower();       // 8-bit layer 1 in the folder 2
		MainActivity.nAddLayer1();        // 1-bit layer 2 in the folder 3
		MainActivity.nAddLayerFolder();   // an empty folder 3 in the folder 4
		MainActivity.nAddLayer();         // 4 in the folder 5
		int[] blends = {1, 2, 3, 0, 5, 0};
		for (int i = 0; i < 6; i++) {
			MainActivity.nSetActiveLayer(i);
			stroke(app, 100 + 150 * i, 200, 400 + 100 * i, 900);
			MainActivity.nSetLayerName(i, "P\u00e9" + i);
			MainActivity.nSetLayerAlpha(i, 255 - 30 * i);
			MainActivity.nSetLayerBlend(i, blends[i]);
		}
		MainActivity.nSetLayerColor(1, 0xff3366cc);
		MainActivity.nSetLayerVisible(2, false);
		MainActivity.nSetLayerClipping(4, true);
		MainActivity.nSetFolderOpen(5, false);
		MainActivity.nSetLayerBlend(0, 7);
		// After a PSD round trip the 1- and 8-bit layers read back as 32, so their bpp is
		// rewritten to 32, and the colour field of every 32-bit layer is replaced by "-" on both
		// sides of the comparison.
		String saved = layers().replaceAll("\n[18] ", "\n32 ").replaceAll("(?m)^(32 \\S+ )\\w+", "$1-");
		int[] px = pixels();
		String path = tmpFolder() + "b.psd";
		assertTrue(MainActivity.nSavePSD(path));

		MainActivity.nNew(10, 10);
		assertTrue(MainActivity.nOpenPSD(path));
		// The active layer is set from the saved header token before comparing.
		MainActivity.nSetActiveLayer(Integer.parseInt(saved.split("[ \n]")[2]));
		assertEquals(saved, layers().replaceAll("(?m)^(32 \\S+ )\\w+", "$1-"));
		assertArrayEquals(px, pixels());
		int[] ts = MainActivity.nGetThumbSizePSD(path);
		Bitmap t = Bitmap.createBitmap(ts[0], ts[1], Bitmap.Config.ARGB_8888);
		MainActivity.nGetThumbPSD(t);
		assertArrayEquals(new int[] {256, 256, 1200, 1200}, ts);
		// The thumbnail's first pixel must match the composite's first pixel.
		assertEquals(px[0], t.getPixel(0, 0));
	}

	// A PSD as another program writes it: a raw layer, a group holding an offset RLE layer.
	@Test
	public void opensPsdWithRawAndRleChannels() throws IOException {
		new RunningApp();
		ByteArrayOutputStream rec = new ByteArrayOutputStream(), img = new ByteArrayOutputStream();
		DataOutputStream r = new DataOutputStream(rec), d = new DataOutputStream(img);
		layer(r, d, new int[] {0, 0, 6, 8}, "raw", 255, 2, "norm", -1, 0, new int[] {255, 255, 0, 0});
		layer(r, d, new int[] {0, 0, 0, 0}, "</Layer group>", 255, 0, "norm", 3, 0, null);
		layer(r, d, new int[] {2, 3, 4, 7}, "rle", 255, 0, "mul ", -1, 1, new int[] {200, 0, 0, 255});
		layer(r, d, new int[] {0, 0, 0, 0}, "grp", 255, 0, "pass", 2, 0, null);
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(f);
		// Header fields: signature, version 1, six reserved bytes, 3 channels, height 6, width 8,
		// depth 8, colour mode 3, then empty colour mode data and image resources.
		o.writeBytes("8BPS"); o.writeShort(1); o.write(new byte[6]); o.writeShort(3);
		o.writeInt(6); o.writeInt(8); o.writeShort(8); o.writeShort(3); o.writeInt(0); o.writeInt(0);
		// The layer and mask section holds the 4-byte layer info length, the 2-byte count,
		// records, channel data and a 4-byte empty global mask, hence rec + img + 10; the layer
		// info length itself covers rec + img + 2.
		o.writeInt(rec.size() + img.size() + 10); o.writeInt(rec.size() + img.size() + 2); o.writeShort(4);
		rec.writeTo(o); img.writeTo(o); o.writeInt(0);
		// The merged image is stored raw, three planes of 8 * 6 = 48 bytes: the first plane 255
		// and the other two 0, which the thumbnail check expects as opaque red.
		o.writeShort(0); for (int i = 0; i < 3 * 48; i++) o.write(i < 48 ? 255 : 0);
		String path = tmpFolder() + "c.psd";
		try (FileOutputStream out = new FileOutputStream(path)) { f.writeTo(out); }

		assertTrue(MainActivity.nOpenPSD(path));
		// Records run bottom first: the section 3 marker does not become a layer, "grp" with
		// section 2 becomes a closed folder holding "rle" at indent 1, flags 2 leaves "raw"
		// hidden, and "norm", "mul " and "pass" read as blend 1, 2 and 0.
		assertEquals("8x6 active 2\n32 raw ff000000 0 255 1 false false false true"
				+ "\n32 rle ff000000 1 255 2 true false false true\n0 grp ff000000 0 255 0 true false false false",
				layers().replaceAll(" ff[0-9a-f]{6} ", " ff000000 "));
		int[] px = pixels();
		// "raw" is hidden and "rle" covers rows 2 to 3 and columns 3 to 6, so (2, 2) is empty
		// while (6, 3) carries the rle colour with alpha 200 and blue 255.
		assertEquals(0, px[2 * 8 + 2]);
		assertEquals(0xc80000ff, px[3 * 8 + 6]);
		assertArrayEquals(new int[] {8, 6, 8, 6}, MainActivity.nGetThumbSizePSD(path));
		Bitmap t = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		MainActivity.nGetThumbPSD(t);
		assertEquals(0xffff0000, t.getPixel(7, 5));
	}

	// One layer record and its channels (alpha, red, green, blue): rle picks PackBits over raw.
	static void layer(DataOutputStream r, DataOutputStream d, int[] rect, String name, int opacity, int flags,
			String blend, int section, int rle, int[] argb) throws IOException {
		for (int v : rect) r.writeInt(v);
		// The rect is top, left, bottom, right, so width is right minus left; the rle layer's {2,
		// 3, 4, 7} is 4 wide and 2 high.
		int w = rect[3] - rect[1], h = rect[2] - rect[0];
		r.writeShort(4);
		for (int c = 0; c < 4; c++) {
			r.writeShort(c - 1);
			// Each channel's length counts its 2-byte compression code, plus for PackBits a 2-byte
			// byte count per row and 2 data bytes per row, giving 2 + 4h; raw needs 2 + w * h and
			// an empty rect only 2.
			r.writeInt(w * h == 0 ? 2 : rle == 1 ? 2 + 4 * h : 2 + w * h);
			d.writeShort(w * h == 0 ? 0 : rle);
			if (w * h == 0) continue;
			if (rle == 1) for (int y = 0; y < h; y++) d.writeShort(2);
			// A PackBits header of 1 - w, read as a signed byte, repeats the next byte w times, so
			// each row packs into exactly the 2 bytes counted above.
			for (int y = 0; y < h; y++)
				if (rle == 1) { d.write(1 - w); d.write(argb[c]); }
				else for (int x = 0; x < w; x++) d.write(argb[c]);
		}
		r.writeBytes("8BIM"); r.writeBytes(blend);
		r.write(opacity); r.write(0); r.write(flags); r.write(0);
		// The Pascal name is padded so its length byte, text and padding fill a multiple of 4;
		// "</Layer group>" has 14 characters, so pad is 1 and the name takes 16 bytes.
		int pad = 3 - name.length() % 4;
		// The extra data holds two empty 4-byte lengths, the padded name and, for a section layer,
		// a 16-byte lsct block: signature, key, length 4 and the section value.
		r.writeInt(8 + 1 + name.length() + pad + (section >= 0 ? 16 : 0));
		r.writeInt(0); r.writeInt(0);
		r.write(name.length()); r.writeBytes(name); r.write(new byte[pad]);
		if (section >= 0) { r.writeBytes("8BIMlsct"); r.writeInt(4); r.writeInt(section); }
	}

	@Test
	public void badFilesAreRefused() throws IOException {
		RunningApp app = new RunningApp();
		MainActivity.nAddLayer();
		stroke(app, 100, 100, 600, 600);
		String before = layers();
		int[] px = pixels();
		String good = tmpFolder() + "good.mdp", bad = tmpFolder() + "bad.mdp";
		assertTrue(MainActivity.nSaveMDP(good));
		byte[] b = read(good);
		// Files cut at several points, down to one byte short, must be refused by both readers
		// without throwing, and the thumbnail size calls still report values of at least 1.
		for (int cut : new int[] {3, 40, b.length / 2, b.length - 1}) {
			Files.write(new File(bad).toPath(), Arrays.copyOf(b, cut));
			assertFalse(MainActivity.nOpenMDP(bad));
			assertFalse(MainActivity.nOpenPSD(bad));
			for (int v : MainActivity.nGetThumbSizeMDP(bad)) assertTrue(v >= 1);
			for (int v : MainActivity.nGetThumbSizePSD(bad)) assertTrue(v >= 1);
		}
		assertFalse(MainActivity.nOpenMDP(tmpFolder() + "missing.mdp"));
		// An MDP is not accepted as a PSD, and none of the failed opens may change the document or
		// clear its undo history.
		assertFalse(MainActivity.nOpenPSD(good));
		assertEquals(before, layers());
		assertArrayEquals(px, pixels());
		assertTrue(MainActivity.nCanUndo());
	}
}
