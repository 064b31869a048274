/*
 * Builds a chooser dialog of image sources and starts the chosen one with a request code equal to
 * its source type. The sources are the in-app screen, every camera app and every content picker
 * that can handle the request. The calling activity must pass its onActivityResult arguments to
 * result(), which returns the picked Uri and records a file path for resultPath(). Camera results
 * depend on the output Uri set by open() on the same instance. decodeUri downsamples and rotates
 * images using EXIF data, and it serves both setBitmap and compressedFilePath, which writes a
 * smaller JPEG into the temp directory that the constructor empties.
 */
package pl.selrafen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.zalsarix.util.HFilesystem;
import net.zalsarix.util.HLoadImage;
import net.zalsarix.util.Log;

public class HSelectImage {

    /**
     * Request codes passed to startActivityForResult and also stored as the "type" extra of each
     * chooser entry; result() acts only on the camera and gallery codes, so any other code yields
     * null.
     */
    public static final int PICTURE_CAM_CODE = 115;
    public static final int PICTURE_GAL_CODE = 116;
    public static final int PICTURE_SELF_CODE = 114;

    private static final String LOG_TAG = "HSelectImage";

	/**
	 * The first constructor sets this from AppData.isPremium; the two-argument constructor then
	 * overrides it.
	 */
	protected boolean showCloud = true;
	private boolean disableErotic = false;
	private boolean publicOnly = false;
	private boolean forProfile = false;
	private boolean showPremiumIntent = false;
	private boolean checkedOnly = false;
	private Context ctx = null;
	private File directory = null;
	/**
	 * Set by open() and read by result() for camera requests, so the instance that opened the
	 * chooser must also handle its result.
	 */
	private Uri outputFileUri = null;
	private String outputPath = null;
	/**
	 * Entries are added in the same order as the icons and the dialog labels, so the click
	 * position indexes all three lists alike.
	 */
	private List<Intent> yourIntentsList;
	private AlertDialog imgChooser;

	/**
	 * Every construction deletes the temp directory's files, including camera captures and resized
	 * JPEGs left by earlier instances.
	 */
	public HSelectImage(Context ctx) {
		this.ctx = ctx;
		directory = getDirectory(".tmp");
		cleanTmp();
		showCloud = AppData.isPremium;
	}

	public HSelectImage(Context ctx, boolean withCloud) {
		this(ctx);
		showCloud = withCloud;
	}

