/*
 * Lists the guide pages in display order, each holding the string ids for its title and summary
 * and the drawable id for its image.
 */
package com.rentatix.aurasmaplugin;

import com.rentatix.rentatix.R;

/**
 * enum that encapsulates the pages in the first time guide prompt.
 * 
 */
enum FirstTimeGuideEnum 
{
    /**
     * Declaration order is page order, because the pager adapter picks a page by indexing values()
     * with the pager position; adding a constant adds a page.
     */
    Page1(R.string.first_time_guide_title1, R.string.first_time_guide_title1_summary, R.drawable.first_time_guide_image1),
    Page2(R.string.first_time_guide_title2, R.string.first_time_guide_title2_summary, R.drawable.first_time_guide_image2),
    Page3(R.string.first_time_guide_title3, R.string.first_time_guide_title3_summary, R.drawable.first_time_guide_image3),
    Pagr4(R.string.first_time_guide_title4, R.string.first_time_guide_title4_summary, R.drawable.first_time_guide_image4);
 
    private int mTitleResId;
    private int mTitleSummaryResId;
    private int mImageResId;
 
    private FirstTimeGuideEnum(int titleResId, int titleSummaryResId, int imageResId) {
        mTitleResId = titleResId;
        mTitleSummaryResId = titleSummaryResId;
        mImageResId = imageResId;
    }
    
    public int getTitleResId()
    {
    	return mTitleResId;
    }
    
    public int getTitleSummaryResId()
    {
    	return mTitleSummaryResId;
    }
    
    public int getImageResId()
    {
    	return mImageResId;
    }
}
