package com.galvovio.navmobile.tsc_aplha3r_printersupport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;

import com.example.tscdll.TSCActivity;
import com.galvovio.navmobile.managers.BitmapManager;
import com.galvovio.navmobile.printer.PrinterManagerTSCAplha;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Custom implementation of the TSC printer manager for printer specific functionality
 */
public class PrinterManagerTSCAplhaImpl extends PrinterManagerTSCAplha {

    /**
     * Gets specific printer by name, or null if no bonded device has that name
     */
    private static BluetoothDevice GetPrinterByName(BluetoothAdapter bluetoothAdapter, String printerName) {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        // Names must match exactly, including case. When two bonded devices share a name, the
        // first one returned wins.
        for (BluetoothDevice bt : pairedDevices)
            if (printerName.equals(bt.getName()))
                return bt;
        return null;
    }

    /**
      * Checks bluetooth adapter to make sure printer is ready
      * @param printerName Name of printer
     */
    private static BluetoothAdapter GetBluetoothAdapter(String printerName) throws Exception {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
            throw new Exception("The device does not support bluetooth!");
        else if (!bluetoothAdapter.isEnabled())
            throw new Exception("Please enable bluetooth on the device!");

        // Discovery is cancelled before any connection is made, because an ongoing scan slows or
        // breaks Bluetooth connections.
        bluetoothAdapter.cancelDiscovery();

        // An empty name skips this check. Otherwise a name with no bonded device fails here,
        // before any port is opened.
        if (printerName.length() > 0 && GetPrinterByName(bluetoothAdapter, printerName) == null)
            throw new Exception("Printer with name " + printerName + " can not be found!");

        return bluetoothAdapter;
    }

    /**
     * Returns bluetooth MAC address of named printer
     */
    private static String GetBluetoothAddress(BluetoothAdapter bluetoothAdapter, String printerName) {
        BluetoothDevice btPrinter = GetPrinterByName(bluetoothAdapter, printerName);
        if (btPrinter == null)
            throw new IllegalArgumentException("Printer with name " + printerName + " can not be found!");
        return btPrinter.getAddress();
    }

    /**
     * Overrides base method to support printing a list of images on one label as well as a single image.
     * @param printerName Name of printer
     * @param bitmapString Serialized bitmap string
     * @param bitmapJson Print options and optional list of images
     */
    @Override
    public void printImage(TSCActivity tsc, String printerName, String bitmapString, JSONObject bitmapJson) {
        boolean portOpened = false;
        try {
            BluetoothAdapter bluetoothAdapter = GetBluetoothAdapter(printerName);
            String btPrinterAddress = GetBluetoothAddress(bluetoothAdapter, printerName);

            tsc.openport(btPrinterAddress);
            portOpened = true;
            tsc.clearbuffer(); // clears any jobs that may be sitting in queue

            // Get timeouts from config
            int sendImageTimeout = 2000; // 2 sec default
            int printTimeout = 2000; // 2 sec default

            // The timeouts are milliseconds for Thread.sleep. A non-numeric value makes getInt
            // throw, which ends the job in the catch below.
            if (bitmapJson.has("printTimeout"))
                printTimeout = bitmapJson.getInt("printTimeout");

            if (bitmapJson.has("sendImageTimeout"))
                sendImageTimeout = bitmapJson.getInt("sendImageTimeout");

            if (bitmapJson.has("images")) {
                JSONArray images = bitmapJson.getJSONArray("images");
                int yPos = 0; // vertical position of the next image

                // With an empty array, nothing is sent, but the wait and the print command still
                // run.
                for (int index = 0; index < images.length(); index++) {
                    JSONObject image = images.getJSONObject(index);
                    // add the yPos in order to offset the image so we dont overlap the previous ones.
                    Bitmap tmpLabel = BitmapManager.createBitmap(image.getString("content"), image);
                    tsc.sendbitmap(0, yPos, tmpLabel);

                    int imageHeight = tmpLabel.getHeight() + 20; // increment by 20px so we dont overlap the labels
                    // The images are stacked downward with a 20px gap. For example, a 100px image
                    // at y=0 puts the next image at y=120.
                    yPos += imageHeight;

                    // sleep between images, this is set by the sendImageTimeout value
                    Thread.sleep(sendImageTimeout);
                }

                // All bitmaps sit in one buffer, so the single print command below prints them
                // together as one label.
                Thread.sleep(printTimeout);
                tsc.printlabel(1, 1);

            } else {
                Bitmap bitmap = BitmapManager.createBitmap(bitmapString, bitmapJson);
                tsc.sendbitmap(0, 0, bitmap);

                Thread.sleep(printTimeout);
                tsc.printlabel(1, 1);
            }

        } catch (Exception ex) {
            // Every failure is only printed. The caller gets no signal that nothing was printed.
            ex.printStackTrace();
        } finally {
            if (portOpened) {
                try {
                    tsc.closeport();
                } catch (Exception closeEx) {
                    closeEx.printStackTrace();
                }
            }
        }
    }
}
