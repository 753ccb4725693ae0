/*
 * Base activity that, on creation, has a subclass set its layout and then sets up an optional
 * toolbar with a title, black title text and a back arrow that acts like the system back button. A
 * custom title shows only if setupTitle is called from setupLayout, before setupView runs.
 */
package com.obtazo.uicommon.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obtazo.commonandroid.R;
import com.obtazo.commonandroid.Utility;

public abstract class BaseActivity extends AppCompatActivity {
    protected Context mContext;
    protected String mTitle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The layout must be set first, because setupView looks up the toolbar among the views it
        // creates.
        setupLayout();
        setupView();
    }

    protected abstract void setupLayout();

    protected void setupView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (!Utility.isNull(toolbar)) {
            // A null or empty title falls back to the shared string resource.
            if (TextUtils.isEmpty(mTitle)) {
                toolbar.setTitle(R.string.common_nero_products);
            } else {
                toolbar.setTitle(mTitle);
            }
            toolbar.setTitleTextColor(getResources().getColor(R.color.black));
            toolbar.setNavigationIcon(R.mipmap.ic_back_arrow);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    }

    protected void setupTitle(String title){
        mTitle = title;
    }
}
