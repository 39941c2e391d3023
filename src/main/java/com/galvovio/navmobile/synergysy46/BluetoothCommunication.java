/*
 * Manages one Bluetooth RFCOMM link to the printer, keeping its socket, streams, device, connected
 * flag and callback in the static fields of BluetoothCommunicationParams, so every instance shares
 * them. A connection opens either on a ConnectThread (connectToAddress, connectToName) or
 * synchronously in connectToDevice; both create an insecure socket for MY_UUID, connect, wrap the
 * streams and report through the stored callback. The static ReadFromPort then reads framed
 * replies straight from that socket, and disconnect closes it, so a second connect replaces the
 * state the first one uses.
 */
package com.galvovio.navmobile.synergysy46;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Set;

public class BluetoothCommunication {
    static private String TAG = "SY-47";

    /**
     * The one registered instance lives in BluetoothCommunicationParams.communicationCallback, and
     * each call site here checks it for null before calling.
     */
    public interface CommunicationCallback {
        void onConnect(BluetoothDevice device);
        void onDisconnect(BluetoothDevice device, String message);
        void onMessage(String message);
        void onConnectError(BluetoothDevice device, String message);
        void onError(String message);
    }

    public BluetoothCommunication() {
        BluetoothCommunicationParams.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Tests bit pos with a one-bit mask: IsBitSet(5, 0) computes 5 & 1 = 1 and returns true, while
     * IsBitSet(5, 1) computes 5 & 2 = 0 and returns false.
     */
    public static boolean IsBitSet(int b, int pos) {
        return (b & (1 << pos)) != 0;
    }

    /**
     * Returns before the connection exists. The ConnectThread constructor, which closes any
     * earlier socket and creates the new one, runs on the caller's thread, but the blocking
     * connect runs on the new thread, so the outcome arrives only through the callback or
     * isConnected.
     */
    public void connectToAddress(String address) {
        BluetoothDevice device = BluetoothCommunicationParams.bluetoothAdapter.getRemoteDevice(address);
        ConnectThread connect = new ConnectThread(device);
        connect.start();
    }

    /**
     * Starts connecting to the first bonded device whose name equals deviceName exactly; with no
     * match nothing happens and no callback fires. A device with a null name never matches, since
     * equals is called on deviceName.
     */
    public void connectToName(String deviceName) {
        Set<BluetoothDevice> pairedList = BluetoothCommunicationParams.bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedList) {
            if(deviceName.equals(device.getName())) {
                connectToAddress(device.getAddress());
                break;
            }
        }
    }

    /**
     * Runs the whole connect on the calling thread and blocks in socket.connect() until it
     * succeeds or fails; an IOException from connect() reaches only the callback, not the caller,
     * so the return says nothing about success.
     */
    public void connectToDevice(BluetoothDevice device) {
        BluetoothCommunicationParams.device = device;

        // Cancel discovery before connecting
        BluetoothCommunicationParams.bluetoothAdapter.cancelDiscovery();

        // Device connect
        try {
            Log.i(TAG, "ConnectThread constructor");

            BluetoothCommunicationParams.socket = device.createInsecureRfcommSocketToServiceRecord(BluetoothCommunicationParams.MY_UUID);
            Log.i(TAG, "ConnectThread createRfcommSocketToServiceRecord passed");
        } catch (IOException e) {
            Log.e(TAG, "BluetoothCommunicationParams.socket initialisation failed");
            if (BluetoothCommunicationParams.communicationCallback != null) {
                BluetoothCommunicationParams.communicationCallback.onError(e.getMessage());
            }
        }
        Log.i(TAG, "ConnectThread run");

        try {
            BluetoothCommunicationParams.socket.connect();
            Log.i(TAG, "BluetoothCommunicationParams socket connected");

            BluetoothCommunicationParams.out = BluetoothCommunicationParams.socket.getOutputStream();
            // ReadFromPort ignores this cp1251 reader and reads raw bytes from the socket itself.
            BluetoothCommunicationParams.input = new InputStreamReader(
                    BluetoothCommunicationParams.socket.getInputStream(), "cp1251");

            // The flag is set only after both streams were obtained.
            BluetoothCommunicationParams.connected = true;
            Log.i(TAG, "BluetoothCommunicationParams out, input, connected initialised");

            ReceiveThread receiveThread = new ReceiveThread();
            receiveThread.start();

            if (BluetoothCommunicationParams.communicationCallback != null) {
                BluetoothCommunicationParams.communicationCallback.onConnect(BluetoothCommunicationParams.device);
            }
        } catch (IOException e) {
            Log.i(TAG, "ConnectThread run IOException: " + e.getMessage());
            if (BluetoothCommunicationParams.communicationCallback != null) {
                BluetoothCommunicationParams.communicationCallback.onConnectError(BluetoothCommunicationParams.device, e.getMessage());
            }
            // Unable to connect; close the socket and get out
            try {
                BluetoothCommunicationParams.socket.close();
            } catch (IOException e2) {
                if (BluetoothCommunicationParams.communicationCallback != null) {
                    BluetoothCommunicationParams.communicationCallback.onError(e2.getMessage());
                }
            }
        }
    }

