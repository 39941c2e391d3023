/*
 * Implements the connection callback by writing each event to the Android log and doing nothing
 * else; the Synergy_SY46_Impl operations register a new instance after connecting. Three of its
 * methods read device.getAddress(), so they need a non-null device.
 */
package com.galvovio.navmobile.synergysy46;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

public class PrinterCallback implements BluetoothCommunication.CommunicationCallback {
    @Override
    public void onConnect(BluetoothDevice device) {
        Log.i("SY-47 CB", "Printer callback onConnect");
        Log.i("SY-47 CB", "Connected: " + device.getAddress());
    }

    @Override
    public void onDisconnect(BluetoothDevice device, String message) {
        Log.i("SY-47 CB", "Printer callback onDisconnect");
        Log.i("SY-47 CB", "Disconnected: " + device.getAddress());
    }

    @Override
    public void onMessage(String message) {
        Log.i("SY-47 CB", "Printer callback onMessage");
        Log.i("SY-47 CB", "Message: " + message);
    }

    @Override
    public void onError(String message) {
        Log.i("SY-47 CB", "Printer callback onError");
        Log.e("SY-47 CB ERROR", message);
    }

    /**
     * The device is the one stored in the shared state before the attempt, so it names the printer
     * that failed.
     */
    @Override
    public void onConnectError(BluetoothDevice device, String message) {
        Log.i("SY-47 CB", "Printer callback onConnectError");
        Log.i("SY-47 CB", "Device: " + device.getAddress());
        Log.e("SY-47 ERROR", message);
    }

}
