/*
 * Binds a list of user maps to grid cells that show name, description, an online or offline icon
 * and a thumbnail or placeholder, and reuses cells through a view holder stored in the tag. Every
 * getView call first drives a premium reminder banner for non-premium users, using how near the
 * requested position is to the end of the list. The constructor turns a null list into an empty
 * one, but setData stores whatever it is given.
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

import net.zalsarix.util.AspectRatioImageView;
import net.zalsarix.util.HLoadImage;

public class AdpUsersGrid extends BaseAdapter {
	static class ViewHolder {
		AspectRatioImageView icon;
		ImageView online;
		TextView name;
		TextView desc;
	}
	
	protected Context context;
	protected ArrayList<HashMap<String, String>> mData;
	protected LayoutInflater mInflater;
	protected Drawable empty;
	
	public AdpUsersGrid(Context ctx, ArrayList<HashMap<String, String>> data) {
		context = ctx;
		// A null list becomes an empty one, so getCount returns 0 and does not throw.
		mData = (data == null) ? new ArrayList<HashMap<String, String>>() : data;
		mInflater = LayoutInflater.from(ctx);
		empty = context.getResources().getDrawable(R.drawable.empty);
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}
	
	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Runs for every requested position before binding, including rebinds of recycled cells.
		premiumReminder(position);
		
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.users_grid_item, null);
			holder.icon = (AspectRatioImageView)convertView.findViewById(R.id.icon);
			holder.online = (ImageView)convertView.findViewById(R.id.online);
			holder.name = (TextView)convertView.findViewById(R.id.name);
			holder.desc = (TextView)convertView.findViewById(R.id.desc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.name.setText(mData.get(position).get("name"));
		holder.desc.setText(mData.get(position).get("desc"));
		
		// Only the exact string "1" counts as online; any other value shows the offline icon.
		if (mData.get(position).get("online").equals("1")) {
			holder.online.setImageResource(R.drawable.ic_online);
		} else {
			holder.online.setImageResource(R.drawable.ic_offline);
		}
		
		String url = mData.get(position).get("thumb");
		if (url.length() > 0) {
			HLoadImage.load(holder.icon, url, empty, empty, true);
		} else {
			// An empty thumb URL shows the placeholder and clears the tag the recycled icon may
			// still carry.
			holder.icon.setImageDrawable(empty);
			holder.icon.setTag(null);
		}
				
		return convertView;
	}
	
	public void setData(ArrayList<HashMap<String, String>> data) {
		mData = data;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	/**
	 * Example with 60 users: binding position 59, the last, shows the banner because 60 > 50, and
	 * binding position 44 (60 − 16) hides it. With 40 users the last position never shows it, but
	 * position 24 still hides it. Premium users skip both.
	 */
	private void premiumReminder(int position) {
		if (!AppData.isPremium) {
			if (position == getCount() - 1 && getCount() > 50) {
				HPremiumReminder.show(AppData.premiumReminder);
			} else if (position == getCount() - 16) {
				HPremiumReminder.hide(AppData.premiumReminder);
			}
		}
	}
}
