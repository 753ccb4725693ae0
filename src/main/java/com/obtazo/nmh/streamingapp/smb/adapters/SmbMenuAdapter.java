/*
 * Feeds a list view of saved SMB servers followed by one trailing add row. Each server row shows
 * the server's name, and its edit icon opens EditSmbDeviceActivity with the row position. Tapping
 * the row itself opens SmbBrowserActivity for that server's root media node. The add row opens
 * AddSmbShareActivity. setSmbDeviceList must be called before the list asks for its count, since
 * getCount reads the list directly.
 */
package com.obtazo.nmh.streamingapp.smb.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtazo.nmh.streamingapp.AddSmbShareActivity;
import com.obtazo.nmh.streamingapp.EditSmbDeviceActivity;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.smb.SmbServer;
import com.obtazo.nmh.streamingapp.smb.activity.SmbBrowserActivity;

import java.util.List;

public class SmbMenuAdapter  extends BaseAdapter  {
    /**
     * When false, getCount reports zero, so the list shows neither servers nor the add row.
     */
    public boolean isShowSub = true;

    public class ViewHolder {

        public Class<?> cls;
        public String txtSmbName;
        public String host;
        public String deviceId;
    }
    /**
     * Held by reference, not copied, so changes to the caller's list show on the next refresh.
     */
    private List<SmbServer> smbServers;
    private Activity attached;
    public SmbMenuAdapter(Activity attached) {
        this.attached = attached;
    }
    public void setSmbDeviceList(List<SmbServer> smbServers) {
        this.smbServers = smbServers;
    }

    @Override
    public int getCount() {
        // The extra row is the add item: for example, three servers give a count of four, and
        // position 3 is the add row.
        if (isShowSub)
            return smbServers.size() + 1;
        return 0;
    }

    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Positions at or past the server count map to the add row; while isShowSub is true, that
        // is only the last position.
        if (position >= smbServers.size()) {
            // Need to inflate the add item view
            View addItemView = attached.getLayoutInflater().inflate(R.layout.main_smb_add_item, parent, false);
            addItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(attached, AddSmbShareActivity.class);
                    attached.startActivity(intent);
                }
            });
            return addItemView;
        }

        // Each call inflates a new row and a new holder, and the holder is stored as the row's
        // tag.
        final ViewHolder holder = new ViewHolder();
       View rowView = attached.getLayoutInflater().inflate(R.layout.main_smb_list_item, parent, false);

        final SmbServer smbServer = smbServers.get(position);
        holder.txtSmbName = smbServer.getName();

        rowView.setTag(holder);
        TextView textTitleView = (TextView) rowView.findViewById(R.id.txtSmbName);
        textTitleView.setText(holder.txtSmbName);

        rowView.findViewById(R.id.imgEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(attached, EditSmbDeviceActivity.class);
                // Only the row position is passed, under the key smb, not the server's id.
                intent.putExtra("smb", position);
                attached.startActivity(intent);
            }
        });
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag();
                Intent intent = new Intent(attached,  SmbBrowserActivity.class);
                // The root node is looked up by server id. If none exists, the browser screen
                // still starts, just without a node in the intent. When one exists, it is marked
                // as coming from an SMB server before being written into the extras.
                MediaNode mediaNode = MediaNode.getRootNode(smbServer.getId());
                if(mediaNode != null) {
                    mediaNode.setFromSmbServer(true);
                    mediaNode.saveTo(intent);
                }
                 attached.startActivity(intent);
            }
        });
        return rowView;
    }
}
