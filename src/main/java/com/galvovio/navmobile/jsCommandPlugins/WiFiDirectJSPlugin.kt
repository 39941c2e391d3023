/*
 * Exposes Wi-Fi Direct to web page commands. wifidi:start creates the WifiP2pManager, its channel
 * and a WiFiDirectBroadcastReceiver, and the other commands depend on that shared state. Discovery
 * fills the receiver's detectedPeers list. wifidi:getdiscoveredpeers reports that list as JSON,
 * and wifidi:send searches it by device name, connects, and hands the payload to
 * WiFiDirectSendDataAsyncTask for the group owner's address. wifidi:receive listens on the shared
 * port on a separate thread for one incoming transfer. Each command answers through the app
 * manager's success or error callback keyed by commandId, in some cases later from a listener or a
 * thread.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager

import androidx.core.app.ActivityCompat

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.WiFiDirect.WiFiDirectBroadcastReceiver
import com.galvovio.navmobile.WiFiDirect.WiFiDirectSendDataAsyncTask
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

import java.net.ServerSocket
import java.nio.charset.StandardCharsets

import org.json.JSONArray
import org.json.JSONObject

class WiFiDirectJSPlugin : JsCommandPlugInBase() {
    /**
     * Set only by cmdStart and never cleared. Discovery and send dereference them with !!, so
     * wifidi:start must run before those commands.
     */
    private var manager: WifiP2pManager? = null
    private var channel: WifiP2pManager.Channel? = null

    /**
     * Non-null between wifidi:start and wifidi:stop. Get and send check it for null and answer
     * with an error when it is missing. Start replaces any previous instance after unregistering
     * it.
     */
    private var receiver: BroadcastReceiver? = null

    /**
     * Command names as the web page sends them. processCommand compares them exactly, and
     * getCommandNames advertises the same six.
     */
    private val DMS_STARTDISCOVERPEERS = "wifidi:startdiscoverpeers"
    private val DMS_GETDISCOVEREDPEERS = "wifidi:getdiscoveredpeers"
    private val DMS_RECEIVEDATA = "wifidi:receive"
    private val DMS_SENDDATA = "wifidi:send"
    private val DMS_START = "wifidi:start"
    private val DMS_STOP = "wifidi:stop"

    /**
     * The receiving device listens on this port and the sending device connects to it, so both
     * sides must use the same value. Both the port and the timeout are passed to the send task as
     * strings.
     */
    private val WIFI_DIRECT_PORT = 8988
    private val WIFI_DIRECT_TIMEOUT = 5000

    override fun getCommandNames(): Array<String> {
        return arrayOf(
            DMS_START,
            DMS_STOP,
            DMS_STARTDISCOVERPEERS,
            DMS_GETDISCOVEREDPEERS,
            DMS_RECEIVEDATA,
            DMS_SENDDATA,
        )
    }

    /**
     * Always reports permissions as handled. Discovery and send check the fine location permission
     * themselves before calling the manager.
     */
    override fun checkAndRequestDevicePermissions(commandName: String?): Boolean {
        return true
    }

    /**
     * Dispatches by exact name match and returns true once a handler has been called, even if that
     * handler later reports an error. Any other name returns false.
     */
    override fun processCommand(
        commandId: String,
        commandName: String,
        arguments: String,
        view: IWebViewWrapper,
        context: NAVmobileApplication
    ): Boolean {
        if (commandName == DMS_START) {
            this.cmdStart(commandId, commandName, arguments, view, context)
            return true
        }
        if (commandName == DMS_STOP) {
            this.cmdStop(commandId, commandName, arguments, view, context)
            return true
        }
        if (commandName == DMS_STARTDISCOVERPEERS) {
            this.cmdStartDiscoverPeers(commandId, commandName, arguments, view, context)
            return true
        }
        if (commandName == DMS_GETDISCOVEREDPEERS) {
            this.cmdGetDiscoveredPeers(commandId, commandName, arguments, view, context)
            return true
        }
        if (commandName == DMS_RECEIVEDATA) {
            this.cmdReceive(commandId, commandName, arguments, view, context)
            return true
        }
        if (commandName == DMS_SENDDATA) {
            this.cmdSend(commandId, commandName, arguments, view, context)
            return true
        }
        return false
    }

    private fun cmdStart(
        commandId: String,
        commandName: String,
        args: String,
        view: IWebViewWrapper,
        context: NAVmobileApplication
    ) {
        // Order matters here: the channel needs the manager, and the receiver is built with both,
        // so it must be created after them.
        manager =  mainActivity!!.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
        channel = manager?.initialize(this.mainActivity!!, this.mainActivity!!.mainLooper, null)
        // Unregistering the old receiver first keeps a repeated start from leaving two receivers
        // registered for the same actions.
        receiver?.let { mainActivity!!.unregisterReceiver(it) }
        receiver = WiFiDirectBroadcastReceiver(manager, channel, this.mainActivity as Activity)
        val intentFilter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        }
        mainActivity!!.registerReceiver(receiver, intentFilter)
        // Success only means the receiver is registered; whether Wi-Fi Direct is enabled is not
        // checked here.
        context.appManager.execSuccessJSCallback(view, commandId, "undefined")
    }
    private fun cmdStop(
        commandId: String,
        commandName: String,
        args: String,
        view: IWebViewWrapper,
        context: NAVmobileApplication
    ) {
            // Manager and channel stay set, and a later start re-initializes them. After stop, get
            // and send report the not-activated error.
            receiver?.let { mainActivity!!.unregisterReceiver(it) }
            receiver = null
            context.appManager.execSuccessJSCallback(view, commandId, "undefined")
    }
    private fun cmdStartDiscoverPeers(
        commandId: String,
        commandName: String,
        args: String,
        view: IWebViewWrapper,
        context: NAVmobileApplication
    ) {
        var cont: Context = view.view.context!!
        var permission = android.Manifest.permission.ACCESS_FINE_LOCATION
        var permission_granted = PackageManager.PERMISSION_GRANTED //0
        // Without fine location the command fails at once and the manager is never touched.
        if (ActivityCompat.checkSelfPermission(cont, permission) != permission_granted) {
            // no permission, nothing to do
            context.appManager.execErrorJSCallback(view, commandId, "Missing location permission")
            return;
        }
        // onSuccess only means discovery was started. Found peers are read afterwards with
        // wifidi:getdiscoveredpeers from the receiver's detectedPeers.
        manager!!.discoverPeers(channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                context.appManager.execSuccessJSCallback(view, commandId, "undefined")
            }

            override fun onFailure(reasonCode: Int) {
            context.appManager.execErrorJSCallback(view, commandId,
                    "Can not connect to peer device (" + reasonCode + ")")
            }
        })
    }
    private fun cmdGetDiscoveredPeers(commandId: String,
                           commandName : String,
                           args: String,
                           view: IWebViewWrapper,
                           context: NAVmobileApplication
    ) {
        try {
            val myReceiver = receiver as WiFiDirectBroadcastReceiver?
            if (myReceiver == null) {
                context.appManager.execErrorJSCallback(view, commandId, "WiFi Receiver is not activated. Make sure you call start command before sending data!")
                return
            }

            var result = "[";
            // A null list is reported as an empty array, the same result an empty list gives.
            if (null == myReceiver.detectedPeers) {
                result = "[]";
            } else {
                val peers = JSONArray()
                val nr = myReceiver.detectedPeers.size
                for (i in 0 until nr) {
                    val curr = myReceiver.detectedPeers[i];
                    // Every field is stringified through a template. For example, a peer with
                    // status 3 gives "status":"3", and a null deviceName gives "null".
                    peers.put(JSONObject()
                            .put("name", "${curr.deviceName}")
                            .put("primaryDeviceType", "${curr.primaryDeviceType}")
                            .put("secondaryDeviceType", "${curr.secondaryDeviceType}")
                            .put("status", "${curr.status}")
                            );
                }
                result = peers.toString()
            }
            context.appManager.execSuccessJSCallback(view, commandId, result)
        } catch (ex: Exception) {
            context.appManager.execErrorJSCallback(view, commandId, ex.message)
        }
    }

    private fun cmdReceive( commandId: String,
                            commandName : String,
                            args: String,
                            view: IWebViewWrapper,
                            context: NAVmobileApplication
    ) {
        // Waits on a side thread for one peer to send: header {#EOF1#} message {#EOF2#} (WiFiDirectSendDataAsyncTask).
        Thread {
            try {
                // Binds the port, accepts exactly one connection and reads until the sender closes
                // its stream. use closes both the client and server sockets, so each
                // wifidi:receive serves one transfer. While one receive is still waiting, another
                // bind to the same port throws and ends in the error callback.
                val text = ServerSocket(WIFI_DIRECT_PORT).use { server ->
                    server.accept().use { String(it.getInputStream().readBytes(), StandardCharsets.UTF_8) }
                }
                // Example: the text {"from":"A"}{#EOF1#}hello{#EOF2#} gives header {"from":"A"}
                // and message hello, reported as {"from":"A","data":"hello"}. If a marker is
                // absent, substringBefore and substringAfter return the whole text, so without
                // {#EOF1#} the header is the full text.
                val header = text.substringBefore("{#EOF1#}")
                val message = text.substringAfter("{#EOF1#}").substringBefore("{#EOF2#}")
                context.appManager.execSuccessJSCallback(view, commandId, JSONObject(header).put("data", message).toString())
            } catch (ex: Exception) {
                // Bind, read and JSON failures all end here, and the callback is made from this
                // worker thread.
                context.appManager.execErrorJSCallback(view, commandId, ex.message)
            }
        }.start()
    }
    private fun cmdSend( commandId: String,
                         commandName : String,
                         args: String,
                         view: IWebViewWrapper,
                         context: NAVmobileApplication
    ) {
        try {
            val myReceiver = receiver as WiFiDirectBroadcastReceiver?
            if (myReceiver == null) {
                context.appManager.execErrorJSCallback(view, commandId, "WiFi Receiver is not activated. Make sure you call start command before sending data!")
                return
            }

            // getString throws when a key is absent, and the outer catch turns that into an error
            // callback. The empty-string checks cover keys that are present but empty.
            val json = JSONObject(args);
            val deviceName = json.getString("deviceName")
            if (deviceName == null || deviceName == "") {
                context.appManager.execErrorJSCallback(view, commandId, "WiFiDirect.send requires deviceName argument!")
                return
            }
            val dataToSend = json.getString("data")
            if (dataToSend == null || dataToSend == "") {
                context.appManager.execErrorJSCallback(view, commandId, "WiFiDirect.send requires dataToSend argument!")
                return
            }

            if (null == myReceiver.detectedPeers) {
                context.appManager.execErrorJSCallback(view, commandId, "Peer Device '" + deviceName + "' can be found (1)!")
                return
            }

            // try to find peer device
            var nr = myReceiver.detectedPeers.size;
            var device: WifiP2pDevice? = null
            // The first peer whose deviceName equals the argument exactly is used, and any later
            // peer with the same name is ignored.
            for (i in 0 until nr) {
                val curr = myReceiver.detectedPeers[i];
                if (curr.deviceName == deviceName) {
                    device = curr
                    break
                }
            }
            if (null == device) {
                context.appManager.execErrorJSCallback(view, commandId, "Peer Device '" + deviceName + "' can be found (2)!")
                return
            }

            // connect to the peer device
            val config = WifiP2pConfig().apply {
                // Uses push-button WPS setup. device is non-null here because of the check above.
                deviceAddress = device!!.deviceAddress
                wps.setup = WpsInfo.PBC
            }

            var cont: Context = view.view.context!!
            val permission = android.Manifest.permission.ACCESS_FINE_LOCATION
            val permission_granted = PackageManager.PERMISSION_GRANTED //0
            // The permission is checked after the peer lookup, so an unknown device is reported
            // before a missing permission.
            if (ActivityCompat.checkSelfPermission(cont, permission) != permission_granted) {
                // no permission, nothing to do !
                context.appManager.execErrorJSCallback(view, commandId, "Missing location permission")
                return
            }
            // onSuccess means the connect request was accepted; the group may not exist yet, hence
            // the connection-info query inside it.
            manager!!.connect(channel, config, object : WifiP2pManager.ActionListener {

                // pendingConnection holds a single listener, so a second send made before the
                // group forms replaces the first one's listener.
                override fun onSuccess() {
                    // The data goes to the group owner, where the peer waits with wifidi:receive.
                    val sendToOwner = WifiP2pManager.ConnectionInfoListener { info ->
                        val host = info?.groupOwnerAddress?.hostAddress
                        if (host == null) {
                            // Without a group owner address nothing is sent and only the error is
                            // reported.
                            context.appManager.execErrorJSCallback(view, commandId, "Can not connect to peer device (no group owner)")
                        } else {
                            // Success is reported as soon as the task is started, not when the
                            // receiving device has the data.
                            WiFiDirectSendDataAsyncTask().execute(host, WIFI_DIRECT_PORT.toString(), WIFI_DIRECT_TIMEOUT.toString(), dataToSend)
                            context.appManager.execSuccessJSCallback(view, commandId, "undefined")
                        }
                    }
                    // A connection that has only been asked for has no group yet: the receiver
                    // sends once the group is formed.
                    manager!!.requestConnectionInfo(channel) { info ->
                        if (info?.groupFormed == true) sendToOwner.onConnectionInfoAvailable(info) else myReceiver.pendingConnection = sendToOwner
                    }
                }

                // reason is the framework's failure code, passed through as a number in the
                // message.
                override fun onFailure(reason: Int) {
                    context.appManager.execErrorJSCallback(
                        view,
                        commandId,
                        "Can not connect to peer device (" + reason + ")"
                    )
                }
            })

        }
        catch (ex: Exception) {
            // Catches argument parsing errors only; failures inside the listeners happen later,
            // outside this try.
            context.appManager.execErrorJSCallback(view, commandId, ex.message)
        }

    }

}
