/*
 * Full-screen activity that loads a page in a WebView, taking the address from an intent extra and
 * falling back to a fixed default when none is given. A chrome client shows a non-cancelable
 * progress dialog while a page loads and dismisses it once progress reaches 100. The hardware back
 * key steps back through the WebView history before leaving the activity. The toolbar and its back
 * arrow appear only when the KEY_SHOW_BACK extra is true.
 */
package com.obtazo.uicommon.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obtazo.commonandroid.R;

public class WebActivity extends AppCompatActivity {
    public final static String KEY_NOTIFICATION_URL = "KEY_NOTIFICATION_URL";
    public final static String KEY_SHOW_BACK = "KEY_SHOW_BACK";

    private WebView mWebView;
    private ProgressDialog mProgressDialog;
    private FirebaseAnalytics mFirebaseAnalytics;
    private String origUrl;
    /**
     * False unless the intent sets KEY_SHOW_BACK, and it decides whether the toolbar is shown at
     * all.
     */
    private boolean showBack;
    private boolean isEvent = false;
    private String source;
    private String target;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Get rid of the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Fade transition
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

        setContentView(R.layout.activity_web);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        origUrl = "http://www.vendor.example";

        if (getIntent() != null) {
            String url = getIntent().getStringExtra(KEY_NOTIFICATION_URL);
            // Only a non-null extra replaces the default address.
            if (url != null) {
                origUrl = url;
            }
            source = getIntent().getStringExtra("source");
            target = getIntent().getStringExtra("target");
            showBack = getIntent().getBooleanExtra(KEY_SHOW_BACK, false);
        }

        mWebView = findViewById(R.id.webView);
        WebSettings settings = mWebView.getSettings();
        // JavaScript and built-in zoom controls are turned on for every page loaded in this view.
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);

        mWebView.loadUrl(origUrl);

        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100, and at 100 the dialog is closed if it is showing.
                if (newProgress >= 100) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        try {
                            mProgressDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // The dialog is created on the first partial progress and then reused, so it
                    // is shown again if an earlier load dismissed it.
                    if (mProgressDialog == null) {
                        // Indeterminate, non-cancelable dialog with an empty title.
                        mProgressDialog = ProgressDialog.show(WebActivity.this, "","Please wait...", true, false);
                    }

                    if (!mProgressDialog.isShowing()) {
                        mProgressDialog.show();
                    }
                }
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (showBack) {
            toolbar.setTitle("");
            toolbar.setNavigationIcon(R.mipmap.common_nav_back);
            setSupportActionBar(toolbar);
            // The arrow calls onBackPressed, which leaves the activity, while the key handler
            // below is what steps back through the page history.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            // GONE also frees the toolbar's space in the layout.
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while the WebView has history; on the first page it falls through
        // to the default back handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
