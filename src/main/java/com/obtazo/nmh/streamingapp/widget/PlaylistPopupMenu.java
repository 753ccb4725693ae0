/*
 * Shows a dropdown popup of strings, tints the entry at the checked position with the accent
 * color, and reports the tapped index to an OnPopupWindowClickListener. The constructor builds the
 * window and list once. changeData appends entries, writes the longest one into a separate
 * txtLongerName view and refreshes the adapter. showMenu anchors the popup below a view. The inner
 * adapter reads the outer list and currentPosition each time it binds a row.
 */
package com.obtazo.nmh.streamingapp.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtazo.nmh.streamingapp.R;

import java.util.ArrayList;
import java.util.List;

public class PlaylistPopupMenu extends PopupWindow {

    private OnPopupWindowClickListener listener;
    private DeviceMenuAdapter adapter;
    private List<String> list = new ArrayList<>();
    private Context mContext;
    /**
     * Holds the longest entry seen so far. It only grows, because changeData never resets it.
     */
    private String longerName = "";
    private int currentPosition = 0;
    TextView txtItem;

    public PlaylistPopupMenu(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    /**
     * The value is only stored here and nothing refreshes the adapter, so the new tint appears
     * when rows are next bound, for example after changeData.
     */
    public void setCheckedPosition(int position) {
        this.currentPosition = position;
    }

    @SuppressLint("InflateParams")
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.popmenu_playlist_list, null);
        setContentView(v);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        // At this point longerName is still empty; changeData fills the view later.
        txtItem = v.findViewById(R.id.txtLongerName);
        txtItem.setText(longerName);

        ListView listView = (ListView) v.findViewById(R.id.lvGroup);
        adapter = new DeviceMenuAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The popup closes before the listener is told. position is the row's index in
                // list, which follows the order in which entries were added.
                dismiss();

                if (listener != null) {
                    listener.onPopupWindowItemClick(position);
                }

            }
        });

    }

    public class DeviceMenuAdapter extends BaseAdapter {
        private int mItemHeight = 0;
        private int mNumColumns = 0;

        @Override
        public int getCount() {
            return list != null ? list.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return list != null ? list.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            ViewHolder viewHolder = null;

            // Recycled rows keep their ViewHolder in the tag, so only newly inflated rows look up
            // the text view.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.popmenu_playlist_item, parent, false);
                viewHolder.mTextName = (TextView) convertView.findViewById(R.id.popup_item);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.mTextName.setText(list.get(position));
            // The color is set on every bind because a recycled row may still carry the accent
            // color from a previously checked position.
            int tintRes = position == currentPosition ? R.color.primaryColorAccent : R.color.data_item_lightbg_body_text;
            int color = mContext.getResources().getColor(tintRes);
            viewHolder.mTextName.setTextColor(color);

            return convertView;
        }

        public class ViewHolder {
            public TextView mTextName;
        }
    }

    public void setOnPopupWindowClickListener(OnPopupWindowClickListener listener) {
        this.listener = listener;
    }


    public interface OnPopupWindowClickListener {
        void onPopupWindowItemClick(int position);
    }

    public void changeData(List<String> lst) {
        // Entries are appended, not replaced: two calls with ["Rock", "Jazz"] leave four rows.
        // Only a strictly longer string replaces longerName, so ["Rock", "Classical", "Jazz"]
        // gives "Classical". Ties keep the earlier entry, and null entries are skipped.
        list.addAll(lst);
        if (list != null && list.size() > 0) {
            for (String s : list) {
                if (s != null && s.length() > longerName.length()) {
                    longerName = s;
                }
            }
            txtItem.setText(longerName);
        }
        adapter.notifyDataSetChanged();
    }

    public void showMenu(View v) {
        this.showAsDropDown(v);
    }

}
