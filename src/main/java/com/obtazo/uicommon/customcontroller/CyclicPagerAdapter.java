/*
 * Pager adapter that pads the real list of pages with a copy of the last page in front and a copy
 * of the first page behind, so a pager can scroll past either end. Subclasses supply the real
 * count and build the real pages, and positions are translated before they reach the subclass.
 */
package com.obtazo.uicommon.customcontroller;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * 返回的基本参照CyclicViewPager
 *
 * [first]+[real x N]+[last]
 * [0]: real last
 * [1]: real first
 */
public abstract class CyclicPagerAdapter extends PagerAdapter {

    private boolean mEnableCyclic = true;

    public CyclicPagerAdapter() {
    }

    public void setEnableCyclic(boolean enableCyclic) {
        mEnableCyclic = enableCyclic;
    }

    @Override
    public final int getCount() {
        if (mEnableCyclic) {
            final int n = getRealCount();
            // Padding is added only for two or more pages: 3 real pages give a count of 5, while 0
            // or 1 stay unchanged.
            return (n > 1) ? getRealCount() + 2 : n;
        } else {
            return getRealCount();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public final Object instantiateItem(ViewGroup container, int position) {
        final int n = getCount();
        final int np = getRealCount();
        // The counts differ only when padding is on; with 3 real pages, pager position 0 maps to
        // real page 2, position 4 maps to 0 and position 2 maps to 1.
        if (n != np) {
            --position;
            if (position < 0) {
                position = np - 1;
            } else if (position == np) {
                position = 0;
            }
        }

        return instantiateRealItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * 实际instantiateItem
     */
    public abstract Object instantiateRealItem(ViewGroup container, int position);

    /**
     * 实际Adapter真实数目
     */
    public abstract int getRealCount();
}
