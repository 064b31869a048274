/*
 * Feeds the inherited image viewer from ActProfile's static picture list, titling each page with
 * the profile name and a 1-based counter, so index 1 of 5 shows "(2/5)".
 */
package pl.selrafen;

import java.util.HashMap;

public class ActProfileImages extends ActImages {
	@Override
	public HashMap<String, String> getData(final int position) {
		return ActProfile.hmUserPic.get(position);
	}

	@Override
	public int getDataCount() {
		return ActProfile.hmUserPic.size();
	}

	@Override
	protected void setText(final int position) {
		hmItem = this.getData(position);
		tvTitle.setText(ActProfile.hmUserData.get("name") + " (" + (position + 1) + "/" + this.getDataCount() + ")");
		tvDesc.setText(hmItem.get("desc"));
	}
}
