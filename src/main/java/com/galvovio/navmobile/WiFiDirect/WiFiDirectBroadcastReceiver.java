package com.galvovio.navmobile.WiFiDirect;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the peers of the last Wi-Fi P2P peer list; null until a list has arrived. A pending
 * connection listener is called once, when a connection change reports a formed group.
 */
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
    private final WifiP2pManager manager;
    private final WifiP2pManager.Channel channel;
    private final Activity activity;

    public List<WifiP2pDevice> detectedPeers;
    public WifiP2pManager.ConnectionInfoListener pendingConnection;

    public WiFiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel, Activity activity) {
        this.manager = manager;
        this.channel = channel;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(intent.getAction())) {
            // The broadcast carries the new list; without it the list is asked for.
            WifiP2pDeviceList peers = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
            if (peers != null) {
                detectedPeers = new ArrayList<>(peers.getDeviceList());
            } else if (manager != null) {
                manager.requestPeers(channel, list -> detectedPeers = new ArrayList<>(list.getDeviceList()));
            }
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(intent.getAction()) && pendingConnection != null) {
            WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
            if (info != null && info.groupFormed) {
                WifiP2pManager.ConnectionInfoListener listener = pendingConnection;
                pendingConnection = null;
                listener.onConnectionInfoAvailable(info);
            }
        }
    }
}
