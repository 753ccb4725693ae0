package com.obtazo.nmh.streamingapp;

import android.content.Intent;
import android.net.Uri;

import com.obtazo.uicommon.fragment.AboutFragment;

/**
 * Shows the app's icon, name, version, copyright and legal links through uicommon's AboutFragment.
 */
public class AboutActivity extends HelperActivity implements AboutFragment.OnFragmentInteractionListener {

    @Override
    protected void setupViews() {
        // Fades in and out instead of using the default window animation.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        setContentView(R.layout.activity_about);
        // A recreated activity gets its fragment back from the fragment manager.
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            // The icon, name and version are passed only when the fragment is first created.
            AboutFragment fragment = AboutFragment.newInstance(R.drawable.app_icon,
                    getString(R.string.app_name), BuildConfig.VERSION_NAME);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        getSupportActionBar().setTitle(R.string.About);
    }

    /**
     * A link the fragment hands over is opened in the browser.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
        // A null uri is ignored.
        if (uri != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }
}
