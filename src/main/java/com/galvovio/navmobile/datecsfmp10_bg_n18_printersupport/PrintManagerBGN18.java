/*
 * Prints receipts on a fiscal printer driven through the FMP10_BGR SDK class, from a JSON request
 * that holds a printerName and a printData object. PrintNonFiscal connects, prints one or two
 * non-fiscal receipts from printData (the second one marked as a duplicate), then reads the date,
 * document number, fiscal memory and serial number back from the device, disconnects and returns
 * them as a JSON string. Each non-fiscal receipt is opened by BeginNonFiscalReceipt, filled with
 * item rows, and finished by EndNonFiscalReceipt with the optional footer sections. Every printed
 * line goes through PrintNonFiscalRow, and PrintLongRow wraps text at 30 characters.
 * PrintExtendedReceipt instead hands a fiscal receipt to FiscalPrintManagerN18 and cancels it if
 * any step fails.
 */
package com.galvovio.navmobile.datecsfmp10_bg_n18_printersupport;

import android.util.Log;

import com.mirivo.fiscalprinter.SDK.FiscalException;
import com.mirivo.fiscalprinter.SDK.FiscalResponse;
import com.mirivo.fiscalprinter.SDK.model.BGR.FMP10_BGR;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so the open printer connection is passed as a parameter
 * from method to method and is never stored.
 */
public class PrintManagerBGN18 {

    /**
     * Runs outside the try block, so a missing printerName or printData throws a JSONException
     * straight to the caller, without logging and before any connection is made.
     */
    public static String PrintNonFiscal(JSONObject request) throws Exception {
        String printerName = request.getString("printerName");
        FMP10_BGR fiscalPrinter = null;
        boolean isCopy = false;

        JSONObject printData = request.getJSONObject("printData");
        // isCopyEnabled is optional here. When it is absent, only the original receipt is printed.
        if (printData.has("isCopyEnabled"))
            isCopy = request.getJSONObject("printData").getBoolean("isCopyEnabled");

        try {
            fiscalPrinter = BasePrintManager.Connect(printerName);

            int numberOfCopies = 1;
            if(isCopy) {
                numberOfCopies = 2;
            }

            final int receiptsCount = numberOfCopies;
            // Prints one receipt, or two when isCopyEnabled is true. Pass 0 gets the original
            // marker and pass 1 gets the duplicate marker, and both use the same request data.
            for (short i = 0; i < receiptsCount; i++) {
                if (i == 0) {
                    final boolean is_copy = false;
                    PrintNonFiscalReceipt(fiscalPrinter, request, is_copy);
                } else {
                    final boolean is_copy = true;
                    PrintNonFiscalReceipt(fiscalPrinter, request, is_copy);
                }
            }

            // Must run after all copies are printed and before Disconnect, because it queries the
            // device over the still-open connection.
            JSONObject fiscalReceiptDetails = getFiscalReceiptDetails(fiscalPrinter);
            String result = fiscalReceiptDetails.toString();

            BasePrintManager.Disconnect(fiscalPrinter);
            return result;
        } catch (Exception e) {
            String message = e.getMessage();
            // A null message is turned into an empty string, so the log concatenation and the
            // rethrown exception always carry a string.
            if (message == null)
                message = "";

            Log.e("FMP-10 Error","fmp10:prn non-fiscal receipt:" + message);
            BasePrintManager.Disconnect(fiscalPrinter);
            throw new Exception(message);
        }
    }

    /**
     * Sends three device queries and copies selected fields into a JSON object. documentDate joins
     * the Date and Time fields with one space, and the other three keys take DocNum, FM and Ser
     * directly.
     */
    private static JSONObject getFiscalReceiptDetails(FMP10_BGR fiscalPrinter) throws IOException, FiscalException, JSONException {
        FiscalResponse receiptResponse = fiscalPrinter.command62Variant0Version0();
        FiscalResponse receiptResponse2 = fiscalPrinter.command113Variant0Version0();
        FiscalResponse fiscalMemoryAndSerialNumber = fiscalPrinter.command90Variant0Version0("");
        JSONObject result = new JSONObject();
        result.put("documentDate", receiptResponse.get("Date") + " " + receiptResponse.get("Time"));
        result.put("documentNumber", receiptResponse2.get("DocNum"));
        result.put("fiscalMemory", fiscalMemoryAndSerialNumber.get("FM"));
        result.put("deviceSerialNumber", fiscalMemoryAndSerialNumber.get("Ser"));
        return result;
    }

