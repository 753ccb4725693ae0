/*
 * Lists the string values passed in the intent, one per row, under a title taken from the same
 * intent. The keys come from CompatilibityActivity. setupViews builds the list and an empty
 * adapter, and setupData then swaps in the intent's data and refreshes the list.
 */
package com.obtazo.nmh.streamingapp;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MediaDetailsActivity extends HelperActivity {
    private ListView listView;

    /**
     * Replaced in setupData by the list from the intent. The adapter reads this field on every
     * call, so it picks up the new list after notifyDataSetChanged.
     */
    private ArrayList<String> datas=new ArrayList<String>();

    private ListViewAdapter adapter;
    @Override
    protected void setupViews() {

        overridePendingTransition(R.anim.abc_fade_in,
                R.anim.abc_fade_out);
        setContentView(R.layout.activity_compatibility);
        listView = (ListView) findViewById(R.id.listview_protocol);
        adapter = new ListViewAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
    }

    @Override
    protected void setupData() {
        super.setupData();
        Intent intent = getIntent();
        String title = intent.getStringExtra(CompatilibityActivity.Media_Key);
        datas = intent.getStringArrayListExtra(CompatilibityActivity.Media_Values);
        getSupportActionBar().setTitle(title);
        // Needs the adapter created in setupViews; this call fails if setupData runs first.
        adapter.notifyDataSetChanged();
    }

    private class ListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return datas.size();
        }

        @Override
        public Object getItem(int i) {

            return datas.get(i);
        }

        @Override
        public long getItemId(int i) {

            return i;
        }

        @Override
        public View getView(int i, View contentView, ViewGroup viewGroup) {

            ViewHolder viewHolder;
            // A row is inflated only when there is no recycled view carrying a ViewHolder tag.
            // Otherwise the cached TextView is reused, saving a findViewById for each row.
            if (contentView == null || contentView.getTag() == null) {

                viewHolder = new ViewHolder();
                contentView = getLayoutInflater().inflate(R.layout.protocol_info_item, viewGroup, false);
                viewHolder.name = (TextView) contentView.findViewById(R.id.protocol_info_title);
                contentView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) contentView.getTag();
            }
            String mList = datas.get(i);
            viewHolder.name.setText(mList);
            return contentView;
        }
    }

    private class ViewHolder {
        public TextView name;

    }
}
