package com.obtazo.nmh.streamingapp.common;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * A fragment for ViewPager pages that loads its content only while it is the page the user sees.
 * loadContent runs once the view exists and the page becomes visible; unLoadContent runs when a
 * loaded page is hidden again or its view is destroyed. A fragment outside a pager counts as
 * visible.
 */
public abstract class LazyLoadFragment extends Fragment {

    private boolean isViewCreated = false;
    /**
     * Together with isViewCreated, this makes loadContent and unLoadContent alternate, never
     * running twice in a row.
     */
    private boolean isContentLoaded = false;

    protected abstract void loadContent();

    protected abstract void unLoadContent();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isViewCreated = true;
        // For a page that is already visible, view creation is what triggers the load.
        tryLoad();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The hint can arrive before the view exists; tryLoad then does nothing and
            // onViewCreated loads later.
            tryLoad();
        } else if (isContentLoaded) {
            isContentLoaded = false;
            unLoadContent();
        }
    }

    @Override
    public void onDestroyView() {
        // Unloads before super.onDestroyView, while the content's views still exist.
        if (isContentLoaded) {
            isContentLoaded = false;
            unLoadContent();
        }
        isViewCreated = false;
        super.onDestroyView();
    }

    private void tryLoad() {
        if (isViewCreated && getUserVisibleHint() && !isContentLoaded) {
            isContentLoaded = true;
            loadContent();
        }
    }
}