    public static String PrintExtendedReceipt(JSONObject request) throws Exception {
        FMP10_BGR fiscalPrinter = null;
        try {
            String printerName = request.getString("printerName");
            fiscalPrinter = BasePrintManager.Connect(printerName);

            // Unlike PrintNonFiscal, this reads the flag from printData.fiscalData and it is
            // required. A missing key throws inside the try, after connecting, so the
            // receipt-cancel cleanup below runs.
            boolean isCopy = request.getJSONObject("printData").getJSONObject("fiscalData").getBoolean("isCopyEnabled");

            FiscalPrintManagerN18.PrintExtendedReceipt(fiscalPrinter, request);

            // The copy is printed only after the fiscal receipt has been fully printed.
            if (isCopy)
                FiscalPrintManagerN18.PrintCopy(fiscalPrinter);

            String result = BasePrintManager.GetReceiptDetails(fiscalPrinter);
            BasePrintManager.Disconnect(fiscalPrinter);
            return result;
        } catch (Exception e) {
            // Cleanup runs only when Connect succeeded. It cancels the last fiscal receipt before
            // disconnecting and then rethrows the original exception unchanged.
            if (fiscalPrinter != null) {
                FiscalPrintManagerN18.CancelLastFiscalReceipt(fiscalPrinter);
                BasePrintManager.Disconnect(fiscalPrinter);
            }
            throw e;
        }
    }

    /**
     * Always calls BeginNonFiscalReceipt first and EndNonFiscalReceipt last. Item rows are printed
     * between them only when printData has an items key, which must then hold an array.
     */
    private static void PrintNonFiscalReceipt(FMP10_BGR fiscalPrinter, JSONObject payload, Boolean isCopy)
            throws IOException, JSONException, FiscalException {
        boolean hasItems = payload.getJSONObject("printData").has("items");

        if (hasItems) {
            JSONArray items = payload.getJSONObject("printData").getJSONArray("items");
            BeginNonFiscalReceipt(fiscalPrinter, isCopy, payload);
            PrintNonFiscalReceiptRows(fiscalPrinter, items);
            EndNonFiscalReceipt(fiscalPrinter, payload);
        } else {
            BeginNonFiscalReceipt(fiscalPrinter, isCopy, payload);
            EndNonFiscalReceipt(fiscalPrinter, payload);
        }
    }

