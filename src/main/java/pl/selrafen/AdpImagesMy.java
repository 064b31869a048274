package pl.selrafen;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.zalsarix.util.HLoadImage;
import net.zalsarix.util.SquareImageView;

/**
 * Grid of the user's own pictures. Each item must hold thumb, uri, desc and id entries. A tap on a
 * picture goes to the context's onClick with the view tag "<thumb>#<id>".
 */
public class AdpImagesMy extends BaseAdapter {
	static class ViewHolder {
		SquareImageView thumb;
		TextView desc;
	}

	protected Context context;
	protected ArrayList<HashMap<String, String>> mData;
	protected LayoutInflater mInflater;
	protected Drawable empty;

	public AdpImagesMy(Context ctx, ArrayList<HashMap<String, String>> data) {
		context = ctx;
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
			convertView = mInflater.inflate(R.layout.images_my_item, null);
			holder.thumb = (SquareImageView) convertView.findViewById(R.id.ivThumb);
			holder.desc = (TextView) convertView.findViewById(R.id.desc);
			holder.thumb.setOnClickListener((View.OnClickListener) context);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, String> item = mData.get(position);
		holder.desc.setText(item.get("desc"));
		// HLoadImage keeps the URL it is given as the view's tag: the "#<id>" suffix is what
		// onClick reads back.
		HLoadImage.load(holder.thumb, item.get("thumb") + "#" + item.get("id"), empty, empty, true);
		return convertView;
	}

	/**
	 * Does not notify, so the caller must call notifyDataSetChanged afterwards.
	 */
	public void setData(ArrayList<HashMap<String, String>> data) {
		mData = data;
	}
}
