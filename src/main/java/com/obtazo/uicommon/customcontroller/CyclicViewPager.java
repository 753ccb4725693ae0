/*
 * ViewPager that works with CyclicPagerAdapter to loop endlessly and can advance itself on a
 * timer. When a scroll settles on one of the padded copies, it jumps without animation to the
 * matching real page and reports real page indexes to an optional DotIndicator. The public
 * setCurrentItem takes real indexes, while next and prev move by raw pager positions. A data set
 * observer registered in setAdapter keeps the dot count and the timer in step with the real page
 * count.
 */
package com.obtazo.uicommon.customcontroller;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class CyclicViewPager extends ViewPager {

    /**
     * Non-null only after a CyclicPagerAdapter has been passed to setAdapter.
     */
    private CyclicPagerAdapter mCyclicPagerAdapter;
    /**
     * Null when no timer loop is scheduled, and the null check in startAutoPlay keeps a second
     * loop from being posted.
     */
    private AutoPlayRunnable mAutoPlayRunnable;
    private DotIndicator mDotIndicator;
    private boolean mEnableAutoPlay = false;
    private int mAutoPlayInterval = 3000; //default 3s

    public CyclicViewPager(Context context) {
        super(context);
    }

    public CyclicViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableAutoPlay(boolean enableAutoPlay) {
        mEnableAutoPlay = enableAutoPlay;

        if (enableAutoPlay) {
            // With no adapter or a single page the timer does not start here; the data set
            // observer starts it later, when a data change reports more than one page.
            if (getRealCount() > 1) {
                startAutoPlay();
            }
        } else {
            stopAutoPlay();
        }
    }

    public void setAutoPlayInterval(int autoPlayInterval) {
        mAutoPlayInterval = autoPlayInterval;
    }

    private void startAutoPlay() {
        if (mAutoPlayRunnable == null) {
            mAutoPlayRunnable = new AutoPlayRunnable();
            postDelayed(mAutoPlayRunnable, mAutoPlayInterval);
        }
    }

    private void stopAutoPlay() {
        if (mAutoPlayRunnable != null) {
            removeCallbacks(mAutoPlayRunnable);
            mAutoPlayRunnable = null;
        }
    }

    private class AutoPlayRunnable implements Runnable {

        @Override
        public void run() {
            // Each tick moves one page and reschedules itself, so the loop runs until stopAutoPlay
            // removes it or auto-play is switched off.
            if (mEnableAutoPlay) {
                next();
                postDelayed(this, mAutoPlayInterval);
            }
        }
    }

    private OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // A zero pixel offset means the pager has settled exactly on a page, so jumps and dot
            // updates happen only between scrolls.
            if (positionOffsetPixels == 0) {
                if (mCyclicPagerAdapter == null || mCyclicPagerAdapter.getCount() == mCyclicPagerAdapter.getRealCount()) {
                    if (mDotIndicator != null) {
                        mDotIndicator.setDotIndex(position);
                    }
                } else {
                    int n = mCyclicPagerAdapter.getCount();
                    // With 3 real pages there are 5 positions: settling on 0 (the copy of real
                    // page 2) jumps to 3, and settling on 4 (the copy of real page 0) jumps to 1.
                    // The jump is not animated and is posted, so it runs after this callback
                    // returns.
                    if (position == 0) {
                        CyclicViewPager.this.post(new Runnable() {
                            @Override
                            public void run() {
                                CyclicViewPager.super.setCurrentItem(n - 2, false);
                            }
                        });
                    } else if (position == n - 1) {
                        CyclicViewPager.this.post(new Runnable() {
                            @Override
                            public void run() {
                                CyclicViewPager.super.setCurrentItem(1, false);
                            }
                        });
                    } else {
                        if (mDotIndicator != null) {
                            // Positions 1 to n-2 are the real pages, shifted by one for the
                            // leading copy.
                            mDotIndicator.setDotIndex(position - 1);
                        }
                    }
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            int n = getRealCount();
            if (mDotIndicator != null) {
                mDotIndicator.setDotNumber(n);
            }

            // Auto-play runs only when it is enabled and there are at least two real pages;
            // otherwise any pending tick is removed.
            if (n > 1 && mEnableAutoPlay) {
                startAutoPlay();
            } else {
                stopAutoPlay();
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addOnPageChangeListener(mOnPageChangeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeOnPageChangeListener(mOnPageChangeListener);

        PagerAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.unregisterDataSetObserver(mDataSetObserver);
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);

            if (adapter instanceof CyclicPagerAdapter) {
                mCyclicPagerAdapter = (CyclicPagerAdapter) adapter;
                if (mCyclicPagerAdapter.getRealCount() != mCyclicPagerAdapter.getCount()) {
                    // Start on the first real page rather than on the leading copy of the last
                    // one.
                    super.setCurrentItem(1);
                }
            }
        }
    }

    @Override
    public void setCurrentItem(int item) {
        // Callers pass real indexes, and out-of-range values such as 3 with 3 real pages map to -1
        // and are ignored.
        item = getRealIndex(item);
        if (item >= 0) {
            super.setCurrentItem(item);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        item = getRealIndex(item);
        if (item >= 0) {
            super.setCurrentItem(item, smoothScroll);
        }
    }

    private int getRealIndex(int index) {
        int realCount = getRealCount();
        if (index < 0 || index >= realCount) {
            return -1;
        }

        // One is added for the leading copy only when the adapter is actually padded.
        return mCyclicPagerAdapter != null && mCyclicPagerAdapter.getCount() != mCyclicPagerAdapter.getRealCount() ? index + 1 : index;
    }

    public CyclicPagerAdapter getCyclicPagerAdapter() {
        return mCyclicPagerAdapter;
    }

    public void setDotIndicator(DotIndicator dotIndicator) {
        mDotIndicator = dotIndicator;
    }

    private int getRealCount() {
        PagerAdapter adapter = getAdapter();
        // Falls back to the plain adapter count, or 0 with no adapter, when no CyclicPagerAdapter
        // has been set.
        return mCyclicPagerAdapter != null ? mCyclicPagerAdapter.getRealCount() : (adapter != null ? adapter.getCount() : 0);
    }

    public void next() {
        PagerAdapter adapter = getAdapter();
        if (adapter != null) {
            // Moves by raw position through super, so it can land on the trailing copy, which the
            // scroll listener then swaps for the first real page.
            int index = getCurrentItem() + 1;
            if (index < adapter.getCount()) {
                super.setCurrentItem(index);
            }
        }
    }

    public void prev() {
        PagerAdapter adapter = getAdapter();
        if (adapter != null) {
            int index = getCurrentItem() - 1;
            // Can land on the leading copy at position 0, which the scroll listener replaces with
            // the real last page.
            if (index >= 0) {
                super.setCurrentItem(index);
            }
        }
    }
}