    /**
     * Prints each footer section only when its key is present in printData, always in this fixed
     * order, and then issues command39 as the last call for the receipt.
     */
    private static void EndNonFiscalReceipt(FMP10_BGR fiscalPrinter, JSONObject payload) throws IOException, JSONException, FiscalException {

        if (payload.getJSONObject("printData").has("totalNoVAT")) {
            String totalNoVAT = payload.getJSONObject("printData").getString("totalNoVAT");
            // An empty row is printed before the first total to separate it from the item rows.
            PrintNonFiscalRow(fiscalPrinter, "");
            PrintNonFiscalRow(fiscalPrinter, FormatItemRowWithNumbers("ОБЩО", totalNoVAT));
        }

        if (payload.getJSONObject("printData").has("VAT")) {
            String VAT = payload.getJSONObject("printData").getString("VAT");
            PrintNonFiscalRow(fiscalPrinter, FormatItemRowWithNumbers("ДДС", VAT));
        }

        if (payload.getJSONObject("printData").has("totalWithVAT")) {
            String totalWithVAT = payload.getJSONObject("printData").getString("totalWithVAT");
            PrintNonFiscalRow(fiscalPrinter, FormatItemRowWithNumbers("ПЛАЩАНЕ", totalWithVAT));
        }

        //- Payment method
        if (payload.getJSONObject("printData").has("paymentMethod")) {
            String paymentMethodName = payload.getJSONObject("printData").getString("paymentMethod");
            // The label is wrapped through PrintLongRow, and the value is then right-aligned to 15
            // characters on its own row. A longer value is not cut and may exceed the row width.
            String paymentMethodRow = FormatNonFiscalHeaderRow(paymentMethodName, 15);
            PrintLongRow(fiscalPrinter, "Вид плащане: ");
            PrintNonFiscalRow(fiscalPrinter, paymentMethodRow);
        }

        //- Payment terms
        if (payload.getJSONObject("printData").has("paymentTerms")) {
            String paymentTerms = payload.getJSONObject("printData").getString("paymentTerms");
            String paymentTermsRow = FormatNonFiscalHeaderRow(paymentTerms, 15);
            PrintLongRow(fiscalPrinter, "Срок на плащане: ");
            PrintNonFiscalRow(fiscalPrinter, paymentTermsRow);
        }

        //- Payment date
        if (payload.getJSONObject("printData").has("paymentDate")) {
            PrintNonFiscalRow(fiscalPrinter, "Дата на плащане");
            String paymentDate = payload.getJSONObject("printData").getString("paymentDate");
            // A value containing commas is rebuilt in reverse order. For "xA,B,C" the first
            // character is dropped from part 0, giving "C.B.A". A value without commas is printed
            // as given.
            String[] parseDate = paymentDate.split(",");
            String pd;
            if (parseDate.length > 1) {
                parseDate[0] = parseDate[0].substring(1);
                pd = parseDate[2] + "." + parseDate[1] + "." + parseDate[0];
                PrintLongRow(fiscalPrinter, pd);
            } else {
                PrintLongRow(fiscalPrinter, paymentDate);
            }
        }

        //- Due date
        if (payload.getJSONObject("printData").has("paymentDueDate")) {
            PrintNonFiscalRow(fiscalPrinter, "Крайна дата");
            String paymentDueDate = payload.getJSONObject("printData").getString("paymentDueDate");
            // Same reordering as the payment date: "xA,B,C" prints as "C.B.A", and a value without
            // commas prints unchanged.
            String[] parseDate = paymentDueDate.split(",");
            String pdd;
            if (parseDate.length > 1) {
                parseDate[0] = parseDate[0].substring(1);
                pdd = parseDate[2] + "." + parseDate[1] + "." + parseDate[0];
                PrintLongRow(fiscalPrinter, pdd);
            } else {
                PrintLongRow(fiscalPrinter, paymentDueDate);
            }
        }

        //- Seller name
        if (payload.getJSONObject("printData").has("sellerName")) {
            String sellerName = payload.getJSONObject("printData").getString("sellerName");
            PrintLongRow(fiscalPrinter, "Продавач: " + sellerName);
            PrintNonFiscalRow(fiscalPrinter, "");
        }

        //- Received by
        if (payload.getJSONObject("printData").has("receivedBy")) {
            String receivedBy = payload.getJSONObject("printData").getString("receivedBy");
            PrintLongRow(fiscalPrinter, "Получил: " + receivedBy);
            PrintNonFiscalRow(fiscalPrinter, "");
        }

        //- Client name
        if (payload.getJSONObject("printData").has("clientName")) {
            String clientName = payload.getJSONObject("printData").getString("clientName");
            PrintLongRow(fiscalPrinter, "КЛИЕНТ: " + clientName);
            PrintNonFiscalRow(fiscalPrinter, "");
        }

        //- Client address
        if (payload.getJSONObject("printData").has("clientAddress")) {
            String clientAddress = payload.getJSONObject("printData").getString("clientAddress");
            PrintLongRow(fiscalPrinter, "АДРЕС: " + clientAddress);
        }

        //- Client DDS registration number
        if (payload.getJSONObject("printData").has("clientVATRegistrationNo")) {
            String clientDDSNumber = payload.getJSONObject("printData").getString("clientVATRegistrationNo");
            PrintNonFiscalRow(fiscalPrinter, "ДДС №: " + clientDDSNumber);
        }

        //- Client EIK registration number
        if (payload.getJSONObject("printData").has("clientEICRegistrationNo")) {
            String clientEIKNumber = payload.getJSONObject("printData").getString("clientEICRegistrationNo");
            PrintNonFiscalRow(fiscalPrinter, "ЕИК: " + clientEIKNumber);
        }

        //- Comment
        if (payload.getJSONObject("printData").has("comment")) {
            String comment = payload.getJSONObject("printData").getString("comment");
            // Splits on line feeds and then strips carriage returns, so text with CRLF line
            // endings prints one row per line, each wrapped at 30 characters. An empty line prints
            // as an empty row.
            String[] commentStrings = comment.split("\n");
            for (int i = 0; i < commentStrings.length; i++) {

                if(commentStrings[i].contains("\r"))
                    commentStrings[i] = commentStrings[i].replace("\r", "");

                PrintLongRow(fiscalPrinter, commentStrings[i]);
            }
        }

        //- Content
        if (payload.getJSONObject("printData").has("content")) {
            String content = payload.getJSONObject("printData").getString("content");
            String[] contentStrings = content.split("\n");
            for (int i = 0; i < contentStrings.length; i++) {

                if(contentStrings[i].contains("\r"))
                    contentStrings[i] = contentStrings[i].replace("\r", "");

                PrintLongRow(fiscalPrinter, contentStrings[i]);
            }
        }

        // Issued only after all footer sections, as the closing call that pairs with command38 in
        // BeginNonFiscalReceipt.
        fiscalPrinter.command39Variant0Version0();
    }

