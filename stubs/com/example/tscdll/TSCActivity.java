// Stand-in for the TSC label printer SDK (com.example.tscdll.TSCActivity): TSPL commands over a Bluetooth RFCOMM socket.
package com.example.tscdll;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class TSCActivity {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket socket;
    private OutputStream out;

    public void openport(String macAddress) throws IOException {
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress).createRfcommSocketToServiceRecord(SPP_UUID);
        socket.connect();
        out = socket.getOutputStream();
    }

    public void clearbuffer() throws IOException {
        sendcommand("CLS\r\n");
    }

    public void sendcommand(String command) throws IOException {
        out.write(command.getBytes(StandardCharsets.US_ASCII));
    }

    /** TSPL BITMAP in overwrite mode: one bit per pixel, 0 prints a dot. */
    public void sendbitmap(int x, int y, Bitmap bitmap) throws IOException {
        int widthBytes = (bitmap.getWidth() + 7) / 8;
        int height = bitmap.getHeight();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int row = 0; row < height; row++) {
            for (int b = 0; b < widthBytes; b++) {
                int value = 0xFF;
                for (int bit = 0; bit < 8; bit++) {
                    int px = b * 8 + bit;
                    if (px < bitmap.getWidth()) {
                        int c = bitmap.getPixel(px, row);
                        int lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                        if (Color.alpha(c) > 127 && lum < 128) {
                            value &= ~(0x80 >> bit);
                        }
                    }
                }
                data.write(value);
            }
        }
        sendcommand("BITMAP " + x + "," + y + "," + widthBytes + "," + height + ",0,");
        out.write(data.toByteArray());
        sendcommand("\r\n");
    }

    public void printlabel(int sets, int copies) throws IOException {
        sendcommand("PRINT " + sets + "," + copies + "\r\n");
    }

    public void closeport() throws IOException {
        out.flush();
        socket.close();
    }
}
