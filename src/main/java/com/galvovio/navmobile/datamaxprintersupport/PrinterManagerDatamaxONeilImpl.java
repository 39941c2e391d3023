package com.galvovio.navmobile.datamaxprintersupport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.galvovio.navmobile.managers.BitmapManager;
import com.galvovio.navmobile.printer.PrinterManagerDatamaxONeil;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Datamax-O'Neil Apex printer support. Images go to the printer's Bluetooth socket in the line
 * print mode's bit-mapped graphics command; every failure is thrown to the caller.
 */
public class PrinterManagerDatamaxONeilImpl extends PrinterManagerDatamaxONeil {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Bytes in one dotline of the Apex 3 print head (576 dots).
     */
    private static final int PRINT_HEAD_BYTES = 72;

    /**
     * Gets specific printer by name, or null if no bonded device has that name
     */
    private static BluetoothDevice GetPrinterByName(BluetoothAdapter bluetoothAdapter, String printerName) {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        for (BluetoothDevice bt : pairedDevices)
            if (printerName.equals(bt.getName()))
                return bt;
        return null;
    }

    /**
     * Checks the bluetooth adapter and returns the bonded printer of that name
     * @param printerName Name of printer
     */
    private static BluetoothDevice GetPrinter(String printerName) throws Exception {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
            throw new Exception("The device does not support bluetooth!");
        else if (!bluetoothAdapter.isEnabled())
            throw new Exception("Please enable bluetooth on the device!");

        bluetoothAdapter.cancelDiscovery();

        BluetoothDevice printer = GetPrinterByName(bluetoothAdapter, printerName);
        if (printer == null)
            throw new Exception("Printer with name " + printerName + " can not be found!");
        return printer;
    }

    /**
     * Bit-mapped graphics command: ESC V n1 n2, then n1 * 256 + n2 dotlines as wide as the print
     * head. Bit 7 of a dotline's first byte is its left-most dot, and a 1 bit prints a dot. The
     * image is cut or padded with blank dots to the head's width.
     */
    private static byte[] GetImageCommand(Bitmap bitmap) throws Exception {
        if (bitmap == null)
            throw new Exception("The image can not be decoded!");

        int height = bitmap.getHeight();
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x1B);
        command.write('V');
        command.write(height >> 8);
        command.write(height & 0xFF);
        for (int y = 0; y < height; y++) {
            for (int b = 0; b < PRINT_HEAD_BYTES; b++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = b * 8 + bit;
                    if (x < bitmap.getWidth()) {
                        // dark, opaque pixels print
                        int c = bitmap.getPixel(x, y);
                        int luminance = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                        if (Color.alpha(c) > 127 && luminance < 128)
                            value |= 0x80 >> bit;
                    }
                }
                command.write(value);
            }
        }
        return command.toByteArray();
    }

    /**
     * Prints the image, or each image of a list in turn.
     * @param printerName Name of printer
     * @param text Serialized bitmap string
     * @param imageOptions Print options and optional list of images
     */
    @Override
    public void printImage(String printerName, String text, JSONObject imageOptions) throws Exception {
        JSONObject options = imageOptions != null ? imageOptions : new JSONObject();
        BluetoothSocket socket = GetPrinter(printerName).createRfcommSocketToServiceRecord(SPP_UUID);

        try {
            socket.connect();
            OutputStream outputStream = socket.getOutputStream();

            // Get timeouts from config
            int sendImageTimeout = 2000; // 2 sec default
            int printTimeout = 2000; // 2 sec default

            if (options.has("printTimeout"))
                printTimeout = options.getInt("printTimeout");

            if (options.has("sendImageTimeout"))
                sendImageTimeout = options.getInt("sendImageTimeout");

            if (options.has("images")) {
                JSONArray images = options.getJSONArray("images");

                for (int index = 0; index < images.length(); index++) {
                    JSONObject image = images.getJSONObject(index);
                    outputStream.write(GetImageCommand(BitmapManager.createBitmap(image.getString("content"), image)));

                    // sleep between images, this is set by the sendImageTimeout value
                    Thread.sleep(sendImageTimeout);
                }
            } else {
                outputStream.write(GetImageCommand(BitmapManager.createBitmap(text, options)));
            }
            outputStream.flush();

            // gives the printer time to print before the connection closes
            Thread.sleep(printTimeout);
        } finally {
            socket.close();
        }
    }
}
