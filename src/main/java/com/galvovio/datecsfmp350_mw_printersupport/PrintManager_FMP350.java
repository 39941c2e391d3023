/*
 * Drives a Bluetooth-connected fiscal printer through the FMP350MWI command set, turning JSON job
 * descriptions into fiscal receipts, non-fiscal receipts, reports, and date/time or device
 * queries. Each public operation follows the same cycle. Connect finds the bonded device by name,
 * opens an RFCOMM socket and wraps its streams in an FMP350MWI. The operation then sends its
 * commands, and Disconnect closes the wrapper and the socket. The socket and the connected flag
 * are static, so all instances share them. Most operations log a failure and rethrow it as a plain
 * Exception carrying the original message, or an empty string when it had none.
 */
package com.galvovio.datecsfmp350_mw_printersupport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.mirivo.fiscalprinter.FiscalPrinterException;
import com.mirivo.fiscalprinter.SDK.FiscalResponse;
import com.mirivo.fiscalprinter.mwi.FMP350MWI;
import com.galvovio.navmobile.managers.LogManager;
import com.galvovio.navmobile.printer.MirivoMalawiPrinter.PrintManager_FMP350_MW;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the operations of PrintManager_FMP350_MW for this printer. Operations it does not
 * support throw an Exception with the message "Not Implemented".
 */
public class PrintManager_FMP350 extends PrintManager_FMP350_MW {

    /**
     * Holds the socket opened by the latest Connect. Disconnect closes whichever socket is stored
     * here, and a later Connect replaces the reference.
     */
    private static BluetoothSocket _socket = null;
    /**
     * Set true only after Connect has opened the socket and built the FMP350MWI. Disconnect clears
     * it, and so does any failure in Connect or InitializePrinter. The receipt-printing operations
     * check it to decide whether an old connection must be dropped first.
     */
    private static boolean isConnected = false;
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord when opening the socket to
     * the printer.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Finds a bonded bluetooth device by its name; null when none matches.
     */
    private BluetoothDevice getPrinterByName(BluetoothAdapter adapter, String name) {
        for (BluetoothDevice bd : adapter.getBondedDevices()) {
            // Comparing from the requested name tolerates bonded devices whose getName() is null.
            // The match is exact and case-sensitive, and the first matching device in the bonded
            // set wins.
            if (name.equals(bd.getName()))
                return bd;
        }
        return null;
    }

