// Stand-in for the Zebra Link-OS SDK Bluetooth connection (com.zebra.sdk.comm.BluetoothConnection): an RFCOMM socket to the printer's MAC address.
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class BluetoothConnection implements Connection {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final String macAddress;
    private BluetoothSocket socket;

    public BluetoothConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public void open() throws IOException {
        // Failures here and in the other methods surface as the platform socket's IOException,
        // whereas the Zebra SDK's connections report them as its own ConnectionException.
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress).createRfcommSocketToServiceRecord(SPP_UUID);
        socket.connect();
    }

    @Override
    public void close() throws IOException {
        if (socket != null) socket.close();
    }

    @Override
    public void write(byte[] data) throws IOException {
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
    }

    @Override
    public byte[] read(int quietMillis) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        long quietUntil = System.currentTimeMillis() + quietMillis;
        while (System.currentTimeMillis() < quietUntil) {
            if (in.available() > 0) {
                data.write(in.read());
                quietUntil = System.currentTimeMillis() + quietMillis;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        return data.toByteArray();
    }
}
