/*
 * Shows the pages of a guide in a ViewPager, with a page indicator along the bottom. addPage
 * appends a page, records in a bitmask whether it is flagged and refreshes the adapter. The change
 * listener stores the selected index and updates the indicator, hiding it on flagged pages. The
 * adapter and the listener read the pager's page list, flags and indicator directly.
 */
package com.rentatix.rentatix2.views.guide;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rentatix.rentatix2.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class GuidePager extends RelativeLayout {
	/**
	 * Adapter positions are indexes into this list.
	 */
	final List<GuidePage> pages = new ArrayList<GuidePage>();
	/**
	 * Bit i is set when page i is a FlaggedGuidePage, so adding a normal, a flagged and a normal
	 * page gives 0b010.
	 */
	int pageFlags;

	private final ViewPager.OnPageChangeListener pageChangeListener
			= new GuidePageChangeListener(this);

	private final PagerAdapter pagerAdapter
			= new GuidePagerAdapter(this);

	/**
	 * Field initializers run after the super constructor, so the context is already available
	 * here.
	 */
	ViewPager viewPager = new ViewPager(this.getContext());

	PageIndicator indicator;
	int pageIndex = 0;

	public GuidePager(Context context, AttributeSet attrs) {
		super(context, attrs);

		addView(viewPager, new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);

		indicator = new PageIndicator(getContext());
		LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				(int) UiHelper.dpToPx(getResources(), 50));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addView(indicator, params);
	}

	public final void addPage(GuidePage page) {
		if(page instanceof FlaggedGuidePage) {
			// The bit index is the page's position, read before the page is added.
			pageFlags |= (1 << pages.size());
		}
		pages.add(page);
		pagerAdapter.notifyDataSetChanged();
	}

	public final void showLastPage(){
		viewPager.setCurrentItem(pages.size() - 1);
	}

    /**
     * Moves the page indicator along, and hides it on a flagged page.
     */
    static final class GuidePageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        private final GuidePager pager;

        GuidePageChangeListener(GuidePager pager) {
            this.pager = pager;
        }

        @Override
        public void onPageSelected(int position) {
            pager.pageIndex = position;
            pager.indicator.setPage(position, pager.pages.size());
            // With flags 0b010, selecting position 1 hides the indicator, while positions 0 and 2
            // show it.
            pager.indicator.setVisibility((pager.pageFlags & (1 << position)) != 0 ? INVISIBLE : VISIBLE);
        }
    }

    /**
     * The pages' views, in the order they were added.
     */
    static final class GuidePagerAdapter extends PagerAdapter {
        private final GuidePager pager;

        GuidePagerAdapter(GuidePager pager) {
            this.pager = pager;
        }

        @Override
        public int getCount() {
            return pager.pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page's own view is returned as the key, so isViewFromObject can compare by
            // identity.
            View view = pager.pages.get(position).getView();
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Keeps the indicator's page count current after pages are added and leaves the
            // selected index as it was.
            pager.indicator.setPage(pager.pageIndex, pager.pages.size());
        }
    }
}
