/*
 * Shows one image of a paged gallery hosted by ActImages. The page index travels in the fragment
 * arguments and is read back in onCreate; onResume then fetches that item's map from the activity,
 * attaches this fragment as click and touch listener, and loads the map's "uri" entry into the
 * gesture view. A click asks the activity to animate its text, and each touch turns pager paging
 * off while the image is zoomed, so panning a zoomed image does not flip pages.
 */
package pl.selrafen;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.polites.android.GestureImageView;

import java.util.HashMap;

import net.zalsarix.util.HLoadImage;
import net.zalsarix.util.Log;

public class FrgImage extends Fragment implements View.OnClickListener, View.OnTouchListener {
	private static final String LOG_TAG = "FrgImage";
	protected GestureImageView ivImage;
	protected int iNum;
	protected TextView tvTitle, tvDesc;
	protected HashMap<String, String> hmItem;
	protected boolean bIsLabelVisible = true;   // TODO: check if it needed
	
	/**
	 * The index goes into the argument Bundle under "num" so it survives re-creation of the
	 * fragment; onCreate reads the same key.
	 */
	static FrgImage newInstance(int num) {
		FrgImage f = new FrgImage();

        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no arguments the index falls back to 0.
		iNum = getArguments() != null ? getArguments().getInt("num") : 0;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, and the view lookup relies on onCreateView having already inflated
		// images_item.
		hmItem = ((ActImages) getActivity()).getData(iNum);
		ivImage = (GestureImageView) getView().findViewById(R.id.image);
		ivImage.setOnClickListener(this);
		ivImage.setOnTouchListener(this);
		if (hmItem != null){
			String uri = hmItem.get("uri");
			// An empty uri skips loading, but a map without a "uri" key would fail here because
			// length() is called on the value.
			if (uri.length() > 0)
				HLoadImage.load(ivImage, uri);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	      return inflater.inflate(R.layout.images_item, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
         Log.v("FrgImage", "Fragment onActivityCreated "+iNum);
	}
	public void onClick(View v) {
		if (((ActImages)getActivity()) != null) ((ActImages)getActivity()).animateText();
	}

	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		if (ivImage.isZoomed()) ((ActImages)getActivity()).mPager.setPagingEnabled(false);
		else ((ActImages)getActivity()).mPager.setPagingEnabled(true);
		// Returning false leaves the event unconsumed, so the gesture view still does its own zoom
		// and pan handling after paging is toggled.
		return false;
	}
}