    /**
     * Closes the shared socket, whichever instance opened it (none before the first connect). A
     * close failure goes to onError and is not thrown.
     */
    public void disconnect() {
        // Cleared before closing, so isConnected reports false even if close throws.
        BluetoothCommunicationParams.connected = false;
        try {
            if (BluetoothCommunicationParams.socket != null) {
                BluetoothCommunicationParams.socket.close();
            }
        } catch (IOException e) {
            if (BluetoothCommunicationParams.communicationCallback != null) {
                BluetoothCommunicationParams.communicationCallback.onError(e.getMessage());
            }
        }
    }

    /**
     * Polls the shared socket for one framed reply. Byte 1 starts or restarts the frame, byte 3
     * after a start ends it, NAK and SYN are acted on wherever they appear, and other bytes are
     * kept only after a start. cmdCode is only logged. The result carries TIMEOUT_READING,
     * NAK_RECEIVED, SYNTAX_ERROR, INVALID_RESPONSE or OK.
     */
    public static BluetoothResult ReadFromPort(final byte cmdCode) {
        BluetoothResult result = new BluetoothResult();
        int timeoutCounter = 0;
        int errorCounter = 0;
        boolean isStarted = false;
        short shResponse = 0;

        boolean bIsResponseReceived = false;
        DataInputStream input = null;

        // If this fails, input stays null, each read below throws into its empty catch, and the
        // loop ends in TIMEOUT_READING.
        try {
            InputStream inp = BluetoothCommunicationParams.socket.getInputStream();
            input = new DataInputStream(inp);
        } catch (Exception e) {
           Log.e("SY-47 ERROR", "ReadFromPort error1: " + e.getMessage());
        }

        while (!bIsResponseReceived) {
            shResponse = 0;
            try {
                // Only bytes already received are read, so a silent device counts toward the
                // timeout below instead of blocking the read.
                byte read = input.available() > 0 ? input.readByte() : 0;
                Log.i("SY-47 CMD Response", "Command: " + cmdCode + " Response: " + read);
                // Masking maps the signed byte to 0..255, so 0xFF becomes 255, not -1; only a 0
                // byte, no data or a failed read leaves 0.
                shResponse = (short)(read & 0xFF);
            } catch (Exception e) {

            }

            // A 0 byte counts as silence. Five empty polls in a row, about 250 ms of sleeps, give
            // TIMEOUT_READING; the counter restarts after every non-zero byte, so only a gap of
            // that length ends the read.
            if (shResponse <= 0) {
                // Nothing received - wait a bit and retry a few times
                try {
                    Thread.sleep(50);
                } catch (Exception e) {

                }
                timeoutCounter++;
                if (timeoutCounter < 5) {
                    continue;
                } else {
                    result.ResultStatus = BluetoothResultStatusEnum.TIMEOUT_READING;
                    return result;
                }
            }

            timeoutCounter = 0;

            switch (shResponse) {
                case BluetoothCommunicationParams.NAK:
                    // We received NAK - the printer rejected the packet
                    result.ResultStatus = BluetoothResultStatusEnum.NAK_RECEIVED;
                    return result;
                // The reset of timeoutCounter above also applies to SYN, so a device that keeps
                // sending SYN keeps the read going; the buffer and isStarted are left alone.
                case BluetoothCommunicationParams.SYN:
                    // In case of SYN - just sleep for 60 msecs and try to receive more information
                    try {
                        Thread.sleep(60);
                    } catch (Exception e) {

                    }
                    break;
                // A 1 inside a frame also restarts it, discarding everything before it.
                case 1:
                    // This is SOH - the responses always start with this byte - restart the response buffer
                    result.Response = new ArrayList<Integer>();
                    result.Response.add(1);
                    isStarted = true;
                    errorCounter = 0;
                    break;
                default:
                    // Response ends up holding the frame from 1 through 3, minus any 0, 21 or 22
                    // bytes, which never reach this branch.
                    if (isStarted) {
                        result.Response.size();
                        result.Response.add((int)shResponse);

                        if (shResponse == 3) {
                            // ETX marks the end of the response
                            result.ResultStatus = BluetoothResultStatusEnum.OK;
                            try {
                                // Data takes indices 4 through size-14, that is size-17 entries: a
                                // 30-entry frame gives 13 bytes from indices 4..16. Under 17
                                // entries the array size is negative and the catch returns
                                // INVALID_RESPONSE.
                                result.Data = new byte[result.Response.size() - (4 + 13)];
                                for (int i = 0; i < result.Response.size() - 17; i++) {
                                    result.Data[i] = result.Response.get(i + 4).byteValue();
                                }
                                result.Status = new int[6];

                                // Status takes indices size-12 through size-7; for 30 entries that
                                // is 18..23, leaving six more with ETX last.
                                for (int i = 0; i < 6; ++i) {
                                    result.Status[i] = result.Response.get(result.Response.size() - (4 + 13) + i + 5);
                                }

                                if (IsBitSet(result.Status[0], 0)) {
                                    // Wrong command
                                    result.ResultStatus = BluetoothResultStatusEnum.SYNTAX_ERROR;
                                    return result;
                                }
                            } catch (Exception e) {
                                // The response is shorter than expected
                                result.ResultStatus = BluetoothResultStatusEnum.INVALID_RESPONSE;
                                return result;
                            }
                            bIsResponseReceived = true;
                        }
                    } else {
                        // Counts bytes seen before any start; the 1 case resets it.
                        errorCounter++;
                        if (errorCounter >= 1000) {
                            // This is not valid response since we are not receiving its start
                            result.ResultStatus = BluetoothResultStatusEnum.INVALID_RESPONSE;
                            return result;
                        }
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * Replaces the one callback shared by all instances.
     */
    public void setCommunicationCallback(CommunicationCallback communicationCallback) {
        BluetoothCommunicationParams.communicationCallback = communicationCallback;
    }

    public void removeCommunicationCallback() {
        BluetoothCommunicationParams.communicationCallback = null;
    }

    public boolean isConnected() {
        return BluetoothCommunicationParams.connected;
    }

    public BluetoothSocket getSocket() {
        return BluetoothCommunicationParams.socket;
    }

    public BluetoothDevice getDevice() {
        return BluetoothCommunicationParams.device;
    }

    /**
     * The constructor runs on the caller's thread and swaps the shared socket; run blocks in
     * connect on the new thread and sets up the shared streams.
     */
    private class ConnectThread extends Thread {
        public ConnectThread(BluetoothDevice device) {
            BluetoothCommunicationParams.device = device;
            // Clearing connected and nulling the field before creating a new socket means a failed
            // create leaves it null, which run checks.
            if (BluetoothCommunicationParams.socket != null) {
                BluetoothCommunicationParams.connected = false;
                try {
                    BluetoothCommunicationParams.socket.close();
                } catch (IOException e) {
                    Log.e(TAG, "Previous socket close failed: " + e.getMessage());
                }
                BluetoothCommunicationParams.socket = null;
            }
            try {
                // Get a BluetoothSocket to connect with the given BluetoothDevice
                Log.i(TAG, "ConnectThread constructor");

                BluetoothCommunicationParams.socket = device.createInsecureRfcommSocketToServiceRecord(BluetoothCommunicationParams.MY_UUID);
                Log.i(TAG, "ConnectThread createRfcommSocketToServiceRecord passed");
            } catch (IOException e) {
                Log.e(TAG, "BluetoothCommunicationParams.socket initialisation failed");
                if (BluetoothCommunicationParams.communicationCallback != null) {
                    BluetoothCommunicationParams.communicationCallback.onError(e.getMessage());
                }
            }
        }

        @Override
        public void run() {
            // Cancel discovery because it will slow down the connection
            BluetoothCommunicationParams.bluetoothAdapter.cancelDiscovery();
            Log.i(TAG, "ConnectThread run");
            // Null means creation failed in the constructor, which passed the error to onError
            // when a callback was set; run exits without any further callback.
            if (BluetoothCommunicationParams.socket == null) {
                return;
            }

            try {
                // Connect the device through the BluetoothCommunicationParams.socket. This will block
                // until it succeeds or throws an exception
                BluetoothCommunicationParams.socket.connect();
                Log.i(TAG, "BluetoothCommunicationParams socket connected");
                BluetoothCommunicationParams.out = BluetoothCommunicationParams.socket.getOutputStream();
                BluetoothCommunicationParams.input = new InputStreamReader(
                        BluetoothCommunicationParams.socket.getInputStream(), "cp1251");
                BluetoothCommunicationParams.connected = true;
                Log.i(TAG, "BluetoothCommunicationParams out, input, connected initialised");

                ReceiveThread receiveThread = new ReceiveThread();
                receiveThread.start();

                if (BluetoothCommunicationParams.communicationCallback != null) {
                    BluetoothCommunicationParams.communicationCallback.onConnect(BluetoothCommunicationParams.device);
                }
            } catch (IOException e) {
                Log.i(TAG, "ConnectThread run IOException: " + e.getMessage());
                if (BluetoothCommunicationParams.communicationCallback != null) {
                    BluetoothCommunicationParams.communicationCallback.onConnectError(BluetoothCommunicationParams.device, e.getMessage());
                }
                // Unable to connect; close the socket and get out
                try {
                    BluetoothCommunicationParams.socket.close();
                } catch (IOException e2) {
                    if (BluetoothCommunicationParams.communicationCallback != null) {
                        BluetoothCommunicationParams.communicationCallback.onError(e2.getMessage());
                    }
                }
            }
        }
    }

    private class ReceiveThread extends Thread implements Runnable {
    }
}
