/*
 * Draws a scrolling row of text tabs bound to a ViewPager, with a bar marking the current page.
 * setViewPager attaches InternalViewPagerListener and calls populateTabStrip, which moves the
 * DataSetObserver to the pager's current adapter and rebuilds one TextView per page. During paging
 * the listener passes position and offset to TabStrip, which stores them and draws the bar in
 * onDraw, and to scrollToTab, which keeps the strip scrolled; updateSelectedTab sets the selected
 * state and alpha. Every pager event is handed on to the outside listener after the strip has
 * reacted.
 */
package com.obtazo.nmh.streamingapp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The tab strip over a ViewPager: one tab per page, titled by the adapter's page titles. Tapping a
 * tab selects its page, and a bar under the tabs follows the pager while it scrolls. The strip is
 * rebuilt on setViewPager and whenever the adapter reports a data change.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * The dip and sp sizes are turned into pixels with the display density when tabs and the strip
     * are built.
     */
    private static final int TAB_PADDING_DIPS = 16;
    private static final int TAB_TEXT_SIZE_SP = 14;
    private static final int INDICATOR_HEIGHT_DIPS = 3;
    /**
     * Opaque ARGB color for the bar, used when the theme gives no colorAccent.
     */
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

    private final TabStrip mTabStrip;
    /**
     * One instance for the view's lifetime, so removeOnPageChangeListener can detach exactly the
     * listener that was added.
     */
    private final InternalViewPagerListener mPageListener = new InternalViewPagerListener();
    private ViewPager mViewPager;
    /**
     * The adapter the observer is registered on; tracked apart from the pager, so a pager whose
     * adapter was swapped gets the observer moved on the next rebuild.
     */
    private PagerAdapter mObservedAdapter;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    /**
     * Both callbacks rebuild every tab from scratch, so titles and count always match the adapter.
     */
    private final DataSetObserver mAdapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populateTabStrip();
        }

        @Override
        public void onInvalidated() {
            populateTabStrip();
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Fills the width when the tabs are fewer than the screen holds; the tabs share it evenly.
        setFillViewport(true);
        mTabStrip = new TabStrip(context, resolveIndicatorColor(context));
        // A HorizontalScrollView holds a single child; the strip is that child and holds the tabs.
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    private static int resolveIndicatorColor(Context context) {
        // Resolved against the context's theme; getColor falls back to the default when the
        // attribute is missing, and the array is recycled either way.
        TypedArray a = context.obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.colorAccent});
        try {
            return a.getColor(0, DEFAULT_INDICATOR_COLOR);
        } finally {
            a.recycle();
        }
    }

    /**
     * The listener gets the pager's page changes, relayed after the strip has updated itself.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Binds the strip to the pager and builds one tab per page of its current adapter. Calling it
     * again, with the same or another pager, rebinds and rebuilds.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            // Detaching the old pager stops its scrolling from moving this strip.
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        mViewPager = viewPager;
        if (mViewPager != null) {
            mViewPager.addOnPageChangeListener(mPageListener);
        }
        // Runs for a null pager too: the strip is emptied and the observer is removed from the old
        // adapter.
        populateTabStrip();
    }

    private void populateTabStrip() {
        PagerAdapter adapter = mViewPager != null ? mViewPager.getAdapter() : null;
        // Registration moves only when the adapter changed, so rebuilds triggered by the observer
        // itself never register it twice.
        if (mObservedAdapter != adapter) {
            if (mObservedAdapter != null) {
                mObservedAdapter.unregisterDataSetObserver(mAdapterObserver);
            }
            mObservedAdapter = adapter;
            if (mObservedAdapter != null) {
                mObservedAdapter.registerDataSetObserver(mAdapterObserver);
            }
        }

        // Old tabs are all dropped before rebuilding, so each tab's click position always matches
        // its index.
        mTabStrip.removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = createTabView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tabView.setText(title != null ? title : "");
            // Final copy for the click listener; each tab selects its own page.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mViewPager != null) {
                        mViewPager.setCurrentItem(position);
                    }
                }
            });
            // WRAP_CONTENT with weight 1 splits leftover width evenly: tabs 100, 120 and 80 px
            // wide in a 480 px strip share the extra 180 px, becoming 160, 180 and 140 px.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            mTabStrip.addView(tabView, lp);
        }
        // mViewPager is non-null here, because a non-null adapter could only come from it.
        int current = mViewPager.getCurrentItem();
        // The bar, selection and scroll are reset to the current page with no offset, since the
        // old tabs are gone.
        mTabStrip.onViewPagerPageChanged(current, 0f);
        updateSelectedTab(current);
        scrollToTab(current, 0);
    }

    private TextView createTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        textView.setAllCaps(true);
        textView.setSingleLine(true);
        // At density 2.0 the padding is 32 px at the sides and 16 px at top and bottom.
        int padding = (int) (TAB_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        return textView;
    }

    private void updateSelectedTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            View tab = mTabStrip.getChildAt(i);
            // The selected state lets state-list text colors or backgrounds on the tab react.
            tab.setSelected(i == position);
            // Unselected tabs are dimmed, so the current page is readable whatever the text color.
            tab.setAlpha(i == position ? 1f : 0.6f);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applies the scroll for the current page again once the view has joined a window.
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls so the tab at index, moved on by positionOffset pixels, sits at the left edge as far
     * as the strip allows.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        int tabStripChildCount = mTabStrip.getChildCount();
        // An index without a tab, such as a pager position reported before the tabs were rebuilt,
        // is ignored.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            scrollTo(selectedChild.getLeft() + positionOffset, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * The latest scroll state, read by onPageSelected to tell a drag from a jump made in code.
         */
        private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            if (tabStripChildCount > 0 && position >= 0 && position < tabStripChildCount) {
                // positionOffset runs from 0 to 1 as the pager moves from page position towards
                // position + 1.
                mTabStrip.onViewPagerPageChanged(position, positionOffset);
                View selectedTitle = mTabStrip.getChildAt(position);
                // The scroll follows the drag in pixels: with a 200 px wide tab and offset 0.25
                // the strip scrolls 50 px past the tab's left edge.
                int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
                scrollToTab(position, extraOffset);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored before forwarding, so onPageSelected sees the state of the current gesture.
            mScrollState = state;
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A page chosen without a drag (a tab tap, setCurrentItem) moves the bar at once.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // The highlight is updated in every case, during drags too; only the bar and scroll
            // wait for onPageScrolled.
            updateSelectedTab(position);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * The row of tabs; draws the selection bar under the selected tab, sliding towards the next
     * one by the pager's scroll offset.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorHeight;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context, int indicatorColor) {
            super(context);
            // LinearLayout is a ViewGroup and skips onDraw by default; without this the bar would
            // never be drawn.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            // At density 3.0 the bar is 9 px tall.
            mIndicatorHeight = (int) (INDICATOR_HEIGHT_DIPS * getResources().getDisplayMetrics().density);
            mIndicatorPaint.setColor(indicatorColor);
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int childCount = getChildCount();
            // After a rebuild with fewer pages the stored position can point past the last tab, so
            // nothing is drawn.
            if (childCount == 0 || mSelectedPosition < 0 || mSelectedPosition >= childCount) {
                return;
            }
            View selectedTitle = getChildAt(mSelectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            // The last tab has no next one, so its bar stays in place whatever the offset.
            if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
                View nextTitle = getChildAt(mSelectedPosition + 1);
                // Linear blend between the two tabs: at offset 0.5 with a current left of 0 and a
                // next left of 200, the bar starts at 100.
                left = (int) (mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right);
            }
            int height = getHeight();
            // The bar lies along the strip's bottom edge, mIndicatorHeight pixels tall.
            canvas.drawRect(left, height - mIndicatorHeight, right, height, mIndicatorPaint);
        }
    }
}
