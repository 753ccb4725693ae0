/*
 * Base activity for this app's screens. onCreate calls the hooks setupViews, setupToolbar and
 * setupData in a fixed order, so subclasses set their content view before the toolbar is looked
 * up. It also opens the help FAQ, preferring an external helper app when its package is installed
 * and otherwise falling back to the in-app KnowHowActivity. Feedback is passed on to Utility.
 */
package com.obtazo.nmh.streamingapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obtazo.nmh.streamingapp.Utility.Utility;

import java.util.Locale;

/**
 * Base activity that sets up views, the toolbar and data in that order,
 * and offers helpers to open the know-how FAQ and the feedback screen.
 */
public abstract class HelperActivity extends AppCompatActivity {

    /**
     * Package that launchIntent is normally given, to check whether the helper app is installed.
     */
    protected static final String NeroKnowHowPackageName = "com.obtazo.ngst.android";
    protected Toolbar mActionBarToolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupViews must run first, because setupToolbar looks up R.id.toolbar, and that view
        // exists only once a subclass has set its content view.
        setupViews();
        setupToolbar();
        setupData();
    }

    /**
     * Setup toolbar via toolbar id.
     */
    protected void setupToolbar(){
        mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        //setSupportActionBar; failures are ignored
        if(mActionBarToolbar != null){
            try{
                setSupportActionBar(mActionBarToolbar);
            }catch (Exception ex){
            }
        }
        //back icon closes the activity
        mActionBarToolbar.setNavigationIcon(R.drawable.nav_back);
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    protected void setupViews(){
    }

    protected void setupData(){
    }

    /**
     * The package's launch intent is used only to test whether the package is installed; when it
     * is, a VIEW intent for the FAQ URI replaces it. For example, a device set to German gets
     * lang=de and any other language gets lang=en.
     */
    protected void launchIntent(String pkgName) {
        PackageManager packageManager = this.getPackageManager();
        Intent intent;
        try {
            intent = packageManager.getLaunchIntentForPackage(pkgName);
        } catch (Exception e) {
            intent = null;
        }
        // A null launch intent, or a lookup that throws, is treated as the package being absent,
        // so the in-app help screen opens instead.
        if (intent == null) {
            intent = new Intent(this, KnowHowActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            Locale locale = getResources().getConfiguration().locale;
            String lan = locale.getLanguage();
            String scheme;
            if(null != lan && lan.equalsIgnoreCase("de")) {
                scheme = "neroknowhow://faq?app=streamingplayer&lang=de";
            } else {
                scheme = "neroknowhow://faq?app=streamingplayer&lang=en";
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP|
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }
        // If no activity accepts the FAQ URI, startActivity throws, and the in-app help screen is
        // started in its place.
        try {
            startActivity(intent);
        } catch (Exception e2) {
            Intent goToKnowHowIntent = new Intent(this, KnowHowActivity.class);
            goToKnowHowIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(goToKnowHowIntent);
        }
    }


    protected void showFeedbackActivity() {
        Utility.showFeedbackActivity(this);
    }
}
