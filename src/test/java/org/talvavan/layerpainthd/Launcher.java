package org.talvavan.layerpainthd;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app (mvn -q test -Dtest=Launcher): MainActivity runs through its normal lifecycle,
 * lays out and draws, and the window's picture is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		Bitmap b = new RunningApp().screen();
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/screen.png (" + b.getWidth() + "x" + b.getHeight() + ")");
	}
}
