/*
 * Turns JSON print requests into command sequences for a fiscal printer driven through FP. Each
 * public entry point reads a JSONObject, creates a fresh FP, points it at the local service and
 * the named serial port through ConnectToPrinter, then issues report, cancel, duplicate, date or
 * receipt commands, so no connection state is kept between calls. The String overloads only parse
 * the text and hand the object to the matching JSONObject overload. Invoice printing runs its
 * command sequence on a new background thread and returns once that thread starts, while every
 * other operation runs on the caller's thread and rethrows failures, most of them after logging.
 */
package com.galvovio.navmobile.tremolfiscalprinter;

import android.util.Log;

import com.galvovio.navmobile.printer.TremolZFP.TremolPrintManager;
import com.galvovio.navmobile.tremolfiscalprinter.TremolZFP.FP;
import com.galvovio.navmobile.tremolfiscalprinter.TremolZFP.OptionChange;
import com.galvovio.navmobile.tremolfiscalprinter.TremolZFP.OptionChangeType;
import com.galvovio.navmobile.tremolfiscalprinter.TremolZFP.OptionFiscalReceiptPrintType;
import com.galvovio.navmobile.tremolfiscalprinter.TremolZFP.OptionPaymentType;
import com.galvovio.navmobile.tremolfiscalprinter.TremolZFP.OptionPrintVAT;
import com.galvovio.navmobile.tremolfiscalprinter.TremolZFP.OptionReceiptFormat;
import com.galvovio.navmobile.tremolfiscalprinter.TremolZFP.OptionVATClass;
import com.galvovio.navmobile.tremolfiscalprinter.TremolZFP.OptionZeroing;
import com.galvovio.navmobile.utils.DateTimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields, so calls are independent of each other and one instance can serve several
 * printers by passing a different printerName in each request.
 */
public class TremolPrintManagerImpl extends TremolPrintManager {
    /**
     * Must run on each new FP before any print command: it first sets the service address the FP
     * talks to, then selects the serial port named by localPrinter with a speed of 9600. The port
     * name is taken unchanged from the request's printerName field.
     */
    private void ConnectToPrinter(String localPrinter, FP fiscalPrinter) throws Exception{
        fiscalPrinter.setServerAddress("http://LocalHost:4444/");
        fiscalPrinter.ServerSetDeviceSerialPortSettings(localPrinter, 9600);
    }

    @Override
    public void PrintNonFiscalInvoice(String invoiceData) throws Exception {
        // A malformed string makes the JSONObject constructor throw, and that exception reaches
        // the caller without being logged here.
        JSONObject printItem = new JSONObject(invoiceData);
        PrintNonFiscal(printItem);
    }

    @Override
    public void PrintFiscalInvoice(String invoiceData) throws Exception {
        JSONObject printItem = new JSONObject(invoiceData);
        PrintInvoice(printItem);
    }

