/*
 * Turns a list of string maps, one per place, into list rows, and reuses inflated rows through a
 * view holder kept in each row's tag. Each row shows the place name, city and distance, a line
 * with the current and total visitor counts under localized labels, and a picture loaded from the
 * "pic" URL or a placeholder. setData only swaps the backing list, so the caller has to call
 * notifyDataSetChanged before the list shows the new items.
 */
package pl.selrafen;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.zalsarix.util.HLoadImage;

public class AdpPlaces extends BaseAdapter {
	/**
	 * Caches one row's child views, so findViewById runs only when a row is first inflated and not
	 * each time it is rebound.
	 */
	static class ViewHolder {
		ImageView pic;
		TextView place_name;
		TextView place_city;
		TextView distance;
		TextView meldung;
	}
	
	private Context context;
	/**
	 * Placeholder drawable shared by every row: it is shown when a place has no picture and is
	 * also passed to the image loader.
	 */
	private Drawable dummy;
	private ArrayList<HashMap<String, String>> mData;
	private LayoutInflater mInflater;
	
	public AdpPlaces(Context ctx, ArrayList<HashMap<String, String>> data) {
		context = ctx;
		mData = data;
		mInflater = LayoutInflater.from(context);
		dummy = context.getResources().getDrawable(R.drawable.empty); 
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}
	
	@Override
	public HashMap<String, String> getItem(int position) {
		return mData.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row is on offer, so a new row is inflated and its
		// holder is stored as the tag; a recycled row returns that holder from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.places_item, null);
			holder.pic = (ImageView)convertView.findViewById(R.id.icon);
			holder.place_name = (TextView)convertView.findViewById(R.id.place_name);
			holder.place_city = (TextView)convertView.findViewById(R.id.place_city);
			holder.distance = (TextView)convertView.findViewById(R.id.distance);
			holder.meldung = (TextView)convertView.findViewById(R.id.meldung);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		HashMap<String, String> item = getItem(position);
		holder.place_name.setText(item.get("place_name"));
		holder.place_city.setText(item.get("place_city"));
		holder.distance.setText(item.get("distance"));
		// For example, with place_countNow "3" and place_count "40" the text reads "<current
		// visitors label>: 3,    <visitors label>: 40".
		holder.meldung.setText(
			context.getString(R.string.btn_place_current_visitors) + ": " + item.get("place_countNow") + ",    " +
			context.getString(R.string.btn_place_visitors) + ": " + item.get("place_count"));
		
		String url = item.get("pic");
		if (url.length() > 0) {
			HLoadImage.load(holder.pic, url, dummy, dummy, true);
		} else {
			holder.pic.setImageDrawable(dummy);
			holder.pic.setTag(null);
		}
		return convertView;
	}
	
	public void setData(ArrayList<HashMap<String, String>> items) {
		mData = items;
	}
}
