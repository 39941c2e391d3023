/*
 * Opens a Bluetooth connection to a fiscal printer and reads receipt details from it. Connect
 * checks the adapter and the paired name, opens an RFCOMM socket and wraps its streams in an
 * FMP10_BGR. Callers issue commands on that object and then pass it to Disconnect, which closes
 * the printer and the shared socket. _socket and isConnected are static, so one connection is
 * shared by every user in the process. GetReceiptDetails needs a connected printer and returns its
 * results as a JSON string.
 */
package com.galvovio.navmobile.datecsfmp10_bg_n18_printersupport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.mirivo.fiscalprinter.SDK.FiscalResponse;
import com.mirivo.fiscalprinter.SDK.model.BGR.FMP10_BGR;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class BasePrintManager {
    /**
     * Standard Serial Port Profile UUID for the RFCOMM link.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    //Currently open Bluetooth socket
    static BluetoothSocket _socket = null;
    /**
     * True only between a successful Connect and the next Disconnect or failed connect step.
     */
    public static boolean isConnected;

    //Fetches a BluetoothDevice by name
    private static BluetoothDevice getPrinterByName(BluetoothAdapter mAdapter, String printerName){
        // Exact, case-sensitive match against bonded devices only; returns null when none matches.
        BluetoothDevice printerDevice = null;
        Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
        for (BluetoothDevice printer : pairedDevices) {
            if (printerName.equals(printer.getName())) {
                printerDevice = printer;
                break;
            }
        }
        return printerDevice;
    }

    //Checks if the printer is available an returns the BluetoothAdapter
    private static BluetoothAdapter checkPrinterReady(String printerName) throws Exception {
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        String EXCEPTION_MESSAGE = "";
        // Try to find Bluetooth device adapters, if no adapters found we cannot print.
        if (mAdapter == null) {
            Log.e("FMP-10 N18 Error", "fmp10:can not print-device do not support BT");
            throw new Exception("The device does not support bluetooth!");
        }

        // If bluetooth adapter is disabled, we cannot print
        if (!mAdapter.isEnabled()) {
            Log.e("FMP-10 N18 Error", "fmp10:can not print-device has BT disabled");
            throw new Exception("Please enable bluetooth on the device!");
        }

        //Stop any running device discovery
        mAdapter.cancelDiscovery();

        // If we have custom printer defined, try to locate if paired and turned on
        if (printerName.length() > 0 && getPrinterByName(mAdapter, printerName) == null) {
            // An empty name skips this check, so only a non-empty name with no matching bonded
            // device throws here.
            EXCEPTION_MESSAGE = "Printer with name "+ printerName +" can not be found!";
            throw new Exception(EXCEPTION_MESSAGE);
        }
        return mAdapter;
    }

    private static BluetoothSocket CreateBluetoothSocket(BluetoothDevice mPrinterDevice) throws Exception{
        BluetoothSocket socket = null;
        String EXCEPTION_MESSAGE = "";
        try{
            Log.i("FMP-10 N18 Info", "fmp10:new socket");
            socket = mPrinterDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
        }catch(Exception ex){
            // Any exception from creating or connecting the socket is caught here, and the
            // half-open socket is closed before the message is rethrown.
            EXCEPTION_MESSAGE = ex.getMessage();
            EXCEPTION_MESSAGE = EXCEPTION_MESSAGE != null ? EXCEPTION_MESSAGE : "";
            Log.e("FMP-10 N18 Error", "fmp10:new socket:" + EXCEPTION_MESSAGE);
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException closeEx) {
                    Log.e("FMP-10 N18 Error", "fmp10:new socket:close error");
                }
            }
            throw new Exception(EXCEPTION_MESSAGE);
        }
        return socket;
    }

    static FMP10_BGR InitializePrinter(BluetoothSocket socketBT) throws Exception{
        String EXCEPTION_MESSAGE = "";
        try {
            // Initialize Fiscal Printer and Connection
            InputStream is = socketBT.getInputStream();
            OutputStream os = socketBT.getOutputStream();
            // The constructor runs inside the try, so a non-IO failure while building the printer
            // is logged with the GENEX tag and rethrown with its message.
            return new FMP10_BGR(is, os);

        } catch (IOException ex) {
            isConnected = false;
            EXCEPTION_MESSAGE = ex.getMessage();
            EXCEPTION_MESSAGE = EXCEPTION_MESSAGE != null ? EXCEPTION_MESSAGE : "";
            Log.e("FMP-10 N18 Error", "fmp10:init:IOEC" + EXCEPTION_MESSAGE);
            throw new Exception(EXCEPTION_MESSAGE);
        } catch (Exception ex) {
            isConnected = false;
            EXCEPTION_MESSAGE = ex.getMessage();
            EXCEPTION_MESSAGE = EXCEPTION_MESSAGE != null ? EXCEPTION_MESSAGE : "";
            Log.e("FMP-10 N18 Error", "fmp10:init:GENEX:" + EXCEPTION_MESSAGE);
            throw new Exception(EXCEPTION_MESSAGE);
        }
    }

    //Connects to the BT Printer and returns it's instance
    static FMP10_BGR Connect(String printerName) throws Exception
    {
        String EXCEPTION_MESSAGE = "";
        try {
            Log.i("FMP-10 N18 Info", "fmp10:connect");
            BluetoothAdapter mAdapter = checkPrinterReady(printerName);
            BluetoothDevice mPrinterDevice = getPrinterByName(mAdapter, printerName);
            // _socket is set before InitializePrinter, so it stays reachable for Disconnect if
            // wrapping the printer fails.
            _socket = CreateBluetoothSocket(mPrinterDevice);
            FMP10_BGR mPrinter = InitializePrinter(_socket);

            isConnected = true;
            return  mPrinter;
        }catch(Exception ex){
            EXCEPTION_MESSAGE = ex.getMessage();
            EXCEPTION_MESSAGE = EXCEPTION_MESSAGE != null ? EXCEPTION_MESSAGE : "";
            Log.e("FMP-10 N18 Error", "fmp10:connect:GENEX:" + EXCEPTION_MESSAGE);
            isConnected = false;
            throw new Exception(EXCEPTION_MESSAGE);
        }

    }

    //Closes the Printer connection
    static void Disconnect(FMP10_BGR mPrinter){
        Log.e("FMP-10 N18 Error", "fmp10:disconnect");

        isConnected = false;

        // The printer is closed before the socket, and a failure in either close is only logged,
        // so the other close still runs.
        if(mPrinter != null){
            try {
                mPrinter.close();
            } catch (Exception e) {
                Log.e("FMP-10 N18 Error", "fmp10:disconnect error");
                e.printStackTrace();
            }
        }
        if (_socket != null) {
            try {
                _socket.close();
            } catch (IOException e) {
                Log.e("FMP-10 N18 Error", "fmp10:disconnect error");
                e.printStackTrace();
            }
        }
    }

    public static String GetReceiptDetails(FMP10_BGR mPrinter) throws Exception {
        // The three commands run in sequence on the same connection; if any throws, the later ones
        // are skipped and the exception reaches the caller.
        FiscalResponse dateTime = mPrinter.command62Variant0Version0();
        FiscalResponse lastDocument = mPrinter.command113Variant0Version0();
        FiscalResponse deviceData = mPrinter.command90Variant0Version0("");

        JSONObject resDetails = new JSONObject();
        // Date and Time are joined with one space into documentDate; the other keys copy DocNum,
        // FM and Ser as they are.
        resDetails.put("documentDate", dateTime.get("Date") +" "+ dateTime.get("Time"));
        resDetails.put("documentNumber", lastDocument.get("DocNum"));
        resDetails.put("fiscalMemory", deviceData.get("FM"));
        resDetails.put("deviceSerialNumber", deviceData.get("Ser"));
        return resDetails.toString();
    }
}
