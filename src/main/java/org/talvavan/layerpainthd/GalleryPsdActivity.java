/*
 * Lists the .psd files in the save folder, newest first, and opens the one the user taps.
 * listUpGallery rebuilds mList and recycles the old thumbnails first. A tap passes the full path
 * to MainActivity.nOpenPSD, stores the filename in MySetting.mPassname, saves the settings and
 * finishes the activity. ChooseAdapter builds each thumbnail on first display and caches it on the
 * list entry.
 */
package org.talvavan.layerpainthd;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class GalleryPsdActivity extends Activity{
	private ChooseAdapter mAdapter;
	/**
	 * Created in onCreate before the first listUpGallery call, which clears it without a null
	 * check.
	 */
	private ArrayList<MyGalleryFile> mList = null;
	
	public void listUpGallery()
	{
		int i;
		// Recycle thumbnails
		if (mList != null){
			for (i=0; i<mList.size(); i++){
				Bitmap bmp = mList.get(i).mThumb;
				if (bmp != null){
					bmp.recycle();
				}
			}
		}
		mList.clear();
		// File Read
		File dir = new File(AppMisc.getSaveFolder(this));
		File[] files = dir.listFiles();
		if (files != null){
			// Newest first: comparing f2's time with f1's reverses the ascending order.
			Arrays.sort(files, new Comparator<File>(){
				public int compare(File f1, File f2){
					return Long.valueOf(f2.lastModified()).compareTo(
						Long.valueOf(f1.lastModified()));}
			});
			for (i=0; i<files.length; i++){
				String fn = files[i].getAbsolutePath();
				// Matching is case sensitive, so only lowercase ".psd" endings are listed.
				boolean isPSD = fn.endsWith(".psd");
				if (isPSD){
					MyGalleryFile mf = new MyGalleryFile();
					mf.mFullpath = fn;
					mf.mFilename = files[i].getName();
					mf.mTime = files[i].lastModified();
					mList.add(mf);
				}
			}
		}
	}
	/**
	 * Deletes the file and removes its entry directly, without relisting the folder, then calls
	 * AppMisc.mediaScan.
	 */
	public void deleteGallery(int index){
		MyGalleryFile mf = mList.get(index);
		if (mf != null){
			// From Storage
			File f = new File(mf.mFullpath);
			f.delete();
			// From List
			mList.remove(mf);
			mAdapter.notifyDataSetChanged();
			AppMisc.mediaScan(this);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		// Gallery
		mList = new ArrayList<MyGalleryFile>();
		listUpGallery();
		mAdapter = new ChooseAdapter();
		ListView lv = findViewById(R.id.listViewGallery);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent,
				View view, final int position, long id)
			{
				// Native code receives the full path, while mPassname stores only the bare
				// filename with its extension.
				MyGalleryFile mf = mList.get(position);
				if (mf != null){
					MainActivity.nOpenPSD(mf.mFullpath);
					// Current filename
					MySetting settings = new MySetting(GalleryPsdActivity.this);
					settings.mPassname = mf.mFilename;
					settings.saveState();
					finish();
				}
			}
		});
	}
	/**
	 * Reads mList live and uses positions as ids, so notifyDataSetChanged follows any change to
	 * the list.
	 */
	private class ChooseAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return mList.size();
		}
		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View v = convertView;
			if (v == null){
				LayoutInflater inflater =
					(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.list_gallery, null);
			}
			MyGalleryFile dat = (MyGalleryFile)(getItem(position));
			if (dat != null){
				ImageView iv = v.findViewById(R.id.imageViewGallery);
				// Create Thumbnail
				boolean readThumb = false;
				// The thumbnail is rebuilt when it is absent or when listUpGallery has recycled
				// it.
				if (dat.mThumb == null) readThumb = true;	
				else if (dat.mThumb.isRecycled()) readThumb = true;
				if (readThumb){
					int maxWidth = 196;
					int maxHeight = 196;
					// The first two ints size the bitmap that nGetThumbPSD fills; the last two
					// become the image size shown in the row.
					int[] ss = MainActivity.nGetThumbSizePSD(dat.mFullpath);
					Bitmap bmp = Bitmap.createBitmap(ss[0], ss[1],
						Bitmap.Config.ARGB_8888);
					MainActivity.nGetThumbPSD(bmp);
					if (bmp != null){
						// Fits the thumbnail inside 196 by 196 and keeps its aspect. A 196 by 392
						// source gives zx 1.0 and zy 0.5, so z is 0.5 and the thumbnail is 98 by
						// 196.
						float zx = (float)maxWidth / bmp.getWidth();
						float zy = (float)maxHeight / bmp.getHeight();
						float z = zx;
						if (zy < z) z = zy;
						int tw = (int)(bmp.getWidth() * z);
						int th = (int)(bmp.getHeight() * z);
						dat.mThumb = Bitmap.createBitmap(tw, th,
							Bitmap.Config.ARGB_8888);
						// Chess color
						AppMisc.fillChecker(dat.mThumb, 0xffffffff, 0xffe0e0e0, 16);
						// Render on checkered
						Paint paint = new Paint();
						paint.setFilterBitmap(true);
						Canvas canvas = new Canvas(dat.mThumb);
						Matrix m = new Matrix();
						m.postScale(z, z);
						canvas.drawBitmap(bmp, m, paint);
						// The full-size native thumbnail is recycled once it has been scaled, so
						// only the small copy stays cached.
						bmp.recycle();
						// Save size
						dat.mWidth = ss[2];
						dat.mHeight = ss[3];
					}					
				}
				if (dat.mThumb != null){
					iv.setImageBitmap(dat.mThumb);
				}
				// Date-time
				Date date = new Date(dat.mTime);
				// Uses the default locale and time zone.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm"); 
				TextView tvDate = v.findViewById(R.id.textViewGalleryDate);
				tvDate.setText(sdf.format(date));
				// File name
				TextView tvFile = v.findViewById(R.id.textViewGalleryFile);
				tvFile.setText(dat.mFilename);
				// Image size
				String tmp = String.valueOf(dat.mWidth) + " * " + String.valueOf(dat.mHeight) + " px";
				TextView tvSize = v.findViewById(R.id.textViewGallerySize);
				tvSize.setText(tmp);
			}
			return v;
		}
	}
}
