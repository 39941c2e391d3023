/*
 * Prints one job on a Bluetooth printer from a JSON request: printText reads the options, then
 * Connect checks the adapter, finds the bonded device by name, opens an RFCOMM socket and builds a
 * Printer through InitializePrinter. The job prints the main text, then an optional barcode, QR
 * code and footer, flushing after each section, and Disconnect runs on both success and failure.
 * The socket, printer, protocol adapter, channel and connection flag live in static fields, so
 * every instance and the printer's disconnect listener share them.
 */
package com.galvovio.navmobile.datecsdpp250_printersupport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.mirivo.printer.Printer;
import com.mirivo.printer.ProtocolAdapter;
import com.galvovio.navmobile.managers.LogManager;
import com.galvovio.navmobile.printer.PrintManagerDPP250;
import com.galvovio.navmobile.printer.PrinterUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class PrintManagerDPP250Impl extends PrintManagerDPP250 {
    /**
     * UUID given to createRfcommSocketToServiceRecord in CreateBluetoothSocket to open the RFCOMM
     * connection.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Socket of the current connection; Connect sets it, and Disconnect and the printer's
     * disconnect listener close it and set it back to null.
     */
    private static BluetoothSocket _socket = null;
    /**
     * Printer built by the last InitializePrinter call; the disconnect listener closes it and
     * runTask passes it to its tasks.
     */
    private static Printer mPrinter = null;
    /**
     * Created over the socket streams in InitializePrinter; its channel and raw streams feed the
     * Printer.
     */
    private static ProtocolAdapter mProtocolAdapter;
    /**
     * Assigned only when the adapter reports protocol mode; otherwise it keeps whatever value it
     * held before.
     */
    private static ProtocolAdapter.Channel mPrinterChannel;
    /**
     * Set to true only after Connect finishes, and to false on any connect or init failure and in
     * Disconnect.
     */
    private static boolean isConnected;

    /**
     * Work handed to runTask, which calls it with the static printer on a background thread.
     */
    private interface PrinterRunnable {
        void run(Printer printer) throws IOException;
    }

    /**
     * Walks the bonded devices and returns the first one whose name equals printerName exactly
     * (case-sensitive), or null if none matches; devices with a null name never match.
     */
    private static BluetoothDevice getPrinterByName(BluetoothAdapter btAdapter, String printerName) {
        BluetoothDevice printer = null;
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            if (printerName.equals(device.getName())) {
                printer = device;
                break;
            }
        }
        return printer;
    }

    /**
     * Fails with a user-facing message if the device has no Bluetooth adapter, if Bluetooth is
     * off, or if a non-empty printerName matches no bonded device. The log text differs from the
     * thrown message.
     */
    private static BluetoothAdapter checkPrinterReady(String printerName) throws Exception {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            String m = "The device does not support bluetooth!";
            LogManager.error("Mirivo DPP-250:can not print-" + "device do not support BT");
            throw new Exception(m);
        }
        if (!btAdapter.isEnabled()) {
            String m = "Please enable bluetooth on the device!";
            LogManager.error("Mirivo DPP-250:can not print because device has BT disabled");
            throw new Exception(m);
        }
        // Stops any running device scan before the socket connects in CreateBluetoothSocket.
        btAdapter.cancelDiscovery();
        // An empty name skips the bonded-device check, so the adapter is returned without a device
        // being confirmed.
        if (printerName.length() > 0) {
            BluetoothDevice d = getPrinterByName(btAdapter, printerName);
            if (d == null) {
                String m = "Printer with name " + printerName + " can not be found!";
                LogManager.error(m);
                throw new Exception(m);
            }
        }
        return btAdapter;
    }


    /**
     * Opens a blocking RFCOMM connection to the device and returns the connected socket, which the
     * caller then owns. On IOException the half-open socket is closed and the message is rethrown
     * as a plain Exception, or "" if the message was null.
     */
    private static BluetoothSocket CreateBluetoothSocket(BluetoothDevice d) throws Exception {
        BluetoothSocket b = null;
        try {
            LogManager.debug("dpp250:new socket");
            BluetoothDevice device = d;
            b = device.createRfcommSocketToServiceRecord(SPP_UUID);
            b.connect();
        } catch (IOException e) {
            String m = e.getMessage() != null ? e.getMessage() : "";
            LogManager.error("dpp250:new socket:" + m);
            if (b != null) {
                try {
                    b.close();
                } catch (IOException ce) {
                    LogManager.error("dpp250:socket close:" + ce.getMessage());
                }
            }
            throw new Exception(m);
        }
        return b;
    }


    /**
     * Wraps the socket streams in a ProtocolAdapter and builds the Printer from them, storing both
     * in static fields. Any IOException clears isConnected and is rethrown as a plain Exception.
     */
    private static Printer InitializePrinter(BluetoothSocket b) throws Exception {
        Printer p;
        try {

            final InputStream in = b.getInputStream();
            final OutputStream out = b.getOutputStream();
            Printer.setDebug(true); // Enable debug mode
            mProtocolAdapter = new ProtocolAdapter(in, out);
            // In protocol mode the Printer talks through the adapter's printer channel and status
            // events come through the listener; otherwise it uses the adapter's raw streams
            // directly.
            if (mProtocolAdapter.isProtocolEnabled()) {
                LogManager.debug("Mirivo DPP-250: Protocol mode is enabled");
                // The listener only logs overheating, paper-out and low-battery events; it does
                // not stop or change the print job.
                mProtocolAdapter.setPrinterListener(new ProtocolAdapter.PrinterListener() {

                    @Override
                    public void onThermalHeadStateChanged(boolean overheated) {

                        if (overheated) {
                            LogManager.debug("Thermal head is overheated");
                        }
                    }

                    @Override
                    public void onPaperStateChanged(boolean noPaper) {

                        if (noPaper) {
                            LogManager.debug("Event: Paper out");
                        }
                    }

                    @Override
                    public void onBatteryStateChanged(boolean lowBattery) {

                        if (lowBattery) {
                            LogManager.debug("Low battery");
                        }
                    }

                });

                mPrinterChannel = mProtocolAdapter.getChannel(ProtocolAdapter.CHANNEL_PRINTER);
                p = new Printer(mPrinterChannel.getInputStream(), mPrinterChannel.getOutputStream());


            } else {
                LogManager.debug("Protocol mode is disabled");
                p = new Printer(mProtocolAdapter.getRawInputStream(), mProtocolAdapter.getRawOutputStream());
            }
            mPrinter = p;
            // When the printer reports a disconnect, this closes the socket, then the printer,
            // then the adapter. An exception stops the remaining closes, but finally still clears
            // _socket; mPrinter and mProtocolAdapter keep their references.
            mPrinter.setConnectionListener(new Printer.ConnectionListener() {

                @Override
                public void onDisconnect() {
                    LogManager.info("Printer is disconnected");
                    try {
                        if (_socket != null) {
                            _socket.close();
                        }
                        if (mPrinter != null) {
                            mPrinter.close();
                        }
                        if (mProtocolAdapter != null) {
                            mProtocolAdapter.close();
                        }
                    } catch (Exception ex) {
                        LogManager.error("Mirivo DPP-250" + ex.getMessage());
                    } finally {
                        _socket = null;
                    }
                }

            });
        } catch (IOException e) {
            isConnected = false;
            String m = e.getMessage() != null ? e.getMessage() : "";
            LogManager.error("Mirivo DPP-250:init error" + m);
            throw new Exception(m);
        }
        return p;
    }


    /**
     * Runs the readiness check, device lookup, socket creation and printer setup in that order.
     * Any failure sets isConnected to false and is rethrown as a plain Exception carrying only the
     * message.
     */
    private static Printer Connect(String printerName) throws Exception {
        Printer printer;
        try {
            LogManager.debug("Mirivo DPP-250:connect");
            BluetoothAdapter btAdapter = checkPrinterReady(printerName);
            BluetoothDevice device = getPrinterByName(btAdapter, printerName);
            BluetoothSocket socket = CreateBluetoothSocket(device);
            // Stored before InitializePrinter runs, so if setup fails, the Disconnect in
            // printText's catch can still close the socket.
            _socket = socket;
            Printer p = InitializePrinter(socket);
            printer = p;
            isConnected = true;
        } catch (Exception e) {
            String m = e.getMessage() != null ? e.getMessage() : "";
            LogManager.error("Mirivo DPP-250:connect error " + m);
            isConnected = false;
            throw new Exception(m);
        }
        return printer;
    }


    /**
     * Closes only the socket, not the Printer or ProtocolAdapter. The null check makes repeated
     * calls do nothing beyond clearing isConnected.
     */
    private static void Disconnect() {
        LogManager.debug("Mirivo DPP-250:disconnect");
        isConnected = false;
        if (_socket != null) {
            android.util.Log.d("", "Close Bluetooth socket");
            try {
                _socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                LogManager.error(e.getMessage());
                e.printStackTrace();
            } finally {
                // Cleared even when close throws, so the next Connect starts from a null socket.
                _socket = null;
            }
        }
    }

    /**
     * Every option is read before connecting. Example: printerName "P1" with options
     * {"textContent":"A &amp; B","encoding":"1251"} connects to P1, sets intensity 3 and left
     * alignment, prints "A & B" as CP1251 bytes, flushes, then disconnects.
     */
    @Override
    public void printText(JSONObject jsonObject) throws Exception {
        // Both keys are required: a missing key makes org.json throw a JSONException here, before
        // any Bluetooth work starts.
        String printerName = jsonObject.getString("printerName");
        JSONObject options = jsonObject.getJSONObject("options");
        // Only the exact value "1251" changes how plain text is sent; any other value prints the
        // String as is.
        String cp = "utf-8";
        if (options.has("encoding")) {
            cp = options.getString("encoding");
        }
        int intensity = 3;
        if (options.has("intensity")) {
            intensity = options.getInt("intensity");
        }

        String textAlign = "left";
        if (options.has("textAlign")) {
            textAlign = options.getString("textAlign");
        }

        String textContent = "";
        if (options.has("textContent")) {
            textContent = options.getString("textContent");
        }

        boolean isTextTagged = false;
        if (options.has("isTextTagged")) {
            isTextTagged = options.getBoolean("isTextTagged");
        }
        String barcodeType = "";
        String barcodeContent = "";
        int barcodeSize = 4;
        // With the empty default, the align switch matches no case, so setBarcode is skipped
        // unless an align value is given.
        String barcodeAlign = "";
        int barcodeHeight = 100;
        boolean barcodeUseSmallFont = false;
        boolean hasBarcode = options.has("barcode");
        if (hasBarcode) {
            JSONObject barcodeObject = options.getJSONObject("barcode");
            if (barcodeObject.has("type")) {
                barcodeType = barcodeObject.getString("type");
            }
            if (barcodeObject.has("content")) {
                barcodeContent = barcodeObject.getString("content");
            }
            if (barcodeObject.has("size")) {
                barcodeSize = barcodeObject.getInt("size");
            }
            if (barcodeObject.has("align")) {
                barcodeAlign = barcodeObject.getString("align");
            }

            // A barcode object always starts from height 75 rather than the 100 set above, unless
            // it gives its own height.
            barcodeHeight=75;
            if (barcodeObject.has("height")) {
                barcodeHeight = barcodeObject.getInt("height");
            }
            if (barcodeObject.has("useSmallFont")) {
                barcodeUseSmallFont = barcodeObject.getBoolean("useSmallFont");
            }
        }

        String qrCodeContent = "";
        // Size 6 and ECC 1 are passed to printQRCode as they are when the qrcode object omits
        // them.
        int qrCodeSize = 6;
        int qrCodeEcc = 1;
        boolean hasQrCode = options.has("qrcode");
        if (hasQrCode) {
            JSONObject qrObject = options.getJSONObject("qrcode");
            if (qrObject.has("size")) {
                qrCodeSize = qrObject.getInt("size");
            }
            if (qrObject.has("ecc")) {
                qrCodeEcc = qrObject.getInt("ecc");
            }
            if (qrObject.has("content")) {
                qrCodeContent = qrObject.getString("content");
            }
        }

        boolean hasFooter = false;
        // Only the footer's presence is checked here; its object is read inside the try, so a
        // malformed footer fails after the earlier sections have printed and still leads to
        // Disconnect.
        hasFooter = options.has("footer");

        Printer p;

        LogManager.debug("Mirivo DPP-250:print begin");
        try {
            p = Connect(printerName);
            p.setIntensity(intensity);
            // An unknown value matches no case and leaves the printer's current alignment in
            // place.
            switch (textAlign) {
                case "left":
                    p.setAlign(Printer.ALIGN_LEFT);
                    break;
                case "center":
                    p.setAlign(Printer.ALIGN_CENTER);
                    break;
                case "right":
                    p.setAlign(Printer.ALIGN_RIGHT);
                    break;
            }
            // Only "&amp;" is unescaped; other entities are printed as they are.
            textContent=textContent.replace("&amp;","&");
            // Tagged text goes through printTaggedText with line spacing 8 and ignores the
            // encoding option.
            if (isTextTagged) {
                p.setLineSpace(8);
                p.printTaggedText(textContent);
            } else {
                if (cp.equals("1251")) {
                    byte[] ba = PrinterUtils.convertUtf8ToCp1251(textContent);
                    p.printText(ba);
                } else {
                    p.printText(textContent);
                }
            }

            // Each flush(true) sends the buffered section before the next one is set up.
            p.flush(true);


            if (hasBarcode) {
                // Module width is fixed at 2; size, height, font choice and alignment come from
                // the request.
                switch (barcodeAlign) {
                    case "left":
                        p.setBarcode(Printer.ALIGN_LEFT, barcodeUseSmallFont, barcodeSize, 2, barcodeHeight);
                        break;
                    case "center":
                        p.setBarcode(Printer.ALIGN_CENTER, barcodeUseSmallFont, barcodeSize, 2, barcodeHeight);
                        break;
                    case "right":
                        p.setBarcode(Printer.ALIGN_RIGHT, barcodeUseSmallFont, barcodeSize, 2, barcodeHeight);
                        break;
                }
                // Mirivo barcode type codes
                switch (barcodeType) {
                    // A type name not listed here prints no barcode, even if setBarcode has
                    // already run.
                    case "EAN_13":
                        p.printBarcode(67, barcodeContent);
                        break;
                    case "EAN_8":
                        p.printBarcode(68, barcodeContent);
                        break;
                    case "CODE_39":
                        p.printBarcode(69, barcodeContent);
                        break;
                    case "CODE_128":
                        p.printBarcode(73, barcodeContent);
                        break;
                }
            }

            p.flush(true);


            if (hasQrCode) {
                // The QR content gets the same "&amp;" unescaping as the text.
                qrCodeContent=qrCodeContent.replace("&amp;","&");
                p.printQRCode(qrCodeSize, qrCodeEcc, qrCodeContent);
                p.flush(true);
            }


            if (hasFooter) {
                JSONObject footerOptions = options.getJSONObject("footer");
                String footerTextContent = "";
                if (footerOptions.has("textContent")) {
                    footerTextContent = footerOptions.getString("textContent");
                }

                String footerTextAlign = "";
                if (footerOptions.has("textAlign")) {
                    footerTextAlign = footerOptions.getString("textAlign");
                }

                boolean isFooterTextTagged = false;
                if (footerOptions.has("isTextTagged")) {
                    isFooterTextTagged = footerOptions.getBoolean("isTextTagged");
                }


                // An empty or unknown footer alignment keeps whichever alignment was set last.
                switch (footerTextAlign) {
                    case "left":
                        p.setAlign(Printer.ALIGN_LEFT);
                        break;
                    case "center":
                        p.setAlign(Printer.ALIGN_CENTER);
                        break;
                    case "right":
                        p.setAlign(Printer.ALIGN_RIGHT);
                        break;
                }

                footerTextContent=footerTextContent.replace("&amp;","&");
                if (isFooterTextTagged) {
                    p.setLineSpace(8);
                    p.printTaggedText(footerTextContent);
                } else {
                    // The footer uses the encoding from the main options; it has no encoding of
                    // its own.
                    if (cp.equals("1251")) {
                        byte[] ba = PrinterUtils.convertUtf8ToCp1251(footerTextContent);
                        p.printText(ba);
                    } else {
                        p.printText(footerTextContent);
                    }
                }
            }

            p.flush(true);


            // On success only the socket is closed; the Printer and adapter objects stay
            // referenced in the static fields.
            Disconnect();
        } catch (Exception e1) {
            // Any failure in connecting, parsing the footer or printing disconnects and is
            // rethrown with only its message, or "" if the message was null.
            String m = e1.getMessage() != null ? e1.getMessage() : "";
            LogManager.error("Mirivo DPP-250:print error " + m);
            Disconnect();
            throw new Exception(m);
        }
        return;
    }


    /**
     * Runs the task on a new thread and reads mPrinter when that thread starts, not when runTask
     * is called. Exceptions are logged on that thread and never reach the caller.
     */
    private static void runTask(final PrinterRunnable printerRunnable) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    printerRunnable.run(mPrinter);
                } catch (IOException e) {
                    e.printStackTrace();
                    android.util.Log.e("", "I/O error occurs: " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    android.util.Log.e("", "Critical error occurs: " + e.getMessage());
                }
            }
        }).start();
    }


}
