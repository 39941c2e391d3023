/*
 * Drives one fiscal printer model over a connection obtained from BasePrintManager, turning JSON
 * job descriptions into sequences of numbered printer commands. Each public entry point reads
 * "printerName", and usually the "printData" object, from its JSON argument, connects, does the
 * job itself or hands it to FiscalPrintManagerN18, and disconnects in a finally block. A fiscal
 * receipt follows a fixed order: it opens with operator, password, till number and UNP, prints one
 * row per item, then closes with a total and reads date, document number and device identifiers
 * into a JSON string. A non-fiscal document opens a non-fiscal receipt, prints header, item and
 * footer rows of at most 30 characters, and closes it. Connection state is shared through the
 * static BasePrintManager.isConnected flag, which several methods check before they connect.
 */
package com.galvovio.navmobile.datecsfmp10_bg_n18_printersupport;

import android.util.Log;

import com.mirivo.fiscalprinter.SDK.FiscalException;
import com.mirivo.fiscalprinter.SDK.FiscalResponse;
import com.mirivo.fiscalprinter.SDK.model.BGR.FMP10_BGR;
import com.galvovio.navmobile.managers.LogManager;
import com.galvovio.navmobile.fiscalprinters.IFiscalPrintManager;
import com.galvovio.navmobile.printer.MirivoBulgariaPrinter.PrintManagerBGN18Base;

import java.io.IOException;
import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no fields of its own, so every method passes the FMP10_BGR handle it obtained down to the
 * private helpers explicitly.
 */
public class PrintManagerFMP10_BG_N18 extends PrintManagerBGN18Base implements IFiscalPrintManager {

    /**
     * Opens a fiscal receipt with one command that carries operator, password, till number and
     * UNP; the response is only logged. An IOException is logged, the connection is dropped and
     * the error is rethrown as a plain Exception carrying its message, or "" when the message is
     * null. Exceptions of any other type are not caught here, so they reach the caller without
     * this disconnect.
     */
    private void BeginFiscalPrint(FMP10_BGR fiscalPrinter, String operator, String passWord, String tillNum, String UNP) throws Exception {
        try {
            Log.d("MIRIVO FMP-10 LOGIN", fiscalPrinter.command48Variant0Version0(operator, passWord, tillNum, UNP).toString());
        } catch (IOException e) {
            String textData = e.getMessage();
            if (textData == null) {
                textData = "";
            }
            LogManager.error("MIRIVO FMP-10 LOGIN:login:" + textData);
            BasePrintManager.Disconnect(fiscalPrinter);
            throw new Exception(textData);
        }
    }

    /**
     * Sends one sale row. Any exception is logged and the connection dropped, but nothing is
     * rethrown, so the caller gets no sign that the row failed.
     */
    private void PrintFiscalRow(FMP10_BGR fiscalPrinter, String itemName, String quantity, String price) {
        try {
            LogManager.debug("fmp10:print row " + itemName + "," + quantity);
            // Quantity and price are passed through as the strings read from the JSON. The third
            // argument is a fixed one-letter code that is the same for every row, and the empty
            // strings and "0" are also fixed.
            fiscalPrinter.command49Variant1Version0(itemName, "", "Б", price, quantity, "", "0");
        } catch (Exception e) {
            String textData = e.getMessage();
            textData = textData == null ? "" : textData;
            LogManager.error("fmp10 print row:" + textData);
            BasePrintManager.Disconnect(fiscalPrinter);
        }
    }

    /**
     * Closes the receipt with the label, payment code "P" and the given total, sends a second
     * closing command, then makes three queries and packs four of their fields into a JSON string.
     * Any failure along the way is logged, the connection is dropped and "" is returned. The
     * caller therefore has to treat an empty string as failure, because no exception escapes.
     */
    private String EndFiscalPrint(FMP10_BGR fiscalPrinter, String totalSum) {
        String receiptDetails;
        try {
            Log.d("MIRIVO FMP-10 END PRINT", fiscalPrinter.command53Variant0Version0("СУМА", "", "P", totalSum).toString());
            Log.d("MIRIVO FMP-10 END PRINT", fiscalPrinter.command56Variant0Version0().toString());

            // The local names do not match what is read from them: the second response supplies
            // "DocNum", and the third supplies both "FM" and "Ser".
            FiscalResponse timeResponse = fiscalPrinter.command86Variant1Version0();
            FiscalResponse printerSerial = fiscalPrinter.command113Variant0Version0();
            FiscalResponse vatNumber = fiscalPrinter.command90Variant0Version0("");

            // These four keys and their sources match GetFiscalPrinterDeviceData exactly, so a
            // change to one should be made in the other too.
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("documentDate", timeResponse.get("DT"));
            responseJSON.put("documentNumber", printerSerial.get("DocNum"));
            responseJSON.put("fiscalMemory", vatNumber.get("FM"));
            responseJSON.put("deviceSerialNumber", vatNumber.get("Ser"));
            receiptDetails = responseJSON.toString();
        } catch (Exception e) {
            String textData = e.getMessage();
            textData = textData == null ? "" : textData;
            LogManager.error("fmp10: eof print:" + textData);
            BasePrintManager.Disconnect(fiscalPrinter);
            receiptDetails = "";
        }
        return receiptDetails;
    }

