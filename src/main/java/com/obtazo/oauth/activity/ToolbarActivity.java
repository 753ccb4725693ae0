package com.obtazo.oauth.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obtazo.oauth.NeroOAuth;
import com.obtazo.oauth.R;

/**
 * Base of the account screens: a toolbar with a title and an optional back arrow over a content
 * area that subclasses fill in {@link #initView}.
 */
public abstract class ToolbarActivity extends AppCompatActivity {

    /**
     * What the toolbar's back arrow does.
     */
    public interface IOnBackPress {
        void onBackPress();
    }

    private Toolbar mToolbar;

    private ViewGroup mContentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout and initView, so subclasses can use NeroOAuth at once; it gets
        // the application context, not this activity.
        NeroOAuth.getInstance().init(getApplicationContext());
        setContentView(R.layout.oauth_activity_toolbar);
        initView(savedInstanceState);
    }

    /**
     * Overrides must call super first: it finds the toolbar and content area that setContentLayout
     * and setBackArrow need.
     */
    protected void initView(Bundle savedInstanceState) {
        mToolbar = (Toolbar) findViewById(R.id.oauth_toolbar);
        mContentLayout = (ViewGroup) findViewById(R.id.oauth_content);
        setSupportActionBar(mToolbar);
    }

    /**
     * Puts the layout into the content area below the toolbar.
     */
    protected void setContentLayout(int layoutResId) {
        // Clearing first makes a second call replace the content instead of stacking it.
        mContentLayout.removeAllViews();
        LayoutInflater.from(this).inflate(layoutResId, mContentLayout, true);
    }

    protected void setSubTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Shows the back arrow; a tap on it calls the given handler.
     */
    protected void setBackArrow(final IOnBackPress onBackPress) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The listener is set even for a null handler; a tap then does nothing.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackPress != null) {
                    onBackPress.onBackPress();
                }
            }
        });
    }
}
