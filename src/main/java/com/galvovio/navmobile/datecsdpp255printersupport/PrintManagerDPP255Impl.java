/*
 * Prints labels on a Bluetooth printer. PrintLabel parses a JSON request, then Connect finds the
 * paired device by name, opens an RFCOMM socket and wraps its streams in a Printer. Text, an
 * optional barcode and an optional QR code are sent before the label is fed and flushed. The
 * socket, protocol adapter, channel, printer and connected flag are static, so all instances share
 * one connection. Each PrintLabel call connects first and calls Disconnect on both success and
 * failure, so calls must not overlap. Every failure along the way is logged and rethrown as a
 * plain Exception carrying only the message.
 */
package com.galvovio.navmobile.datecsdpp255printersupport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.mirivo.api.printer.Printer;
import com.mirivo.api.printer.ProtocolAdapter;
import com.galvovio.navmobile.managers.LogManager;
import com.galvovio.navmobile.printer.MirivoBulgariaPrinter.PrintManagerDPP255;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Label printing for the Mirivo DPP-255 over Bluetooth. All connection state is static, so every
 * instance shares one connection, and each PrintLabel call opens and closes its own.
 */
public class PrintManagerDPP255Impl extends PrintManagerDPP255{

    /**
     * Set true only after Connect finishes every step, and false when any connect or init step
     * fails or Disconnect runs.
     */
    private static boolean isConnected;

    /**
     * Standard Serial Port Profile UUID, used to open the RFCOMM link to the printer.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    //Currently open Bluetooth socket
    private static BluetoothSocket _socket = null;

    //Bluetooth connection
    private static ProtocolAdapter mProtocolAdapter;
    /**
     * Assigned only when the adapter reports protocol mode; in raw mode it is not touched and
     * keeps whatever value it had before.
     */
    private static ProtocolAdapter.Channel mPrinterChannel;
    /**
     * Replaced on every successful InitializePrinter; the disconnect listener also reads it to
     * close the printer when the link drops.
     */
    private static Printer mPrinter = null;

    //Fetches a BluetoothDevice by name
    private static BluetoothDevice getPrinterByName(BluetoothAdapter mAdapter, String printerName){
        // Returns the first bonded device whose name equals printerName exactly (case-sensitive),
        // or null when none matches; unpaired devices are never found. A device whose name is null
        // just does not match, because equals is called on printerName.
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
        // Checks run in order (no adapter, adapter disabled, name lookup) and the first one that
        // fails throws with a message meant for the user.
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        String EXCEPTION_MESSAGE = "";
        // Try to find Bluetooth device adapters, if no adapters found we cannot print.
        if (mAdapter == null) {
            LogManager.error("fmp10:can not print-device do not support BT");
            throw new Exception("The device does not support bluetooth!");
        }

        // If bluetooth adapter is disabled, we cannot print
        if (!mAdapter.isEnabled()) {
            LogManager.error("fmp10:can not print-device has BT disabled");
            throw new Exception("Please enable bluetooth on the device!");
        }

        //Stop any running device discovery
        mAdapter.cancelDiscovery();

        // If we have custom printer defined, try to locate if paired and turned on
        if (printerName.length() > 0 && getPrinterByName(mAdapter, printerName) == null) {
            // An empty printerName skips this lookup, so only a non-empty name that no bonded
            // device carries fails here.
            EXCEPTION_MESSAGE = "Printer with name "+ printerName +" can not be found!";
            throw new Exception(EXCEPTION_MESSAGE);
        }
        return mAdapter;
    }

