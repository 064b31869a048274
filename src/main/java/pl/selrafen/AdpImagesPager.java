/*
 * Gives a fragment pager one FrgImage for each position below a count fixed when the adapter is
 * made; each fragment is built from its position alone.
 */
package pl.selrafen;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Full-screen picture pager of ActImages: one FrgImage a picture.
 */
public class AdpImagesPager extends FragmentPagerAdapter {
	protected int count;

	public AdpImagesPager(FragmentManager fm, int count) {
		super(fm);
		this.count = count;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Fragment getItem(int position) {
		return FrgImage.newInstance(position);
	}
}
