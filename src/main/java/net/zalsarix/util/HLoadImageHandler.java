package net.zalsarix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

/**
 * The Handler implementation which is bound to the ImageView
 * being updated.
 *
 */
public class HLoadImageHandler extends Handler {
    
    /**
     * Taken from each incoming message. A memory-cache hit never reaches handleMessage, so it
     * keeps the previous value.
     */
    private boolean fadeInBitmap = false;
    
    
    /**
     * Length of the cross-fade in milliseconds.
     */
    private static final int fadeInTime = 150;
    
    /**
     * Holder of the context
     */
    private Context ctx;
    
    /**
     * ImageView in which to display the bitmap
     */
    private ImageView imageView;
    
    /**
     * The Url of the required Image.
     */
    private String imageUrl;
    
    /**
     * ErrorDrawable in which to display if download fails
     */
    private Drawable errorDrawable;
    
    public HLoadImageHandler(Context context, ImageView imageView, String imageUrl, Drawable errorDrawable) {
    	ctx = context;
    	this.imageView = imageView;
    	this.imageUrl = imageUrl;
    	this.errorDrawable = errorDrawable;
    }
    
    @Override
    public void handleMessage(Message msg) {
    	
    	// Handlers created for a null view or url ignore every message.
    	if (msg.what == HLoadImage.HANDLER_MESSAGE_ID && imageView != null && imageUrl != null) {
           	//check that the url being processed equals the tag
            Bundle data = msg.getData();
            
            String url = data.getString("extra_url");
            // Drops results for any url other than the one this handler was created for.
            if (url.equals(imageUrl)) {
            	fadeInBitmap = data.getBoolean("fade");
                
                Bitmap bitmap = data.getParcelable("extra_bitmap");
                this.handleImageLoaded(bitmap, msg);
            }
        }
    }
    
    /**
     * 
     * @param bitmap
     * @param msg null if the bitmap came from the memory cache
     * @return true if the ImageView still waits for this url
     */
    protected boolean handleImageLoaded(Bitmap bitmap, Message msg) {
    	boolean mustReturn = false;
        
    	// The tag is read again here because the view may have been recycled for another url since
    	// load ran.
    	final String forUrl = imageView != null ? (String) imageView.getTag() : null;
    	
        //check the tag is set right. It will not be if the users flings the
        //collage to quickly as Views are recycled in a ListView or GridView
        if (imageUrl.equals(forUrl)) {
        	
        	if(bitmap == null && errorDrawable != null) {
        		// errorDrawable must be a BitmapDrawable, or this cast throws.
        		bitmap = ((BitmapDrawable) errorDrawable).getBitmap();
        	}
        	
            if (bitmap != null) {
            	
            	// A null msg means the bitmap came straight from the memory cache, which is shown
            	// without a fade.
            	setImageBitmap(imageView, bitmap, msg == null);
            }
            
            mustReturn = true;
        }
        
        return mustReturn;
    }
    
    private void setImageBitmap(ImageView imageView, Bitmap bitmap, boolean fromCache) {
    	if(fadeInBitmap && !fromCache) {
    		Drawable startDrawable = imageView.getDrawable();
    		if(startDrawable == null) {
    			// TransitionDrawable needs two layers, so an empty view fades from transparent.
    			startDrawable = new ColorDrawable(Color.TRANSPARENT);
    		}
    		
    		TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                    startDrawable,
                    new BitmapDrawable(ctx.getApplicationContext().getResources(), bitmap)
            });
    		imageView.setImageDrawable(td);
    		td.startTransition(fadeInTime);    		
    	} else {
    		imageView.setImageBitmap(bitmap);
    	}
    }
}