    /**
     * Checks that the default adapter exists and is enabled, and stops any discovery in progress
     * before a connection is attempted. For a non-empty name it also checks that a bonded device
     * with that name exists. Each failure throws an Exception whose message is meant for the user.
     */
    private BluetoothAdapter checkPrinterReady(String printerName) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter== null) {
            LogManager.error("Mirivo FMP-350 MW: can not print-device do not support BT");
            throw new Exception("The device does not support bluetooth!");
        } else if (!adapter.isEnabled()) {
            LogManager.error("Mirivo FMP-350 MW: can not print-device has BT disabled");
            throw new Exception("Please enable bluetooth on the device!");
        }
        adapter.cancelDiscovery();
        // An empty name skips the lookup, so the adapter is returned without confirming any
        // device.
        if (printerName.length() > 0) {
            if (getPrinterByName(adapter, printerName) == null) {
                throw new Exception("Printer with name " + printerName + " can not be found!");
            }
        }
        return adapter;
    }

    /**
     * Opens and connects an RFCOMM socket to the device. On an IOException the partly opened
     * socket is closed, errors from that close are ignored, and the failure is rethrown as a plain
     * Exception with its message or an empty string.
     */
    private BluetoothSocket CreateBluetoothSocket(BluetoothDevice printer) throws Exception {
        BluetoothSocket socket = null;
        try {
            socket = printer.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            return socket;
        } catch (IOException ex) {
            // socket stays null when createRfcommSocketToServiceRecord itself threw, so there is
            // nothing to close.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            String msg = ex.getMessage();
            if (msg == null) {
                msg = "";
            }
            LogManager.error("Mirivo FMP-350 MW :new bluetooth socket error:" + msg);
            throw new Exception(msg);
        }
    }

    /**
     * Wraps the socket's input and output streams in the printer command object. The streams
     * belong to the socket, which Disconnect closes after closing the wrapper.
     */
    private FMP350MWI InitializePrinter(BluetoothSocket socket) throws Exception{
        try {
            InputStream inputStream = socket.getInputStream();
            OutputStream outputStream = socket.getOutputStream();
            return new FMP350MWI(inputStream, outputStream);
        } catch (IOException ex) {
            isConnected = false;
            String msg = ex.getMessage();
            if (msg == null) {
                msg = "";
            }
            LogManager.error("Mirivo FMP-350 MW: init error:" + msg);
            throw new Exception(msg);
        }
    }

    /**
     * Runs the checks, device lookup, socket connect and wrapper creation in that order, storing
     * the socket in the shared _socket. isConnected turns true only after every step has
     * succeeded. Any failure clears it and rethrows with the message kept.
     */
    private FMP350MWI Connect(String printerName) throws Exception {
        try {
            LogManager.debug("Mirivo FMP-350 MW: connect");
            BluetoothAdapter bluetoothAdapter = checkPrinterReady(printerName);
            BluetoothDevice printer = getPrinterByName(bluetoothAdapter, printerName);
            _socket = CreateBluetoothSocket(printer);
            FMP350MWI mwi = InitializePrinter(_socket);
            isConnected = true;
            return mwi;
        } catch (Exception ex) {
            String msg = ex.getMessage();
            if (msg == null) {
                msg = "";
            }
            LogManager.error("fmp10:connect:" + msg);
            isConnected = false;
            throw new Exception(msg);
        }
    }

    /**
     * Opens a fiscal receipt with command48 variant 0 version 0, using operator, password and till
     * number. Only an IOException is converted to a plain Exception, with "failed to login" when
     * it has no message; other exceptions pass through unchanged.
     */
    private void BeginFiscalPrint(FMP350MWI mwi, String operator, String pass, String tillNum) throws Exception {
        try {
            LogManager.info("MIRIVO FMP-350 MW: Open fiscal receipt");
            Log.d("MIRIVO FMP-350 MW LOGIN", mwi.command48Variant0Version0(operator, pass, tillNum).toString());
        } catch (IOException e) {
            String msg = "";
            if (e.getMessage() == null) {
                msg = "failed to login";
            } else {
                msg = e.getMessage();
            }
            LogManager.error("MIRIVO FMP-350 MW LOGIN:login: " + msg);
            throw new Exception(msg);
        }
    }

    /**
     * Same as the overload above but uses version 1, which also sends the customer name and TIN.
     * PrintFiscalReceipt picks this one when either of those fields is non-empty.
     */
    private void BeginFiscalPrint(FMP350MWI mwi, String operator, String pass, String tillNum, String customerName, String customerTIN) throws Exception {
        try {
            LogManager.info("MIRIVO FMP-350 MW: Open fiscal receipt");
            Log.d("MIRIVO FMP-350 MW LOGIN", mwi.command48Variant0Version1(operator, pass, tillNum, customerName, customerTIN).toString());
        } catch (IOException e) {
            String msg = "";
            if (e.getMessage() == null) {
                msg = "failed to login";
            } else {
                msg = e.getMessage();
            }
            LogManager.error("MIRIVO FMP-350 MW LOGIN:login: " + msg);
            throw new Exception(msg);
        }
    }

    /**
     * Sends one sale row with command49 version 5. The library call takes tax group, price and
     * quantity in that order, unlike this method's parameters, and its first argument is always an
     * empty string.
     */
    private void PrintFiscalRow(FMP350MWI mwi, String name, String qty, String UnitPrice, String taxGroup) throws Exception {
        try {
            mwi.command49Variant0Version5("", name, taxGroup, UnitPrice, qty);
        } catch (Exception ex) {
            String ms = ex.getMessage();
            LogManager.error("MIRIVO FMP-350 MW print row error:" + ((ms == null) ? "" : ms));
            throw ex;
        }
    }

    /**
     * Sends a discounted sale row with command49 version 3, passing the discount percent as the
     * final argument. Errors are logged and rethrown unchanged.
     */
    private void PrintFiscalRow(FMP350MWI mwi, String name, String qty, String UnitPrice, String taxGroup, String DiscountPercent) throws Exception {
        try {
            mwi.command49Variant0Version3("", name, taxGroup, UnitPrice, qty, DiscountPercent);
        } catch (Exception ex) {
            String ms = ex.getMessage();
            LogManager.error("MIRIVO FMP-350 MW print row error:" + ((ms == null) ? "" : ms));
            throw ex;
        }
    }

    /**
     * Sends the payment with command53 (payment mode, then total) and then command56. It returns
     * an empty string, which becomes the result of PrintFiscalReceipt and PrintReceipt.
     */
    private String EndFiscalPrint(FMP350MWI mwi, String total, String paidMode) throws Exception {
        try {
            LogManager.info("FMP-350 MW: Close fiscal receipt");
            Log.d("MIRIVO FMP-350 MW", mwi.command53Variant0Version0(paidMode, total).toString());
            Log.d("MIRIVO FMP-350 MW", mwi.command56Variant0Version0().toString());
            return "";
        } catch (Exception ex) {
            String ms = ex.getMessage();
            LogManager.error("Mirivo FMP-350 MW Close fiscal receipt error:" + ((ms == null) ? "" : ms));
            throw ex;
        }
    }

    /**
     * Clears isConnected first, then closes the wrapper (when given) and the shared socket. A
     * socket close failure is only logged, so callers in catch blocks still rethrow their own
     * error. Passing null closes just the socket, which is what the receipt operations do when an
     * old connection is still flagged.
     */
    private void Disconnect(FMP350MWI mwi) {
        LogManager.info("fmp10:disconnect");
        isConnected = false;
        if (mwi != null) {
            mwi.close();
        }
        if (_socket != null) {
            try {
                _socket.close();
            } catch (IOException e) {
                LogManager.error("Mirivo FMP-350 MW: disconnect error");
                e.printStackTrace();
            }
        }
    }

    /**
     * Prints the non-fiscal receipt once, and a second time marked as a copy when
     * printData.isCopyEnabled is true, all on one connection. printerName, printData and
     * isCopyEnabled are read before connecting, so a missing key throws before any Bluetooth work
     * starts.
     */
    @Override
    public void PrintNonFiscal(JSONObject param) throws Exception {
        FMP350MWI mwi = null;
        String printerName = param.getString("printerName");
        Boolean isBusy = false;
        JSONObject printData = param.getJSONObject("printData");
        boolean isSecondCopyEnabled = printData.getBoolean("isCopyEnabled");
        try {
            mwi = Connect(printerName);
            // first pass prints the original, the second one the copy
            for (short i = 0; i < 2; ++i) {
                if (i == 0) {
                    PrintNonFiscalReceipt(mwi, param, false);
                    if (!isSecondCopyEnabled) {
                        break;
                    }
                } else {
                    PrintNonFiscalReceipt(mwi, param, true);
                }
            }
            Disconnect(mwi);
        } catch (Exception ex) {
            String msg = ex.getMessage();
            if (msg == null) {
                msg = "";
            }
            LogManager.error("fmp350 mw:prn non-fiscal receipt:" + msg);
            Disconnect(mwi);
            throw new Exception(msg);
        }
    }

    /**
     * Prints a fiscal receipt from printData.items. It opens the receipt (with customer data when
     * given), sends one row per item while summing the total, then pays and closes with that
     * total. Optional printData fields fall back to these defaults: paidMode "P", operator "1",
     * pass "0000", tillNum "1".
     */
    @Override
    public String PrintFiscalReceipt(JSONObject param) throws Exception {
        String progressInfo = "";
        String printerName = param.getString("printerName");
        JSONArray jArr = param.getJSONObject("printData").getJSONArray("items");
        FMP350MWI mwi = null;
        // isConnected is static, so the connection state is shared by every instance of this
        // class. A connection still marked open is closed before a new one is opened.
        if (isConnected) {
            // Disconnect(null) closes only the stored socket, because the old wrapper is not
            // reachable here.
            Disconnect(null);
        }
        if (!isConnected) {
            mwi = Connect(printerName);
        }

        String paidMode = "P";
        if (param.getJSONObject("printData").has("paidMode")) {
            paidMode = param.getJSONObject("printData").getString("paidMode");
        }
        String operator = "1";
        if (param.getJSONObject("printData").has("operator")) {
            operator = param.getJSONObject("printData").getString("operator");
        }
        String pass = "0000";
        if (param.getJSONObject("printData").has("pass")) {
            pass = param.getJSONObject("printData").getString("pass");
        }
        String tillNum = "1";
        if (param.getJSONObject("printData").has("tillNum")) {
            tillNum = param.getJSONObject("printData").getString("tillNum");
        }
        String customerName = "";
        if (param.getJSONObject("printData").has("customerName")) {
            customerName = param.getJSONObject("printData").getString("customerName");
        }
        String customerTIN = "";
        if (param.getJSONObject("printData").has("customerTIN")) {
            customerTIN = param.getJSONObject("printData").getString("customerTIN");
        }

        if (jArr != null && isConnected) {
            try {
                // Both customer fields must be empty to use the plain login. A name without a TIN,
                // or a TIN without a name, goes through the customer variant with the other field
                // sent empty.
                if ((customerName.equals("")) && (customerTIN.equals(""))) {
                    BeginFiscalPrint(mwi, operator, pass, tillNum);
                } else {
                    BeginFiscalPrint(mwi, operator, pass, tillNum, customerName, customerTIN);
                }

                String qty;
                String name;
                String unitPrice;
                String fullItemQty;
                String taxGroup;
                BigDecimal total = BigDecimal.ZERO;
                // A missing key inside the inner try ends the loop before that item's row is sent.
                // The receipt is then closed with the total of the rows already printed.
                for (int i = 0; i < jArr.length(); i++) {
                    try {
                        qty = jArr.getJSONObject(i).getString("Qty");
                        name = jArr.getJSONObject(i).getString("Name");
                        unitPrice = jArr.getJSONObject(i).getString("UnitPrice");
                        taxGroup = jArr.getJSONObject(i).getString("TaxGroup");
                        fullItemQty = qty;

                        // Builds the total sent when the receipt is closed: 2 × 1.50 plus 1 × 3.00
                        // gives 6.0, sent as "6.0"; a row's discount, rounded to cents, is taken
                        // off below. An unparsable number skips the remaining rows and goes to the
                        // outer catch.
                        total = total.add(new BigDecimal(fullItemQty).multiply(new BigDecimal(unitPrice)));
                    } catch (JSONException e) {
                        break;
                    }
                    // Discount example: Qty 2, UnitPrice 10.00 and DiscountPercent 15 give 20.00 ×
                    // 15 = 300.00. Moving the point two places gives 3.0000, which rounds to 3.00
                    // and is subtracted from the total before the discounted row is sent.
                    if (jArr.getJSONObject(i).has("DiscountPercent")) {
                        String disc = jArr.getJSONObject(i).getString("DiscountPercent");
                        total = total.subtract(new BigDecimal(qty).multiply(new BigDecimal(unitPrice)).multiply(new BigDecimal(disc)).movePointLeft(2).setScale(2, RoundingMode.HALF_UP));
                        PrintFiscalRow(mwi, name, qty, unitPrice, taxGroup, disc);
                    } else {
                        PrintFiscalRow(mwi, name, qty, unitPrice, taxGroup);
                    }
                }

                // At least one decimal and never an exponent: 10000000 goes as "10000000.0".
                BigDecimal paid = total.stripTrailingZeros();
                // For example, a total of 6.50 strips to 6.5 and keeps its scale, while 7.00
                // strips to 7 (scale 0) and is set back to 7.0.
                progressInfo = EndFiscalPrint(mwi, (paid.scale() < 1 ? paid.setScale(1) : paid).toPlainString(), paidMode);
            } catch (Exception ex) {
                // On any failure after the receipt was opened, checkAndResolve is called on the
                // printer object before disconnecting. The original exception is then rethrown
                // unchanged.
                LogManager.error(ex);
                mwi.checkAndResolve();
                Disconnect(mwi);
                throw ex;
            }
        }
        Disconnect(mwi);
        return progressInfo;
    }

    @Override
    public String PrintExtendedReceipt(JSONObject param) throws Exception {
        //NOT SUPPORTED
        throw new Exception("Not Implemented");
    }

    @Override
    public String PrintReturnReceipt(JSONObject param) throws Exception {
        //NOT SUPPORTED
        throw new Exception("Not Implemented");
    }

    @Override
    public void PrintDuplicateFiscalReceipt(JSONObject param) throws Exception {
        //NOT SUPPORTED
        throw new Exception("Not Implemented");
    }

    /**
     * Sends command62, the same command GetPrinterDateAndTime uses to read the clock, and then
     * command69. The first argument of command69 is "0" when printData.clearRegisters is true and
     * "2" otherwise; the other two are empty. clearRegisters is required, so a missing key throws
     * before connecting.
     */
    @Override
    public void PrintZReport(JSONObject param) throws Exception {
        LogManager.debug("Mirivo FMP-350 MW: z-report begin");
        String printerName = param.getString("printerName");

        FMP350MWI mwi = null;
        JSONObject printData = param.getJSONObject("printData");
        boolean clearRegisters = printData.getBoolean("clearRegisters");
        try {
            mwi = Connect(printerName);
            mwi.command62Variant0Version0();
            if (clearRegisters) {
                LogManager.debug("Mirivo FMP-350 MW: print z-report, clear register: true");
                mwi.command69Variant0Version0("0", "", "");
            } else {
                LogManager.debug("Mirivo FMP-350 MW: print z-report, clear register: false");
                mwi.command69Variant0Version0("2", "", "");
            }
            Disconnect(mwi);
        } catch (Exception ex) {
            String msg = ex.getMessage();
            if (msg == null) {
                msg = "";
            }
            LogManager.error("Mirivo FMP-350 MW :print z-report error:" + msg);
            Disconnect(mwi);
            throw new Exception(msg);
        }
    }

    /**
     * Chooses between a date-range report (command79 with startDate and endDate) and a
     * number-range report (command73 with startNumber and endNumber). The choice defaults to the
     * date range. isShortReport sets it, and reportType, read afterwards, overrides it when both
     * are present.
     */
    @Override
    public void PrintMonthlyReport(JSONObject param) throws Exception {
        LogManager.debug("Mirivo FMP-350 MW: monthly report begin");
        String printerName = param.getString("printerName");
        FMP350MWI mwi = null;
        boolean isShortReport = true;
        if (param.getJSONObject("printData").has("isShortReport")) {
            isShortReport = param.getJSONObject("printData").getBoolean("isShortReport");
        }

        if (param.getJSONObject("printData").has("reportType")) {
            isShortReport = param.getJSONObject("printData").getBoolean("reportType");
        }
        try {
            mwi = Connect(printerName);
            // The range keys are read only after connecting, so a missing key fails while the
            // connection is open, and the catch block then closes it.
            if (isShortReport) {
                String startDate = param.getJSONObject("printData").getString("startDate");
                String endDate = param.getJSONObject("printData").getString("endDate");
                mwi.command79Variant0Version0("", startDate, endDate);
            } else {
                String startDocNo = param.getJSONObject("printData").getString("startNumber");
                String endDocNo = param.getJSONObject("printData").getString("endNumber");
                mwi.command73Variant0Version0("", startDocNo, endDocNo);
            }
            Disconnect(mwi);
        } catch (Exception ex) {
            String msg = ex.getMessage();
            if (msg == null) {
                msg = "";
            }
            LogManager.error("Mirivo FMP-350 MW:prn monthly report error: " + msg);
            Disconnect(mwi);
            throw new Exception(msg);
        }
    }

    /**
     * Connects and sends command60 with no arguments. Only printerName is read from param;
     * printData is not used.
     */
    @Override
    public void CancelLastFiscalReceipt(JSONObject param) throws Exception {

        FMP350MWI mwi = null;
        String printerName;
        try {
            LogManager.debug("Mirivo FMP-350 MW: cancel last receipt");
            printerName = param.getString("printerName");
            mwi = Connect(printerName);
            mwi.command60Variant0Version0();
            Disconnect(mwi);
        } catch (Exception ex) {
            String msg = ex.getMessage();
            if (msg == null) {
                msg = "";
            }
            LogManager.error("Mirivo FMP-350 MW: cancel last receipt error:" + msg);
            Disconnect(mwi);
            throw new Exception(msg);
        }
    }


    /**
     * Sends the date and time, joined by a single space, as the only argument of command61. Both
     * keys are required and are read before connecting.
     */
    @Override
    public void SetPrinterDateAndTime(JSONObject param) throws Exception {
        FMP350MWI mwi = null;
        String printerName;
        try {
            LogManager.debug("Mirivo FMP-350 MW: change date and time");
            String date = param.getJSONObject("printData").getString("date");
            String time = param.getJSONObject("printData").getString("time");
            LogManager.debug("fmp10:change date and time");
            printerName = param.getString("printerName");
            mwi = Connect(printerName);
            mwi.command61Variant0Version0(date + " " + time);
            Disconnect(mwi);
        } catch (Exception ex) {
            String msg = ex.getMessage();
            if (msg == null) {
                msg = "";
            }
            LogManager.error("Mirivo FMP-350 MW: change date and time error:" + msg);
            Disconnect(mwi);
            throw new Exception(msg);
        }
    }

    /**
     * Prints the invoice details as a non-fiscal receipt, always with the ORIGINAL header. It then
     * prints a fiscal receipt with a single "SUM" row in tax group "B" for totalWithVAT at
     * quantity "1.00", sends command43, and pays the same total. Defaults for paidMode, operator,
     * pass and tillNum match PrintFiscalReceipt.
     */
    @Override
    public void PrintInvoice(JSONObject param) throws Exception {
        //INVOICE
        String printerName = param.getString("printerName");
        String paidMode = "P";
        if (param.getJSONObject("printData").has("paidMode")) {
            paidMode = param.getJSONObject("printData").getString("paidMode");
        }
        String operator = "1";
        if (param.getJSONObject("printData").has("operator")) {
            operator = param.getJSONObject("printData").getString("operator");
        }
        String pass = "0000";
        if (param.getJSONObject("printData").has("pass")) {
            pass = param.getJSONObject("printData").getString("pass");
        }
        String tillNum = "1";
        if (param.getJSONObject("printData").has("tillNum")) {
            tillNum = param.getJSONObject("printData").getString("tillNum");
        }
        FMP350MWI mwi = null;
        if (isConnected) {
            Disconnect(null);
        }
        if (!isConnected) {
            mwi = Connect(printerName);
        }

        if (param != null && isConnected) {
            try {
                PrintNonFiscalReceipt(mwi, param, false);
                BeginFiscalPrint(mwi, operator, pass, tillNum);
                String total = param.getJSONObject("printData").getString("totalWithVAT");
                // Unlike PrintFiscalRow, this uses command49 version 1 with seven arguments. The
                // total string is sent exactly as received, with no parsing or rounding, and the
                // payment below reuses it.
                mwi.command49Variant0Version1("SUM", "", "B", total, "1.00", "\u0435\u0430", "0");
                mwi.command43Variant0Version0("T", "1");
                EndFiscalPrint(mwi, total, paidMode);
            } catch (Exception ex) {
                LogManager.error("Mirivo FMP-350 MW: print invoice error: " + ex.getMessage());
                Disconnect(mwi);
                throw ex;
            }
        }
        Disconnect(mwi);
    }

    /**
     * Prints a fiscal receipt with one "SUM" row for printData.totalWithVAT at quantity "1.00", in
     * tax group vatGroup (default "B"). It then pays and closes with that same total string.
     */
    @Override
    public String PrintReceipt(JSONObject param) throws Exception {
        String printerName = param.getString("printerName");
        FMP350MWI mwi = null;
        if (isConnected) {
            Disconnect(null);
        }
        if (!isConnected) {
            mwi = Connect(printerName);
        }
        String progressInfo = "";
        //RECEIPT
        String paidMode = "P";
        if (param.getJSONObject("printData").has("paidMode")) {
            paidMode = param.getJSONObject("printData").getString("paidMode");
        }
        String operator = "1";
        if (param.getJSONObject("printData").has("operator")) {
            operator = param.getJSONObject("printData").getString("operator");
        }
        String pass = "0000";
        if (param.getJSONObject("printData").has("pass")) {
            pass = param.getJSONObject("printData").getString("pass");
        }
        String tillNum = "1";
        if (param.getJSONObject("printData").has("tillNum")) {
            tillNum = param.getJSONObject("printData").getString("tillNum");
        }
        String vatGr = "B";
        if (param.getJSONObject("printData").has("vatGroup")) {
            vatGr = param.getJSONObject("printData").getString("vatGroup");
        }

        if (param != null && isConnected) {
            try {
                BeginFiscalPrint(mwi, operator, pass, tillNum);
                // totalWithVAT is required here. A missing key throws inside the try and goes
                // through checkAndResolve and Disconnect.
                String total = param.getJSONObject("printData").getString("totalWithVAT");
                String lotNumberAndExpirationDate = "";
                String name = "";
                mwi.command49Variant0Version0("SUM", name, vatGr, total, "1.00", lotNumberAndExpirationDate, "");
                progressInfo = EndFiscalPrint(mwi, total, paidMode);
            } catch (Exception ex) {
                // checkAndResolve runs before Disconnect, while the printer object is still open.
                mwi.checkAndResolve();
                LogManager.error("Mirivo FMP-350 MW: print receipt error:" + ex.getMessage());
                Log.e("FP_ERROR", ex.getMessage());
                Disconnect(mwi);
                throw ex;
            }
        }
        Disconnect(mwi);
        return progressInfo;
    }

    /**
     * Reads the printer clock from the outputText field of command62's response.
     */
    @Override
    public String GetPrinterDateAndTime(JSONObject param) throws Exception {
        FMP350MWI mwi = null;
        String DateTimeResponse = "";
        String printerName;
        try {
            LogManager.debug("Mirivo FMP-350 MW: get printer date and time");
            printerName = param.getString("printerName");
            mwi = Connect(printerName);
            DateTimeResponse = mwi.command62Variant0Version0().get("outputText");
            // drop the last three characters of the printer's answer
            DateTimeResponse = DateTimeResponse.substring(0, DateTimeResponse.length() - 3);
            Disconnect(mwi);

            return DateTimeResponse;

        } catch (Exception ex) {
            String msg = ex.getMessage();
            if (msg == null) {
                msg = "";
            }
            LogManager.error("Mirivo FMP-350 MW: get printer date and time error:" + msg);
            Disconnect(mwi);
            throw new Exception(msg);
        }
    }

    @Override
    public void SetFiscalPrinterCustomPaymentMode(JSONObject param) throws Exception {
        //NOT SUPPORTED
        throw new Exception("Not Implemented");
    }

    @Override
    public String GetFiscalPrinterInvoiceNoDetailed(JSONObject param) throws Exception {
        //NOT SUPPORTED
        throw new Exception("Not Implemented");
    }

    @Override
    public String SetFiscalPrinterDocSerie(JSONObject param) throws Exception {
        //NOT SUPPORTED
        throw new Exception("Not Implemented");
    }

    /**
     * Queries three things on one connection: command62 for the date, command113 for the document
     * number, and command90 for fiscal memory and serial number. The connection is closed before
     * the JSON is built, so only responses already read are used. Returns a JSON string with keys
     * documentDate, documentNumber, fiscalMemory and deviceSerialNumber.
     */
    @Override
    public String GetFiscalPrinterDeviceData(JSONObject param) throws Exception {
        FMP350MWI mwi = null;
        String printerName;
        try {
            LogManager.debug("Mirivo FMP-350 MW: get device data");
            printerName = param.getString("printerName");
            mwi = Connect(printerName);
            FiscalResponse dateResponse = mwi.command62Variant0Version0();
            FiscalResponse documentResponse = mwi.command113Variant0Version0();
            FiscalResponse deviceResponse = mwi.command90Variant0Version0("");
            Disconnect(mwi);

            JSONObject deviceData = new JSONObject();
            deviceData.put("documentDate", dateResponse.get("outputText"));
            deviceData.put("documentNumber", documentResponse.get("DocNum"));
            deviceData.put("fiscalMemory", deviceResponse.get("FM"));
            deviceData.put("deviceSerialNumber", deviceResponse.get("Ser"));
            return deviceData.toString();
        } catch (Exception ex) {
            String msg = ex.getMessage();
            if (msg == null) {
                msg = "";
            }
            LogManager.error("Mirivo FMP-350 MW: get device data error:" + msg);
            Disconnect(mwi);
            throw new Exception(msg);
        }
    }

    /**
     * Prints a whole non-fiscal receipt: header, item rows (if any) and footer.
     */
    private void PrintNonFiscalReceipt(FMP350MWI mwi, JSONObject param, Boolean copy) throws IOException, JSONException, FiscalPrinterException {
        // Both branches open the receipt and print the header. Item rows are printed only when
        // printData has items, and EndNonFiscalReceipt closes the receipt in either case.
        if (param.getJSONObject("printData").has("items")) {
            JSONArray jsItems = param.getJSONObject("printData").getJSONArray("items");
            BeginNonFiscalReceipt(mwi, copy, param);
            PrintNonFiscalReceiptRows(mwi, jsItems);
        } else {
            BeginNonFiscalReceipt(mwi, copy, param);
        }

        EndNonFiscalReceipt(mwi, param);
    }

    /**
     * Prints the footer sections in a fixed order, each only when its key is present in printData.
     * The order is: totals, payment type and terms, payment and due dates, seller, receiver,
     * client name, address and VAT number, then comment and content text. It ends with command39,
     * which closes the receipt that BeginNonFiscalReceipt opened with command38, so it must run
     * after every row.
     */
    private void EndNonFiscalReceipt(FMP350MWI mwi, JSONObject param) throws IOException, JSONException, FiscalPrinterException {

        if (param.getJSONObject("printData").has("totalNoVAT")) {
            String total = param.getJSONObject("printData").getString("totalNoVAT");
            PrintNonFiscalRow(mwi, ""); // empty line before TOTAL
            PrintNonFiscalRow(mwi, FormatItemRowWithNumbers("TOTAL", total));
        }

        if (param.getJSONObject("printData").has("VAT")) {
            String VAT = param.getJSONObject("printData").getString("VAT");
            PrintNonFiscalRow(mwi, FormatItemRowWithNumbers("VAT", VAT));
        }

        if (param.getJSONObject("printData").has("totalWithVAT")) {
            String totalWithVat = param.getJSONObject("printData").getString("totalWithVAT");
            PrintNonFiscalRow(mwi, FormatItemRowWithNumbers("Payment", totalWithVat));
        }

        if (param.getJSONObject("printData").has("paymentMethod")) {
            String payMethod = param.getJSONObject("printData").getString("paymentMethod");
            // Right-aligns the value in 15 characters; for example "Cash" becomes 11 spaces
            // followed by "Cash". Longer text is not cut.
            payMethod = FormatNonFiscalHeaderRow(payMethod, 15);
            PrintLongRow(mwi, "Payment type: ");
            PrintNonFiscalRow(mwi, payMethod);
        }

        if (param.getJSONObject("printData").has("paymentTerms")) {
            String payTerms = param.getJSONObject("printData").getString("paymentTerms");
            payTerms = FormatNonFiscalHeaderRow(payTerms, 15);
            PrintLongRow(mwi, "Payment Terms: ");
            PrintNonFiscalRow(mwi, payTerms);
        }

        if (param.getJSONObject("printData").has("paymentDate")) {
            PrintNonFiscalRow(mwi, "Payment Date");
            String payDate = param.getJSONObject("printData").getString("paymentDate");
            // A comma-separated value has the first character of its first part removed, and parts
            // 0 to 2 are printed in reverse order: "xA,B,C" prints as "C.B.A". A value without
            // commas is printed as it is.
            String[] date = payDate.split(",");
            String paymentDate = "";
            if (date.length > 1) {
                date[0] = date[0].substring(1);
                paymentDate = date[2] + "." + date[1] + "." + date[0];
                PrintLongRow(mwi, paymentDate);
            } else {
                PrintLongRow(mwi, payDate);
            }
        }

        if (param.getJSONObject("printData").has("paymentDueDate")) {
            // Uses the same comma conversion as paymentDate above.
            PrintNonFiscalRow(mwi, "Due Date");
            String payDate = param.getJSONObject("printData").getString("paymentDueDate");
            String[] date = payDate.split(",");
            String paymentDate = "";
            if (date.length > 1) {
                date[0] = date[0].substring(1);
                paymentDate = date[2] + "." + date[1] + "." + date[0];
                PrintLongRow(mwi, paymentDate);
            } else {
                PrintLongRow(mwi, payDate);
            }
        }

        if (param.getJSONObject("printData").has("sellerName")) {
            String sellerName = param.getJSONObject("printData").getString("sellerName");
            PrintLongRow(mwi, "Seller: " + sellerName);
            PrintNonFiscalRow(mwi, "");
        }
        if (param.getJSONObject("printData").has("receivedBy")) {
            String receivedBy = param.getJSONObject("printData").getString("receivedBy");
            PrintLongRow(mwi, "Received: " + receivedBy);
            PrintNonFiscalRow(mwi, "");
        }
        if (param.getJSONObject("printData").has("clientName")) {
            String clientName = param.getJSONObject("printData").getString("clientName");
            PrintLongRow(mwi, "Client: " + clientName);
            PrintNonFiscalRow(mwi, "");
        }
        if (param.getJSONObject("printData").has("clientAddress")) {
            String clientAddress = param.getJSONObject("printData").getString("clientAddress");
            PrintLongRow(mwi, "Address: " + clientAddress);
        }
        if (param.getJSONObject("printData").has("clientVATRegistrationNo")) {
            String clientVatNo = param.getJSONObject("printData").getString("clientVATRegistrationNo");
            PrintNonFiscalRow(mwi, "VAT #: " + clientVatNo);
        }

        if (param.getJSONObject("printData").has("comment")) {
            String comment = param.getJSONObject("printData").getString("comment");
            // Text is split on line feeds and all carriage returns are removed, so \n and \r\n
            // endings each give one printed line. Lines longer than 30 characters are wrapped by
            // PrintLongRow.
            String[] commentAr = comment.split("\n");
            for (short x = 0; x < commentAr.length; ++x) {
                if (commentAr[x].contains("\r")) {
                    commentAr[x] = commentAr[x].replace("\r", "");
                }
                PrintLongRow(mwi, commentAr[x].toString());
            }

        }

        if (param.getJSONObject("printData").has("content")) {
            String content = param.getJSONObject("printData").getString("content");
            // Uses the same line handling as comment above.
            String[] contentAr = content.split("\n");
            for (short x = 0; x < contentAr.length; ++x) {
                if (contentAr[x].contains("\r")) {
                    contentAr[x] = contentAr[x].replace("\r", "");
                }
                PrintLongRow(mwi, contentAr[x].toString());
            }

        }

        mwi.command39Variant0Version0();
    }

    /**
     * Prints the item rows; stops at the first item with missing data.
     */
    private void PrintNonFiscalReceiptRows(FMP350MWI mwi, JSONArray jsItems) throws JSONException, IOException, FiscalPrinterException {
        // Each item prints its name first, outside the inner try, so a missing Name throws out of
        // this method instead of just ending the loop. A missing Qty, UnitPrice or Total ends the
        // loop after that item's name has been printed.
        for (short i = 0; i < jsItems.length(); ++i) {
            String nameLong = jsItems.getJSONObject(i).getString("Name");
            PrintLongRow(mwi, nameLong);

            String Qty;
            String unitPrice;
            String total;
            String qty;
            String uPrice;
            String totalAmount;
            try {
                Qty = jsItems.getJSONObject(i).getString("Qty");
                unitPrice = jsItems.getJSONObject(i).getString("UnitPrice");
                total = jsItems.getJSONObject(i).getString("Total");
                qty = Qty;
                uPrice = unitPrice;

                totalAmount = total;

                // The three values are printed as strings exactly as received, with no number
                // formatting.
                PrintNonFiscalRow(mwi, FormatItemRowWithNumbers("price", uPrice));
                PrintNonFiscalRow(mwi, FormatItemRowWithNumbers("qty", qty));
                PrintNonFiscalRow(mwi, FormatItemRowWithNumbers("SUM", totalAmount));


                if (jsItems.getJSONObject(i).has("Lots")) {
                    // A fixed header row is printed once before the lots of an item.
                    PrintNonFiscalRow(mwi, " Лот | 00.00000 | 0-00");
                    JSONArray lots = jsItems.getJSONObject(i).getJSONArray("Lots");

                    for (short l = 0; l < lots.length(); ++l) {
                        String lotPrint = "";
                        String maptopListDate = lotPrint;
                        String lotNumber1 = lotPrint;
                        String lotQty = lotPrint;
                        // ExpirationDate goes through the same comma conversion as the payment
                        // dates. A value without commas is printed unchanged, next to the lot
                        // number and quantity.
                        String[] date = lots.getJSONObject(l).getString("ExpirationDate").split(",");
                        if (date.length > 1) {
                            date[0] = date[0].substring(1);
                            lotNumber1 = lots.getJSONObject(l).getString("No");
                            maptopListDate = date[2] + "." + date[1] + "." + date[0];
                            lotQty = lots.getJSONObject(l).getString("Qty");
                            PrintLongRow(mwi, "  " + lotNumber1 + " | " + maptopListDate + " | " + lotQty);
                        } else {
                            PrintLongRow(mwi, "  " + lots.getJSONObject(l).getString("No") + " | " +
                                    lots.getJSONObject(l).getString("ExpirationDate") + " | " +
                                    lots.getJSONObject(l).getString("Qty"));
                        }
                    }
                }
            } catch (JSONException e) {
                break;
            }
        }
    }

    /**
     * Left-aligned item name with the value right-aligned within 29 characters.
     */
    private String FormatItemRowWithNumbers(String itemName, String itemValue) {
        // Pads the value on the left so that name plus value fill Constants.rowLength. With a
        // width of 29, "qty" gives fillCount 26 and the pattern "%1$26s", so the value ends 26
        // characters after the name.
        int max_len = Constants.rowLength;
        int fillCount = (max_len - itemName.length());
        // Item names must not contain '%', because the name becomes part of the format string.
        return String.format(itemName + "%1$" + fillCount + "s", itemValue);
    }

    /**
     * Left-aligned item name with the value right-aligned within the given width.
     */
    private String FormatItemRowWithNumbers(String itemName, String itemValue, int num) {
        // Same as above with the width passed in; for example, num 20 and "VAT" give fillCount 17.
        int max_len = num;
        int fillCount = (max_len - itemName.length());
        return String.format(itemName + "%1$" + fillCount + "s", itemValue);
    }

    /**
     * Right-aligns the text in rowWIDTH characters using a %Ns pattern. Text at least that long is
     * returned unchanged.
     */
    private String FormatNonFiscalHeaderRow(String TI, int rowWIDTH) {
        return String.format("%1$" + rowWIDTH + "s", TI);
    }

    /**
     * Opens the non-fiscal receipt and prints its header.
     */
    private void BeginNonFiscalReceipt(FMP350MWI mwi, Boolean copy, JSONObject param) throws IOException, JSONException, FiscalPrinterException {
        // command38 opens the non-fiscal receipt. Every later row goes through command42 until
        // EndNonFiscalReceipt sends command39.
        mwi.command38Variant0Version0();

        if (param.getJSONObject("printData").has("locationCode")) {
            PrintLongRow(mwi, param.getJSONObject("printData").getString("locationCode"));
        }

        if (!copy) {
            PrintNonFiscalRow(mwi, FormatNonFiscalHeaderRow("ORIGINAL", Constants.paddingHeaderLength));
        } else {
            PrintNonFiscalRow(mwi, FormatNonFiscalHeaderRow("COPY", Constants.paddingHeaderLength));
        }

        if (param.getJSONObject("printData").has("documentNo")) {

            String docNo = param.getJSONObject("printData").getString("documentNo");
            // The "#: " prefix counts toward the padded width.
            PrintNonFiscalRow(mwi, FormatNonFiscalHeaderRow("#: " + docNo, Constants.paddingReceiptNoHeaderLength));
            PrintNonFiscalRow(mwi, "");
        }
    }

    /**
     * Prints text split into rows of at most 30 characters.
     */
    private void PrintLongRow(FMP350MWI mwi, String content) throws JSONException, IOException, FiscalPrinterException {
        // Splits the text into 30-character chunks. For example, 65 characters give len / 30 = 2,
        // an array of 3, and rows covering characters 0 to 30, 30 to 60 and 60 to 65. An empty
        // string still prints one empty row.
        int maxRowSize = 30;
        int len = content.length();
        String[] rowContent = new String[len / maxRowSize + 1];
        for (short x = 0; x <= (len / maxRowSize); x++) {
            // The last, shorter chunk takes the rest of the string, so no index goes past its end.
            if ((len - (x * maxRowSize)) < maxRowSize) {
                rowContent[x] = content.substring((x * maxRowSize));
            } else {
                rowContent[x] = content.substring((x * maxRowSize), ((x * maxRowSize) + maxRowSize));
            }
            PrintNonFiscalRow(mwi, rowContent[x]);
        }
    }

    /**
     * Each row is one command42 call, and all non-fiscal text in this class goes through here.
     */
    private void PrintNonFiscalRow(FMP350MWI mwi, String content) throws IOException, FiscalPrinterException {
        mwi.command42Variant0Version0(content);
    }

}
