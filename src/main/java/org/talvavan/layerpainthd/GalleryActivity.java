/*
 * Lists the saved .mdp files from the save folder, newest first, in a ListView row with a
 * thumbnail, modification time, file name and pixel size. Tapping a row opens that file through
 * the native layer, stores its name in settings and finishes the activity. Thumbnails are built
 * lazily in getView and cached on each entry; listUpGallery recycles them before rebuilding the
 * list. deleteGallery removes the file and its entry, refreshes the list and runs a media scan.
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

public class GalleryActivity extends Activity {

	/**
	 * Created in onCreate before listUpGallery, which calls clear on it and so needs it non-null.
	 */
	private ArrayList<MyGalleryFile> mList = null; 

	/**
	 * Recycles cached thumbnails, then rebuilds the list from the save folder.
	 */
	public void listUpGallery()
	{
		if (mList != null)
		{
			for (int i = 0;i < mList.size();i++)
			{
				Bitmap bmp = mList.get(i).mThumb;
				if (bmp != null)
				{
					bmp.recycle();
				}
			}
		}
		mList.clear();
		
		File dir = new File(AppMisc.getSaveFolder(this));
		File[] files = dir.listFiles();
		// listFiles gives null when the folder is missing or unreadable, leaving the list empty.
		if (null != files) {
			// Newest first
			Arrays.sort(files, new Comparator<File>() { 
				public int compare(File f1, File f2) {
					return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
				} });
				
			for (int i=0; i<files.length; i++) { 
				String fn = files[i].getAbsolutePath();
				boolean accept = false;
				// The suffix match is case-sensitive.
				if (fn.endsWith(".mdp")) accept = true;
				if (accept) {
					MyGalleryFile mf = new MyGalleryFile();
					mf.mFullpath = fn;
					mf.mFilename = files[i].getName();
					mf.mTime = files[i].lastModified();
					mList.add(mf);
				}
			}
		}
	};
	
	/**
	 * Needs mAdapter, which exists only after onCreate has finished.
	 */
	public void deleteGallery(int index)
	{
		MyGalleryFile mf = mList.get(index);
		if (mf != null) {
			File f = new File(mf.mFullpath);
			f.delete();
			mList.remove(mf);
			mAdapter.notifyDataSetChanged();
			AppMisc.mediaScan(this);
		}
	}

	private class ChooseAdapter extends BaseAdapter {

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
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.list_gallery, null);
			}

			MyGalleryFile dat = (MyGalleryFile) getItem(position);
			if (dat != null) {
				ImageView iv = v.findViewById(R.id.imageViewGallery);
				
				boolean readThumb = false;
				// A thumbnail is rebuilt when it is missing or was recycled by listUpGallery.
				if (dat.mThumb == null) {
					readThumb = true;
				} else if (dat.mThumb.isRecycled()) {
					readThumb = true;
				}
				
				if (readThumb) {
					int maxWidth = 196;
					int maxHeight = 196;

					// The first two entries size the buffer that nGetThumbMDP fills; the last two
					// are kept as the image size shown in the row.
					int ss[] = MainActivity.nGetThumbSizeMDP(dat.mFullpath);
					Bitmap bmp = Bitmap.createBitmap(ss[0], ss[1], Bitmap.Config.ARGB_8888);
					MainActivity.nGetThumbMDP(bmp);
					if (bmp != null) {
						float z;
						{
							// Scales to fit a 196 box while keeping the aspect ratio, which can
							// also enlarge. For example 392x196 gives z = 0.5 and 196x98, and
							// 98x98 gives z = 2 and 196x196.
							float zx = (float) maxWidth / bmp.getWidth();
							float zy = (float) maxHeight / bmp.getHeight();
							z = zx;
							if (zy < z)
							{
								z = zy;
							}
						}
						int tw = (int) (bmp.getWidth() * z);
						int th = (int) (bmp.getHeight() * z);
						dat.mThumb = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
						// The checker pattern shows through transparent parts of the thumbnail.
						AppMisc.fillChecker(dat.mThumb, 0xFFFFFFFF, 0xFFE0E0E0, 16);
						Paint paint = new Paint();
						paint.setFilterBitmap(true);
						Canvas canvas = new Canvas(dat.mThumb);
						Matrix m = new Matrix();
						m.postScale(z, z);
						canvas.drawBitmap(bmp, m, paint);
						bmp.recycle();
						
						dat.mWidth = ss[2];
						dat.mHeight = ss[3];
					}
				}
				if (dat.mThumb != null) {
					iv.setImageBitmap(dat.mThumb);
				}
				
				// mTime is the file's last-modified time in milliseconds since the epoch.
				java.sql.Date date = new Date(dat.mTime);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				TextView tv = v.findViewById(R.id.textViewGalleryDate);
				tv.setText(sdf.format(date));
				
				tv = v.findViewById(R.id.textViewGalleryFile);
				tv.setText(dat.mFilename);
				
				String tmp = String.valueOf(dat.mWidth) + " * " + String.valueOf(dat.mHeight) + " px";
				tv = v.findViewById(R.id.textViewGallerySize);
				tv.setText(tmp);
				
			}
			return v;
		}
	};

	private ChooseAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		
		mList = new ArrayList<MyGalleryFile>();
		
		listUpGallery();

		mAdapter = new ChooseAdapter();
		ListView lv = findViewById(R.id.listViewGallery);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MyGalleryFile mf = mList.get(position);
				if (mf != null) {
					MainActivity.nOpenMDP(mf.mFullpath);
					MySetting settings = new MySetting(GalleryActivity.this);
					settings.mPassname = mf.mFilename;
					settings.saveState();
					finish();
				}
			}
		});
	}
}
