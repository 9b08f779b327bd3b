/*
 * Declares the one method LoopingCirclePageIndicator looks for to learn how many distinct pages a
 * looping adapter has.
 */
package com.jalvivio.client.android.app.activity;

/**
 * A pager adapter that reports a huge page count so the pages can be swiped round endlessly;
 * getRealCount is the number of distinct pages that the positions fold onto.
 */
public interface LoopingPagerAdapter {
    int getRealCount();
}