	@SuppressLint("InlinedApi")
	public void open() {
        // Determine Uri of camera image to save.
        String fname = System.currentTimeMillis() + "";
        // The camera app writes its picture to this millisecond-timestamped file in the temp
        // directory.
        outputFileUri = Uri.fromFile(new File(directory, fname));
        
        Log.v(LOG_TAG, "open(), outputFileUri: " + outputFileUri);
        
        Intent selfIntent = null;
        
        // The in-app entry opens either the premium screen or the user's own image list, and the
        // boolean flags are forwarded as extras for that screen.
        if (showPremiumIntent) {
        	selfIntent = new Intent(ctx, ActPremium.class);
        } else {
        	selfIntent = new Intent(ctx, ActImagesMy.class);
        }
        if (disableErotic) {
        	selfIntent.putExtra("disableErotic", true);
        }
        if (publicOnly) {
        	selfIntent.putExtra("publicOnly", true);
        }
        if (forProfile) {
        	selfIntent.putExtra("forProfile", true);
        }
        if (checkedOnly) {
        	selfIntent.putExtra("checkedOnly", true);
        }
        Intent gallIntent = new Intent(Intent.ACTION_GET_CONTENT);
        gallIntent.setType("image/*");
        gallIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        
        Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        
        PackageManager packageManager = ctx.getPackageManager();
        
        yourIntentsList = new ArrayList<Intent>();
        
		List<ResolveInfo> listCam, listGall;
		
		ArrayList<Drawable> icons = new ArrayList<Drawable>();
        
        // Entries are collected in a fixed order: in-app first, then camera apps, then gallery
        // apps.
        if (showCloud) {
        	List<ResolveInfo> listSelf = packageManager.queryIntentActivities(selfIntent, 0);
        	for (ResolveInfo res : listSelf) {
        	    // Each resolved activity gets its own explicit copy of the intent, so a dialog row
        	    // launches that exact app; "friendly" is its row label and "type" is the request
        	    // code.
        	    Intent finalIntent = new Intent(selfIntent);
        	    finalIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
        	    // In-app entries use a fixed string label instead of the resolved activity's
        	    // label.
        	    finalIntent.putExtra("friendly", ctx.getString(R.string.label_pic_select_cloud));
        	    finalIntent.putExtra("type", PICTURE_SELF_CODE);
        	    icons.add(res.loadIcon(packageManager));
        	    yourIntentsList.add(finalIntent);
        	}
        }
        listCam = packageManager.queryIntentActivities(camIntent, 0);
        for (ResolveInfo res : listCam) {
            Intent finalIntent = new Intent(camIntent);
            finalIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            finalIntent.putExtra("friendly", res.loadLabel(packageManager));
    	    finalIntent.putExtra("type", PICTURE_CAM_CODE);
            icons.add(res.loadIcon(packageManager));
            yourIntentsList.add(finalIntent);
        }
        listGall = packageManager.queryIntentActivities(gallIntent, 0);
        for (ResolveInfo res : listGall) {
        	Intent finalIntent = new Intent(gallIntent);
        	finalIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
        	finalIntent.putExtra("friendly", res.loadLabel(packageManager));
    	    finalIntent.putExtra("type", PICTURE_GAL_CODE);
        	icons.add(res.loadIcon(packageManager));
        	yourIntentsList.add(finalIntent);
        }
        
		List<String> itemList = new ArrayList<String>();
        CharSequence[] items = new String[yourIntentsList.size()];
        if (yourIntentsList.size() > 0) {
	        for (int i = 0; i < yourIntentsList.size(); i++) {
	        	items[i] = yourIntentsList.get(i).getStringExtra("friendly");
	        	itemList.add((String) items[i]);
	        }
        }
        
        // Labels and icons are parallel lists, so row i shows the label and icon of
        // yourIntentsList entry i.
        ListAdapter adapter = new ArrayAdapterWithIcon(ctx, itemList, icons);
		
    	imgChooser = new AlertDialog.Builder(ctx)
		.setTitle(ctx.getString(R.string.head_attach_pic_from))
		.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				final Intent i = yourIntentsList.get(which);
				
				imgChooser.dismiss();
				
				// When the premium screen is configured, picking the in-app entry first asks for
				// confirmation, and only the positive button starts the premium activity; ctx must
				// be an Activity for the cast.
				if (showPremiumIntent && i.getIntExtra("type", 0) == PICTURE_SELF_CODE) {
					new AlertDialog.Builder(ctx)
					.setTitle(ctx.getString(R.string.head_selrafen_mobile_extra))
					.setMessage(ctx.getString(R.string.msg_pic_cloud_for_premium))
					.setPositiveButton(ctx.getString(R.string.btn_premium_upgrade), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							((Activity) ctx).startActivityForResult(i, i.getIntExtra("type", 0));
						}
					}).setNegativeButton(ctx.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
						}
					}).show();
					return;
				}
				
				((Activity) ctx).startActivityForResult(i, i.getIntExtra("type", 0));
			}
		}
		).show();
	}

	/**
	 * Returns the camera output Uri or the gallery's returned Uri on RESULT_OK; cancellation, a
	 * null data intent or an unhandled code returns null and leaves outputPath unchanged.
	 */
	public Uri result(int requestCode, int resultCode, Intent data) {
		
		Log.v(LOG_TAG, "result(), outputFileUri: " + outputFileUri);
		
		Uri selectedImageUri = null;
		
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == PICTURE_CAM_CODE) {
				selectedImageUri = outputFileUri;
				outputPath = outputFileUri.getPath();
			}
			if (requestCode == PICTURE_GAL_CODE) {
				if (data == null) {
					selectedImageUri = null;
				} else {
					selectedImageUri = data.getData();
				}
				if (selectedImageUri != null) {
					outputPath = getRealPathFromURI(selectedImageUri);
				}
			}
		}
		return selectedImageUri;
	}
	
	/**
	 * Queries the content resolver for the media DATA column and returns its value from the first
	 * row; if the query returns null, the column is absent or there are no rows, the Uri's own
	 * path is returned.
	 */
	public String getRealPathFromURI(Uri contentURI) {
		String out = contentURI.getPath();
	    Cursor cursor = ctx.getContentResolver().query(contentURI, null, null, null, null); 
	    if (cursor != null) {
	    	cursor.moveToFirst(); 
	    	int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
	    	if (idx == -1 || cursor.getCount() < 1) {
	    		out = contentURI.getPath();
	    	} else {
	    		out = cursor.getString(idx);
	    	}
	    	cursor.close();
	    }
	    return out;
	}

	/**
	 * Draws each chooser row as 18dp text with its app icon on the left.
	 */
	public class ArrayAdapterWithIcon extends ArrayAdapter<String> {
		private ArrayList<Drawable> images;

		public ArrayAdapterWithIcon(Context context,
				List<String> items, ArrayList<Drawable> images) {
			super(context, android.R.layout.select_dialog_item, items);
			this.images = images;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView textView = (TextView) view.findViewById(android.R.id.text1);
			
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

			// Width and height are both 40dp converted to pixels for the current screen density.
			int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getContext().getResources().getDisplayMetrics());
			int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getContext().getResources().getDisplayMetrics());
			
			// setCompoundDrawables uses the drawable's existing bounds, so they must be set here
			// or the icon may not appear at the intended size.
			images.get(position).setBounds(0, 0, w, h);
			textView.setCompoundDrawables(images.get(position), null, null, null);

			int p = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics());
			textView.setCompoundDrawablePadding(p);

			return view;
		}
	}
	
	public String resultPath() {
		return outputPath;
	}
	
	/**
	 * Writes the image downsampled to roughly 800x800 as a quality-90 JPEG in the temp directory
	 * and returns its path; returns null for a null Uri, a failed decode or any exception.
	 */
	public String compressedFilePath(Uri imageUri) {
        if (imageUri == null) {
        	return null;
        }
        File file = new File(directory, System.currentTimeMillis() + "_resized");
        FileOutputStream fOut = null;
        try {
        	Bitmap bmp = decodeUri(imageUri, 800, 800);
        	if (bmp != null) {
	            fOut = new FileOutputStream(file);
	            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
	            fOut.flush();
	            fOut.close();
	            bmp.recycle();
	            
	            Log.v(LOG_TAG, "compressedFilePath: " + file.getPath());
	
	            return file.getPath();
        	}
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "FileNotFoundException");
        	e.printStackTrace();
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException");
        	e.printStackTrace();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception");
        	e.printStackTrace();
        } finally {
        	try {
        		if (fOut != null) fOut.close();
        	} catch (IOException e) {}
        }

        return null;	
	}

	/**
	 * Decodes to the view's current size; before layout the width and height are 0, and decodeUri
	 * then falls back to a 200 bound.
	 */
	public void setBitmap(Uri selectedImageUri, ImageView imageView) {
		
		Log.v(LOG_TAG, "setBitmap(), selectedImageUri: " + (selectedImageUri != null ? selectedImageUri.getPath() : null));
		
		if (selectedImageUri != null && imageView != null) {
			try {
				imageView.setImageBitmap(decodeUri(selectedImageUri, imageView.getWidth(), imageView.getHeight()));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.e(LOG_TAG, "HSelectImage, decodeUri() (decode bitmap error)");
			}
		}
	}
		
    /**
     * Decodes in two passes: first reading only the dimensions, then the pixels with a sample size
     * chosen from the bounds, and finally applying EXIF rotation when a local file is known.
     */
    private Bitmap decodeUri(Uri selectedImage, int max_w, int max_h) throws FileNotFoundException {
    	
    	Log.v(LOG_TAG, "decodeUri(), selectedImage: " + selectedImage);
    	
    	if (selectedImage == null) {
    		return null;
    	}

    	// Decode image size
    	String rp = getRealPathFromURI(selectedImage);
    	
    	Log.v(LOG_TAG, "real path: " + rp);
    	
    	File f = null;
    	if (rp != null) {
    		f = new File(rp);
    	}
    	
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Reads only the dimensions, allocating no pixel memory.
        o.inJustDecodeBounds = true;
        o.inPurgeable = true;
        o.inInputShareable = true;
		InputStream is = ctx.getContentResolver().openInputStream(selectedImage);
		BitmapFactory.decodeStream(is, null, o);
		try {
			if (is != null) is.close();
		} catch (IOException e) {}

		Log.v(LOG_TAG, "decodeStream: " + o.outWidth + " x " + o.outHeight);

		// If the stream reports no size but a path is known, it retries bounds decoding from the
		// file; a missing file or a still-empty result returns null. Without a path, decoding
		// continues with zero dimensions and a scale of 1.
		if (o.outWidth < 1 && o.outHeight < 1 && f != null) {
		    if (!(f.exists() && f.isFile())) {
		    	Log.e(LOG_TAG, "file not exist!");
		    	return null;
		    }
    		BitmapFactory.decodeFile(rp, o);
    		Log.v(LOG_TAG, "decodeFile: " + o.outWidth + " x " + o.outHeight);
        	if (o.outWidth < 1 && o.outHeight < 1) {
        		Log.e(LOG_TAG, "empty image!");
        		return null;
        	}
    	}

		int rotate = 0;
		// check rotation for camera picture
		if (f != null && f.exists() && f.isFile()) {
		    Log.v(LOG_TAG, "checking exif");
		    ExifInterface exif = null;
		    try {
		    	exif = new ExifInterface(rp);
		    } catch (IOException e) {
		    	Log.e(LOG_TAG, "EXIF IO Error");
		    }
		    int exifRotation = exif == null ? ExifInterface.ORIENTATION_NORMAL : exif.getAttributeInt(
		                       ExifInterface.TAG_ORIENTATION,
		                       ExifInterface.ORIENTATION_NORMAL);
		    switch (exifRotation) {
		        case ExifInterface.ORIENTATION_ROTATE_90: rotate = 90; break;
		        case ExifInterface.ORIENTATION_ROTATE_180: rotate = 180; break;
		        case ExifInterface.ORIENTATION_ROTATE_270: rotate = 270; break;
		    } 
		}
        
		// Find the correct scale value.
		int width_tmp = o.outWidth;
		int height_tmp = o.outHeight;
		// Zero bounds, as with an unlaid-out ImageView, become 200.
		if (max_h == 0) max_h = 200;
		if (max_w == 0) max_w = 200;
		int scale = 1;
		// Ratios are rounded, so results can exceed the bounds. Example: 3264x2448 into 800x800
		// gives round(3.06)=3 and round(4.08)=4, so scale is 4 and the result is about 816x612. A
		// 1000x1000 image gives round(1.25)=1, so it is not reduced at all.
		if (height_tmp > max_h || width_tmp > max_w) {
			int heightRatio = Math.round((float) height_tmp / (float) max_h);
			int widthRatio = Math.round((float) width_tmp / (float) max_w);
			scale = (heightRatio > widthRatio) ? heightRatio : widthRatio;
		}			            
		
		Log.v(LOG_TAG, "set down scale: " + scale + ", new size: " + Math.round((float)o.outWidth / (float)scale) + " x " + Math.round((float)o.outHeight / (float)scale));

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		o2.inDither = false;
		o2.inPurgeable = true;
		o2.inInputShareable = true;
		o2.inJustDecodeBounds = false;
		
		// The image cache is cleared and a collection is requested before the full decode to lower
		// the chance of running out of memory.
		HLoadImage.cleanMemoryCache();
		System.gc();

        is = ctx.getContentResolver().openInputStream(selectedImage);
        // A second stream is needed because the first was consumed and closed by the bounds pass.
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, o2);
        try {
        	if (is != null) is.close();
        } catch (IOException e) {}
        
        if (rotate != 0 && bitmap != null) {
            int w = bitmap.getWidth();
        	int h = bitmap.getHeight();
        	Log.v(LOG_TAG, "rotate: " + rotate + ", size: " + w + " x " + h);
        	Matrix mtx = new Matrix();
        	mtx.preRotate(rotate);
        	// Builds a new rotated bitmap; for 90 and 270 degrees, its width and height are
        	// swapped relative to the decoded one.
        	bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, false);
        }
		return bitmap;	    	
	}
	

	// get internal or external storage "cache" directory (with modificator)
	public File getDirectory(String type) {
		return HFilesystem.getDirectory(ctx, type);
	}
	
	/**
	 * Deletes the regular files in the temp directory but keeps ".nomedia" and any subdirectories.
	 */
	public void cleanTmp() {
		if (directory == null) return;
		File[] files = directory.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isFile() && !f.getName().equals(".nomedia")) {
				f.delete();
			}
		}
	}
	
	/**
	 * These switches can only be turned on, and they take effect only if called before open(),
	 * which reads them when building the in-app intent.
	 */
	public void disableErotic() {
		disableErotic = true;
	}
	public void publicOnly() {
		publicOnly = true;
	}
	public void forProfile() {
		forProfile = true;
	}
	public void showPremiumIntent() {
		showPremiumIntent = true;
	}
	public void checkedOnly() {
		checkedOnly = true;
	}
}
