package com.obtazo.nmh.streamingapp.widget.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A grid adapter whose items fall into groups: consecutive items with the same header id share
 * one header, built by getHeaderView.
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

    /**
     * The id of the header the item at this position belongs to.
     */
    long getHeaderId(int position);

    /**
     * The header view for the group of the item at this position; convertView is an earlier
     * header view that may be reused.
     */
    View getHeaderView(int position, View convertView, ViewGroup parent);
}
