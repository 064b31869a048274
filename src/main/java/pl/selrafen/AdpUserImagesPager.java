/*
 * Pages through a user's images, inflating one view per page, loading that page's "thumb" URL into
 * it and adding it to the ViewPager. The inflated view doubles as the page key: instantiateItem
 * returns it, isViewFromObject compares by identity, and destroyItem removes that same view.
 * setClickListener sets tap handling and subclasses override it; the default casts the context, so
 * the context must implement View.OnClickListener. Nothing is saved or restored across state
 * changes, and setData swaps the list without notifying the pager.
 */
package pl.selrafen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

import net.zalsarix.util.HLoadImage;
import net.zalsarix.util.Log;

public class AdpUserImagesPager extends PagerAdapter
{
	private static final String LOG_TAG = "AdpUserImagesPager";
	
	protected Context mContext;
	protected ArrayList<HashMap<String, String>> aData;
	protected LayoutInflater mInflater;
	
	public AdpUserImagesPager(Context ctx, ArrayList<HashMap<String, String>> data) {
		mContext = ctx;
		aData = data;
		mInflater = LayoutInflater.from(ctx);
	}
	
	public void setData(ArrayList<HashMap<String, String>> data) {
		aData = data;
	}
	
	@Override
	public int getCount() {
		return aData.size();
	}
	
	@SuppressLint("InflateParams")
	@Override
	public Object instantiateItem(View collection, int position) {
		Log.v(LOG_TAG, "instantiateItem");
		// Inflated with no parent, so the view is attached to the pager by hand further down.
		View rl = mInflater.inflate(R.layout.user_images_item, null); 
		ImageView ivImage = (ImageView) rl.findViewById(R.id.image);
		
		String url = aData.get(position).get("thumb");
		// With an empty thumb URL the image keeps whatever the layout defines.
		if (url.length() > 0) {
			HLoadImage.load(ivImage, url);
		}
		
		setClickListener(ivImage);
		((ViewPager) collection).addView(rl);
		return rl;
	}

	/**
	 * Hook for subclasses; the default cast throws if the context does not implement
	 * View.OnClickListener.
	 */
	protected void setClickListener(ImageView ivImage) {
		ivImage.setOnClickListener((View.OnClickListener)mContext);
	}
	
	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}
		
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Works because instantiateItem returns the page view itself as its key object.
		return view == object;
	}

	@Override
	public void finishUpdate(View container) {}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {}
}
