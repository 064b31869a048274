/*
 * Behaves like the user image pager, except that taps on each image go to the hosting ActProfile,
 * so the context passed in must be that activity or the cast fails.
 */
package pl.selrafen;

import android.content.Context;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class AdpProfileImagesPager extends AdpUserImagesPager {
	
	public AdpProfileImagesPager(Context context, ArrayList<HashMap<String, String>> data) {
		super(context, data);
	}
	
	@Override
	protected void setClickListener(ImageView ivImage) {
		ivImage.setOnClickListener((ActProfile)mContext);
	}
}
