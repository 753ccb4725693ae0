/*
 * Lists the children of one MediaNode, rebuilt from the fragment arguments, and lets the user
 * browse deeper. The node loads asynchronously. The adapter is attached only when the node has
 * loaded with at least one child, and the waiting view is hidden in every case. Tapping a
 * container child saves that child into a new Bundle and pushes a fresh ItemListFragment for it
 * onto the activity back stack, so Back returns to the parent listing. The adapter reads the
 * node's children list directly.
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
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ItemListFragment extends ListFragment {
    public ItemListFragment() {
    }

    /**
     * The spinner stays visible until the load callback hides it, or for good when no node was
     * passed in.
     */
    private View waiting;
    private LayoutInflater inflater;
    /**
     * Stays null when the fragment has no arguments; loadItems then does nothing.
     */
    private MediaNode node;
    private ListItemAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_itemlist, viewGroup, false);
        this.inflater = layoutInflater;
        waiting = view.findViewById(R.id.waitingView);
        adapter = new ListItemAdapter();
        Bundle args = getArguments();
        if (args != null) {
            node = MediaNode.loadFrom(args);
        }

        // The load starts before the view is returned, and waiting is already assigned by then, so
        // a callback that runs right away can still hide it.
        loadItems();
        return view;
    }

    public void loadItems() {
        if (node != null) {
            node.load(new MediaNode.LoadedCallback() {
                @Override
                public void onLoaded(MediaNode rootContainer) {
                    // An empty or unloaded node leaves the list with no adapter, so it shows the
                    // list fragment's empty state instead of rows.
                    if (rootContainer.isLoaded && rootContainer.getChildrenCount() > 0) {
                        setListAdapter(adapter);
                    }

                    waiting.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // This local shadows the field; it is the tapped child taken from the adapter.
        MediaNode node = (MediaNode) l.getItemAtPosition(position);
        if (node != null && getActivity() != null) {
            if (node.isContainer()) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                Bundle args = new Bundle();
                // The child travels as Bundle data; the new fragment rebuilds it with
                // MediaNode.loadFrom in onCreateView.
                node.saveTo(args);
                ItemListFragment fragment = new ItemListFragment();
                fragment.setArguments(args);
                transaction.replace(R.id.container, fragment);
                // Each level pushed here adds one back stack entry, which DLNAServerActivity
                // counts to show its back arrow and pops on navigation back.
                transaction.addToBackStack("ItemList");
                transaction.commit();
            } else {
                node.hasValidMedia();
            }
        }
    }

    public class ListItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The field node is never null here, because the adapter is set only from the load
            // callback, which runs only for a non-null node.
            return node.getChildrenCount();
        }

        @Override
        public Object getItem(int position) {
            return node.children.get(position);
        }

        @Override
        public long getItemId(int position) {
            // There are no stable ids, so the position is used as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row is inflated only when there is no recycled view; otherwise the cached
            // holder saves the findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.option_list_item, parent, false);

                holder.mImageView = (ImageView) convertView.findViewById(R.id.thumbnail);
                holder.mTextView = (TextView) convertView.findViewById(R.id.title);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A child with no thumbnail URL gets its image view hidden rather than left showing an
            // image from a recycled row.
            String imageUrl = node.children.get(position).mediaData.thumbnailUrl;
            if (imageUrl != null) {
                // recycled rows may have had their thumbnail hidden
                holder.mImageView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(imageUrl, holder.mImageView);
            } else {
                holder.mImageView.setVisibility(View.GONE);
            }

            holder.mTextView.setText(node.children.get(position).mediaData.title);

            return convertView;
        }

        /**
         * Holds the two views of one row, stored in the row's tag.
         */
        public class ViewHolder {
            public ImageView mImageView;
            public TextView mTextView;
        }
    }
}
