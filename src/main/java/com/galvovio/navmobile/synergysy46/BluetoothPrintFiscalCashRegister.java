package com.galvovio.navmobile.synergysy46;

import com.galvovio.navmobile.managers.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Encodes SY46 commands on the connection BluetoothCommunication opened. A request frame is
 * SOH, LEN, SEQ, CMD, data, ENQ, four BCC digits, ETX: LEN is 20h plus the bytes from LEN to ENQ,
 * BCC their sum written as four 30h-based nibbles, and data fields are tab-separated. The reply
 * is read by BluetoothCommunication.ReadFromPort.
 */
public class BluetoothPrintFiscalCashRegister {
    private static final Charset CP1251 = Charset.forName("cp1251");

    private static final byte CMD_OPEN_RETURN_RECEIPT = 46;
    private static final byte CMD_OPEN_FISCAL_RECEIPT = 48;
    private static final byte CMD_SALE = 49;
    private static final byte CMD_PAYMENT = 53;
    private static final byte CMD_CLOSE_FISCAL_RECEIPT = 56;
    private static final byte CMD_CANCEL_RECEIPT = 60;
    private static final byte CMD_SET_DATE_TIME = 61;
    private static final byte CMD_GET_DATE_TIME = 62;
    private static final byte CMD_DAILY_REPORT = 69;
    private static final byte CMD_FM_REPORT_SHORT = 79;
    private static final byte CMD_FM_REPORT_DETAILED = 94;

    /** Sends one command and returns the printer's reply. */
    BluetoothResult sendCommand(byte cmd, String... fields) throws IOException {
        byte[] data = String.join("\t", fields).getBytes(CP1251);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x20 + 4 + data.length);
        body.write(BluetoothCommunicationParams.FISKAL_SEQ_NUMBER);
        body.write(cmd);
        body.write(data);
        body.write(5);
        int bcc = 0;
        for (byte b : body.toByteArray()) bcc += b & 0xFF;

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(1);
        frame.write(body.toByteArray());
        for (int shift = 12; shift >= 0; shift -= 4) frame.write(0x30 + ((bcc >> shift) & 0x0F));
        frame.write(3);

        BluetoothCommunicationParams.FISKAL_SEQ_NUMBER = (byte) (BluetoothCommunicationParams.FISKAL_SEQ_NUMBER >= 0x7F
                ? BluetoothCommunicationParams.MIN_SEQ_NUMBER : BluetoothCommunicationParams.FISKAL_SEQ_NUMBER + 1);
        BluetoothCommunicationParams.out.write(frame.toByteArray());
        BluetoothCommunicationParams.out.flush();
        return BluetoothCommunication.ReadFromPort(cmd);
    }

    /** A receipt step the printer did not accept cancels the receipt and fails the job. */
    private void receiptStep(byte cmd, String... fields) throws Exception {
        BluetoothResult result = sendCommand(cmd, fields);
        if (result.ResultStatus != BluetoothResultStatusEnum.OK) {
            LogManager.error("SY46 command " + cmd + " failed: " + result.ResultStatus);
            sendCommand(CMD_CANCEL_RECEIPT);
            throw new Exception("SY46 command " + cmd + " failed: " + result.ResultStatus);
        }
    }

    /**
     * printData: items [{Name, Qty, UnitPrice, TaxGroup (default "B")}], optional operator (1),
     * pass (0000), tillNum (1) and paymentMode (P); the payment is the sum of the items.
     */
    private void printReceipt(JSONObject jsonPrintData, byte openCommand, String... openFields) throws Exception {
        JSONObject printData = jsonPrintData.getJSONObject("printData");
        JSONArray items = printData.getJSONArray("items");
        receiptStep(openCommand, openFields);
        double total = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            total += Double.parseDouble(item.getString("Qty")) * Double.parseDouble(item.getString("UnitPrice"));
            receiptStep(CMD_SALE, item.getString("Name"), item.optString("TaxGroup", "B"), item.getString("UnitPrice"), item.getString("Qty"));
        }
        receiptStep(CMD_PAYMENT, printData.optString("paymentMode", "P"), String.format(java.util.Locale.US, "%.2f", total));
        receiptStep(CMD_CLOSE_FISCAL_RECEIPT);
    }

    private static String[] operatorFields(JSONObject printData) {
        return new String[]{printData.optString("operator", "1"), printData.optString("pass", "0000"), printData.optString("tillNum", "1")};
    }

    public void printFiscalReceipt(JSONObject jsonPrintData) throws Exception {
        printReceipt(jsonPrintData, CMD_OPEN_FISCAL_RECEIPT, operatorFields(jsonPrintData.getJSONObject("printData")));
    }

    /** The return receipt also names the receipt it returns, printData.documentNo. */
    public void printFiscalReturnReceipt(JSONObject jsonPrintData) throws Exception {
        JSONObject printData = jsonPrintData.getJSONObject("printData");
        String[] op = operatorFields(printData);
        printReceipt(jsonPrintData, CMD_OPEN_RETURN_RECEIPT, op[0], op[1], op[2], printData.getString("documentNo"));
    }

    /** Cancels a receipt the printer was left in. */
    public BluetoothResult unhangPrinter() throws IOException {
        return sendCommand(CMD_CANCEL_RECEIPT);
    }

    public BluetoothResult printZReport() throws IOException {
        return sendCommand(CMD_DAILY_REPORT, "0");
    }

    public BluetoothResult printXReport() throws IOException {
        return sendCommand(CMD_DAILY_REPORT, "2");
    }

    public BluetoothResult printFiscalMemoryMonthlyReport(String startDate, String endDate, boolean isShortReport) throws IOException {
        return sendCommand(isShortReport ? CMD_FM_REPORT_SHORT : CMD_FM_REPORT_DETAILED, startDate, endDate);
    }

    public BluetoothResult setPrinterDateTime(String dateTime) throws IOException {
        return sendCommand(CMD_SET_DATE_TIME, dateTime);
    }

    /** The reply's data is "P", a tab and the printer's date and time. */
    public BluetoothResult getPrinterDateTime() throws IOException {
        return sendCommand(CMD_GET_DATE_TIME);
    }
}