    /**
     * Always opens a fresh connection, whatever isConnected says. "printerName" and
     * "isCopyEnabled" are read before the try, so a missing key throws a raw JSONException that is
     * neither logged nor wrapped.
     */
    @Override
    public void PrintNonFiscal(final JSONObject printerWorkData) throws Exception {
        boolean copyEnabled = false;
        FMP10_BGR fiscalPrinter = null;
        String printerName = printerWorkData.getString("printerName");
        copyEnabled = printerWorkData.getJSONObject("printData").getBoolean("isCopyEnabled");
        try {
            fiscalPrinter = BasePrintManager.Connect(printerName);
            short i;
            // Prints one or two documents. Pass 0 prints the original; when copies are disabled
            // the loop breaks there. Otherwise pass 1 prints the same data marked as a duplicate.
            for (i = 0; i < 2; i++) {
                if (i == 0) {
                    PrintNonFiscalReceipt(fiscalPrinter, printerWorkData, false);
                    if (!copyEnabled) {
                        break;
                    }
                } else {
                    PrintNonFiscalReceipt(fiscalPrinter, printerWorkData, true);
                }
            }
        } catch (Exception e) {
            String textData = e.getMessage();
            textData = textData == null ? "" : textData;
            LogManager.error("fmp10:prn non-fiscal receipt:" + textData);
            // Only the message survives the rethrow; the original exception type and stack are not
            // carried over.
            throw new Exception(textData);
        } finally {
            if (fiscalPrinter != null) {
                BasePrintManager.Disconnect(fiscalPrinter);
            }
        }
    }

    /**
     * Prints a fiscal receipt from "printData.items" and returns the JSON details from
     * EndFiscalPrint. "" is returned when that close failed or when the copy failed. Operator "1",
     * password "0000" and till "1" are defaults that the optional keys "operator", "pass" and
     * "tillNum" override.
     */
    @Override
    public String PrintFiscalReceipt(final JSONObject printerWorkData) throws Exception {
        FMP10_BGR fiscalPrinter = null;
        Boolean copyEnabled = false;
        String operator = "1";
        String password = "0000";
        String tillNumber = "1";
        String documentUnp;

        try {
            String printerName = printerWorkData.getString("printerName");
            // "UNP", "items" and "isCopyEnabled" are required; getString, getJSONArray and
            // getBoolean throw JSONException when a key is absent, so the call fails before any
            // connection is made.
            documentUnp = printerWorkData.getJSONObject("printData").getString("UNP");
            JSONArray printerDocumentItems = printerWorkData.getJSONObject("printData").getJSONArray("items");
            copyEnabled = printerWorkData.getJSONObject("printData").getBoolean("isCopyEnabled");

            // A connection is made only when the shared flag says none exists. Otherwise
            // fiscalPrinter stays null, and that null is what the later calls receive.
            if (BasePrintManager.isConnected == false) {
                fiscalPrinter = BasePrintManager.Connect(printerName);
            }
            boolean hasOperator = printerWorkData.getJSONObject("printData").has("operator");
            if (hasOperator) {
                operator = printerWorkData.getJSONObject("printData").getString("operator");
            }
            boolean hasPass = printerWorkData.getJSONObject("printData").has("pass");
            if (hasPass) {
                password = printerWorkData.getJSONObject("printData").getString("pass");
            }
            // The hasOperator variable is reused here for the "tillNum" check.
            hasOperator = printerWorkData.getJSONObject("printData").has("tillNum");
            if (hasOperator) {
                tillNumber = printerWorkData.getJSONObject("printData").getString("tillNum");
            }
            String receiptDetails = "";
            if (printerDocumentItems != null && BasePrintManager.isConnected) {
                // Before opening the receipt, command 107 is sent with fixed arguments. A failure
                // there is only logged as a warning, and the receipt goes ahead.
                if (fiscalPrinter != null) {
                    try {
                        fiscalPrinter.command107Variant3Version0("\u0410", "", "");
                    } catch (Exception e) {
                        LogManager.warn("fmp10:clearProgItems:" + e.getMessage());
                    }
                }
                BeginFiscalPrint(fiscalPrinter, operator, password, tillNumber, documentUnp);
                BigDecimal totalSum = BigDecimal.ZERO;
                // Each item adds Qty × UnitPrice to the total in exact BigDecimal arithmetic. For
                // example, "2" × "1.50" gives 3.00, and a second item "1" × "3" brings the total
                // to 6.00. A missing key throws JSONException, which ends the loop: rows already
                // sent stay printed, and the total covers only them. A non-numeric Qty or
                // UnitPrice throws NumberFormatException, which is not caught here and leaves the
                // method.
                for (int i = 0; i < printerDocumentItems.length(); i++) {
                    try {
                        String itemQuantity = printerDocumentItems.getJSONObject(i).getString("Qty");
                        String itemName = printerDocumentItems.getJSONObject(i).getString("Name");
                        String itemPrice = printerDocumentItems.getJSONObject(i).getString("UnitPrice");
                        totalSum = totalSum.add(new BigDecimal(itemQuantity).multiply(new BigDecimal(itemPrice)));

                        PrintFiscalRow(fiscalPrinter, itemName, itemQuantity, itemPrice);
                    } catch (JSONException e) {
                        break;
                    }
                }
                // Closes with the accumulated total with at least one decimal and no exponent, e.g.
                // "6.0" or "10000000.0".
                BigDecimal paid = totalSum.stripTrailingZeros();
                // Trace of the exponent case: 10000000.00 strips to 1E+7 with scale -7, and
                // setScale(1) turns that into 10000000.0. A total of 2.50 strips to 2.5 with scale
                // 1 and is kept as it is.
                receiptDetails = EndFiscalPrint(fiscalPrinter, (paid.scale() < 1 ? paid.setScale(1) : paid).toPlainString());
            }

            // A copy is printed only after the receipt has been closed. If it fails, the method
            // returns "" and discards the receipt details, even though the receipt itself has
            // already printed.
            if (copyEnabled && BasePrintManager.isConnected) {
                try {
                    LogManager.debug("fmp10:prn copy");
                    PrintFiscalCopy(fiscalPrinter);
                } catch (Exception e) {
                    LogManager.error("fmp10:prn copy:" + e.getMessage());
                    return "";
                }
            }
            // On success, Disconnect runs here and then again in the finally block whenever the
            // handle is non-null.
            BasePrintManager.Disconnect(fiscalPrinter);
            return receiptDetails;
        } catch (Exception e) {
            // Rethrows unchanged; the catch exists only alongside the finally that releases the
            // connection.
            throw e;
        } finally {
            if (fiscalPrinter != null) {
                BasePrintManager.Disconnect(fiscalPrinter);
            }
        }
    }

