package pl.selrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.HashMap;

import net.zalsarix.util.HLoadImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagesMyTest {

	@Test
	public void tappedPictureGivesItsIdBack() {
		ActImagesMy act = Robolectric.buildActivity(ActImagesMy.class).create().get();
		HLoadImage.init(act.getApplicationContext());
		GridView grid = (GridView) act.findViewById(R.id.gvList);
		AdpImagesMy adapter = (AdpImagesMy) grid.getAdapter();
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		for (String id : new String[] {"41", "42"}) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("thumb", "http://127.0.0.1:1/pic/" + id + ".jpg");
			item.put("uri", "http://127.0.0.1:1/pic/" + id + ".jpg");
			item.put("desc", "picture " + id);
			item.put("id", id);
			items.add(item);
		}
		adapter.setData(items);
		adapter.notifyDataSetChanged();

		View cell = adapter.getView(1, null, grid);
		cell.findViewById(R.id.ivThumb).performClick();

		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals("42", shadowOf(act).getResultIntent().getStringExtra("id"));
	}
}
