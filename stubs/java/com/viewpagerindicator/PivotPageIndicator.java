/*
 * Stand-in for the ViewPagerIndicator library's pivot indicator, which no registry serves: a row
 * of the pager's page titles, the current one highlighted; a tap on a title turns to its page. It
 * takes over the pager's page listener and passes page selection on to its own listeners.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PivotPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
	private ViewPager pager;
	private int current;
	private final List<ViewPager.OnPageChangeListener> listeners = new ArrayList<ViewPager.OnPageChangeListener>();

	public PivotPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public void setViewPager(ViewPager view) {
		pager = view;
		pager.setOnPageChangeListener(this);
		current = pager.getCurrentItem();
		showTitles();
	}

	public void addPageSelectedListener(ViewPager.OnPageChangeListener listener) {
		listeners.add(listener);
	}

	@Override
	public void invalidate() {
		super.invalidate();
		showTitles();
	}

	private void showTitles() {
		if (pager == null || pager.getAdapter() == null) return;
		removeAllViews();
		TitleProvider titles = (TitleProvider) pager.getAdapter();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			final int page = i;
			TextView tv = new TextView(getContext());
			tv.setText(titles.getTitle(i));
			tv.setPadding(16, 8, 16, 8);
			tv.setTextColor(i == current ? Color.WHITE : Color.LTGRAY);
			tv.setTypeface(null, i == current ? Typeface.BOLD : Typeface.NORMAL);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(page);
				}
			});
			addView(tv);
		}
	}

	@Override
	public void onPageSelected(int position) {
		current = position;
		showTitles();
		for (ViewPager.OnPageChangeListener l : listeners) l.onPageSelected(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageScrollStateChanged(int state) {}
}
