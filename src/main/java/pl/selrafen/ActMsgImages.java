/*
 * Image viewer for a message's pictures: the "data" extra holds a serialized list of maps with a
 * "desc" key, and the title shows a one-based position, e.g. index 2 of 7 as "(3/7)".
 */
package pl.selrafen;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

public class ActMsgImages extends ActImages {
	protected ArrayList<HashMap<String,String>> data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, so getData and getDataCount already work if called from
		// there.
		data = (ArrayList<HashMap<String,String>>)getIntent().getExtras().getSerializable("data");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public HashMap<String,String> getData(int position) { return data.get(position); }

	@Override
	public int getDataCount() { return data.size(); }
	
	@Override
	protected void setText(int position) {
		hmItem = getData(position);
		tvTitle.setText("("+(position+1)+"/"+getDataCount()+")");
		tvDesc.setText(hmItem.get("desc"));
	}
}
