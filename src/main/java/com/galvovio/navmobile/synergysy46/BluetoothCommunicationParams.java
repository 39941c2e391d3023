/*
 * Holds the connection state as public static fields, so the whole process shares one socket,
 * device, stream pair, callback and connected flag; BluetoothCommunication writes them, and its
 * ReadFromPort reads the socket and compares bytes with NAK and SYN.
 */
package com.galvovio.navmobile.synergysy46;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothCommunicationParams {
    public static BluetoothAdapter bluetoothAdapter;
    public static BluetoothSocket socket;
    public static BluetoothDevice device, devicePair;
    public static OutputStream out;
    public static InputStreamReader input;
    public static BluetoothCommunication.CommunicationCallback communicationCallback;

    /**
     * Set true by a completed connect, false by disconnect or by ConnectThread replacing an
     * existing socket.
     */
    public static boolean connected = false;
    public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final byte NAK = 21; //21 un-acknowledge
    public static final byte SYN = 22; //22 synchronize

    public static int NO_BLUETOOTH_PAIRED_DEVICES_MAX_RETRIES = 10;
    public static int NO_BLUETOOTH_PAIRED_DEVICES_SLEEP_TIME = 300;

    public static byte MIN_SEQ_NUMBER = 32;
    public static byte FISKAL_SEQ_NUMBER = 32;
}
