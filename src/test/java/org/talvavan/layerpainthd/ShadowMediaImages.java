package org.talvavan.layerpainthd;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test host shadow, registered in robolectric.properties: gives MediaStore.Images.Media.getBitmap
 * back the platform's behaviour (open the uri, decode the stream) in place of Robolectric's own
 * shadow, which hands out a blank 100x100 bitmap whatever the uri.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowMediaImages {
	@Implementation
	protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
		try (InputStream in = cr.openInputStream(url)) {
			return BitmapFactory.decodeStream(in);
		}
	}
}
