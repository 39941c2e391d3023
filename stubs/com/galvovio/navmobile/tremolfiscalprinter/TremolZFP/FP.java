// Stand-in for the Tremol ZFP fiscal printer library (FP, which talks to the ZfpLab server): keeps the printer's journal and clock in memory.
package com.galvovio.navmobile.tremolfiscalprinter.TremolZFP;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Unlike the library's FP, which passes each command through the ZfpLab server to the device,
 * nothing here reaches a printer: each call is only checked against the local open-receipt flag
 * and written to journal, and the clock is system time plus a static offset that every instance
 * shares.
 */
public class FP {
    /** Every command the printer was given, in order, as "Command(arg, ...)". */
    public static final List<String> journal = Collections.synchronizedList(new ArrayList<>());
    private static long clockOffset;
    private String serverAddress;
    private String serialPort;
    private boolean receiptOpen;

    private void send(String command, Object... args) throws Exception {
        if (serverAddress == null || serialPort == null) throw new Exception("The fiscal printer is not connected");
        StringBuilder line = new StringBuilder(command).append('(');
        for (int i = 0; i < args.length; i++) line.append(i > 0 ? ", " : "").append(args[i]);
        journal.add(line.append(')').toString());
    }

    public void setServerAddress(String address) {
        serverAddress = address;
    }

    public void ServerSetDeviceSerialPortSettings(String port, int baudRate) {
        // Only stores the port text; the library's call sets up the server's link to the device.
        serialPort = port + "@" + baudRate;
    }

    public void OpenReceipt(int operator, String password, OptionReceiptFormat format, OptionPrintVAT printVat, OptionFiscalReceiptPrintType printType) throws Exception {
        if (receiptOpen) throw new Exception("A receipt is already open");
        send("OpenReceipt", operator, password, format, printVat, printType);
        receiptOpen = true;
    }

    public void SellPLUwithSpecifiedVAT(String name, OptionVATClass vatClass, double price, double quantity, double discount) throws Exception {
        if (!receiptOpen) throw new Exception("No receipt is open");
        send("SellPLUwithSpecifiedVAT", name, vatClass, String.format(Locale.US, "%.2f", price), String.format(Locale.US, "%.3f", quantity), discount);
    }

    public void Payment(OptionPaymentType type, OptionChange change, double amount, OptionChangeType changeType) throws Exception {
        send("Payment", type, change, String.format(Locale.US, "%.2f", amount), changeType);
    }

    public void CloseReceipt() throws Exception {
        send("CloseReceipt");
        receiptOpen = false;
    }

    public void CancelReceipt() {
        try {
            send("CancelReceipt");
        } catch (Exception ignored) {
        }
        receiptOpen = false;
    }

    public void OpenNonFiscalReceipt(int operator, String password) throws Exception {
        send("OpenNonFiscalReceipt", operator, password);
        receiptOpen = true;
    }

    public void PrintText(String text) throws Exception {
        send("PrintText", text);
    }

    public void CloseNonFiscalReceipt() throws Exception {
        send("CloseNonFiscalReceipt");
        receiptOpen = false;
    }

    public void PrintLastReceiptDuplicate() throws Exception {
        send("PrintLastReceiptDuplicate");
    }

    public void PrintDailyReport(OptionZeroing zeroing) throws Exception {
        send("PrintDailyReport", zeroing);
    }

    public void PrintDetailedDailyReport(OptionZeroing zeroing) throws Exception {
        send("PrintDetailedDailyReport", zeroing);
    }

    public void PrintBriefFMReportByDate(Date from, Date to) throws Exception {
        send("PrintBriefFMReportByDate", from.getTime(), to.getTime());
    }

    public void PrintDetailedFMReportByDate(Date from, Date to) throws Exception {
        send("PrintDetailedFMReportByDate", from.getTime(), to.getTime());
    }

    public void SetDateTime(Date dateTime) throws Exception {
        send("SetDateTime", dateTime.getTime());
        clockOffset = dateTime.getTime() - System.currentTimeMillis();
    }

    public Date ReadDateTime() throws Exception {
        send("ReadDateTime");
        return new Date(System.currentTimeMillis() + clockOffset);
    }
}
