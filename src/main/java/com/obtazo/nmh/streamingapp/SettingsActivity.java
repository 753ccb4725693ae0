/*
 * Shows the app's render settings as tappable rows with their current values, plus a keep-awake
 * switch and an upgrade banner. onCreate wires the views. onResume reloads every displayed value
 * from the RenderSettings singleton and refreshes the banner. onClick opens a picker screen for
 * the tapped row. Because values are read in onResume, a choice saved by a picker shows as soon as
 * the user returns here. The switch instead writes straight back to RenderSettings on each change.
 */
package com.obtazo.nmh.streamingapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.streamingapp.common.RenderSettings;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener{

    private ViewGroup mStreamingOptionContainer;
    private TextView mStreamingOptionValue;
    private ViewGroup mResolutionContainer;
    private TextView mResolutionValue;
    private ViewGroup mQualityContainer;
    private TextView mQualityValue;
    private ViewGroup mPhotoDurationContainer;
    private TextView mPhotoDurationValue;
    private ViewGroup mPlayerContainer;
    private TextView mPlayerValue;
    private Switch mDeviceAwakeSwtich;

    private TextView mTVTop;
    private RelativeLayout mRlTop;

    private ViewGroup mAwakeContainer;
    private ViewGroup mPlaylistContainer;

    public final static String Type = "type";
    /**
     * Intent extra key under which onClick passes the picker type code, from 0 to 4, to the opened
     * screen.
     */
    public final static String Option = "option";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

        getIntent().getExtras();

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar is optional; if it is missing, the title and back arrow are skipped. Errors
        // while styling it or installing it as the action bar are swallowed, so the back arrow is
        // still set.
        if(null != toolbar) {
            try {
                toolbar.setTitleTextColor(getResources().getColor(R.color.colorToolbarText));
                setSupportActionBar(toolbar);
                getSupportActionBar().setTitle(R.string.Settings);
            } catch (Exception exp) {
            }
            toolbar.setNavigationIcon(R.mipmap.ic_back_arrow);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        mStreamingOptionContainer = findViewById(R.id.settings_streaming_option);
        mStreamingOptionContainer.setOnClickListener(this);
        mStreamingOptionValue = findViewById(R.id.settings_streaming_option_value);

        mResolutionContainer = findViewById(R.id.settings_resolution);
        mResolutionContainer.setOnClickListener(this);
        mResolutionValue = findViewById(R.id.settings_resolution_value);

        mQualityContainer = findViewById(R.id.settings_quality);
        mQualityContainer.setOnClickListener(this);
        mQualityValue = findViewById(R.id.settings_quality_value);

        mPhotoDurationContainer = findViewById(R.id.settings_photo_duration);
        mPhotoDurationContainer.setOnClickListener(this);
        mPhotoDurationValue = findViewById(R.id.settings_photo_duration_value);

        mPlayerContainer = findViewById(R.id.settings_player);
        mPlayerContainer.setOnClickListener(this);
        mPlayerValue = findViewById(R.id.settings_player_value);

        mRlTop = findViewById(R.id.rl_top_setting);
        mTVTop = findViewById(R.id.tv_setting_top);

        TextView mTvLearnMore = findViewById(R.id.tv_learnmore);
        mTvLearnMore.setOnClickListener(this);

        mDeviceAwakeSwtich = findViewById(R.id.settings_device_awake);
        // The switch starts from the stored value and each toggle is saved immediately, so nothing
        // has to be saved when leaving the screen.
        mDeviceAwakeSwtich.setChecked(RenderSettings.getInstance().getKeepDeviceAwake());
        mDeviceAwakeSwtich.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RenderSettings.getInstance().setKeepDeviceAwake(isChecked);
            }
        });
        mAwakeContainer =findViewById(R.id.awake_setting);
        mPlaylistContainer  =findViewById(R.id.playlist_setting);

        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "SettingsView", null);
    }

    private void refreshTopView() {
        // The upgrade banner is hidden only when billing state says every feature is allowed;
        // otherwise it is shown with the upgrade prompt.
        if (InAppBillingStateManager.getInstance().isAllFeaturesAllowed()) {
            mRlTop.setVisibility(View.GONE);
        } else {
            mRlTop.setVisibility(View.VISIBLE);
            mTVTop.setText(R.string.Upgrade_to_Subscription_to_enable);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onResume(){
        super.onResume();

        // Labels are refreshed on every resume, not only on create, so values picked in
        // OptionListActivity or DurationPickerActivity appear on return.
        mStreamingOptionValue.setText(RenderSettings.getInstance().getTranscoding().toString());
        mResolutionValue.setText(RenderSettings.getInstance().getResolution().toString());
        mQualityValue.setText(RenderSettings.getInstance().getQuality().toString());
        mPlayerValue.setText(RenderSettings.getInstance().getPlayerType().toString());
        int duration = RenderSettings.getInstance().getPhotoDuration();
        // The "[NUMBER]" placeholder in the localized template is replaced with the stored
        // duration; a duration of 5 puts "5" in its place.
        mPhotoDurationValue.setText(getResources().getString(R.string.duration_seconds).replace("[NUMBER]",""+duration));

        refreshTopView();
    }

    @Override
    public void onClick(View v) {
        // Maps the tapped row to a picker type code: streaming option 0, quality 1, photo duration
        // 2, resolution 3, player 4. A view matching none of these keeps the default 0.
        int type = 0;
        if(v == mStreamingOptionContainer){
            type = 0;
        }else if(v == mQualityContainer){
            type = 1;
        }else if(v == mPhotoDurationContainer){
            type = 2;
        }else if(v == mResolutionContainer){
            type = 3;
        }else if(v == mPlayerContainer){
            type = 4;
        }else if(v.getId()==R.id.tv_learnmore){
            startActivity(new Intent(this, GoogleSubscriptionActivity.class));
            return;
        }

        // Only type 2 (photo duration) uses DurationPickerActivity; every other code goes to
        // OptionListActivity. For example, tapping the quality row starts OptionListActivity with
        // "option" set to 1.
        Intent i = new Intent(this, type==2?DurationPickerActivity.class:OptionListActivity.class);
        i.putExtra(Option,type);
        startActivity(i);
    }
}
