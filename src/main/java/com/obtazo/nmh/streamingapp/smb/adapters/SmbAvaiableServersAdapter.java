/*
 * Backs a RecyclerView list of discovered SMB servers, one row per server showing its name and
 * address. setSmbServers replaces the whole list and refreshes it. addSmbServers appends one
 * server unless a server with the same address, compared case-insensitively, is already present.
 * Tapping a row opens AddSmbDeviceActivity with that server passed as the smb_server extra.
 */
package com.obtazo.nmh.streamingapp.smb.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.nmh.streamingapp.AddSmbDeviceActivity;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.smb.SmbServer;

import java.util.ArrayList;
import java.util.List;

public class SmbAvaiableServersAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * setSmbServers copies the caller's list into this one, so later changes to the caller's list
     * do not show here.
     */
    private List<SmbServer> smbServers = new ArrayList<>();

    public SmbAvaiableServersAdapter(Context context) {
        this.context = context;
    }

    public void setSmbServers(List<SmbServer> smbServers) {
        this.smbServers.clear();
        this.smbServers.addAll(smbServers);
        notifyDataSetChanged();
    }

    public void addSmbServers(SmbServer smbServer) {
        for(SmbServer p: smbServers) {
            if(p.getAddress().equalsIgnoreCase(smbServer.getAddress()))
                return;
        }
        this.smbServers.add(smbServer);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching it, because RecyclerView attaches rows
        // itself.
        View view = LayoutInflater.from(context).inflate(R.layout.available_smb_server_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SmbServer product = smbServers.get(position);
        ((ViewHolder) holder).bind(product);
    }

    @Override
    public int getItemCount() {
        return smbServers.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView txtAvailableSmbName;
        private TextView txtAvailableAddress;

        public ViewHolder(View itemView) {
            super(itemView);

            txtAvailableSmbName = itemView.findViewById(R.id.txtAvailableSmbName);
            txtAvailableAddress = itemView.findViewById(R.id.txtAvailableAddress);
        }

        public void bind(SmbServer product) {
            // The listener is replaced on every bind, so a recycled row always opens the server it
            // currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, AddSmbDeviceActivity.class);
                    // This putExtra overload compiles only because SmbServer is Serializable or
                    // Parcelable.
                    intent.putExtra("smb_server", product);
                    context.startActivity(intent);
                }
            });

            txtAvailableSmbName.setText(product.getName());
            txtAvailableAddress.setText(product.getAddress());
        }
    }
}
