/*
 * Supplies the guide pager with one page per FirstTimeGuideEnum constant, building each page view
 * from that constant's title, summary and image ids.
 */
package com.rentatix.aurasmaplugin;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentatix.rentatix.R;

/**
 * A PagerAdapter for the pages of the first time guide.
 * 
 */
class FirstTimeGuidePagerAdapter extends PagerAdapter 
{

    private Context mContext;
 
    public FirstTimeGuidePagerAdapter(Context context) 
    {
        mContext = context;
    }
 
    @Override
    public Object instantiateItem(ViewGroup collection, int position) 
    {
        // Position maps straight to the constant's ordinal, so position 0 shows Page1; getCount
        // keeps positions within the array.
        FirstTimeGuideEnum customPagerEnum = FirstTimeGuideEnum.values()[position];
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated unattached so it can be added explicitly below; the view itself is returned as
        // the page key, which is why isViewFromObject compares identity and destroyItem casts the
        // key back to a View.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.first_time_guide_title_layout, collection, false);

        TextView titleTextView = (TextView) layout.findViewById(R.id.title);
        titleTextView.setText(customPagerEnum.getTitleResId());

        TextView titleSummaryTextView = (TextView) layout.findViewById(R.id.title_summary);
        titleSummaryTextView.setText(customPagerEnum.getTitleSummaryResId());

        ImageView titleImageView = (ImageView) layout.findViewById(R.id.title_image);
        titleImageView.setImageDrawable(ContextCompat.getDrawable(mContext, customPagerEnum.getImageResId()));

        collection.addView(layout);
        return layout;
    }
 
    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) 
    {
        collection.removeView((View) view);
    }
 
    @Override
    public int getCount() 
    {
        return FirstTimeGuideEnum.values().length;
    }
 
    @Override
    public boolean isViewFromObject(View view, Object object) 
    {
        return view == object;
    }
    
    @Override
    public CharSequence getPageTitle(int position) 
    {
    	FirstTimeGuideEnum customPagerEnum = FirstTimeGuideEnum.values()[position];
        // The page's heading string doubles as its pager title.
        return mContext.getString(customPagerEnum.getTitleResId());
    }
    
}
