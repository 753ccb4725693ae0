/*
 * Shows the known DLNA servers as rows of icon and name, and opens one on tap. loadDevices copies
 * DeviceManager's server list into the fragment's own list, which the inner adapter reads; it runs
 * once when the view is created and again for every DeviceUpdateEvent. A tap looks up the server's
 * root MediaNode, saves it into the arguments of a new ItemListFragment and swaps that fragment
 * into R.id.container.
 */
package com.obtazo.nmh.streamingapp.dlnaserver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.common.DeviceManager;
import com.obtazo.nmh.streamingapp.common.Events;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streaminglib.IBrowsing;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the media servers DeviceManager knows. Tapping one pushes an ItemListFragment for that
 * server's root container; the list follows device changes while the fragment exists.
 */
public class DeviceListFragment extends ListFragment {

    /**
     * A snapshot copy: the adapter sees it change only when loadDevices refills it and notifies.
     */
    private final List<IBrowsing> servers = new ArrayList<>();
    private LayoutInflater inflater;
    private DeviceAdapter adapter;

    public DeviceListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_devicelist, viewGroup, false);
        // Kept for the adapter's getView, which can run only after this view exists.
        this.inflater = layoutInflater;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new DeviceAdapter();
        setListAdapter(adapter);
        loadDevices();
        // Paired with the unregister in onDestroyView, so each newly created view registers once.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * EventBus calls this by its name on the main thread, so the list and adapter are only touched
     * on the UI thread.
     */
    public void onEventMainThread(Events.DeviceUpdateEvent event) {
        loadDevices();
    }

    private void loadDevices() {
        servers.clear();
        servers.addAll(DeviceManager.getDLNAServerList());
        // The adapter is still null before onViewCreated has run.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Goes through the list view's adapter, which returns servers.get(position).
        IBrowsing server = (IBrowsing) l.getItemAtPosition(position);
        if (server == null || getActivity() == null) {
            return;
        }
        // The root is looked up again by id, so a server gone since the list was built opens
        // nothing.
        MediaNode root = MediaNode.getRootNode(server.getId());
        if (root == null) {
            // Reloading drops the vanished server from the rows.
            loadDevices();
            return;
        }
        Bundle args = new Bundle();
        // ItemListFragment receives the node only through these arguments.
        root.saveTo(args);
        ItemListFragment fragment = new ItemListFragment();
        fragment.setArguments(args);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Replaces this list in the container; the back stack entry below brings it back.
        transaction.replace(R.id.container, fragment);
        // The back-stack entry shows the back arrow and lets back return to this list.
        transaction.addToBackStack("ItemList");
        transaction.commit();
    }

    private class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return servers.size();
        }

        @Override
        public Object getItem(int position) {
            return servers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the row position, so it does not follow a server across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New row views get a ViewHolder in their tag, so findViewById runs once per row view
            // and reused views skip it.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.option_list_item, parent, false);
                holder.mImageView = (ImageView) convertView.findViewById(R.id.thumbnail);
                holder.mTextView = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            IBrowsing server = servers.get(position);
            String iconUrl = server.getIcon();
            // Rows are reused, so both branches set visibility; otherwise a server without an icon
            // could show the previous server's image view.
            if (iconUrl != null && !iconUrl.isEmpty()) {
                holder.mImageView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(iconUrl, holder.mImageView);
            } else {
                holder.mImageView.setVisibility(View.GONE);
            }
            holder.mTextView.setText(server.getName());
            return convertView;
        }
    }

    private static class ViewHolder {
        ImageView mImageView;
        TextView mTextView;
    }
}
