/* Stand-in for the ViewPagerIndicator library (see PivotPageIndicator). */
package com.viewpagerindicator;

public interface TitleProvider {
	String getTitle(int position);
}