    /**
     * Always connects fresh and hands the whole Z report to FiscalPrintManagerN18. Any failure
     * propagates unchanged after the disconnect.
     */
    @Override
    public void PrintZReport(final JSONObject deviceSettings) throws Exception {
        FMP10_BGR fiscalPrinter = null;

        try {
            String printerName = deviceSettings.getString("printerName");
            fiscalPrinter = BasePrintManager.Connect(printerName);
            FiscalPrintManagerN18.PrintZReport(fiscalPrinter,deviceSettings);
        } catch (Exception e) {
            throw e;
        } finally {
            if (fiscalPrinter != null) {
                BasePrintManager.Disconnect(fiscalPrinter);
            }
        }
    }

    /**
     * Same shape as PrintZReport, but for the monthly report: a fresh connection, delegation, and
     * a disconnect in finally.
     */
    @Override
    public void PrintMonthlyReport(final JSONObject deviceSettings) throws Exception {
        FMP10_BGR fiscalPrinter = null;
        try {
            String printerName = deviceSettings.getString("printerName");
            fiscalPrinter = BasePrintManager.Connect(printerName);
            FiscalPrintManagerN18.PrintMonthlyZReport(fiscalPrinter,deviceSettings);
        } catch (Exception e) {
            throw e;
        } finally {
            if (fiscalPrinter != null) {
                BasePrintManager.Disconnect(fiscalPrinter);
            }
        }
    }

    /**
     * The parameter is a JSON object, and only its "printerName" key is read. Failures are logged
     * and rethrown as a plain Exception that keeps only the message.
     */
    @Override
    public void CancelLastFiscalReceipt(final JSONObject storedPrinterName) throws Exception {
        FMP10_BGR fiscalPrinter = null;

        try {
            LogManager.debug("fmp10:cancel last receipt");
            String printerName = storedPrinterName.getString("printerName");
            fiscalPrinter = BasePrintManager.Connect(printerName);
            FiscalPrintManagerN18.CancelLastFiscalReceipt(fiscalPrinter);
        } catch (Exception e) {
            String textData = e.getMessage();
                textData = textData == null ? "" : textData;
            LogManager.error("fmp10:cancel last receipt:" + textData);
            throw new Exception(textData);
        } finally {
            if (fiscalPrinter != null) {
                BasePrintManager.Disconnect(fiscalPrinter);
            }
        }
    }

    /**
     * Connects fresh and passes the whole settings object to FiscalPrintManagerN18, which reads
     * whatever date and time fields it needs. Errors are re-wrapped the same way as in
     * CancelLastFiscalReceipt.
     */
    @Override
    public void SetPrinterDateAndTime(final JSONObject deviceSettings) throws Exception {
        FMP10_BGR fiscalPrinter = null;

        try {
            LogManager.debug("fmp10:change date and time");
            String printerName = deviceSettings.getString("printerName");
            fiscalPrinter = BasePrintManager.Connect(printerName);
            FiscalPrintManagerN18.SetPrinterDateAndTime(fiscalPrinter, deviceSettings);
        } catch (Exception e) {
            String textData = e.getMessage();
            textData = textData == null ? "" : textData;
            LogManager.error("fmp10:change date and time:" + textData);
            throw new Exception(textData);
        } finally {
            if (fiscalPrinter != null) {
                BasePrintManager.Disconnect(fiscalPrinter);
            }
        }
    }

