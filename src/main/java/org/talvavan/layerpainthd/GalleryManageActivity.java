/*
 * Lists the app's saved .mdp drawings, newest first, and lets the user delete or rename them.
 * listUpGallery rebuilds mList from the save folder and recycles the old thumbnails first. A row
 * tap opens a menu that leads to deleteCaution or renameGallery. Each asks in a dialog, changes
 * the file, relists the folder and tells ChooseAdapter to redraw. ChooseAdapter builds each
 * thumbnail on first display through native calls on MainActivity and caches it on the list entry.
 * When the changed file is the one named in MySetting.mEditname, the settings are updated and
 * saved.
 */
package org.talvavan.layerpainthd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class GalleryManageActivity extends Activity{
	private ChooseAdapter mAdapter;
	/**
	 * Null until onCreate creates it. listUpGallery clears it without a null check, so it must
	 * exist before the first call.
	 */
	private ArrayList<MyGalleryFile> mList = null;
	
	public void listUpGallery()
	{
		int i;
		// Recycle thumbnails
		if (mList != null){
			// Thumbnails are recycled before the entries are dropped. getView rebuilds any
			// thumbnail it needs later.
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
		// listFiles returns null when the folder is missing or unreadable, and the list then stays
		// empty.
		File[] files = dir.listFiles();
		if (files != null){
			// Sorts newest first: comparing f2's time with f1's reverses the ascending order.
			Arrays.sort(files, new Comparator<File>(){
				public int compare(File f1, File f2){
					return Long.valueOf(f2.lastModified()).compareTo(
						Long.valueOf(f1.lastModified()));}
			});
			for (i=0; i<files.length; i++){
				String fn = files[i].getAbsolutePath();
				// endsWith is case sensitive, so only names ending in lowercase ".mdp" are listed.
				boolean isMDP = fn.endsWith(".mdp");
				if (isMDP){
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
	 * Deletes the file at list position index, then rebuilds the whole list from disk so the
	 * positions match the folder afterwards.
	 */
	public void deleteGallery(int index){
		MyGalleryFile mf = mList.get(index);
		if (mf != null){
			// From Storage
			File f = new File(mf.mFullpath);
			f.delete();
			// From List
			mList.remove(mf);
			listUpGallery();
			mAdapter.notifyDataSetChanged();
			// Current filename
			MySetting setting = new MySetting(this);
			// mf still holds the deleted name. If it is the one in mEditname, mForceNew is set to
			// true and saved; other files leave the settings untouched.
			if (setting.mEditname != null && setting.mEditname.equals(mf.mFilename)){
				setting.mForceNew = true;
				setting.saveState();
			}
		}
	}
	/**
	 * Shows a confirmation with the filename as its message. Only OK calls deleteGallery with the
	 * same index; Cancel or a touch outside leaves the file in place.
	 */
	public void deleteCaution(final int index){
		final MyGalleryFile mf = mList.get(index);
		if (mf != null){
			String strDelete = getString(R.string.etc_deletethisfile);
			String strCancel = getString(R.string.ui_cancel);
			AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(strDelete)
				.setMessage(mf.mFilename)
				.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						deleteGallery(index);
					}
				})
				.setNegativeButton(strCancel, null)
				.create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
		}
	}
	/**
	 * Cuts the name at its last dot, so "sky.v2.mdp" gives "sky.v2". A name with no dot, or whose
	 * only dot is the first character (such as ".mdp"), comes back unchanged.
	 */
	public String removeFileExtension(String filename)
	{
		int lastDotPos = filename.lastIndexOf(".");
		if ((lastDotPos == -1) || (lastDotPos == 0)) return filename;
		return filename.substring(0, lastDotPos);
	}
	/**
	 * Offers the name without its extension for editing. On OK, a non-empty entry gets ".mdp"
	 * appended and the file is moved within the save folder. An empty entry does nothing.
	 */
	public void renameGallery(final int index) {
		final MyGalleryFile mf = mList.get(index);
		if (mf != null){
			String fn = removeFileExtension(mf.mFilename);
			final EditText editText = new EditText(this);
			editText.setText(fn);
			String strCancel = getString(R.string.ui_cancel);
			String strRename = getString(R.string.etc_file_rename);
			AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(strRename)
				.setView(editText)		
				.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						String newName = editText.getText().toString();
						if (newName.length() != 0){
							// Add extension
							newName += ".mdp";
							// Rename
							String srcPath = mf.mFullpath;
							// The folder string is joined to the name with no separator added, so
							// it serves as a ready-made prefix.
							String destPath = AppMisc.getSaveFolder(
								GalleryManageActivity.this) + newName;
							File srcFile = new File(srcPath);
							File destFile = new File(destPath);
							// An existing target is never overwritten. The user sees a
							// duplicate-name toast, and the list and settings stay as they were.
							if (destFile.exists()){
								String errorMessage = getString(
									R.string.error_file_dup);
								Toast.makeText(GalleryManageActivity.this, 
									errorMessage, Toast.LENGTH_SHORT).show();								
							} else{
								// The list is refreshed whether or not renameTo succeeded, but the
								// settings change only on success.
								boolean renamed = srcFile.renameTo(destFile);
								// Refresh
								listUpGallery();
								mAdapter.notifyDataSetChanged();
								// Current filename
								MySetting setting = new MySetting(
									GalleryManageActivity.this);
								// mf still carries the old name, so this matches when the renamed
								// file was the one in mEditname. mPassname then receives the new
								// name with its extension.
								if (renamed && setting.mEditname != null && setting.mEditname.equals(mf.mFilename)){
									setting.mPassname = newName;
									setting.saveState();
								}
							}
						}
					}
				})
				.setNegativeButton(strCancel, null)
				.create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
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
		// Each row opens a two-item menu. The chosen index follows the order of str_items: 0
		// deletes and 1 renames.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent,
				View view, final int position, long id)
			{
				String strOp = getString(R.string.etc_file_op);
				String strDelete = getString(R.string.etc_file_delete);
				String strRename = getString(R.string.etc_file_rename);
				String[] str_items={strDelete, strRename};
				AlertDialog alertDialog = new AlertDialog.Builder(GalleryManageActivity.this)
					.setTitle(strOp)
					.setItems(str_items, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							switch (which){
								case 0:
									deleteCaution(position);
								break;
								case 1:
									renameGallery(position);
								break;
							}
						}
					})
				.create();
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();
			}
		});
	}
	/**
	 * Exposes mList to the ListView and uses each position as its id. Every call reads mList live,
	 * so notifyDataSetChanged is enough after the list is rebuilt.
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
			// A row view handed back for reuse is kept; otherwise the row layout is inflated.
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
					// Of the four ints returned, the first two size the bitmap that nGetThumbMDP
					// fills. The last two are kept as the image size shown in the row.
					// nGetThumbMDP gets no path, so the size call for this file comes first.
					int[] ss = MainActivity.nGetThumbSizeMDP(dat.mFullpath);
					Bitmap bmp = Bitmap.createBitmap(ss[0], ss[1],
						Bitmap.Config.ARGB_8888);
					MainActivity.nGetThumbMDP(bmp);
					if (bmp != null){
						// The smaller scale factor fits the thumbnail inside 196 by 196 and keeps
						// its aspect. A 392 by 196 source gives zx 0.5 and zy 1.0, so z is 0.5 and
						// the thumbnail is 196 by 98.
						float zx = (float)maxWidth / bmp.getWidth();
						float zy = (float)maxHeight / bmp.getHeight();
						float z = zx;
						if (zy < z) z = zy;
						int tw = (int)(bmp.getWidth() * z);
						int th = (int)(bmp.getHeight() * z);
						// The new bitmap is filled with white and light grey 16-pixel checks. The
						// scaled image is then drawn over it with filtering, so transparent areas
						// show the checks.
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
				// Formats the modification time as year/month/day hour:minute, using the default
				// locale and time zone.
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