    private static BluetoothSocket CreateBluetoothSocket(BluetoothDevice mPrinterDevice) throws Exception{
        BluetoothSocket socket = null;
        String EXCEPTION_MESSAGE = "";
        try{
            LogManager.debug("dpp255:new socket");
            socket = mPrinterDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            // connect blocks until the link is up or throws IOException.
            socket.connect();
        }catch(IOException ex){
            EXCEPTION_MESSAGE = ex.getMessage();
            EXCEPTION_MESSAGE = EXCEPTION_MESSAGE != null ? EXCEPTION_MESSAGE : "";
            LogManager.error("dpp255:new socket:" + EXCEPTION_MESSAGE);
            // On a failed connect the half-opened socket is closed before the error is rethrown,
            // so the caller never receives a socket it must clean up.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
            }
            throw new Exception(EXCEPTION_MESSAGE);
        }
        return socket;
    }

    private static Printer InitializePrinter(BluetoothSocket socketBT) throws Exception{
        String EXCEPTION_MESSAGE = "";
        try {
            // Builds the protocol adapter over the socket streams and stores the adapter, channel
            // and printer in the static fields; the socket passed in must already be connected.
            InputStream is = socketBT.getInputStream();
            OutputStream os = socketBT.getOutputStream();
            // This is a static call, so debug mode applies to the Printer class as a whole, not
            // only to the instance created below.
            Printer.setDebug(true);
            mProtocolAdapter = new ProtocolAdapter(is, os);

            // In protocol mode the printer talks through channel 1 of the adapter and state events
            // arrive through the listener; otherwise the raw streams are used and no state
            // listener is registered.
            if (mProtocolAdapter.isProtocolEnabled()) {
                Log.d("", "Protocol mode is enabled");

                // Listen for printer state events
                mProtocolAdapter.setPrinterListener(new ProtocolAdapter.PrinterListener() {

                    // Each state callback only logs the bad state and does nothing when the state
                    // returns to normal; none of them stops a print in progress.
                    @Override
                    public void onThermalHeadStateChanged(boolean overheated) {
                        if (overheated) {
                            Log.d("", "Thermal head is overheated");
                        }
                    }

                    @Override
                    public void onPaperStateChanged(boolean paperOut) {
                        if (paperOut) {
                            Log.d("", "Event: Paper out");
                        }
                    }

                    @Override
                    public void onBatteryStateChanged(boolean lowBattery) {
                        if (lowBattery) {
                            Log.d("", "Low battery");
                        }
                    }
                });

                // Obtain the printer channel to send data to
                mPrinterChannel = mProtocolAdapter.getChannel(1);
                mPrinter = new Printer(mPrinterChannel.getInputStream(), mPrinterChannel.getOutputStream());
            } else {
                Log.d("", "Protocol mode is disabled");
                mPrinter = new Printer(mProtocolAdapter.getRawInputStream(), mProtocolAdapter.getRawOutputStream());
            }

            // Registered in both modes; when the link drops it closes the shared socket, the
            // printer and the adapter.
            mPrinter.setConnectionListener(new Printer.ConnectionListener() {

                @Override
                public void onDisconnect() {
                    Log.i("", "Printer is disconnected");
                    try {
                        // The field is cleared before closing, so a later Disconnect finds null
                        // and does not close the same socket a second time.
                        BluetoothSocket socketTo_Close = _socket;
                        _socket = null;
                        if(socketTo_Close != null) socketTo_Close.close();

                        if(mPrinter != null) mPrinter.close();
                        if(mProtocolAdapter != null) mProtocolAdapter.close();
                    } catch (Exception e) {
                        Log.e("", e.getMessage());
                    }
                }
            });

        } catch (IOException ex) {
            // Only IOException from stream or adapter setup is caught here; any other exception
            // passes straight up to Connect's catch.
            isConnected = false;

            EXCEPTION_MESSAGE = ex.getMessage();
            EXCEPTION_MESSAGE = EXCEPTION_MESSAGE != null ? EXCEPTION_MESSAGE : "";
            LogManager.error("dpp255:init:" + EXCEPTION_MESSAGE);
            throw new Exception(EXCEPTION_MESSAGE);
        }

        return mPrinter;
    }

    //Connects to the BT Printer and returns it's instance
    private static Printer Connect(String printerName) throws Exception
    {
        String EXCEPTION_MESSAGE = "";

        try {
            LogManager.debug("dpp255:connect");
            // Steps run in order and any failure jumps to the catch: check Bluetooth and the name,
            // look up the device, open the socket, then wrap it.
            BluetoothAdapter mAdapter = checkPrinterReady(printerName);
            BluetoothDevice mPrinterDevice = getPrinterByName(mAdapter, printerName);
            // _socket is assigned before InitializePrinter runs, so if wrapping fails the open
            // socket is still reachable and the Disconnect in PrintLabel's catch closes it.
            _socket = CreateBluetoothSocket(mPrinterDevice);
            // This local shadows the static field; InitializePrinter has already stored the same
            // object there.
            Printer mPrinter = InitializePrinter(_socket);

            isConnected = true;
            return  mPrinter;
        } catch(Exception ex) {
            EXCEPTION_MESSAGE = ex.getMessage();
            EXCEPTION_MESSAGE = EXCEPTION_MESSAGE != null ? EXCEPTION_MESSAGE : "";
            LogManager.error("fmp10:connect:" + EXCEPTION_MESSAGE);

            isConnected = false;
            throw new Exception(EXCEPTION_MESSAGE);
        }
    }

    //Closes the Printer connection
    private static void Disconnect(){
        LogManager.debug("fmp10:disconnect");
        // Only the socket is closed here; the field is swapped to null first so another close
        // path, such as the disconnect listener, sees null and skips it.
        isConnected = false;

        BluetoothSocket closeSocket = _socket;
        _socket = null;
        if(closeSocket != null){
            Log.d("", "Close Bluetooth socket");
            try {
                closeSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // PrintLabel
    @Override
    public void PrintLabel(JSONObject printData) throws Exception {

        // printerName and options are required: getString and getJSONObject throw JSONException
        // when either key is missing, before any connection is attempted.
        String printerName = printData.getString("printerName");
        JSONObject options = printData.getJSONObject("options");
        String textContent = "";
        String barcodeType = "";
        String barcodeContent = "";
        String barcodeAlign = "";
        String qrcodeContent = "";
        boolean tagged = false;
        boolean small_font = false;
        String EXCEPTION_MESSAGE = "";

        // Defaults apply when the request leaves a field out: barcode size 4, QR size 1 and ecc 6.
        int size = 4;
        // 100 stays only when there is no barcode object, and then no barcode is printed; a
        // barcode object without height gets 75, so {"type":"EAN_13"} prints at height 75.
        int height = 100;
        int qrSize = 1;
        int ecc = 6;

        //region PARSE PRINT DATA
        if (options.has("textContent")) textContent = options.getString("textContent");
        // When textContent is missing, an empty string is still sent to printText or
        // printTaggedText.
        if (options.has("isTextTagged")) tagged = options.getBoolean("isTextTagged");

        // parse barcode if exists
        if (options.has("barcode")) {
            JSONObject barcode = options.getJSONObject("barcode");
            if (barcode.has("type")) barcodeType = barcode.getString("type");
            if (barcode.has("content")) barcodeContent = barcode.getString("content");
            if (barcode.has("size")) size = barcode.getInt("size");
            if (barcode.has("align")) barcodeAlign = barcode.getString("align");
            height = barcode.has("height") ? barcode.getInt("height") : 75;
            if (barcode.has("useSmallFont")) small_font = barcode.getBoolean("useSmallFont");
        }
        // parse qrcode if exists
        if (options.has("qrcode")) {
            JSONObject qrcode = options.getJSONObject("qrcode");
            if (qrcode.has("size")) qrSize = qrcode.getInt("size");
            if (qrcode.has("ecc")) ecc = qrcode.getInt("ecc");
            if (qrcode.has("content")) qrcodeContent = qrcode.getString("content");
        }
        //endregion

        LogManager.debug("dpp255:print label begin");
        try {
            // A fresh connection is opened for every label, and the returned printer replaces the
            // shared static field.
            mPrinter = Connect(printerName);

            mPrinter.setIntensity(6);
            // setLineSpace is called only for tagged text; plain text gets no line-spacing call.
            if (tagged) {
                mPrinter.setLineSpace(8);
                mPrinter.printTaggedText(textContent);
            } else {
                mPrinter.printText(textContent);
            }

            // Any align other than left, center or right, including none, skips setBarcode, but
            // the barcode below is still printed.
            if (options.has("barcode")) {
                // alignment: 0 = left, 1 = center, 2 = right
                switch (barcodeAlign) {
                    default: break;
                    case "center":
                        mPrinter.setBarcode(1, small_font, size, 2, height);
                        break;
                    case "left":
                        mPrinter.setBarcode(0, small_font, size, 2, height);
                        break;
                    case "right":
                        mPrinter.setBarcode(2, small_font, size, 2, height);
                        break;
                }

                // Only the four listed type names print a barcode; any other or missing type
                // prints none, even though setBarcode may already have run.
                switch (barcodeType) {
                    default: break;
                    case "CODE_39":
                        mPrinter.printBarcode(69, barcodeContent);
                        break;
                    case "EAN_8":
                        mPrinter.printBarcode(68, barcodeContent);
                        break;
                    case "CODE_128":
                        mPrinter.printBarcode(73, barcodeContent);
                        break;
                    case "EAN_13":
                        mPrinter.printBarcode(67, barcodeContent);
                        break;
                }
            }

            // The QR code is printed whenever a qrcode object exists, even without content, which
            // is then an empty string.
            if (options.has("qrcode")) {
                mPrinter.printQRCode(qrSize, ecc, qrcodeContent);
            }

            // Feed and flush come before Disconnect so buffered data is pushed to the printer
            // before the socket closes.
            mPrinter.feedLabel();
            mPrinter.flush();

            Disconnect();
        }catch(Exception ex){
            // Disconnect runs on failure too, so a failed label still releases the socket before
            // the message-only exception goes back to the caller.
            EXCEPTION_MESSAGE = ex.getMessage();
            EXCEPTION_MESSAGE = EXCEPTION_MESSAGE != null ? EXCEPTION_MESSAGE : "";
            LogManager.error("dpp255:print label:" + EXCEPTION_MESSAGE);

            Disconnect();
            throw new Exception(EXCEPTION_MESSAGE);
        }
    }

    private static void runTask(final PrinterRunnable runnable) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    runnable.run(mPrinter);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("", "I/O error occurs: " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("", "Critical error occurs: " + e.getMessage());
                }
            }

        }).start();
    }

    private interface PrinterRunnable {
        void run(Printer printer) throws IOException;
    }
}