    /**
     * Prints the full document as a non-fiscal original first, then a fiscal receipt with a single
     * row for the whole "totalWithVAT" amount at quantity "1.00". The connection and operator
     * defaults follow the same rules as PrintFiscalReceipt.
     */
    @Override
    public void PrintInvoice(final JSONObject printerWorkData) throws Exception {
        FMP10_BGR fiscalPrinter = null;
        Boolean copyEnabled = false;
        String operator = "1";
        String password = "0000";
        String tillNumber = "1";
        try {
            String printerName = printerWorkData.getString("printerName");
            String documentUnp = printerWorkData.getJSONObject("printData").getString("UNP");
            copyEnabled = printerWorkData.getJSONObject("printData").getBoolean("isCopyEnabled");
            boolean hasOperator = printerWorkData.getJSONObject("printData").has("operator");
            if (hasOperator) {
                operator = printerWorkData.getJSONObject("printData").getString("operator");
            }
            boolean hasPass = printerWorkData.getJSONObject("printData").has("pass");
            if (hasPass) {
                password = printerWorkData.getJSONObject("printData").getString("pass");
            }
            hasOperator = printerWorkData.getJSONObject("printData").has("tillNum");
            if (hasOperator) {
                tillNumber = printerWorkData.getJSONObject("printData").getString("tillNum");
            }
            if (!BasePrintManager.isConnected) {
                fiscalPrinter = BasePrintManager.Connect(printerName);
            }
            if (printerWorkData != null && BasePrintManager.isConnected) {
                PrintNonFiscalReceipt(fiscalPrinter, printerWorkData, false);
                BeginFiscalPrint(fiscalPrinter, operator, password, tillNumber, documentUnp);
                // "totalWithVAT" is required here, although it is optional in EndNonFiscalReceipt.
                // If it is missing, the exception comes after the non-fiscal document has printed
                // and the fiscal receipt has been opened.
                String totalSum = printerWorkData.getJSONObject("printData").getString("totalWithVAT");
                // The amount goes in twice, once as this row's price and once as the closing total
                // in EndFiscalPrint, so the row and the total always agree.
                fiscalPrinter.command49Variant0Version1("СУМА", "", "B", totalSum, "1.00", "\u0435\u0430", "0");
                // Command 43 is sent with fixed arguments between the row and the close.
                fiscalPrinter.command43Variant0Version0("T", "1");
                // The details string is discarded, because this method returns nothing.
                EndFiscalPrint(fiscalPrinter, totalSum);
            }
            //for copy
            if (copyEnabled && BasePrintManager.isConnected) {
                try {
                    LogManager.debug("fmp10:prn copy");
                    PrintNonFiscalReceipt(fiscalPrinter, printerWorkData, true);
                    PrintFiscalCopy(fiscalPrinter);
                } catch (Exception e) {
                    LogManager.error("fmp10:prn copy:" + e.getMessage());
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (fiscalPrinter != null) {
                BasePrintManager.Disconnect(fiscalPrinter);
            }
        }
    }

    /**
     * Delegates the printing to FiscalPrintManagerN18 and then reads the details through
     * BasePrintManager.GetReceiptDetails. Unlike PrintFiscalReceipt, a failing copy here
     * propagates to the caller instead of producing "".
     */
    @Override
    public String PrintReceipt(final JSONObject printerWorkData) throws Exception {
        FMP10_BGR fiscalPrinter = null;
        Boolean copyEnabled = false;
        String documentDetails = "";
        String printerName = printerWorkData.getString("printerName");
        copyEnabled = printerWorkData.getJSONObject("printData").getBoolean("isCopyEnabled");
        try {
            if (!BasePrintManager.isConnected) {
                fiscalPrinter = BasePrintManager.Connect(printerName);
            }
            FiscalPrintManagerN18.PrintReceipt(fiscalPrinter, printerWorkData);
            documentDetails = BasePrintManager.GetReceiptDetails(fiscalPrinter);

            if (copyEnabled && BasePrintManager.isConnected) {
                LogManager.debug("fmp10:prn copy");
                PrintFiscalCopy(fiscalPrinter);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (fiscalPrinter != null) {
                BasePrintManager.Disconnect(fiscalPrinter);
            }
        }
        return documentDetails;
    }
    //<editor-fold desc="Support functions">

    private void PrintFiscalCopy(FMP10_BGR fiscalPrinter) throws IOException, FiscalException {
        // Every copy path in this class goes through this one command with the fixed argument "1";
        // its exceptions go to the caller.
        fiscalPrinter.command109Variant0Version0("1");
    }

    /**
     * Connects fresh and returns whatever string FiscalPrintManagerN18 produces. Errors are logged
     * and rethrown with only their message.
     */
    @Override
    public String GetPrinterDateAndTime(final JSONObject deviceSettings) throws Exception {
        String dateTimeResponse;
        FMP10_BGR fiscalPrinter = null;

        try {
            LogManager.info("fmp10:get printer date and time");
            String printerName = deviceSettings.getString("printerName");
            fiscalPrinter = BasePrintManager.Connect(printerName);
            dateTimeResponse = FiscalPrintManagerN18.GetPrinterDateAndTime(fiscalPrinter);

        } catch (Exception e) {
            String textData = e.getMessage();
            textData = textData == null ? "" : textData;
            LogManager.error("fmp10:get printer date and time:" + textData);
            throw new Exception(textData);
        } finally {
            if (fiscalPrinter != null) {
                BasePrintManager.Disconnect(fiscalPrinter);
            }
        }
        return dateTimeResponse;
    }

    @Override
    public String PrintExtendedReceipt(final JSONObject printerWorkData) throws Exception {
       // Delegates the whole job, connection handling included, to PrintManagerBGN18; nothing else
       // here takes part.
       return PrintManagerBGN18.PrintExtendedReceipt(printerWorkData);
    }

    /**
     * Prints a return receipt through FiscalPrintManagerN18.PrintStorno and returns its details.
     */
    @Override
    public String PrintReturnReceipt(final JSONObject printerWorkData) throws Exception {
        Boolean copyEnabled = false;
        String documentDetails = "";

        FMP10_BGR fiscalPrinter = null;
        String printerName = printerWorkData.getString("printerName");
        try {
            if (!BasePrintManager.isConnected) {
                fiscalPrinter = BasePrintManager.Connect(printerName);
            }
            FiscalPrintManagerN18.PrintStorno(fiscalPrinter, printerWorkData);
            documentDetails = BasePrintManager.GetReceiptDetails(fiscalPrinter);

            // The copy flag is read from "printData.fiscalData", not from "printData" as in the
            // other methods, and only after the return receipt has printed. A missing key
            // therefore throws after printing and discards the details.
            copyEnabled = printerWorkData.getJSONObject("printData").getJSONObject("fiscalData").getBoolean("isCopyEnabled");
            if (copyEnabled) {
                PrintFiscalCopy(fiscalPrinter);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (fiscalPrinter != null) {
                BasePrintManager.Disconnect(fiscalPrinter);
            }
        }
        return documentDetails;
    }

    /**
     * The connect happens outside the try, so a connect failure is thrown directly and the finally
     * block is not reached.
     */
    @Override
    public void SetFiscalPrinterCustomPaymentMode(final JSONObject printerWorkData) throws Exception {
        FMP10_BGR fiscalPrinter = null;
        String printerName = printerWorkData.getString("printerName");
        if (!BasePrintManager.isConnected) {
            fiscalPrinter = BasePrintManager.Connect(printerName);
        }
        try {
            FiscalPrintManagerN18.SetCustomPaymentMode(fiscalPrinter, printerWorkData);

        } catch (Exception e) {
            throw e;
        } finally {
            if (fiscalPrinter != null) {
                BasePrintManager.Disconnect(fiscalPrinter);
            }
        }
    }

    /**
     * Unlike most methods here, the finally calls Disconnect with no null check, so it is passed
     * null when no connection was made in this call.
     */
    @Override
    public String GetFiscalPrinterInvoiceNoDetailed(final JSONObject printerWorkData) throws Exception {
        FMP10_BGR fiscalPrinter = null;
        String printerName = printerWorkData.getString("printerName");
        if (!BasePrintManager.isConnected) {
            fiscalPrinter = BasePrintManager.Connect(printerName);
        }
        try {
            return FiscalPrintManagerN18.GetPrinterDocSerieDetailed(fiscalPrinter);

        } catch (Exception e) {
            throw e;
        } finally {
            BasePrintManager.Disconnect(fiscalPrinter);
        }
    }

    /**
     * Returns the delegate's result, with the same connect and disconnect pattern as
     * GetFiscalPrinterInvoiceNoDetailed.
     */
    @Override
    public String SetFiscalPrinterDocSerie(final JSONObject printerWorkData) throws Exception {
        FMP10_BGR fiscalPrinter = null;
        String printerName = printerWorkData.getString("printerName");
        if (!BasePrintManager.isConnected) {
            fiscalPrinter = BasePrintManager.Connect(printerName);
        }
        try {
            return FiscalPrintManagerN18.SetPrinterDocSerie(fiscalPrinter, printerWorkData);

        } catch (Exception e) {
            throw e;
        } finally {
            BasePrintManager.Disconnect(fiscalPrinter);
        }
    }

    /**
     * Same connect and disconnect pattern as the two methods above; the delegate prints the
     * duplicate.
     */
    @Override
    public void PrintDuplicateFiscalReceipt(final JSONObject printerWorkData) throws Exception {
        FMP10_BGR fiscalPrinter = null;
        String printerName = printerWorkData.getString("printerName");
        if (!BasePrintManager.isConnected) {
            fiscalPrinter = BasePrintManager.Connect(printerName);
        }
        try {
            FiscalPrintManagerN18.PrintDuplicateFiscalReceipt(fiscalPrinter);
        } catch (Exception e) {
            throw e;
        } finally {
            BasePrintManager.Disconnect(fiscalPrinter);
        }
    }

    /**
     * There is no catch block, so errors from the connect or from the delegate propagate unchanged
     * after the disconnect.
     */
    @Override
    public String CheckForPrinterErrors(final JSONObject printerWorkData) throws Exception {
        FMP10_BGR fiscalPrinter = null;
        try {
            String printerName = printerWorkData.getString("printerName");
            fiscalPrinter = BasePrintManager.Connect(printerName);
            return FiscalPrintManagerN18.GetPrinterErrors(fiscalPrinter);
        } finally {
            if (fiscalPrinter != null) {
                BasePrintManager.Disconnect(fiscalPrinter);
            }
        }
    }

    /**
     * The queries EndFiscalPrint makes after a receipt, under the same keys.
     */
    @Override
    public String GetFiscalPrinterDeviceData(final JSONObject printerWorkData) throws Exception {
        FMP10_BGR fiscalPrinter = null;
        // Unlike EndFiscalPrint, these queries are not wrapped in a catch, so a failure reaches
        // the caller instead of becoming "".
        try {
            String printerName = printerWorkData.getString("printerName");
            fiscalPrinter = BasePrintManager.Connect(printerName);
            FiscalResponse dateResponse = fiscalPrinter.command86Variant1Version0();
            FiscalResponse documentResponse = fiscalPrinter.command113Variant0Version0();
            FiscalResponse deviceResponse = fiscalPrinter.command90Variant0Version0("");

            JSONObject responseJSON = new JSONObject();
            responseJSON.put("documentDate", dateResponse.get("DT"));
            responseJSON.put("documentNumber", documentResponse.get("DocNum"));
            responseJSON.put("fiscalMemory", deviceResponse.get("FM"));
            responseJSON.put("deviceSerialNumber", deviceResponse.get("Ser"));
            return responseJSON.toString();
        } finally {
            if (fiscalPrinter != null) {
                BasePrintManager.Disconnect(fiscalPrinter);
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="NonFiscal print functions">
    private void PrintNonFiscalReceipt(FMP10_BGR fiscalPrinter, final JSONObject printerWorkData, Boolean isCopy) throws IOException, JSONException, FiscalException {
        // With "items" present, the item rows are printed between the header and the footer;
        // without it, only the header and footer are printed. Both paths end with the closing
        // command sent by EndNonFiscalReceipt.
        if (printerWorkData.getJSONObject("printData").has("items")) {
            JSONArray printerDocumentItems = printerWorkData.getJSONObject("printData").getJSONArray("items");

            BeginNonFiscalReceipt(fiscalPrinter, isCopy, printerWorkData);
            PrintNonFiscalReceiptRows(fiscalPrinter, printerDocumentItems);
            EndNonFiscalReceipt(fiscalPrinter, printerWorkData);

        } else {
            BeginNonFiscalReceipt(fiscalPrinter, isCopy, printerWorkData);
            EndNonFiscalReceipt(fiscalPrinter, printerWorkData);
        }
    }

    private void EndNonFiscalReceipt(FMP10_BGR fiscalPrinter, final JSONObject printerWorkData) throws IOException, JSONException, FiscalException {
        String[] rows;

        // Each footer block prints only when its key is present, and always in this order. The
        // amount rows are 29 characters wide, produced by FormatItemRowWithNumbers.
        if (printerWorkData.getJSONObject("printData").has("totalNoVAT")) {
            String noVAGTotal = printerWorkData.getJSONObject("printData").getString("totalNoVAT");
            PrintNonFiscalRow(fiscalPrinter, "");
            PrintNonFiscalRow(fiscalPrinter, FormatItemRowWithNumbers("ОБЩО", noVAGTotal));
        }

        if (printerWorkData.getJSONObject("printData").has("VAT")) {
            String noVAGTotal = printerWorkData.getJSONObject("printData").getString("VAT");
            PrintNonFiscalRow(fiscalPrinter, FormatItemRowWithNumbers("ДДС", noVAGTotal));
        }

        if (printerWorkData.getJSONObject("printData").has("totalWithVAT")) {
            String withVAGTotal = printerWorkData.getJSONObject("printData").getString("totalWithVAT");
            PrintNonFiscalRow(fiscalPrinter, FormatItemRowWithNumbers("ПЛАЩАНЕ", withVAGTotal));
        }

        if (printerWorkData.getJSONObject("printData").has("paymentMethod")) {
            String paymentMethod = printerWorkData.getJSONObject("printData").getString("paymentMethod");
            // The value is right-aligned in 15 columns. %s width never truncates, so longer values
            // print in full.
            String row1 = FormatNonFiscalHeaderRow(paymentMethod, 15);
            PrintLongRow(fiscalPrinter, "Вид плащане: ");
            PrintNonFiscalRow(fiscalPrinter, row1);
        }

        if (printerWorkData.getJSONObject("printData").has("paymentTerms")) {
            String paymentTerms = printerWorkData.getJSONObject("printData").getString("paymentTerms");
            String row1 = FormatNonFiscalHeaderRow(paymentTerms, 15);
            PrintLongRow(fiscalPrinter, "Срок на плащане: ");
            PrintNonFiscalRow(fiscalPrinter, row1);
        }

        boolean hasPaymentDueDate = printerWorkData.getJSONObject("printData").has("paymentDate");
        if (hasPaymentDueDate) {
            PrintNonFiscalRow(fiscalPrinter, "Дата на плащане");
            String paymentDate = printerWorkData.getJSONObject("printData").getString("paymentDate");
            // A comma-separated value has the first character of its first part dropped and is
            // reordered as part 2, part 1, part 0. For example, "#10,20,30" prints "30.20.10". A
            // value with no comma prints unchanged. A value with exactly two parts has no rows[2],
            // so the access throws ArrayIndexOutOfBoundsException.
            rows = paymentDate.split(",");

            if (rows.length > 1) {
                rows[0] = rows[0].substring(1);
                PrintLongRow(fiscalPrinter, rows[2] + "." + rows[1] + "." + rows[0]);
            } else {
                PrintLongRow(fiscalPrinter, paymentDate);
            }
        }

        // The flag variable is reused here, and the date handling matches the block above.
        hasPaymentDueDate = printerWorkData.getJSONObject("printData").has("paymentDueDate");
        if (hasPaymentDueDate) {
            PrintNonFiscalRow(fiscalPrinter, "Крайна дата");
            String paymentDueDate = printerWorkData.getJSONObject("printData").getString("paymentDueDate");
            rows = paymentDueDate.split(",");
            if (rows.length > 1) {
                rows[0] = rows[0].substring(1);
                PrintLongRow(fiscalPrinter, rows[2] + "." + rows[1] + "." + rows[0]);
            } else {
                PrintLongRow(fiscalPrinter, paymentDueDate);
            }
        }

        if (printerWorkData.getJSONObject("printData").has("sellerName")) {
            PrintLongRow(fiscalPrinter, "Продавач: " + printerWorkData.getJSONObject("printData").getString("sellerName"));
            PrintNonFiscalRow(fiscalPrinter, "");
        }

        if (printerWorkData.getJSONObject("printData").has("receivedBy")) {
            PrintLongRow(fiscalPrinter, "Получил: " + printerWorkData.getJSONObject("printData").getString("receivedBy"));
             PrintNonFiscalRow(fiscalPrinter, "");
        }

        if (printerWorkData.getJSONObject("printData").has("clientName")) {
            PrintLongRow(fiscalPrinter, "КЛИЕНТ: " + printerWorkData.getJSONObject("printData").getString("clientName"));
             PrintNonFiscalRow(fiscalPrinter, "");
        }

        if (printerWorkData.getJSONObject("printData").has("clientAddress")) {
            PrintLongRow(fiscalPrinter, "АДРЕС: " + printerWorkData.getJSONObject("printData").getString("clientAddress"));
        }

        if (printerWorkData.getJSONObject("printData").has("clientVATRegistrationNo")) {
            PrintNonFiscalRow(fiscalPrinter, "ДДС №: " + printerWorkData.getJSONObject("printData").getString("clientVATRegistrationNo"));
        }

        if (printerWorkData.getJSONObject("printData").has("clientEICRegistrationNo")) {
            PrintNonFiscalRow(fiscalPrinter, "ЕИК: " + printerWorkData.getJSONObject("printData").getString("clientEICRegistrationNo"));
        }

        if (printerWorkData.getJSONObject("printData").has("comment")) {
            String text = printerWorkData.getJSONObject("printData").getString("comment");
            // Splitting on "\n" and then removing "\r" handles both LF and CRLF line endings. Each
            // line is wrapped to 30 characters, and an empty line prints one empty row.
            String[] rows1 = text.split("\n");
            for (int i2 = 0; i2 < rows1.length; i2++) {
                if (rows1[i2].contains("\r")) {
                    rows1[i2] = rows1[i2].replace("\r", "");
                }
                PrintLongRow(fiscalPrinter, rows1[i2]);
            }
        }

        if (printerWorkData.getJSONObject("printData").has("content"))
          {
                String text = printerWorkData.getJSONObject("printData").getString("content");
                String[] rows1 = text.split("\n");
                for (int i2 = 0; i2 < rows1.length; i2++) {
                    if (rows1[i2].contains("\r")) {
                        rows1[i2] = rows1[i2].replace("\r", "");
                    }
                    PrintLongRow(fiscalPrinter, rows1[i2]);
                }
            }

        // Closes the non-fiscal receipt that command 38 opened in BeginNonFiscalReceipt; the two
        // must stay paired.
        fiscalPrinter.command39Variant0Version0();
    }

    /**
     * For each item, prints the name wrapped to 30 characters, then price, quantity and total
     * rows, then any lots. A missing "Name" throws out of the method. A missing Qty, UnitPrice or
     * Total breaks the loop, so the remaining items are skipped without any error.
     */
    private void PrintNonFiscalReceiptRows(FMP10_BGR fiscalPrinter, JSONArray printerDocumentItems) throws JSONException, IOException, FiscalException {
        for (short i = 0; i < printerDocumentItems.length(); i++) {
            String itemName = printerDocumentItems.getJSONObject(i).getString("Name");
            PrintLongRow(fiscalPrinter, itemName);
            try {
                String itemQuantity = printerDocumentItems.getJSONObject(i).getString("Qty");
                String price = printerDocumentItems.getJSONObject(i).getString("UnitPrice");
                String total = printerDocumentItems.getJSONObject(i).getString("Total");

                PrintNonFiscalRow(fiscalPrinter, FormatItemRowWithNumbers("цена", price));

                PrintNonFiscalRow(fiscalPrinter, FormatItemRowWithNumbers("кол.", itemQuantity));

                PrintNonFiscalRow(fiscalPrinter, FormatItemRowWithNumbers("СУМА", total));

                boolean hasAdditionalData = printerDocumentItems.getJSONObject(i).has("Lots");
                if (hasAdditionalData) {
                    // A fixed column-heading row is printed before the lot lines.
                    PrintNonFiscalRow(fiscalPrinter, " Лот | 00.00000 | 0-00");
                    JSONArray lots = printerDocumentItems.getJSONObject(i).getJSONArray("Lots");

                    for (short i2 = 0; i2 < lots.length(); i2++) {

                        // Uses the same comma-split date reordering as the footer dates, including
                        // the dropped first character and the exception on exactly two parts.
                        String mdx = lots.getJSONObject(i2).getString("ExpirationDate");
                        String[] rows2 = mdx.split(",");
                        if (rows2.length > 1) {
                            rows2[0] = rows2[0].substring(1);

                            String lotNo = lots.getJSONObject(i2).getString("No");
                            String expirationDate = rows2[2] + "." + rows2[1] + "." + rows2[0];
                            String qty = lots.getJSONObject(i2).getString("Qty");
                            PrintLongRow(fiscalPrinter, "  " + lotNo + " | " + expirationDate + " | " + qty);

                        } else {
                            String lotNo = lots.getJSONObject(i2).getString("No");
                            String expirationDate = lots.getJSONObject(i2).getString("ExpirationDate");
                            String qty = lots.getJSONObject(i2).getString("Qty");
                            PrintLongRow(fiscalPrinter, "  " + lotNo + " | " + expirationDate + " | " + qty);
                        }
                    }
                }
            } catch (JSONException e) {
                break;
            }
        }
    }

    private String FormatItemRowWithNumbers(String netTotalTitle, String netTotal) {
        // The label is concatenated into the format string, followed by a right-aligned field
        // whose width is 29 minus the label length. For "ДДС", which has 3 characters, the format
        // becomes label + "%1$26s", giving a 29-character row. Labels must not contain '%', and
        // values longer than the field are not cut, so such rows exceed 29 characters.
        String result = String.format(netTotalTitle + "%1$" + (29 - netTotalTitle.length()) + "s", netTotal);
        return result;
    }

    private String FormatItemRowWithNumbers(String netTotalTitle, String netTotal, int lenth) {
        // Works the same way as the overload above, but the total row width comes from the caller
        // instead of the fixed 29.
        String result = String.format(netTotalTitle + "%1$" + (lenth - netTotalTitle.length()) + "s", netTotal);
        return result;
    }

    private String FormatNonFiscalHeaderRow(String netTotalTitle, int lenth) {
        // Right-aligns the text in the given width. For example, an 8-character label in width 19
        // gets 11 leading spaces; longer text is printed as it is.
        String result = String.format("%1$" + lenth + "s", netTotalTitle);
        return result;
    }

    /**
     * Opens a non-fiscal receipt with command 38, then prints an optional location code, an
     * original or duplicate marker chosen by isCopy, and an optional document number right-aligned
     * in 25 columns and followed by a blank row.
     */
    private void BeginNonFiscalReceipt(FMP10_BGR fiscalPrinter, Boolean isCopy, final JSONObject printerWorkData) throws IOException, JSONException, FiscalException {
        String row = null;

        fiscalPrinter.command38Variant0Version0();

        boolean hasLocationCode = printerWorkData.getJSONObject("printData").has("locationCode");
        if (hasLocationCode) {
            String locationCode = printerWorkData.getJSONObject("printData").getString("locationCode");
            PrintLongRow(fiscalPrinter, locationCode);
        }

        if (!isCopy) {
            row = FormatNonFiscalHeaderRow("ОРИГИНАЛ", 19);
            PrintNonFiscalRow(fiscalPrinter, row);
        } else {
            row = FormatNonFiscalHeaderRow("ДУБЛИКАТ", 19);
            PrintNonFiscalRow(fiscalPrinter, row);
        }

        boolean hasDocumentNo = printerWorkData.getJSONObject("printData").has("documentNo");
        if (hasDocumentNo) {
            String documentNo = printerWorkData.getJSONObject("printData").getString("documentNo");
            row = FormatNonFiscalHeaderRow("№: " + documentNo, 25);
            PrintNonFiscalRow(fiscalPrinter, row);
            PrintNonFiscalRow(fiscalPrinter, "");
        }
    }


    // Splits the text into printer rows of at most 30 characters.
    private void PrintLongRow(FMP10_BGR fiscalPrinter, String text) throws JSONException, IOException, FiscalException {
        // Splits the text into 30-character slices. Length 65 gives parts = 2, so the slices are
        // [0,30), [30,60) and [60,65). A length that is an exact multiple of 30 adds a final empty
        // row: for 60, the third pass takes substring(60), which is "". Empty text prints one
        // empty row.
        int lenth = text.length();
        int limit = 30;
        int parts = lenth / limit;
        String[] printRows = new String[parts + 1];
        for (short i2 = 0; i2 <= parts; i2++) {
            if ((lenth - i2 * limit) < limit) {
                printRows[i2] = text.substring(i2 * limit);
            } else {
                printRows[i2] = text.substring((i2 * limit), (i2 * limit) + limit);
            }
            PrintNonFiscalRow(fiscalPrinter, printRows[i2]);
        }
    }

    private void PrintNonFiscalRow(FMP10_BGR fiscalPrinter, String text) throws IOException, FiscalException {
        // Each call sends exactly one row. Only text routed through PrintLongRow is kept within 30
        // characters; callers that pass text here directly, such as the VAT and EIK rows, can send
        // longer strings.
        fiscalPrinter.command42Variant0Version0(text);
    }
    //</editor-fold>
}
