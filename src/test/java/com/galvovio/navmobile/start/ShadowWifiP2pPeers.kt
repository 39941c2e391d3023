// Stands in for the device's Wi-Fi P2P service where Robolectric has none: peer discovery, and the group a connection makes.
package com.galvovio.navmobile.start

import android.content.Intent
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler
import android.os.Looper
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

/**
 * Discovery finds [peersInRange] (the peer list comes as the system's peers-changed broadcast). Each peer is this
 * machine, so a connection to one makes this machine (loopback) the group owner.
 */
@Implements(WifiP2pManager::class)
class ShadowWifiP2pPeers : ShadowWifiP2pManager() {
    @Implementation
    protected fun discoverPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, WifiP2pDeviceList(ArrayList(peersInRange))))
        listener?.let { Handler(Looper.getMainLooper()).post(it::onSuccess) }
    }

    @Implementation
    override fun connect(channel: WifiP2pManager.Channel, config: WifiP2pConfig, listener: WifiP2pManager.ActionListener?) {
        super.connect(channel, config, listener)
        // As on a device, the group forms a while after the request has been accepted.
        val group = WifiP2pInfo().apply { groupFormed = true; groupOwnerAddress = InetAddress.getLoopbackAddress() }
        val main = Handler(Looper.getMainLooper())
        main.post { main.post {
            setConnectionInfo(channel, group)
            RuntimeEnvironment.getApplication().sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, group))
        } }
    }

    companion object {
        val peersInRange = mutableListOf<WifiP2pDevice>()
    }
}
