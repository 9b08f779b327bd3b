/*
 * Draws a row of dots for a looping pager. Positions from the pager are folded with a modulo onto
 * the real page count, and onDraw paints the empty dots, optional outlines and then the filled dot
 * at the folded page plus the scroll offset. setViewPager must be called first: realCount reads
 * the adapter through mPager and returns 0 without it, and onDraw then draws nothing.
 */
package com.jalvivio.client.android.app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

/**
 * Circle indicator for a pager whose adapter is a LoopingPagerAdapter: it draws one dot per real
 * page and folds the pager position onto it, so mCurrentPage is always 0..getRealCount()-1.
 */
public class LoopingCirclePageIndicator extends CirclePageIndicator {
    /** The real page under the pager's current position. */
    int mCurrentPage;
    /**
     * Fraction of the way the current page has scrolled toward the next one; reset to 0 when a
     * page is selected.
     */
    private float mPageOffset;
    private ViewPager mPager;
    /**
     * One paint reused for every circle; its style and colour are set before each pass.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LoopingCirclePageIndicator(Context context) {
        super(context);
    }

    @Override
    public void setViewPager(ViewPager view) {
        super.setViewPager(view);
        mPager = view;
        mCurrentPage = fold(view.getCurrentItem());
    }

    private int realCount() {
        PagerAdapter adapter = (mPager == null) ? null : mPager.getAdapter();
        if (adapter instanceof LoopingPagerAdapter) {
            return ((LoopingPagerAdapter) adapter).getRealCount();
        }
        // A plain adapter's count is used as is, so folding leaves its positions unchanged.
        return adapter == null ? 0 : adapter.getCount();
    }

    private int fold(int position) {
        int count = realCount();
        // Example: 4 real pages and pager position 9 give dot 1. An empty adapter maps every
        // position to 0 instead of dividing by zero.
        return count > 0 ? position % count : 0;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = fold(position);
        mPageOffset = positionOffset;
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = fold(position);
        mPageOffset = 0;
        super.onPageSelected(position);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = realCount();
        if (count == 0) {
            return;
        }
        float radius = getRadius();
        float threeRadius = radius * 3;
        float y = getPaddingTop() + radius;
        // left is the centre of the first dot, with the count * 3r span centred in the padded
        // width. Example: width 100, no padding, radius 4 and 3 dots give 4 + 50 - 18 = 36, so the
        // dots sit at 36, 48 and 60.
        float left = getPaddingLeft() + radius
                + ((getWidth() - getPaddingLeft() - getPaddingRight()) / 2.0f) - ((count * threeRadius) / 2.0f);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(getPageColor());
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * threeRadius, y, radius, mPaint);
        }
        if (getStrokeWidth() > 0) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(getStrokeWidth());
            mPaint.setColor(getStrokeColor());
            for (int i = 0; i < count; i++) {
                canvas.drawCircle(left + i * threeRadius, y, radius, mPaint);
            }
        }
        // The last page slides back to the first dot rather than past the end.
        float offset = (mCurrentPage == count - 1) ? 0 : mPageOffset;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(getFillColor());
        // Example: on page 1 of 4 scrolled halfway, the filled dot is drawn at left + 1.5 * 3r,
        // between dots 1 and 2.
        canvas.drawCircle(left + (mCurrentPage + offset) * threeRadius, y, radius, mPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = realCount();
        float radius = getRadius();
        // Each dot is 2r wide with a gap of r between neighbours, plus 1. Example: 3 dots of
        // radius 4 need 24 + 8 + 1 = 33 pixels plus padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(count - 1, 0) * radius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
