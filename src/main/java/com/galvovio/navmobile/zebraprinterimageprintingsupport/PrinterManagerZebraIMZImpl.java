/*
 * Stores bitmaps in a Zebra printer's memory, lists the files held there, and can send raw ZPL,
 * all over Bluetooth through the Zebra SDK. Name-based entry points call checkPrinterReady to
 * validate the default adapter, then getPrinterByName to resolve the bonded device's MAC address
 * before the address-based helpers open a BluetoothConnection. Each operation opens its own
 * connection and closes it on both the success and failure paths. Most failures are printed and
 * swallowed; CheckFilesInMemory and CheckFiles return null instead.
 */
package com.galvovio.navmobile.zebraprinterimageprintingsupport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Looper;

import com.galvovio.navmobile.managers.LogManager;
import com.galvovio.navmobile.printer.ZebraPrinter.PrintManagerZebraIMZ;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;

import java.util.Set;

public class PrinterManagerZebraIMZImpl extends PrintManagerZebraIMZ {
    /**
     * Default store path; when a file name is given only the "LOGO.GRF" part is swapped, so "SIGN"
     * becomes "R:SIGN.GRF".
     */
    private static final String PRINTER_MEMORY_SAVE_LOCATION = "R:LOGO.GRF"; // save to memory

    /**
     * Save image to Zebra printer IMZ memory
     *
     * @param theBtMacAddress bluetooth address of printer
     * @param image Bitmap to store
     * @param fileName Optional file name to save to
     */
    private void SaveImageToPrinterMemory(String theBtMacAddress, Bitmap image, String fileName) {
        Connection printerConnection = new BluetoothConnection(theBtMacAddress);
        try {
            printerConnection.open();

            ZebraPrinter printer = ZebraPrinterFactory.getInstance(printerConnection);
            ZebraImageAndroid zebraImage = new ZebraImageAndroid(image);

            // An empty name stores at the default path; any other name is given a ".GRF" suffix on
            // the same drive, using the image's own width and height.
            if (fileName.equals("") == true)
                printer.storeImage(PRINTER_MEMORY_SAVE_LOCATION, zebraImage, zebraImage.getWidth(), zebraImage.getHeight());
            else
                printer.storeImage(PRINTER_MEMORY_SAVE_LOCATION.replace("LOGO.GRF", fileName + ".GRF"), zebraImage, zebraImage.getWidth(), zebraImage.getHeight());

            // Waits 500 ms after storing before closing the connection.
            Thread.sleep(500);
            printerConnection.close();
        } catch (Exception ex){
            ex.printStackTrace();
            // Closes on the failure path too; a failure while closing is only printed.
            try { printerConnection.close(); } catch (Exception closeEx) { closeEx.printStackTrace(); }
        }
    }

    /**
     * Sends ZPL String directly to printer
     *
     * @param theBtMacAddress bluetooth address of printer
     * @param text Raw ZPL language string
     */
    private void sendZplOverBluetooth(final String theBtMacAddress, final String text) {
        // Runs on a new thread, so the caller returns at once and never sees a result or an error.
        new Thread(new Runnable() {
            public void run() {
                Connection printerConnection = new BluetoothConnection(theBtMacAddress);
                try {
                    // Gives the worker thread a Looper; it is quit only after the write and close
                    // succeed.
                    Looper.prepare();

                    printerConnection.open();
                    // getBytes uses the platform default charset to encode the ZPL.
                    printerConnection.write(text.getBytes()); // byte[] of the zpl string

                    Thread.sleep(500);
                    printerConnection.close();
                    Looper.myLooper().quit();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    try { printerConnection.close(); } catch (Exception closeEx) { closeEx.printStackTrace(); }
                }
            }
        }).start();
    }

    @Override
    public String[] CheckFilesInMemory(String printerName, String fileName) {
        try {
            BluetoothAdapter bluetoothAdapter = checkPrinterReady(printerName);
            // With an empty printerName, checkPrinterReady skips its lookup; if no bonded device
            // matches, getAddress throws and the method returns null.
            BluetoothDevice printer = getPrinterByName(bluetoothAdapter, printerName);
            String printerAddress = printer.getAddress();
            return CheckFiles(printerAddress, fileName);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    public String[] CheckFiles(String printerAddress, String fileName) throws Exception {
        Connection printerConnection = new BluetoothConnection(printerAddress);

        try {
            printerConnection.open();
            ZebraPrinter printer = ZebraPrinterFactory.getInstance(printerConnection);
            String[] files;

            // An empty name retrieves every file name; otherwise the name is passed as a
            // one-element filter array.
            if (fileName.equals("") == true)
                files = printer.retrieveFileNames();
            else
                files = printer.retrieveFileNames(new String[] { fileName });

            printerConnection.close();
            return files;
        } catch (Exception ex) {
            ex.printStackTrace();
            // If close throws here, that exception propagates out through the throws clause rather
            // than null being returned.
            printerConnection.close();
        }

        return null;
    }

    @Override
    public void SaveImage(String printerName, Bitmap image) {
        try {
            BluetoothAdapter bluetoothAdapter = checkPrinterReady(printerName);

            BluetoothDevice printer = getPrinterByName(bluetoothAdapter, printerName);
            String printerAddress = printer.getAddress();
            // Passes an empty file name, so the image goes to the default R:LOGO.GRF.
            SaveImageToPrinterMemory(printerAddress, image, "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void SaveImage(String printerName, Bitmap image, String fileName) {
        try {
            BluetoothAdapter bluetoothAdapter = checkPrinterReady(printerName);

            BluetoothDevice printer = getPrinterByName(bluetoothAdapter, printerName);
            String printerAddress = printer.getAddress();
            SaveImageToPrinterMemory(printerAddress, image, fileName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Logs and throws if Bluetooth is absent or disabled, and cancels any discovery in progress.
     * An empty name skips the bonded-device check.
     */
    @Override
    public BluetoothAdapter checkPrinterReady(String printerName) throws Exception {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            LogManager.error("can not print-device do not support BT");
            throw new Exception("The device does not support bluetooth!");
        } else if (!bluetoothAdapter.isEnabled()) {
            LogManager.error("can not print-device has BT disabled");
            throw new Exception("Please enable bluetooth on the device!");
        }

        bluetoothAdapter.cancelDiscovery();

        if (printerName.length() > 0 && getPrinterByName(bluetoothAdapter, printerName) == null)
            throw new Exception("Printer with name " + printerName + " can not be found!");

        return bluetoothAdapter;
    }

    /**
     * Skips devices whose name is null and returns the first match in the bonded set's iteration
     * order, or null if none matches.
     */
    @Override
    public BluetoothDevice getPrinterByName(BluetoothAdapter bluetoothAdapter, String printerName) {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        for (BluetoothDevice bt : pairedDevices)
            if (bt.getName() != null && bt.getName().equals(printerName))
                return bt;

        return null;
    }
}