    @Override
    public void PrintZReport(String data) throws Exception {
        // A parse error is printed and rethrown; an error raised inside the JSONObject overload
        // has already been logged there before it passes through this catch.
        try {
            JSONObject printItem = new JSONObject(data);
            PrintZReport(printItem);
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void PrintZReport(JSONObject printItem) throws Exception {
        try {
            String printerName = printItem.getString("printerName");
            String reportType = printItem.getString("type");
            // All three keys are required, so a missing or mistyped one aborts the call before any
            // printer contact.
            boolean printDetailedReport = printItem.getBoolean("printDetailedReport");
            FP fiscalPrinter = new FP();
            this.ConnectToPrinter(printerName, fiscalPrinter);
            // Type Z zeroes the daily totals and type X prints them without zeroing, while
            // printDetailedReport picks the detailed or plain command. For example, type X with
            // printDetailedReport=false calls PrintDailyReport(Not_zeroing). Because equals is
            // case-sensitive, any other type, including a lowercase z, connects and then returns
            // normally without printing anything.
            if (printDetailedReport){
                if (reportType.equals("Z")){
                    fiscalPrinter.PrintDetailedDailyReport(OptionZeroing.Zeroing);
                }else if(reportType.equals("X")){
                    fiscalPrinter.PrintDetailedDailyReport(OptionZeroing.Not_zeroing);
                }
            }else{
                if (reportType.equals("Z")){
                    fiscalPrinter.PrintDailyReport(OptionZeroing.Zeroing);
                }else if(reportType.equals("X")){
                    fiscalPrinter.PrintDailyReport(OptionZeroing.Not_zeroing);
                }
            }
        }catch (Exception e){
            Log.e("ERROR", e.getMessage());
            throw e;
        }
    }

    @Override
    public void PrintReport(String data) throws Exception {
        try {
            JSONObject printItem = new JSONObject(data);
            // Every report requested through this entry point goes to PrintMonthlyReport, the
            // date-range fiscal memory report.
            PrintMonthlyReport(printItem);
        }catch (Exception e){
            Log.e("ERROR", e.getMessage());
            throw e;
        }
    }

    @Override
    public void CancelLastFiscalReceipt(String data) throws Exception {
        try {
            JSONObject printItem = new JSONObject(data);
            CancelLastFiscalReceipt(printItem);
        }catch (Exception e){
            Log.e("ERROR", e.getMessage());
            throw e;
        }
    }

    @Override
    public void CancelLastFiscalReceipt(JSONObject printItem) throws Exception {
        try {
            String printerName = printItem.getString("printerName");
            FP fiscalPrinter = new FP();
            this.ConnectToPrinter(printerName,fiscalPrinter);
            // CancelReceipt takes no receipt identifier, so it acts on whatever receipt the
            // printer currently has open.
            fiscalPrinter.CancelReceipt();
        }catch (Exception e){
            Log.e("ERROR", e.getMessage());
            throw e;
        }
    }

    @Override
    public String PrintFiscalReceipt(JSONObject printItem) throws Exception {
        throw new UnsupportedOperationException("Not Implemented");
    }

    @Override
    public String PrintExtendedReceipt(JSONObject printItem) throws Exception {
        throw new UnsupportedOperationException("Not Implemented");
    }

    @Override
    public String PrintReturnReceipt(JSONObject printItem) throws Exception {
        throw new UnsupportedOperationException("Not Implemented");
    }

    @Override
    public void PrintDuplicateFiscalReceipt(JSONObject printItem) throws Exception {
        try {
            String printerName = printItem.getString("printerName");
            FP fiscalPrinter = new FP();
            this.ConnectToPrinter(printerName,fiscalPrinter);
            // Reprints the last receipt the printer issued, whichever operation produced it.
            fiscalPrinter.PrintLastReceiptDuplicate();
        }catch (Exception e){
            Log.e("ERROR", e.getMessage());
            throw e;
        }
    }

    @Override
    public String PrintReceipt(JSONObject printItem) throws Exception {
        throw new UnsupportedOperationException("Not Implemented");
    }

    @Override
    public void PrintInvoice(JSONObject printItem) throws Exception {
        // Created before the try so the outer catch can reach it; the print thread uses the same
        // instance.
        FP fiscalPrinter = new FP();
        try {
            String printerName = printItem.getString("printerName");
            boolean printVAT,printDetailedReceipt,printCopy;
            JSONArray items;
            double amountCash = 0, amountMpesa = 0;

            // Fields come from a nested printData object when one is present, otherwise from the
            // top level. All six keys are required in whichever object is used, and getDouble also
            // accepts numeric strings.
            if (printItem.has("printData")) {
                JSONObject printData = printItem.getJSONObject("printData");
                printVAT = printData.getBoolean("printVAT");
                printDetailedReceipt = printData.getBoolean("printDetailedReceipt");
                printCopy = printData.getBoolean("printCopy");
                items = printData.getJSONArray("items");
                amountCash = printData.getDouble("amountCash");
                amountMpesa = printData.getDouble("amountMpesa");
            } else {
                printVAT = printItem.getBoolean("printVAT");
                printDetailedReceipt = printItem.getBoolean("printDetailedReceipt");
                printCopy = printItem.getBoolean("printCopy");
                items = printItem.getJSONArray("items");
                amountCash = printItem.getDouble("amountCash");
                amountMpesa = printItem.getDouble("amountMpesa");
            }

            JSONArray finalItems = items;

            // Copies captured by the print thread's lambda. amountCash and amountMpesa are
            // assigned more than once, so they could not be captured directly.
            double finalAmountCash = amountCash;
            double finalAmountMpesa = amountMpesa;

            boolean finalPrintVAT = printVAT;
            boolean finalPrintDetailedReceipt = printDetailedReceipt;
            boolean finalPrintCopy = printCopy;

            // Connection and printing both happen on this thread, so PrintInvoice returns as soon
            // as the thread starts. Failures from here on reach only the log and never the caller.
            Thread thread = new Thread(() -> {
                try {
                    this.ConnectToPrinter(printerName, fiscalPrinter);

                    // printDetailedReceipt picks the Detailed format and printVAT picks
                    // OptionPrintVAT.Yes. For example, printVAT=true with
                    // printDetailedReceipt=false opens a Brief receipt with VAT printed.
                    if (finalPrintVAT && finalPrintDetailedReceipt) {
                        fiscalPrinter.OpenReceipt(1, "0000", OptionReceiptFormat.Detailed, OptionPrintVAT.Yes, OptionFiscalReceiptPrintType.Step_by_step_printing);
                    } else if (finalPrintDetailedReceipt) {
                        fiscalPrinter.OpenReceipt(1, "0000", OptionReceiptFormat.Detailed, OptionPrintVAT.No, OptionFiscalReceiptPrintType.Step_by_step_printing);
                    } else if (finalPrintVAT) {
                        fiscalPrinter.OpenReceipt(1, "0000", OptionReceiptFormat.Brief, OptionPrintVAT.Yes, OptionFiscalReceiptPrintType.Step_by_step_printing);
                    } else {
                        fiscalPrinter.OpenReceipt(1, "0000", OptionReceiptFormat.Brief, OptionPrintVAT.No, OptionFiscalReceiptPrintType.Step_by_step_printing);
                    }

                    // Each item needs name, quantity and price; vatClass defaults to A and
                    // discount to 0. For example, {name: Tea, quantity: 2, price: 50} sells
                    // quantity 2 at price 50 in VAT class A with discount 0.
                    for (int i = 0; i < finalItems.length(); i++) {
                        String name = finalItems.getJSONObject(i).getString("name");
                        double quantity = finalItems.getJSONObject(i).getDouble("quantity");
                        double price = finalItems.getJSONObject(i).getDouble("price");
                        String vatClass;
                        if (finalItems.getJSONObject(i).has("vatClass")){
                            vatClass = finalItems.getJSONObject(i).getString("vatClass");
                        }else{
                            vatClass = "A";
                        }
                        double discount = 0;
                        if (finalItems.getJSONObject(i).has("discount")){
                            discount = finalItems.getJSONObject(i).getDouble("discount");
                        }

                        // Matching is exact and case-sensitive, so a lowercase class such as a
                        // takes the default branch. Its return also skips the payment, the close
                        // and the copy.
                        switch (vatClass) {
                            case "A":
                                fiscalPrinter.SellPLUwithSpecifiedVAT(name, OptionVATClass.VAT_Class_A, price, quantity, discount);
                                break;
                            case "B":
                                fiscalPrinter.SellPLUwithSpecifiedVAT(name, OptionVATClass.VAT_Class_B, price, quantity, discount);
                                break;
                            case "C":
                                fiscalPrinter.SellPLUwithSpecifiedVAT(name, OptionVATClass.VAT_Class_C, price, quantity, discount);
                                break;
                            case "D":
                                fiscalPrinter.SellPLUwithSpecifiedVAT(name, OptionVATClass.VAT_Class_D, price, quantity, discount);
                                break;
                            case "E":
                                fiscalPrinter.SellPLUwithSpecifiedVAT(name, OptionVATClass.VAT_Class_E, price, quantity, discount);
                                break;
                            default:
                                // unknown VAT class: abort the whole receipt
                                fiscalPrinter.CancelReceipt();
                                return;
                        }
                    }

                    // Both amounts are summed into a single payment of type Payment_0, with change
                    // in the same type; for example, 300 cash plus 200 of the other amount is sent
                    // as one payment of 500.
                    fiscalPrinter.Payment(OptionPaymentType.Payment_0, OptionChange.With_Change, finalAmountCash + finalAmountMpesa, OptionChangeType.Same_As_The_payment);
                    fiscalPrinter.CloseReceipt();
                    // The duplicate is requested only after CloseReceipt has returned without
                    // throwing.
                    if (finalPrintCopy) {
                        fiscalPrinter.PrintLastReceiptDuplicate();
                    }

                } catch (Exception e) {
                    // errors on the print thread are logged and any open receipt is cancelled
                    Log.e("ERROR", "Invoice printing failed", e);
                    try {
                        fiscalPrinter.CancelReceipt();
                    } catch (Exception cancelError) {
                        Log.e("ERROR", "Receipt cancel failed", cancelError);
                    }
                }
            });
            // Handles only Throwables that escape the lambda's catch of Exception, such as Errors,
            // and prints their stack trace in place of the default handling.
            thread.setUncaughtExceptionHandler((t, e) -> {
                try {
                    throw e;
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            });
            thread.start();
        }catch (Exception e){
            // Reached only for failures before the thread starts, mainly missing or mistyped JSON
            // keys, so the printer has not been connected at this point. A failing cancel is
            // logged separately, so the exception that is rethrown is still the original one.
            Log.e("ERROR", e.getMessage());
            try {
                fiscalPrinter.CancelReceipt();
            } catch (Exception cancelError) {
                Log.e("ERROR", "Receipt cancel failed", cancelError);
            }
            throw e;
        }
    }

    @Override
    public void PrintNonFiscal(JSONObject printItem) throws Exception {
        // This method has no catch, so failures propagate to the caller without being logged here.
        String printerName = printItem.getString("printerName");
        boolean printCopy = printItem.getBoolean("printCopy");
        JSONArray items = printItem.getJSONArray("items");
        FP fiscalPrinter = new FP();
        this.ConnectToPrinter(printerName,fiscalPrinter);
        fiscalPrinter.OpenNonFiscalReceipt(1, "0000");
        // Each item must carry a text key, sent as one PrintText call per item in array order.
        for (int i = 0; i < items.length(); i++){
            String text = items.getJSONObject(i).getString("text");
            fiscalPrinter.PrintText(text);
        }
        fiscalPrinter.CloseNonFiscalReceipt();
        if (printCopy){
            fiscalPrinter.PrintLastReceiptDuplicate();
        }
    }

    @Override
    public void PrintMonthlyReport(JSONObject printItem) throws Exception {
        try {
            String printerName = printItem.getString("printerName");
            boolean printDetailedReport = printItem.getBoolean("printDetailedReport");
            // All five keys are required, even when rangeType means the dates are never parsed.
            String rangeType = printItem.getString("rangeType");
            String from = printItem.getString("from");
            String to = printItem.getString("to");
            FP fiscalPrinter = new FP();
            this.ConnectToPrinter(printerName,fiscalPrinter);
            // Only rangeType date prints anything; any other value connects and then returns
            // without printing.
            if (printDetailedReport){
                if (rangeType.equals("date")){
                    // The pattern expects a four-digit year, two-digit month and day, then 24-hour
                    // time with seconds. A string that does not match throws ParseException, which
                    // is logged and rethrown; because the format is lenient by default,
                    // out-of-range fields roll over into the next unit rather than failing.
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    Date dateFrom = format.parse(from);
                    Date dateTo = format.parse(to);
                    fiscalPrinter.PrintDetailedFMReportByDate(dateFrom, dateTo);
                }
            }else{
                if (rangeType.equals("date")){
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    Date dateFrom = format.parse(from);
                    Date dateTo = format.parse(to);
                    fiscalPrinter.PrintBriefFMReportByDate(dateFrom, dateTo);
                }
            }
        }catch (Exception e){
            Log.e("ERROR", e.getMessage());
            throw e;
        }
    }

    @Override
    public void SetPrinterDateAndTime(JSONObject printItem) throws Exception {
        try {
            String printerName = printItem.getString("printerName");
            // Date and time are read only from the nested printData object and joined with one
            // space, so date must be yyyy-MM-dd and time HH:mm:ss for the combined parse to
            // succeed.
            String date = printItem.getJSONObject("printData").getString("date");
            String time = printItem.getJSONObject("printData").getString("time");
            FP fiscalPrinter = new FP();
            this.ConnectToPrinter(printerName,fiscalPrinter);
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date dateTime = format.parse(date + " " + time);
            // The connection is opened before the parse, so a badly formatted date or time fails
            // only after the FP has been set up, and SetDateTime is not called.
            fiscalPrinter.SetDateTime(dateTime);
        }catch (Exception e){
            Log.e("ERROR", e.getMessage());
            throw e;
        }
    }

    @Override
    public String GetPrinterDateAndTime(JSONObject printItem) throws Exception {
        try {
            String printerName = printItem.getString("printerName");
            FP fiscalPrinter = new FP();
            this.ConnectToPrinter(printerName,fiscalPrinter);
            // The printer's clock value is converted by DateTimeUtils.getDateTimeAsString, so that
            // helper decides the format of the returned string.
            return DateTimeUtils.getDateTimeAsString(fiscalPrinter.ReadDateTime());
        }catch (Exception e){
            Log.e("ERROR", e.getMessage());
            throw e;
        }
    }

    @Override
    public void SetFiscalPrinterCustomPaymentMode(JSONObject printData) throws Exception {
        throw new Exception("Not Implemented");
    }

    @Override
    public String GetFiscalPrinterInvoiceNoDetailed(JSONObject printData) throws Exception {
        throw new Exception("Not Implemented");
    }

    @Override
    public String SetFiscalPrinterDocSerie(JSONObject printData) throws Exception {
        throw new Exception("Not Implemented");
    }
}
