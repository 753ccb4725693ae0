/*
 * Shows a rating prompt built on the common dialog. A static factory fills a configuration with
 * the title, message and yes/no labels, and onCreate inflates the rating layout, copies those
 * strings into the views and wires the buttons. Accepting opens the store page for the app's own
 * package and records that the user rated. Declining, or pressing back, resets the streaming
 * timespan in the shared data before the dialog closes.
 */
package com.obtazo.uicommon.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.commonandroid.R;
import com.obtazo.commonandroid.SharedData;
import com.obtazo.commonandroid.Utility;

public class RatingDialog extends CommonDialog {
    private static final String TAG = "RatingDialog";

    private CommonDialog.DialogConfiguration mRatingConfiguration;

    private RatingDialog(Context context) {
        super(context);

        mRatingConfiguration = new CommonDialog.DialogConfiguration(context);
        // Default message used when no configuration is passed; the two-argument constructor
        // replaces this whole configuration.
        mRatingConfiguration.Content = context.getString(R.string.common_rating_content);
    }

    private RatingDialog(Context context, CommonDialog.DialogConfiguration configuration) {
        this(context);
        this.mRatingConfiguration = configuration;
    }

    public static RatingDialog createRatingDialog(Context context, String title, String message) {
        CommonDialog.DialogConfiguration ratingConfiguration = new CommonDialog.DialogConfiguration(context);
        ratingConfiguration.Content = context.getString(R.string.common_rating_content);

        // A null argument keeps the default, so a null title stays empty and a null message leaves
        // the rating text as content.
        if (title != null) ratingConfiguration.Title = title;
        if (message != null) ratingConfiguration.Content = message;

        return new RatingDialog(context, ratingConfiguration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common_rating);
        // A stray touch outside cannot close it, so it closes through back or one of the buttons.
        setCanceledOnTouchOutside(false);

        // Order matters: the views exist only after setContentView, and initEvent uses the buttons
        // that initUI looks up.
        initUI();
        initEvent();
    }

    @Override
    public void onBackPressed() {
        SharedData.getInstance().resetStreamingTimespan();
        super.onBackPressed();
    }

    private void initUI() {
        mUITitle = (TextView) findViewById(R.id.txtTitle);
        mUITitle.setText(mRatingConfiguration.Title);

        mUIContent = (TextView) findViewById(R.id.txtContent);
        mUIContent.setText(mRatingConfiguration.Content);

        mUIPositive = (TextView) findViewById(R.id.btnPositive);
        mUIPositive.setText(mRatingConfiguration.PositiveContent);

        mUINegative = (TextView) findViewById(R.id.btnNegative);
        mUINegative.setText(mRatingConfiguration.NegativeContent);

        final ImageView uiFlag = (ImageView) findViewById(R.id.flag);
        // Once the flag is laid out, push the main wrapper down by half the flag's height.
        uiFlag.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                try {
                    LinearLayout mainWrapper = (LinearLayout) findViewById(R.id.mainWrapper);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainWrapper.getLayoutParams();
                    // The flag overlaps the wrapper by half its height: a flag 80 px tall gives a
                    // 40 px top margin.
                    layoutParams.topMargin = uiFlag.getHeight() / 2;
                    mainWrapper.setLayoutParams(layoutParams);
                } catch (Exception e) {
                    Log.d(TAG, "onGlobalLayout: " + e.getMessage());
                } finally {
                    // Removed in finally so the margin is set once, even if the lookup or cast
                    // throws; otherwise every later layout pass would run it again.
                    uiFlag.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    private void initEvent() {
        mUIPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.gotoMarket(mOwner, mOwner.getPackageName());
                SharedData.getInstance().setUserRated(true);
                // Accepting closes the dialog without the timespan reset that back and decline
                // perform.
                RatingDialog.this.dismiss();
            }
        });

        mUINegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining goes through onBackPressed so it also resets the streaming timespan
                // before closing.
                RatingDialog.this.onBackPressed();
            }
        });
    }
}
