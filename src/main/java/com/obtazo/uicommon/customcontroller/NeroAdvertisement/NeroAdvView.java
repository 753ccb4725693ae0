/*
 * Shows a cycling carousel of advertisement cards with previous and next arrows and an optional
 * dot indicator. The constructors first read XML attributes into fields; init then inflates the
 * layout, styles the arrows and indicator from those fields, and binds an ADAdapter whose pages
 * come from NeroAdvEntity objects. The inner adapter uses the outer view's context, colour and
 * analytics fields, and init sets these before attaching it. setAdvertisements replaces the list
 * later and rebuilds all pages, because every page is reported as changed. Tapping a page either
 * opens WebActivity with the entity's address or launches the target app.
 */
package com.obtazo.uicommon.customcontroller.NeroAdvertisement;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obtazo.commonandroid.R;
import com.obtazo.commonandroid.Utility;
import com.obtazo.uicommon.activity.WebActivity;
import com.obtazo.uicommon.customcontroller.CyclicPagerAdapter;
import com.obtazo.uicommon.customcontroller.CyclicViewPager;
import com.obtazo.uicommon.customcontroller.DotIndicator;

import java.util.ArrayList;
import java.util.Random;

public class NeroAdvView extends LinearLayout {
    private CyclicViewPager mCyclicViewPager;
    private ADAdapter mAdAdapter;

    private Context mContext;
    /**
     * -1 means no custom arrow image, so the layout's own drawable stays.
     */
    private int mLeftArrowRes = -1;
    private int mRightArrowRes = -1;
    /**
     * getColor defaults to 0, which is itself a valid colour, so mHasFontColor records whether the
     * attribute was given at all. The font colour applies to the dot indicator's selected colour
     * and to each page title.
     */
    private int mFontColor;
    private boolean mHasFontColor;
    private boolean mIsShowDotIndicator;
    /**
     * 0 keeps the layout's own margin, so an explicit 0 in XML cannot override a non-zero margin
     * from the layout.
     */
    private int mArrowMarginStart = 0;
    private int mArrowMarginEnd = 0;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * This constructor reads no attributes, so the dot indicator stays hidden. mHasFontColor stays
     * false, so the font colour checks below skip it.
     */
    public NeroAdvView(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Reads attributes but passes no list, so the carousel has no pages until setAdvertisements is
     * called.
     */
    public NeroAdvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttributes(context, attrs);
        init(context, null);
    }

    public NeroAdvView(Context context, AttributeSet attrs, ArrayList<NeroAdvEntity> advList) {
        super(context, attrs);
        getAttributes(context, attrs);
        init(context, advList);
    }

