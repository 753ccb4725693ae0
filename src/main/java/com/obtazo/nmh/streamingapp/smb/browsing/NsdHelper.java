/*
 * Finds SMB servers advertised over DNS-SD using Android's NsdManager and reports each resolved
 * one to an OnDeviceDiscover callback as a new SmbServer. discoverServices starts the search, and
 * each service found is resolved for its host and port. Only one resolve runs at a time: later
 * finds wait in pendingResolves, and resolveNext feeds them back through onServiceFound once the
 * current resolve succeeds or fails. stopDiscovery ends the search and drops the context and the
 * callback.
 */
package com.obtazo.nmh.streamingapp.smb.browsing;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.obtazo.nmh.streamingapp.smb.SmbServer;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class NsdHelper {

    private Context context;
    private NsdManager nsdManager;
    private NsdManager.DiscoveryListener discoveryListener;
    private OnDeviceDiscover onDeviceDiscover;
    /**
     * Guarded by its own monitor together with resolving; services wait here while another resolve
     * is in flight.
     */
    private final Queue<NsdServiceInfo> pendingResolves = new LinkedList<>();
    /**
     * True from the moment a resolve starts until resolveNext clears it.
     */
    private boolean resolving;

    public NsdHelper(Context context, OnDeviceDiscover onDeviceDiscover) {
        this.context = context;
        this.onDeviceDiscover = onDeviceDiscover;
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    public void discoverServices() {
        // Instantiate a new DiscoveryListener
        discoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e("NsdHelper", "Discovery failed: Error code=" + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e("NsdHelper", "Stop discovery failed: Error code=" + errorCode);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d("NsdHelper", "Discovery started");
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.d("NsdHelper", "Discovery stopped");
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                Log.d("NsdHelper", "Service found: " + serviceInfo.getServiceName());

                // Only one resolve may run at a time; others wait their turn
                synchronized (pendingResolves) {
                    // A find that arrives during a resolve is parked rather than resolved at the
                    // same time. For example, services A, B and C found together resolve as A,
                    // then B, then C, because the LinkedList queue is first in, first out.
                    if (resolving) {
                        pendingResolves.add(serviceInfo);
                        return;
                    }
                    resolving = true;
                }

                // Resolve the service to get details like host and port
                nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {

                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        Log.e("NsdHelper", "Resolve failed: Error code=" + errorCode);
                        resolveNext();
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        Log.d("NsdHelper", "Service resolved: " + serviceInfo.getHost() + ":" + serviceInfo.getPort() + ":service Name: " + serviceInfo.getServiceName() + " service type: " + serviceInfo.getServiceType());
                        if(onDeviceDiscover != null) {
                            SmbServer smbServer = new SmbServer();
                            // Each resolve gets a fresh random id, so the same server resolved
                            // twice yields two SmbServers with different ids.
                            smbServer.setId(UUID.randomUUID().toString());
                            smbServer.setName(serviceInfo.getServiceName());
                            smbServer.setPort(""+serviceInfo.getPort());
                            smbServer.setAddress(serviceInfo.getHost().toString().replace("/", ""));

                            onDeviceDiscover.onDeviceFound(smbServer);
                        }
                        // Called after reporting, so the next queued service starts only once this
                        // one is fully handled.
                        resolveNext();
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                Log.d("NsdHelper", "Service lost: " + serviceInfo.getServiceName());
            }
        };

        // Discover SMB services advertised via DNS-SD
        nsdManager.discoverServices("_smb._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    private void resolveNext() {
        NsdServiceInfo next;
        synchronized (pendingResolves) {
            // resolving is cleared before the next service is replayed, so onServiceFound treats
            // that service as a fresh start instead of queueing it again.
            next = pendingResolves.poll();
            resolving = false;
        }
        if (next != null) {
            discoveryListener.onServiceFound(next);
        }
    }

    public void stopDiscovery() {
        // Skips the stop call when discoverServices never created a listener.
        if(nsdManager != null && discoveryListener != null) {
            nsdManager.stopServiceDiscovery(discoveryListener);
        }
        // With the callback cleared, later resolves still run but report nothing, because
        // onServiceResolved checks onDeviceDiscover for null.
        context = null;
        onDeviceDiscover = null;
    }
}
