/*
 * Fills recycled conversation rows from string maps: getView inflates a row once, keeps its child
 * views in a ViewHolder stored as the row's tag, then sets the name, text, time, unread count and
 * its badge, the online icon and the thumbnail. The map list is held by reference; setData swaps
 * it and leaves notifying the list to the caller.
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

/**
 * Conversation list. Each item must hold name, text, time, thumb, online, count and read entries.
 */
public class AdpMessages extends BaseAdapter {
	/**
	 * Child views of one row, kept in the row's tag so that a recycled row skips findViewById.
	 */
	static class ViewHolder {
		ImageView icon;
		ImageView online;
		TextView name;
		TextView text;
		TextView time;
		TextView count;
	}

	protected Context context;
	protected ArrayList<HashMap<String, String>> mData;
	protected LayoutInflater mInflater;
	/**
	 * Passed as both placeholder drawables to HLoadImage.load, and shown on its own for a row with
	 * no thumbnail.
	 */
	protected Drawable empty;

	public AdpMessages(Context ctx, ArrayList<HashMap<String, String>> data) {
		context = ctx;
		// A null list becomes an empty one, so getCount gives 0.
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.messages_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.online = (ImageView) convertView.findViewById(R.id.online);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.count = (TextView) convertView.findViewById(R.id.msg_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, String> item = mData.get(position);
		holder.name.setText(item.get("name"));
		holder.text.setText(item.get("text"));
		holder.time.setText(item.get("time"));
		holder.count.setText(item.get("count"));
		// An unread conversation ("read" other than "1") gets the "new" badge, as ActUser does.
		holder.count.setBackgroundResource(item.get("read").equals("1") ? R.drawable.ic_msg : R.drawable.ic_msg_new);
		// An online value of "1" shows the online icon; any other value shows the offline one.
		holder.online.setImageResource(item.get("online").equals("1") ? R.drawable.ic_online : R.drawable.ic_offline);

		String url = item.get("thumb");
		// An empty thumb URL loads nothing; the else branch clears both the image and the tag,
		// which HLoadImage sets to the URL it loads, so a recycled row keeps neither the last
		// row's picture nor its URL.
		if (url.length() > 0) {
			HLoadImage.load(holder.icon, url, empty, empty, true);
		} else {
			holder.icon.setImageDrawable(empty);
			holder.icon.setTag(null);
		}
		return convertView;
	}

	/**
	 * Does not notify, so the caller must call notifyDataSetChanged afterwards.
	 */
	public void setData(ArrayList<HashMap<String, String>> data) {
		mData = data;
	}
}
