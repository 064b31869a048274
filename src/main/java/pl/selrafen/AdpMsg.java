/*
 * Binds a list of messages, each a map with name, time, text and an optional "pic" list, to list
 * rows. A message gets the bg_msg_his background when its name equals the user passed to the
 * constructor, and bg_msg_my otherwise. Each row adds one 80dp thumbnail for each picture, and
 * this adapter is the click listener for those thumbnails. onClick reads the row and picture index
 * back from the image's tag. It then opens ActMsgImages with that message's picture list and the
 * picture to scroll to.
 */
package pl.selrafen;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zalsarix.util.HLoadImage;

public class AdpMsg extends BaseAdapter implements View.OnClickListener {

	protected Context context;
	protected LayoutInflater mInflater;
	protected Drawable dummy;
	protected ArrayList<HashMap<String, Object>> mData;
	protected Resources res;
	protected String user;

	public AdpMsg(Context con, ArrayList<HashMap<String, Object>> aMsgList, String user) {
		context = con;
		this.user = user;
		// The list is held by reference, so later changes by the caller show after
		// notifyDataSetChanged.
		mData = aMsgList;
		mInflater = LayoutInflater.from(con);

		dummy = context.getResources().getDrawable(R.drawable.empty);
	}

	/**
	 * Every row uses the single msg_item layout, so there is one view type and it is always 0.
	 */
	public int getItemViewType(int position) {
		return 0;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public int getCount() {
		return mData.size();
	}

	public HashMap<String, Object> getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A row is inflated and its views cached in a ViewHolder tag only when no recycled view is
		// offered.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.msg_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.bg = convertView.findViewById(R.id.msg_item);
			holder.rlPics = (LinearLayout) convertView.findViewById(R.id.rlPics);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, Object> item = getItem(position);

		holder.name.setText((CharSequence) item.get("name"));
		holder.time.setText((CharSequence) item.get("time"));
		holder.text.setText((CharSequence) item.get("text"));

		// The message's "name" must be non-null, since equals is called on it.
		if (item.get("name").equals(user)) {
			holder.bg.setBackgroundResource(R.drawable.bg_msg_his);
		} else {
			holder.bg.setBackgroundResource(R.drawable.bg_msg_my);
		}

		// remove all views
		holder.rlPics.removeAllViews();

		List<HashMap<String, String>> pics = (List<HashMap<String, String>>) item.get("pic");
		if (pics != null) {
			// Sizes are converted from dp to pixels on each bind: at a density of 2.0 each picture
			// is 160 by 160 px with a 20 px gap to its right.
			int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, context.getResources()
					.getDisplayMetrics());
			int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, context.getResources()
					.getDisplayMetrics());
			int m = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, context.getResources()
					.getDisplayMetrics());
			for (int i = 0; i < pics.size(); i++) {
				ImageView image = new ImageView(context);
				LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(w, h);
				vp.setMargins(0, 0, m, 0);

				image.setLayoutParams(vp);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setMaxHeight(h);
				image.setMaxWidth(w);
				image.setOnClickListener(this);
				holder.rlPics.addView(image, vp);

				// the "#position,index" suffix lets onClick find the message and picture
				String url = pics.get(i).get("thumb") + "#" + position + "," + i;
				if (url.length() > 0) {
					HLoadImage.load(image, url);
				}
			}
		}

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	static class ViewHolder {
		TextView name;
		TextView time;
		TextView text;
		LinearLayout rlPics;
		View bg;
	}

	/**
	 * Replaces the list without notifying; call notifyDataSetChanged afterwards.
	 */
	public void setData(ArrayList<HashMap<String, Object>> data) {
		mData = data;
	}

	public void onClick(View v) {
		// Parses the part after "#" in the clicked view's tag: a tag ending in "#3,1" gives
		// message position 3 and picture index 1. The tag must be a String that holds "#" followed
		// by two comma-separated numbers.
		String[] s = ((String) v.getTag()).split("\\#");
		if (s != null) {
			s = s[1].split(",");
			Integer position = null;
			int scrollTo = 0;
			if (s != null) {
				if (s[0] != null) {
					position = Integer.decode(s[0]);
				}
				if (s[1] != null) {
					scrollTo = Integer.decode(s[1]);
				}
			}
			if (position != null) {

				// The message's whole picture list is sent, with the tapped index as the start
				// position. The list must be Serializable, as ArrayList is, for putExtra to accept
				// it.
				List<HashMap<String, String>> pics = (List<HashMap<String, String>>) getItem(position).get("pic");

				Intent in = new Intent(context, ActMsgImages.class);
				in.putExtra("data", (Serializable) pics);
				in.putExtra("position", scrollTo);
				context.startActivity(in);
			}
		}
	}
}
