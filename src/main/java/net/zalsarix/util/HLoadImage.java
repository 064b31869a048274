package net.zalsarix.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * <p>
 * Parallel load bitmaps from the web into an ImageView.
 * Loaded bitmaps are kept in an in-memory LRU cache and
 * in a file cache in case we need to use them again.
 * </p>
 *
 * <p>
 * As bitmaps are applied to an ImageView as a result
 * of a fling it's possible that images already processed
 * may have flung off the screen before they are applied
 * to the ImageView.
 * </p>
 */
public class HLoadImage implements Runnable {

    /**
     * Logtag.
     */
    private static final String LOG_TAG = "HLoadImage";

    /**
     * Handler message id for passing back success loading image.
     */
    protected static final int HANDLER_MESSAGE_ID = 110;
    
    /**
     * Number of threads in the pool.
     */
    private static final int DEFAULT_POOL_SIZE = 8;
    
    /**
     * Priority of the background loading threads.
     */
    private static final int THREAD_PRIORITY = 4;
    
    /**
     * Stores the Bitmaps retrieved from the urls.
     */
    private static LruCache<String, Bitmap> memoryCache;
    
    /**
     * Cache directory name
     */
    private static String directory = "img_cache";
    
    /**
     * Fourteen days in milliseconds: 1000*60*60*24*14 = 1,209,600,000. cleanOldCache deletes cache
     * files last modified before now minus this.
     */
    private static final long fileLifeTime = 1000L*60L*60L*24L*14L; //14days
    /**
     * Upper bound on cached file entries. cleanOldCache removes the oldest regular files beyond
     * it.
     */
    private static final int filesLimit = 2500;
    
    /** 
     * Get max available VM memory, exceeding this amount will throw an 
     * OutOfMemory exception. Stored in bytes.
     */
    private static final int maxMemory = (int) Runtime.getRuntime().maxMemory();
     
    /** 
     * Use 1/5th of the available memory for this memory cache. 
     */
    private static final int cacheSize = maxMemory / 5;
    
    private static ThreadPoolExecutor executor;
    
    private static final Object mPauseWorkLock = new Object();

    private static boolean mPauseWork = false;
    
    private static Context ctx = null;
    
    private String imageKey;
    
    private String imageUrl;
    
    private int width = 0;
    private int height = 0;
    
    private HLoadImageHandler handler;
    
    private boolean fade = true;
    
    /**
     * Must run before any load, loadToCache or cache call, since they use executor, memoryCache
     * and ctx. Executor and cache are created only once per process. ctx is replaced on every
     * call.
     */
    public static synchronized void init(Context c) {
    	Log.v(LOG_TAG, "init");
        
        //created here to avoid locked thread on orientation change
        if (executor  == null) {
        	executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_POOL_SIZE);
    	}
        
