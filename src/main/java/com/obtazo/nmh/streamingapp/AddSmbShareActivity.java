/*
 * Lists SMB servers found on the local network and links to the manual add-server form. onCreate
 * sets up the toolbar and a RecyclerView backed by SmbAvaiableServersAdapter, then starts two
 * discovery helpers, NsdHelper and SmbServerDiscover. Each found server arrives through
 * onDeviceFound and is added to the adapter on the UI thread. Both helpers are stopped in
 * onDestroy.
 */
package com.obtazo.nmh.streamingapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.nmh.streamingapp.smb.SmbServer;
import com.obtazo.nmh.streamingapp.smb.adapters.SmbAvaiableServersAdapter;
import com.obtazo.nmh.streamingapp.smb.browsing.NsdHelper;
import com.obtazo.nmh.streamingapp.smb.browsing.OnDeviceDiscover;
import com.obtazo.nmh.streamingapp.smb.browsing.SmbServerDiscover;

/**
 * Acts as the OnDeviceDiscover listener for the discovery helpers it creates.
 */
public class AddSmbShareActivity extends AppCompatActivity implements OnDeviceDiscover
{

    private RecyclerView listAvailableServer;
    private NsdHelper helper;
    private SmbServerDiscover discover;

    private SmbAvaiableServersAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_smb_share);

        Toolbar toolbar = findViewById(R.id.addShareToolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white_background));
        toolbar.setNavigationIcon(R.mipmap.common_nav_back);
        toolbar.setTitle(R.string.add_share);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Opens AddSmbDeviceActivity for manual entry without expecting a result back.
        findViewById(R.id.layoutAddSmb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(AddSmbShareActivity.this, AddSmbDeviceActivity.class);
                startActivity(intent);
            }
        });

        listAvailableServer = (RecyclerView) findViewById(R.id.listAvailableServer);
        listAvailableServer.setLayoutManager(new LinearLayoutManager(this));
        // The adapter must exist before discovery starts, since onDeviceFound writes straight into
        // it.
        adapter = new SmbAvaiableServersAdapter(this);
        listAvailableServer.setAdapter(adapter);

        // Both helpers receive this activity and run side by side, so the same server may be
        // reported by either one.
        helper = new NsdHelper(this, this);
        helper.discoverServices();

        discover = new SmbServerDiscover(this);
        discover.discoverServices();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops both searches so neither keeps running or sends callbacks after the activity is
        // gone.
        helper.stopDiscovery();
        discover.stopDiscovery();
    }

    @Override
    public void onDeviceFound(SmbServer server) {
        // Discovery callbacks may arrive off the main thread, so the adapter update and refresh
        // are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.addSmbServers(server);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Lost servers are not removed, so a server stays listed once it has been found.
     */
    @Override
    public void onDeviceLost(SmbServer server) {

    }
}