    /**
     * For each item, prints the wrapped name, then the price, quantity and total rows, then an
     * optional lot table with one wrapped row per lot.
     */
    private static void PrintNonFiscalReceiptRows(FMP10_BGR fiscalPrinter, JSONArray items) throws JSONException, IOException, FiscalException {
        for (short i = 0; i < items.length(); i++) {
            // Name is read outside the try, so a missing Name is not caught here and propagates to
            // the caller.
            String name = items.getJSONObject(i).getString("Name");
            PrintLongRow(fiscalPrinter, name);
            String qty;
            String unitPrice;
            String total;

            // A missing Qty, UnitPrice, Total or lot field ends the whole method. By then the
            // item's name, and possibly some of its rows, have already been printed.
            try {
                qty = items.getJSONObject(i).getString("Qty");
                unitPrice = items.getJSONObject(i).getString("UnitPrice");
                total = items.getJSONObject(i).getString("Total");

                PrintNonFiscalRow(fiscalPrinter, FormatItemRowWithNumbers("цена", unitPrice));
                PrintNonFiscalRow(fiscalPrinter, FormatItemRowWithNumbers("кол.", qty));
                PrintNonFiscalRow(fiscalPrinter, FormatItemRowWithNumbers("СУМА", total));

                if (items.getJSONObject(i).has("Lots")) {
                    PrintNonFiscalRow(fiscalPrinter, " Лот | 00.00000 | 0-00");
                    JSONArray lots = items.getJSONObject(i).getJSONArray("Lots");
                    for (short j = 0; j < lots.length(); j++) {
                        String expDate = lots.getJSONObject(j).getString("ExpirationDate");
                        String[] parsedExpDate = expDate.split(",");
                        String ed;
                        // Lot expiration dates are reordered like payment dates: "xA,B,C" becomes
                        // "C.B.A". A value without commas is printed as given.
                        if (parsedExpDate.length > 1) {
                            parsedExpDate[0] = parsedExpDate[0].substring(1);
                            String n = lots.getJSONObject(j).getString("No");
                            ed = parsedExpDate[2] + "." + parsedExpDate[1] + "." + parsedExpDate[0];
                            PrintLongRow(fiscalPrinter, "  " + n + " | " + ed + " | " + lots.getJSONObject(j).getString("Qty"));
                        } else {
                            PrintLongRow(fiscalPrinter, "  " + lots.getJSONObject(j).getString("No") + " | " + lots.getJSONObject(j).getString("ExpirationDate") + " | " + lots.getJSONObject(j).getString("Qty"));
                        }
                    }
                }

            } catch (JSONException e) {
                //- Stop printing rows at the first item with missing fields
                return;
            }
        }
    }

