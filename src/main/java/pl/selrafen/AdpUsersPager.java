/*
 * Supplies the user list ViewPager with fragments: it reads page count and titles from the hosting
 * ActUsers, so the context must be that activity, and it builds each page as a FrgUsers for its
 * position.
 */
package pl.selrafen;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.viewpagerindicator.TitleProvider;

public class AdpUsersPager extends FragmentPagerAdapter implements TitleProvider {
	protected Context ctx = null;
	
	public AdpUsersPager(Context c, FragmentManager fm) {
		super(fm);
		ctx = c;
	}
	
	@Override
	public String getTitle(int position) {
		return ((ActUsers)ctx).getTitleOnPosition(position);
	}	
	
	@Override
	public int getCount() {
		return ((ActUsers)ctx).getPageCount();
	}
	
	@Override
	public Fragment getItem(int position) {
		return FrgUsers.newInstance(position);
	}
}
