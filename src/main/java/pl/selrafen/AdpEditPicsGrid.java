/*
 * Adapts a list of picture descriptors, each a string map, to grid cells for editing pictures. An
 * entry whose "type" is "add" shows the add-picture drawable with both overlays hidden. Any other
 * entry shows its thumbnail, a profile marker when "profil" is "1" and a moderation overlay when
 * "checked" is "0". Null data is replaced by an empty list in both the constructor and setData, so
 * getCount then returns 0.
 */
package pl.selrafen;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.zalsarix.util.HLoadImage;
import net.zalsarix.util.SquareImageView;
import net.zalsarix.util.SquareRelativeLayout;

public class AdpEditPicsGrid extends BaseAdapter {

    protected Context context;
    protected LayoutInflater mInflater;
    protected ArrayList<HashMap<String, String>> mData;
    protected Drawable empty;
    protected Drawable add;

    public AdpEditPicsGrid(Context con, ArrayList<HashMap<String, String>> data) {
        context = con;
        if (data == null) {
            data = new ArrayList<HashMap<String, String>>();
        }
        mData = data;
        mInflater = LayoutInflater.from(con);
        // Both drawables are loaded once and shared by every cell.
        empty = context.getResources().getDrawable(R.drawable.dummy_nopic);
        add = context.getResources().getDrawable(R.drawable.add_pic);
    }

    public int getCount() {
        return mData.size();
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Cells are recycled: a cell is inflated and its child views cached in a ViewHolder tag
        // only when convertView is null.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.edit_pics_item, null);
            holder.thumb = (SquareImageView) convertView.findViewById(R.id.ivThumb);
            holder.rlProfile = (RelativeLayout) convertView.findViewById(R.id.rlProfile);
            holder.rlModerate = (SquareRelativeLayout) convertView.findViewById(R.id.rlModerate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (mData.get(position).get("type").equals("add")) {
            holder.thumb.setImageDrawable(add);
            // Clears any tag left on the thumbnail from an earlier use of this recycled cell.
            holder.thumb.setTag(null);

            holder.rlModerate.setVisibility(View.GONE);
            holder.rlProfile.setVisibility(View.GONE);
        } else {
            // Entries that are not "add" must carry the "profil", "checked" and "thumb" keys.
            holder.rlProfile.setVisibility(mData.get(position).get("profil").equals("1") ? View.VISIBLE : View.GONE);
            holder.rlModerate.setVisibility(mData.get(position).get("checked").equals("0") ? View.VISIBLE : View.GONE);

            String url = mData.get(position).get("thumb");
            if (url.length() > 0) {
                // The empty drawable is passed for both image arguments here; when the thumb is
                // empty, that placeholder is set directly instead.
                HLoadImage.load(holder.thumb, url, empty, empty, true);
            } else {
                holder.thumb.setImageDrawable(empty);
                holder.thumb.setTag(null);
            }
        }
        return convertView;
    }

    /**
     * Only swaps the list; callers must call notifyDataSetChanged afterwards for the grid to
     * redraw.
     */
    public void setData(ArrayList<HashMap<String, String>> data) {
        if (data == null) {
            data = new ArrayList<HashMap<String, String>>();
        }

        mData = data;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Holds a cell's child views so getView does not repeat findViewById on recycled cells.
     */
    static class ViewHolder {
        SquareImageView thumb;
        RelativeLayout rlProfile;
        SquareRelativeLayout rlModerate;
        TextView info;
    }
}