    /**
     * Right-aligns the number so the whole row is 29 characters when it fits. For example, tag
     * "СУМА" (4 characters) gives a field width of 25, so "12.50" is preceded by 20 spaces. The
     * tag is joined into the format string itself.
     */
    private static String FormatItemRowWithNumbers(String tag, String number) {
        int maxLength = 29;
        int tagLength = tag.length();
        int numOfSpaces = maxLength - tagLength;
        return String.format(tag + "%1$" + numOfSpaces + "s", number);
    }

    private static String FormatItemRowWithNumbers(String tag, String number, int maxLength) {
        int tagLength = tag.length();
        int numOfSpaces = maxLength - tagLength;
        return String.format(tag + "%1$" + numOfSpaces + "s", number);
    }

    /**
     * Right-aligns row to the given width and never truncates it. For example, an 8-character
     * marker padded to 19 gets 11 leading spaces.
     */
    private static String FormatNonFiscalHeaderRow(String row, int padding) {
        return String.format("%1$" + padding + "s", row);
    }

    private static void BeginNonFiscalReceipt(FMP10_BGR fiscalPrinter, Boolean isCopy, JSONObject payload) throws IOException, JSONException, FiscalException {
        // Issued before any row is printed, so every row of this receipt follows this call.
        fiscalPrinter.command38Variant0Version0();

        //- Location code
        if (payload.getJSONObject("printData").has("locationCode")) {
            String locationCode = payload.getJSONObject("printData").getString("locationCode");
            PrintLongRow(fiscalPrinter, locationCode);
        }

        // The isCopy flag chooses between the original and duplicate markers, each right-aligned
        // to 19 characters.
        if (!isCopy)
            PrintNonFiscalRow(fiscalPrinter, FormatNonFiscalHeaderRow("ОРИГИНАЛ", 19));
        else
            PrintNonFiscalRow(fiscalPrinter, FormatNonFiscalHeaderRow("ДУБЛИКАТ", 19));

        //- Document No.
        if (payload.getJSONObject("printData").has("documentNo")) {
            String documentNo = payload.getJSONObject("printData").getString("documentNo");
            // The number row is right-aligned to 25 characters and followed by an empty row as a
            // separator.
            PrintNonFiscalRow(fiscalPrinter, FormatNonFiscalHeaderRow("№: " + documentNo, 25));
            PrintNonFiscalRow(fiscalPrinter, "");
        }
    }

    /**
     * Cuts the text into 30-character chunks and prints each chunk as its own row. A 65-character
     * string gives numOfLines 2 and chunks 0–30, 30–60 and 60–65. An empty string prints one empty
     * row.
     */
    private static void PrintLongRow(FMP10_BGR fiscalPrinter, String longRow) throws JSONException, IOException, FiscalException {
        int stringLength = longRow.length();
        short lineLength = 30;
        int numOfLines = stringLength / lineLength;
        String[] lines = new String[numOfLines + 1];
        for (short i = 0; i <= numOfLines; i++) {
            // The last chunk, which is shorter than 30 characters, is taken to the end of the
            // string, so substring never reads past the length.
            if ((stringLength - (i * lineLength)) < lineLength) {
                lines[i] = longRow.substring(i * lineLength);
            } else {
                lines[i] = longRow.substring(i * lineLength, (i * lineLength) + lineLength);
            }

            PrintNonFiscalRow(fiscalPrinter, lines[i]);
        }
    }

    /**
     * The only place that sends a row to the printer. Callers format and wrap the text before
     * passing it here.
     */
    private static void PrintNonFiscalRow(FMP10_BGR fiscalPrinter, String row) throws IOException, FiscalException {
        fiscalPrinter.command42Variant0Version0(row);
    }
}