    /**
     * Must run before init, which reads every field set here. recycle sits in finally so the
     * TypedArray is released even if a read throws.
     */
    private void getAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NeroAdvView);
        try {
            mIsShowDotIndicator = typedArray.getBoolean(R.styleable.NeroAdvView_isShowDotIndicator, false);
            mLeftArrowRes = typedArray.getResourceId(R.styleable.NeroAdvView_leftArrow, -1);
            mRightArrowRes = typedArray.getResourceId(R.styleable.NeroAdvView_rightArrow, -1);
            // This stores the resolved color value, which is later passed directly as a color.
            mHasFontColor = typedArray.hasValue(R.styleable.NeroAdvView_fontColor);
            mFontColor = typedArray.getColor(R.styleable.NeroAdvView_fontColor, 0);
            mArrowMarginStart = typedArray.getDimensionPixelOffset(R.styleable.NeroAdvView_arrowMarginStart, 0);
            mArrowMarginEnd = typedArray.getDimensionPixelOffset(R.styleable.NeroAdvView_arrowMarginEnd, 0);
        } finally {
            typedArray.recycle();
        }
    }

    private void init(Context context, ArrayList<NeroAdvEntity> advList) {
        mContext = context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        // Attaches the inflated children directly to this view, which is why findViewById on this
        // view finds the indicator, arrows and pager.
        LayoutInflater.from(context).inflate(R.layout.controller_advertisement,
                this);
        DotIndicator mDotIndicator = (DotIndicator) findViewById(R.id.dot_indicator);
        mDotIndicator.setVisibility(mIsShowDotIndicator ? VISIBLE : GONE);

        if (mHasFontColor) {
            mDotIndicator.setSelectedColor(mFontColor);
        }

        ImageView mBtnADPrev;
        mBtnADPrev = (ImageView) findViewById(R.id.btn_ad_prev);
        if(0 != mArrowMarginStart){
            // The cast requires the arrow's parent in the layout to be a LinearLayout; otherwise
            // it throws ClassCastException. The same holds for the next arrow.
            LinearLayout.LayoutParams layoutParams = (LayoutParams) mBtnADPrev.getLayoutParams();
            layoutParams.setMarginStart(mArrowMarginStart);
            mBtnADPrev.setLayoutParams(layoutParams);
        }
        if (-1 != mLeftArrowRes) {
            mBtnADPrev.setImageResource(mLeftArrowRes);
        }
        // Arrow taps go through the public click methods, which move the pager one page back or
        // forward.
        mBtnADPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPreviousClicked(v);
            }
        });

        ImageView mBtnADNext = (ImageView) findViewById(R.id.btn_ad_next);
        LinearLayout.LayoutParams layoutParams;
        if(0 != mArrowMarginEnd){
            layoutParams = (LayoutParams) mBtnADNext.getLayoutParams();
            layoutParams.setMarginEnd(mArrowMarginEnd);
            mBtnADNext.setLayoutParams(layoutParams);
        }
        if (-1 != mRightArrowRes) {
            mBtnADNext.setImageResource(mRightArrowRes);
        }
        mBtnADNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked(v);
            }
        });

        mCyclicViewPager = (CyclicViewPager) findViewById(R.id.ad_view_pager);
        // The adapter copies a non-empty list into its own list; a null or empty list leaves it
        // with zero pages.
        mAdAdapter = new ADAdapter(advList);
        mCyclicViewPager.setAdapter(mAdAdapter);
        mCyclicViewPager.setDotIndicator(mDotIndicator);
        // The guard is required because Random.nextInt(0) throws IllegalArgumentException. With
        // three ads, the start index is 0, 1 or 2.
        if (mAdAdapter.getRealCount() > 0) {
            mCyclicViewPager.setCurrentItem(new Random().nextInt(mAdAdapter.getRealCount()));
        }
    }

    /**
     * Unlike the constructor path, a null list throws NullPointerException in addAll. The adapter
     * replaces its contents, and notifyDataSetChanged, combined with POSITION_NONE, rebuilds every
     * page. On the first app run the carousel starts at index 0; on later runs it starts at a
     * random index.
     */
    public void setAdvertisements(ArrayList<NeroAdvEntity> advList) {
        mAdAdapter.resetAdvertisements(advList);
        mAdAdapter.notifyDataSetChanged();
        if (mAdAdapter.getRealCount() > 0) {
            if(Utility.isFirstTimeRunning()){
                mCyclicViewPager.setCurrentItem(0);
            }else{
                mCyclicViewPager.setCurrentItem(new Random().nextInt(mAdAdapter.getRealCount()));
            }
        }
    }

    public void onPreviousClicked(View view) {
        // Returns without effect while the pager is null.
        if (mCyclicViewPager == null) {
            return;
        }
        mCyclicViewPager.prev();
    }

    public void onNextClicked(View view) {
        if (mCyclicViewPager == null) {
            return;
        }
        mCyclicViewPager.next();
    }

    private class ADAdapter extends CyclicPagerAdapter {
        /**
         * Holds its own list of the entities, so later adds or removes on the caller's list do not
         * reach the carousel.
         */
        private ArrayList<NeroAdvEntity> mADVList = new ArrayList<>();

        ADAdapter() {
            super();
        }

        ADAdapter(ArrayList<NeroAdvEntity> advList) {
            super();
            if (null != advList && 0 < advList.size()) {
                mADVList.addAll(advList);
            }
        }

        /**
         * Requires a non-null list; an empty list leaves zero pages.
         */
        void resetAdvertisements(ArrayList<NeroAdvEntity> advList) {
            mADVList.clear();
            mADVList.addAll(advList);
        }

        @Override
        public int getRealCount() {
            return mADVList.size();
        }

        @Override
        public Object instantiateRealItem(ViewGroup container, int position) {
            final NeroAdvEntity entity = mADVList.get(position);

            View view = LayoutInflater.from(mContext).inflate(getItemLayout(position), container, false);

            ImageView mIVAD = (ImageView) view.findViewById(R.id.iv_ad);
            mIVAD.setImageResource(entity.getResID());

            TextView mTitle = (TextView) view.findViewById(R.id.tv_ad);
            mTitle.setMovementMethod(ScrollingMovementMethod.getInstance()); //设置滚动方式！
            mTitle.setText(entity.getDescription());

            if (mHasFontColor) {
                mTitle.setTextColor(mFontColor);
            }

            // One listener serves both the page and its title, so a tap on the text opens the same
            // target as a tap elsewhere on the card. An address starting with the fixed web prefix
            // logs an analytics event and opens WebActivity with the address and the entity's
            // source and target labels. Anything else is treated as a package name for
            // Utility.openApp.
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                if(entity.getPackageName().startsWith("https://www.vendor.example")){
                    mFirebaseAnalytics.logEvent("Adv_Stick",null);
                    Intent intent = new Intent(mContext, WebActivity.class);
                    intent.putExtra("KEY_NOTIFICATION_URL", entity.getPackageName());
                    intent.putExtra("source",entity.sourceApp);
                    intent.putExtra("target",entity.targetApp);
                        mContext.startActivity(intent);
                    }else {
                        Utility.openApp(mContext, entity.getPackageName());
                    }
                }
            };

            view.setOnClickListener(listener);
            mTitle.setOnClickListener(listener);

            container.addView(view);
            return view;
        }

        /**
         * True selects the image-right layout, while false or a null entity selects image-left.
         * For example, an AirBurn entity from createNeroAdvertisement gets item_ad_image_right.
         */
        private int getItemLayout(int position) {
            NeroAdvEntity entity = mADVList.get(position);
            if (null == entity) {
                return R.layout.item_ad_image_left;
            }
            if (!entity.getIsDescriptionAlignLeft()) {
                return R.layout.item_ad_image_left;
            } else {
                return R.layout.item_ad_image_right;
            }
        }
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