        if (memoryCache == null) {
            memoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @SuppressLint("NewApi")
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Must return bytes to match cacheSize. Below API 12 it computes
                    // rowBytes*height, e.g. 100x50 ARGB_8888 gives 400*50 = 20,000.
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
                }
            };
        }
        ctx = c;
        // The .nomedia marker keeps media scanners out of the cache directory. The clean methods
        // never delete it.
        HFilesystem.createNomediaFile(HFilesystem.getDirectory(ctx, directory).getPath());
    }
    
    public static void setThreadPoolSize(int size) {
    	// Has no effect before init has created the executor. The pool is fixed, so core and
    	// maximum size move together, the smaller one first.
    	if (executor != null) {
    		executor.setCorePoolSize(Math.min(size, executor.getCorePoolSize()));
    		executor.setMaximumPoolSize(size);
    		executor.setCorePoolSize(size);
    	}
    }
    
    
    public static void setPauseWork(boolean pause) {
        synchronized (mPauseWorkLock) {
            // Setting false wakes every loader waiting in run. Setting true only holds loaders
            // that have not reached their wait check yet.
            mPauseWork = pause;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }   
        }
    }
    
    public HLoadImage(ImageView imageView, String imageUrl, HLoadImageHandler handler, Drawable dummy, Drawable error, int width, int height, boolean fade) {
        this.imageUrl = imageUrl;
        this.handler = handler;
        this.fade = fade;
        this.width = width;
        this.height = height;
    }

    public static void load(ImageView imageView, String imageUrl) {
        load(imageView, imageUrl, null, null, 0, 0, false);
    }

    public static void load(ImageView imageView, String imageUrl, Drawable dummyDrawable, Drawable errorDrawable, boolean fade) {
        load(imageView, imageUrl, dummyDrawable, errorDrawable, 0, 0, fade);
    }

    public static void load(ImageView imageView, String imageUrl, Drawable dummyDrawable, Drawable errorDrawable) {
        load(imageView, imageUrl, dummyDrawable, errorDrawable, 0, 0, false);
    }
    
    public static void load(ImageView imageView, String imageUrl, int width, int height, boolean fade) {
        load(imageView, imageUrl, null, null, width, height, fade);
    }
    
    public static void load(ImageView imageView, String imageUrl, Drawable dummyDrawable, Drawable errorDrawable, int width, int height) {
        load(imageView, imageUrl, dummyDrawable, errorDrawable, width, height, true);
    }
    
    /**
     * Submits a task to the executor to load a bitmap to the ImageView.
     * @param imageView
     * @param imageUrl
     * @param dummyDrawable
     * @param errorDrawable
     * @param width
     * @param height
     * @param fade
     */
    public static void load(ImageView imageView, String imageUrl, Drawable dummyDrawable, Drawable errorDrawable, int width, int height, boolean fade) {
        if (imageView != null) {
            if (imageUrl == null) {
                imageView.setTag(null);
                imageView.setImageDrawable(dummyDrawable);
                return;
            }

            // The view's tag holds the url it is meant to show. Recycled list views carry the
            // previous url here.
            final String oldImageUrl = (String) imageView.getTag();
            
            //if this imageview is already showing our given image --> return
            if (imageUrl.equals(oldImageUrl)) {
                // A repeated call with the same url does nothing, even while the first load is
                // still running.
                return;
            }
            
            //set/reset the bitmap
            imageView.setImageDrawable(dummyDrawable);
            //set the imageUrl as the tag
            imageView.setTag(imageUrl);
        }
        
        //create our handler which will pass the loaded bitmap to the ImageView ui thread.
        final HLoadImageHandler handler = new HLoadImageHandler(ctx, imageView, imageUrl, errorDrawable);

        //already in cache?
        Bitmap cached = getBitmapFromMemCache(imageUrl);

        // A memory hit is applied synchronously with no fade.
        if (cached != null) {
            //pass bitmap directly to update image view
            handler.handleImageLoaded(cached, null);
        } else {
            final HLoadImage loader = new HLoadImage(imageView, imageUrl, handler, dummyDrawable, errorDrawable, width, height, fade);
            executor.execute(loader); //pass the task to our executor
        }
    }
   
    private static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }

    private static Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    /**
     * Background thread which processes the supplied image
     */
	@Override
	public void run() {
        // Loaders run below Thread.NORM_PRIORITY (5) to leave the UI thread more CPU.
        Thread.currentThread().setPriority(THREAD_PRIORITY);
        
        // Use a pause lock, wait while work is paused
        synchronized (mPauseWorkLock) {
            // Waiting in a loop re-checks the flag after every wake-up, so a loader only proceeds
            // once pausing is switched off.
            while (mPauseWork) {
                try {
                    mPauseWorkLock.wait();
                } catch (InterruptedException e) {
                    //do nothing
                }
            }
        }  
        
        Bitmap bitmap = null;
        File f = null;

        //create an key for the file saved cache
        imageKey = HFilesystem.safeFileName(imageUrl);
         
        f = new File(HFilesystem.getDirectory(ctx, directory), imageKey);
        
        // The disk copy is tried first. The network is used only when no file exists or the file
        // does not decode, and the download overwrites it.
        if (f.exists()) {//already cached image
            bitmap = decodeBitmap(f.getPath(), "file", width, height);
        }
        if (bitmap == null && downloadFile(imageUrl, f)) {
            bitmap = decodeBitmap(f.getPath(), "file", width, height);
        }
        if (bitmap != null) {

            //add bitmap to memory cache
            addBitmapToMemoryCache(imageUrl, bitmap);
            
            notifyImageLoaded(imageUrl, bitmap);
        }
    }
	
    /**
     * Notifies the target ImageView that this bitmap has been loaded.
     * The target ImageView MUST match the imageUrl.
     * 
     * @param imageUrl
     * @param bitmap
     */
    private void notifyImageLoaded(String imageUrl, Bitmap bitmap) {
        //create the message to pass
        Message message = new Message();
        message.what = HANDLER_MESSAGE_ID;
        
        //create the bundle, add the imageUrl and the bitmap
        Bundle data = new Bundle();
        // These bundle keys must match what HLoadImageHandler.handleMessage reads.
        data.putString("extra_url", imageUrl);
        data.putParcelable("extra_bitmap", bitmap);
        data.putBoolean("fade", fade);
        
        message.setData(data);
        //pass message to handler which updates the required ImageView
        handler.sendMessage(message);
    }
    
    /**
     * Decodes the bitmap from a url or file.
     * 
     * @param fileName
     * @param mode
     * @param reqWidth
     * @param reqHeight
     * 
     * @return Bitmap
     */
    private static Bitmap decodeBitmap(String fileName, String mode, int reqWidth, int reqHeight) {
        Bitmap bm = null;
        InputStream is = getInputStream(fileName, mode);
        
        if (is != null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            
            // With no requested size the stream is decoded once at full resolution.
            if (reqWidth == 0 && reqHeight == 0) {
            	options.inDither         = false;
            	options.inPurgeable      = true;
            	options.inInputShareable = true;
            	options.inJustDecodeBounds = false;
            	
                try {
                	bm = BitmapFactory.decodeStream(is, null, options);
                } catch (Exception e) {}
                
                try {
                	is.close();
                } catch (IOException e) {}
            } else {
            	// The first pass only reads dimensions into outWidth/outHeight and returns no
            	// bitmap. It consumes the stream, so a second stream is opened for the real
            	// decode.
            	options.inJustDecodeBounds = true;
    		    BitmapFactory.decodeStream(is, null, options);
    		    
    		    try {
                	is.close();
                } catch (IOException e) {}
    		    
    			// BitmapFactory leaves -1 in outWidth/outHeight when the header cannot be read. In
    			// that case null is returned.
    			if(options.outWidth > -1 && options.outHeight > -1) {
    				options.inDither         = false;
    		    	options.inPurgeable      = true;
    		    	options.inInputShareable = true;
    		    	options.inSampleSize     = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
    				options.inJustDecodeBounds = false;
    				
    				is = getInputStream(fileName, mode);
    			    if (is != null) {
    				    bm = BitmapFactory.decodeStream(is, null, options);
    		            
    				    try {
    		            	is.close();
    		            } catch (IOException e) {}
    			    }
    			}
            }
        }
        return bm;
    }
    
    /**
     * Returns null on any failure or for a mode other than "url" and "file". Callers treat null as
     * a miss.
     */
    public static InputStream getInputStream(String fileName, String mode) {
        InputStream is = null;
        if(mode == "url") {
        	try {
                URL imageUrl = new URL(fileName);
                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                conn.connect();
                is = conn.getInputStream();
            } catch(Exception e) {
            	Log.e(LOG_TAG, "getInputStream URL exception");
            	e.printStackTrace();
            }
        } else if(mode == "file") {
        	File imgFile = new  File(fileName);
        	try {
            	is = new FileInputStream(imgFile);
            } catch(Exception e) {
            	Log.e(LOG_TAG, "getInputStream file exception");
            	e.printStackTrace();
            }
        }
        return is;
    }
    
    /**
     * Only called when reqWidth or reqHeight is non-zero. A zero target gives an infinite ratio,
     * which rounds to Integer.MAX_VALUE, so the other side decides. For 1000x800 with 200x200 the
     * ratios are 5 and 4, so 4 is used, giving 250x200.
     */
    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio  = Math.round((float) width  / (float) reqWidth);
			
			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

    /**
     * Download the image stream if not found in cache
     * 
     * @return true if the file was written
     */
    private static boolean downloadFile(String fileUrl, File file) {
        
        // The whole body is written to the file before anything is decoded.
        InputStream is = getInputStream(fileUrl, "url");

        if (is != null) {
            byte[] buffer = new byte[8192];

            FileOutputStream output = null;
            try {
                //OutputStream to write file
                output = new FileOutputStream(file);
                
                int size = 0;
                // read returns -1 at end of stream, which ends the copy.
                while ((size = is.read(buffer)) > 0) {
                    output.write(buffer, 0, size);
                }

                //close the output stream when complete //
                output.close();
                
                // True only after the full body was copied and the file closed.
                return true;

            } catch (final FileNotFoundException e) {
            	e.printStackTrace();
            	
            } catch (final IOException e) {
            	e.printStackTrace();
            } finally {
                try {
                	if (output != null) output.close();
                	is.close();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        }
        //if there is an exception return false
        Log.e("Debug", "downloadFile ERROR");
        return false;
    }
    
    /**
     * Returns the size of the hard disk cache.
     */
    public static long getCacheSize() {
    	return HFilesystem.dirSize(HFilesystem.getDirectory(ctx, directory));
    }
    
    public static void cleanMemoryCache() {
    	Log.v(LOG_TAG, "cleanMemoryCache");
    	if(memoryCache != null) {
    		memoryCache.evictAll();
    	}
    }
    
    
    /**
     * Clean the hard disk cache.
     * @return number of deleted files
     */
    public static int cleanCache() {
    	Log.v(LOG_TAG, "cleanCache");
    	File[] files = HFilesystem.getDirectory(ctx, directory).listFiles();
    	int i = 0;
    	
		// Counts delete attempts on regular files, not confirmed deletions.
		for (File f: files) {
			if(f.isFile() && !f.getName().equals(".nomedia")) {
				f.delete();
				i++;
			}
		}
		return i;
    }
    
    /**
     * Clean the old hard disk cache
     */
    public static void cleanOldCache() {
    	if(ctx != null) {
    		Log.v(LOG_TAG, "cleanOldCache (" + ctx.toString() + ")");
    		
    		int i = 0;
    		// list all files
        	File[] files = HFilesystem.getDirectory(ctx, directory).listFiles();
        	Log.v(LOG_TAG, "all files: " + files.length);
        	
        	// sort after modified datetime, oldest first
        	Arrays.sort(files, new Comparator<File>(){
    		     public int compare(File f1, File f2) {
    		         return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
    		     } 
    		});
        	
        	i = 0;
        	final long time = System.currentTimeMillis() - fileLifeTime;
    		for (File f: files) {
    			if(f.isFile() && !f.getName().equals(".nomedia") && f.lastModified() < time) {
    				f.delete();
    				i++;
    			}
    		}
    		Log.v(LOG_TAG, "delete cache files, too old: " + i);
    		// files still lists entries removed by the age pass, so they are counted off. With
    		// 2,600 entries and none too old the 100 oldest regular files are deleted here.
    		final int left = files.length - i;
    		if(left > filesLimit) {
    			i = 0;
    			for (File f: files) {
    				if(left - i == filesLimit) break;
    				if(f.isFile() && !f.getName().equals(".nomedia")) {
    					f.delete();
    					i++;
    				}
    			}
    		}
    		Log.v(LOG_TAG, "delete cache files, too many: " + i);
    	}
    }
    
    /**
     * Downloads and decodes on the calling thread at full size and updates no ImageView.
     */
    public static void loadToCache(String url) {
    	String imageHash = HFilesystem.safeFileName(url);
    	if(memoryCache.get(url) == null) {
    		Bitmap bitmap = null;
            File f = new File(HFilesystem.getDirectory(ctx, directory), imageHash);
            
            if (f.exists()) {//already cached image
                bitmap = decodeBitmap(f.getPath(), "file", 0, 0);
            }
            if (bitmap == null && downloadFile(url, f)) {
                bitmap = decodeBitmap(f.getPath(), "file", 0, 0);
            }
            if (bitmap != null) {

                //add bitmap to memory cache
                addBitmapToMemoryCache(url, bitmap);
            }
    	}
    }
}
