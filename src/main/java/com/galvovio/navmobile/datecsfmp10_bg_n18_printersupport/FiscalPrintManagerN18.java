/*
 * Turns JSON print-job descriptors into sequences of printer SDK calls: Z-reports, date and time,
 * document series, payment-mode setup, and receipts, invoices and storno documents. Receipt,
 * invoice and extended-receipt jobs share one path: BeginFiscalPrint sends a command48 variant,
 * RegisterSale sends one command49 line, and EndFiscalPrint sends command53, then optionally
 * command57, then command56. These three therefore run in that order against the same printer.
 * Jobs read their inputs from the descriptor's "printData" object; getString and getJSONObject
 * throw a JSONException when a required key is absent. Error checking goes through
 * CheckForPrinterErrors, which queries the printer only when its flag is set.
 */
package com.galvovio.navmobile.datecsfmp10_bg_n18_printersupport;

import com.mirivo.fiscalprinter.SDK.FiscalResponse;
import com.mirivo.fiscalprinter.SDK.model.BGR.FMP10_BGR;
import com.galvovio.navmobile.managers.LogManager;

import org.json.JSONObject;

/**
 * All methods are static and keep no state of their own; every call acts only on the printer
 * object passed in.
 */
public class FiscalPrintManagerN18 extends  BasePrintManager  {

    static void PrintZReport(FMP10_BGR printer, JSONObject printJobDescriptor) throws Exception {

        LogManager.debug("FMP-10 Info","fmp10:z-report begin");

        // Defaults to true, so a descriptor without "clearRegisters" leads to command69 with "0".
        boolean clearRegisters = true;

        if (printJobDescriptor.getJSONObject("printData").has("clearRegisters")) {
            clearRegisters = printJobDescriptor.getJSONObject("printData").getBoolean("clearRegisters");
        }

        // Sends the same query GetPrinterDateAndTime uses, but the response is discarded here.
        printer.command62Variant0Version0();

        // true sends "0" and false sends "2"; neither branch runs an error check afterwards.
        if (clearRegisters) {
            printer.command69Variant0Version0("0");

            LogManager.debug("FMP-10 Info","fmp10:prn copy- clear reg");
        } else {
            printer.command69Variant0Version0("2");

            LogManager.debug("FMP-10 Info","fmp10:prn copy- no clear reg");
        }

    }

    /**
     * All three keys are checked before any printer command, so a missing one fails without
     * touching the printer.
     */
    static void PrintMonthlyZReport(FMP10_BGR printer, JSONObject printJobDescriptor) throws Exception {

        LogManager.debug("FMP-10 Info","fmp10: monthly z-report begin");

        if (!printJobDescriptor.getJSONObject("printData").has("startDate"))
            throw new  Exception("The parameter \"startDate\" is mandatory");

        if (!printJobDescriptor.getJSONObject("printData").has("endDate"))
            throw new Exception("The parameter \"endDate\" is mandatory");

        if (!printJobDescriptor.getJSONObject("printData").has("isShortReport"))
            throw new  Exception("The parameter \"isShortReport\" is mandatory");

        String startDate = printJobDescriptor.getJSONObject("printData").getString("startDate");
        String endDate = printJobDescriptor.getJSONObject("printData").getString("endDate");


        // A true flag sends command79 with the two dates; false sends command94 with two empty
        // leading arguments followed by the same dates.
        if (printJobDescriptor.getJSONObject("printData").getBoolean("isShortReport")) {
            printer.command79Variant0Version0(startDate, endDate);
        } else {
            printer.command94Variant0Version0("", "", startDate, endDate);
        }


        CheckForPrinterErrors(printer);
    }

    /**
     * command60 is also what PrintReceipt and PrintStorno send when they fail partway through.
     */
    static void CancelLastFiscalReceipt(FMP10_BGR printer) throws Exception
    {
        LogManager.debug("FMP-10 Info","fmp10:cancel last receipt");
        printer.command60Variant0Version0();
    }

    /**
     * Sends the same command109 "1" as PrintCopy; the only difference is the trailing error check.
     */
    static void PrintDuplicateFiscalReceipt(FMP10_BGR printer) throws Exception
    {
        LogManager.debug("FMP-10 Info","fmp10:cancel last receipt");
        printer.command109Variant0Version0("1");
        CheckForPrinterErrors(printer);
    }

    static void PrintCopy(FMP10_BGR printer) throws Exception
    {
        printer.command109Variant0Version0("1");
    }

    /**
     * Both keys are required, and the strings are passed to command61 exactly as given, with no
     * format checking here.
     */
    static void SetPrinterDateAndTime(FMP10_BGR printer,JSONObject printJobDescriptor) throws Exception
    {
        String date = printJobDescriptor.getJSONObject("printData").getString("date");
        String time = printJobDescriptor.getJSONObject("printData").getString("time");

        LogManager.debug("FMP-10 Info","fmp10:change date and time");
        printer.command61Variant0Version0(date, time);
        CheckForPrinterErrors(printer);
    }

    static String GetPrinterDateAndTime(FMP10_BGR printer) throws Exception
    {
        LogManager.debug("FMP-10 Info","fmp10:get printer date and time");
        FiscalResponse response = printer.command62Variant0Version0();
        CheckForPrinterErrors(printer);
        // Joins the Date and Time fields with a single space before trimming.
        String res = response.get("Date") + " " +response.get("Time");
        // Drops the last three characters of the joined text; if the text is shorter than three
        // characters, substring throws.
        return res.substring(0, res.length()-3);
    }

    static String SetPrinterDocSerie(FMP10_BGR printer,JSONObject printJobDescriptor) throws Exception
    {
        // fails early when the printer name is missing
        printJobDescriptor.getString("printerName");

        // A missing start or end becomes "", the same value the query-only command66 call below
        // uses.
        String startDocSerie = printJobDescriptor.getJSONObject("printData").has("startDocSerie")? printJobDescriptor.getJSONObject("printData").getString("startDocSerie") : "";
        String endDocSerie = printJobDescriptor.getJSONObject("printData").has("endDocSerie")? printJobDescriptor.getJSONObject("printData").getString("endDocSerie") : "";

        // The first command66 call is the empty-argument query also used by GetPrinterDocSerie,
        // and its response is not kept.
        printer.command66Variant0Version0("", "");
        CheckForPrinterErrors(printer);
        // The returned start, end and current values come from this second response, which is read
        // before command32 "Clear" is sent.
        FiscalResponse response = printer.command66Variant0Version0((startDocSerie), (endDocSerie));
        printer.command32Variant0Version0("Clear");
        CheckForPrinterErrors(printer);


        JSONObject info = new JSONObject();
        info.put("start",response.get("start"));
        info.put("end", response.get("end"));
        info.put("current", response.get("current"));
        return info.toString();
    }

    static String GetPrinterDocSerie(FMP10_BGR printer) throws Exception
    {
        // Reads only "current"; this is taken before the error check runs.
        FiscalResponse response = printer.command66Variant0Version0("", "");
        String res = response.get("current");
        CheckForPrinterErrors(printer);
        return res;
    }

    static String GetPrinterDocSerieDetailed(FMP10_BGR printer) throws Exception
    {
        // The same query as GetPrinterDocSerie, but all three fields come back as a JSON string
        // shaped like SetPrinterDocSerie's result.
        FiscalResponse response = printer.command66Variant0Version0("", "");
        CheckForPrinterErrors(printer);

        JSONObject info = new JSONObject();
        info.put("start",response.get("start"));
        info.put("end", response.get("end"));
        info.put("current", response.get("current"));
        return info.toString();
    }


    static void SetCustomPaymentMode(FMP10_BGR printer,JSONObject printJobDescriptor )  throws Exception
    {
        // A missing option or text is sent as "".
        String paymentOption =  printJobDescriptor.getJSONObject("printData").has("paymentOption")? printJobDescriptor.getJSONObject("printData").getString("paymentOption") : "";
        String paymentText =  printJobDescriptor.getJSONObject("printData").has("paymentOptionText")? printJobDescriptor.getJSONObject("printData").getString("paymentOptionText") : "";

        FiscalResponse response = printer.command85Variant0Version0(paymentOption, paymentText);
        // Only a Result of exactly "F" counts as failure; any other value is accepted.
        if (response.get("Result").equals("F"))
            throw  new Exception("An error has occured during the execution of FMP-10 Fiscal command 85Var0Ver0(55H)");
    }

    /**
     * Builds an extended receipt. It sets the document range, opens with command48 variant 1,
     * prints optional free text, registers one sale line for the whole total, and ends with the
     * customer block. Unlike PrintReceipt, a failure here is not followed by command60.
     */
    static void PrintExtendedReceipt(FMP10_BGR printer, JSONObject printJobDescriptor) throws Exception
    {
        JSONObject fiscalData = printJobDescriptor.getJSONObject("printData").getJSONObject("fiscalData");
        String docSerie = fiscalData.getString("UNP");
        String documentNo = fiscalData.getString("documentNo");
        // Defaults to false; in that case none of this job's CheckForPrinterErrors calls,
        // including those inside EndFiscalPrint, send anything.
        boolean errorCheckEnabled = printJobDescriptor.getJSONObject("printData").getJSONObject("fiscalData").optBoolean("errorCheckEnabled", false);
        String paymentMode = fiscalData.getString("paymentMode");
        String VATRegNumber = fiscalData.getString("VATRegNumber");
        String Bulstat = fiscalData.getString("Bulstat");
        String customer = fiscalData.getString("customer");
        String billToCustomer = fiscalData.getString("billToCustomer");
        String salesPerson = fiscalData.getString("salesPerson");
        String address = fiscalData.getString("address");
        String total = "";

        JSONObject BeginFiscalPrintParameters = new JSONObject();
        // Presence is tested in printData; a value in fiscalData takes precedence over the one
        // in printData.
        if (printJobDescriptor.getJSONObject("printData").has("operator"))
            BeginFiscalPrintParameters.put("operator", fiscalData.optString("operator", printJobDescriptor.getJSONObject("printData").getString("operator")));

        if (printJobDescriptor.getJSONObject("printData").has("pass"))
            BeginFiscalPrintParameters.put("password", fiscalData.optString("pass", printJobDescriptor.getJSONObject("printData").getString("pass")));

        if (printJobDescriptor.getJSONObject("printData").has("tillNum"))
            BeginFiscalPrintParameters.put("tillNumber", fiscalData.optString("tillNum", printJobDescriptor.getJSONObject("printData").getString("tillNum")));

        BeginFiscalPrintParameters.put("docSerie", docSerie);
        BeginFiscalPrintParameters.put("isExtendedPrint", true);

        // Passes documentNo as both start and end of the range before the receipt is opened.
        printer.command66Variant0Version0(documentNo, documentNo);
        CheckForPrinterErrors(printer, errorCheckEnabled);
        BeginFiscalPrint(printer, BeginFiscalPrintParameters);
        CheckForPrinterErrors(printer, errorCheckEnabled);

        // nonFiscalData itself must exist, because getJSONObject throws otherwise; only its
        // "content" is optional. The text is printed after the opening command and before the sale
        // line.
        if (printJobDescriptor.getJSONObject("printData").getJSONObject("nonFiscalData").has("content")) {
            String content = printJobDescriptor.getJSONObject("printData").getJSONObject("nonFiscalData").getString("content");
            printFreeText(printer, content);
        }

        // The same total is used as the sale amount and as the amount paid, so both sides of the
        // receipt match.
        total = printJobDescriptor.getJSONObject("printData").getJSONObject("fiscalData").getString("totalWithVAT");

        JSONObject registerSaleParams = new JSONObject();
        registerSaleParams.put("itemFirstLine", "СУМА");
        registerSaleParams.put("amountInclVAT", total);
        RegisterSale(printer, registerSaleParams);
        CheckForPrinterErrors(printer, errorCheckEnabled);

        JSONObject endFiscalPrintParams = new JSONObject();
        endFiscalPrintParams.put("bulstat", Bulstat);
        endFiscalPrintParams.put("salesPerson", salesPerson);
        endFiscalPrintParams.put("billToCustomer", billToCustomer);
        endFiscalPrintParams.put("customer",customer);
        endFiscalPrintParams.put("vatRegNumber", VATRegNumber);
        endFiscalPrintParams.put("address", address);
        endFiscalPrintParams.put("paymentMode", paymentMode);
        endFiscalPrintParams.put("amountPaid", total);
        endFiscalPrintParams.put("isExtendedPrint",true);
        endFiscalPrintParams.put("errorCheckEnabled",errorCheckEnabled);
        EndFiscalPrint(printer, endFiscalPrintParams);
    }


    /**
     * Puts no isExtendedPrint flag into either parameter object, so BeginFiscalPrint uses
     * command48 variant 0 and EndFiscalPrint skips command57. There is no catch, so a failure
     * sends no command60.
     */
    public static  void PrintInvoice(FMP10_BGR printer, JSONObject printJobDescriptor) throws Exception
    {
        String unp = printJobDescriptor.getJSONObject("printData").getString("UNP");
        String paymentMode =  printJobDescriptor.getJSONObject("printData").getString("paymentMode");

        JSONObject BeginFiscalPrintParameters = new JSONObject();

        if (printJobDescriptor.getJSONObject("printData").has("operator"))
            BeginFiscalPrintParameters.put("operator", printJobDescriptor.getJSONObject("printData").getString("operator"));

        if (printJobDescriptor.getJSONObject("printData").has("pass"))
            BeginFiscalPrintParameters.put("password", printJobDescriptor.getJSONObject("printData").getString("pass"));

        if (printJobDescriptor.getJSONObject("printData").has("tillNum"))
            BeginFiscalPrintParameters.put("tillNumber",printJobDescriptor.getJSONObject("printData").getString("tillNum"));

        BeginFiscalPrintParameters.put("docSerie", unp);
        BeginFiscalPrint(printer,BeginFiscalPrintParameters);


        String total =  printJobDescriptor.getJSONObject("printData").getString("totalWithVAT");

        JSONObject RegisterSaleParameters = new JSONObject();
        RegisterSaleParameters.put("itemFirstLine", "СУМА");
        RegisterSaleParameters.put("amountInclVAT", total);
        RegisterSale(printer,RegisterSaleParameters);


        JSONObject EndFiscalPrintParameters = new JSONObject();
        EndFiscalPrintParameters.put("paymentMode", paymentMode);
        EndFiscalPrintParameters.put("amountPaid", total);
        EndFiscalPrint(printer,EndFiscalPrintParameters);
    }

    public static void PrintReceipt(FMP10_BGR printer, JSONObject printJobDescriptor) throws  Exception
    {
        String unp = printJobDescriptor.getJSONObject("printData").getString("UNP");
        String paymentMode =  printJobDescriptor.getJSONObject("printData").getString("paymentMode");

        try {

            // Without these keys the sale line reads "СУМА" with an empty second line, and
            // paymentType is "".
            String paymentTextFirstLine =  printJobDescriptor.getJSONObject("printData").has("paymentTextFirstLine")? printJobDescriptor.getJSONObject("printData").getString("paymentTextFirstLine") : "СУМА";
            String paymentTextSecondLine =  printJobDescriptor.getJSONObject("printData").has("paymentTextSecondLine")? printJobDescriptor.getJSONObject("printData").getString("paymentTextSecondLine") : "";
            String paymentType =  printJobDescriptor.getJSONObject("printData").has("paymentType")? printJobDescriptor.getJSONObject("printData").getString("paymentType") : "";
            JSONObject BeginFiscalPrintParameters = new JSONObject();

            if (printJobDescriptor.getJSONObject("printData").has("operator"))
                BeginFiscalPrintParameters.put("operator", printJobDescriptor.getJSONObject("printData").getString("operator"));

            if (printJobDescriptor.getJSONObject("printData").has("pass"))
                BeginFiscalPrintParameters.put("password", printJobDescriptor.getJSONObject("printData").getString("pass"));

            if (printJobDescriptor.getJSONObject("printData").has("tillNum"))
                BeginFiscalPrintParameters.put("tillNumber", printJobDescriptor.getJSONObject("printData").getString("tillNum"));

            BeginFiscalPrintParameters.put("docSerie", unp);
            BeginFiscalPrintParameters.put("isExtendedPrint", false);
            BeginFiscalPrint(printer, BeginFiscalPrintParameters);

            String total = printJobDescriptor.getJSONObject("printData").getString("totalWithVAT");

            JSONObject RegisterSaleParameters = new JSONObject();

            RegisterSaleParameters.put("itemFirstLine", paymentTextFirstLine);
            RegisterSaleParameters.put("itemSecondLine", paymentTextSecondLine);
            RegisterSaleParameters.put("amountInclVAT", total);
            RegisterSale(printer, RegisterSaleParameters);

            JSONObject EndFiscalPrintParameters = new JSONObject();
            EndFiscalPrintParameters.put("paymentMode", paymentMode);
            EndFiscalPrintParameters.put("amountPaid", total);

            // Only the exact value "cash" selects "В БРОЙ"; any other value, including the ""
            // default, selects "СУМА".
            if (paymentType.equals("cash")) {
                EndFiscalPrintParameters.put("paymentFirstLine","В БРОЙ");
            } else {
                EndFiscalPrintParameters.put("paymentFirstLine","СУМА");
            }

            EndFiscalPrintParameters.put("paymentSecondLine","");
            EndFiscalPrintParameters.put("paymentMode", paymentMode);
            EndFiscalPrintParameters.put("isExtendedPrint", false);
            EndFiscalPrint(printer, EndFiscalPrintParameters);

        } catch (Exception e)
        {
            // Every exception ends up here, including JSON errors raised before anything is sent.
            // command60 is issued and the original exception is rethrown.
            printer.command60Variant0Version0();
            throw e;
        }
    }


    public static void PrintStorno(FMP10_BGR printer, JSONObject printJobDescriptor) throws  Exception
    {

                try {

            // These are the same defaults BeginFiscalPrint applies: operator "1", password "0000",
            // till "1".
            String operator = printJobDescriptor.getJSONObject("printData").has("operator")? printJobDescriptor.getJSONObject("printData").getString("operator") : "1";
            String pass = printJobDescriptor.getJSONObject("printData").has("pass")? printJobDescriptor.getJSONObject("printData").getString("pass") : "0000";
            String TillNumber = printJobDescriptor.getJSONObject("printData").has("tillNum")? printJobDescriptor.getJSONObject("printData").getString("tillNum") : "1";
            String unp = printJobDescriptor.getJSONObject("printData").getString("UNP");
            // normalizes the document number, e.g. drops leading zeros
            String documentNo = Integer.toString(Integer.parseInt(printJobDescriptor.getJSONObject("printData").getString("documentNo")));
            String stornoUnp = printJobDescriptor.getJSONObject("printData").getString("stornoUNP");
            String stornoDate = printJobDescriptor.getJSONObject("printData").getString("stornoDate");
            String stornoFiscMemory = printJobDescriptor.getJSONObject("printData").getString("stornoFiscMemory");
            // The payment mode is fixed at "P" for storno documents and is not read from the
            // descriptor.
            String paymentMode = "P";
            // The storno type defaults to "R" when absent.
            String stornoType = printJobDescriptor.getJSONObject("printData").has("stornoType")? printJobDescriptor.getJSONObject("printData").getString("stornoType") : "R";

            // Storno documents are opened with this command46 call instead of BeginFiscalPrint. A
            // non-numeric documentNo fails earlier in parseInt, lands in the catch and triggers
            // command60.
            printer.command46Variant0Version0(operator,pass,TillNumber,"",
                    "",unp, stornoType,documentNo,stornoUnp,stornoDate,stornoFiscMemory,"");

            // Sends command32 with "" rather than the "Clear" argument used elsewhere.
            printer.command32Variant0Version0("");

            // The value is discarded; the call only requires that isCopyEnabled exists and is a
            // boolean, and throws otherwise.
            printJobDescriptor.getJSONObject("printData").getJSONObject("fiscalData").getBoolean("isCopyEnabled");

            String VATRegNumber = printJobDescriptor.getJSONObject("printData").getJSONObject("fiscalData").getString("VATRegNumber");
            String Bulstat = printJobDescriptor.getJSONObject("printData").getJSONObject("fiscalData").getString("Bulstat");
            String customer = printJobDescriptor.getJSONObject("printData").getJSONObject("fiscalData").getString("customer");
            String billToCustomer = printJobDescriptor.getJSONObject("printData").getJSONObject("fiscalData").getString("billToCustomer");
            String salesPerson = printJobDescriptor.getJSONObject("printData").getJSONObject("fiscalData").getString("salesPerson");
            String address = printJobDescriptor.getJSONObject("printData").getJSONObject("fiscalData").getString("address");
            String total = "";


            JSONObject RegisterSaleParameters = new JSONObject();
            total = printJobDescriptor.getJSONObject("printData").getJSONObject("fiscalData").getString("totalWithVAT");
            RegisterSaleParameters.put("amountInclVAT", total);
            // Only the amount is set, so RegisterSale falls back to first line "СУМА", tax code
            // "B" and quantity "1.00".
            RegisterSale(printer,RegisterSaleParameters);

            CheckForPrinterErrors(printer);

            JSONObject EndFiscalPrintParameters = new JSONObject();
            EndFiscalPrintParameters.put("bulstat", Bulstat);
            EndFiscalPrintParameters.put("salesPerson", salesPerson);
            EndFiscalPrintParameters.put("billToCustomer", billToCustomer);
            EndFiscalPrintParameters.put("customer",customer);
            EndFiscalPrintParameters.put("vatRegNumber", VATRegNumber);
            EndFiscalPrintParameters.put("address", address);
            EndFiscalPrintParameters.put("paymentMode", paymentMode);
            EndFiscalPrintParameters.put("amountPaid", total);
            // With isExtendedPrint false, EndFiscalPrint does not send command57.
            EndFiscalPrintParameters.put("isExtendedPrint",false);
            EndFiscalPrint(printer, EndFiscalPrintParameters);



        } catch (Exception e)
        {
            printer.command60Variant0Version0();
            throw e;
        }
    }

    /**
     * Converts a parameter object into one command49 line. The defaults are first line "СУМА",
     * empty second line, tax code "B", quantity "1.00", and empty unit and discount.
     */
    private static  void RegisterSale( FMP10_BGR printer,JSONObject params) throws Exception
    {
        String firstLine = params.has("itemFirstLine")? params.getString("itemFirstLine") : "СУМА";
        String itemSecondLine  = params.has("itemSecondLine")? params.getString("itemSecondLine") : "";
        String taxCode = params.has("taxCode")? params.getString("taxCode") : "B";
        String amount = "";
        String qty  = "1.00";
        String unitOfMeasure = "";
        String discountPercent = "";

        // amountInclVAT is the only mandatory field, and the check runs before anything is sent.
        if (!params.has("amountInclVAT"))
            throw new  Exception("field amountInclVAT is mandatory");

        amount = params.getString("amountInclVAT");

        if (params.has("qty"))
            qty  = params.getString("qty");

        if (params.has("unitOfMeasure"))
            unitOfMeasure = params.getString("unitOfMeasure");

        if (params.has("discountPercent"))
            discountPercent = params.getString("discountPercent");

        // Argument order is first line, second line, tax code, amount, quantity, unit, discount.
        printer.command49Variant0Version0(firstLine, itemSecondLine, taxCode,amount,qty,unitOfMeasure,discountPercent);
    }

    private static  void printFreeText( FMP10_BGR printer, String text) throws Exception
    {
        // split drops trailing empty pieces, so "a\n\n" sends only "a". Empty text still sends one
        // empty line.
        String[] lines = text.split("\n");
        for (int i=0; i < lines.length; i++)
        {
            // Strips the carriage return so that CRLF input prints without a trailing '\r' on each
            // line.
            if (lines[i].endsWith("\r")) {
                lines[i] = lines[i].substring(0, lines[i].length() - 1);
            }

            printer.command54Variant0Version0(lines[i]);
        }
    }


    /**
     * Opens a fiscal print from a parameter object with defaults operator "1", password "0000" and
     * till "1". Any failure, including a missing docSerie, is logged, followed by Disconnect, and
     * rethrown as a plain Exception that keeps only the message text.
     */
    private static void BeginFiscalPrint(FMP10_BGR printer, JSONObject params) throws Exception
    {
        try
        {
            String operator = "1";
            String pass = "0000";
            String TillNumber = "1";
            String unp = "";

            unp =  params.getString("docSerie");

            if (params.has("operator"))
                operator = params.getString("operator");

            if (params.has("password"))
                pass = params.getString("password");

            if (params.has("tillNumber"))
                TillNumber = params.getString("tillNumber");

            // A true isExtendedPrint selects command48 variant 1; an absent or false flag selects
            // variant 0.
            if (params.has("isExtendedPrint") && params.getBoolean("isExtendedPrint"))
                printer.command48Variant1Version0(operator, pass, TillNumber, unp);
            else
                printer.command48Variant0Version0(operator, pass, TillNumber, unp);

        } catch (Exception e)
        {
            // A null message becomes "", so the rethrown exception's message is never null.
            String err = e.getMessage() == null ? "" : e.getMessage();
            LogManager.error("MIRIVO FMP-10 LOGIN:login:" + err);
            Disconnect(printer);
            throw new Exception(err);
        }
    }

    /**
     * Closes a receipt by sending command53, then command57 for extended prints, then command56.
     * Payment lines default to "СУМА" and "", while mode and amount default to "".
     */
    private static  void EndFiscalPrint( FMP10_BGR printer,JSONObject params) throws Exception
    {
        String paymentMode = params.has("paymentMode") ? params.getString("paymentMode") : "";
        String amountPaid = params.has("amountPaid")? params.getString("amountPaid") : "";
        String paymentFirstLine = params.has("paymentFirstLine")? params.getString("paymentFirstLine") : "СУМА";
        String paymentSecondLine = params.has("paymentSecondLine")? params.getString("paymentSecondLine") : "";
        boolean errorCheckEnabled = false;

        if (params.has("errorCheckEnabled"))
            errorCheckEnabled = params.getBoolean("errorCheckEnabled");

        FiscalResponse response = printer.command53Variant0Version0(paymentFirstLine, paymentSecondLine, paymentMode, amountPaid);

        // A PaidCode of "F" aborts before command56 is sent.
        if (response.get("PaidCode").equals("F"))
            throw new Exception("Unable to calculate total");

        CheckForPrinterErrors(printer, errorCheckEnabled);

        LogManager.debug("MIRIVO FMP-10 END PRINT", response.toString());

        // Extended mode requires all six customer keys; getString throws on any that is missing.
        if (params.has("isExtendedPrint") && params.getBoolean("isExtendedPrint")) {
            String vatRegNumber = params.getString("vatRegNumber");
            String bulstat = params.getString("bulstat");
            String customer = params.getString("customer");
            String billToCustomer = params.getString("billToCustomer");
            String salesPerson = params.getString("salesPerson");
            String address = params.getString("address");
            // the address is cut to 23 characters
            if (address.length() > 23) {
                address = params.getString("address").substring(0, 23);
            }

            response = printer.command57Variant0Version0(bulstat, salesPerson, billToCustomer, customer, vatRegNumber, address);
            CheckForPrinterErrors(printer,errorCheckEnabled);
            LogManager.debug("MIRIVO FMP-10 Info", response.toString());
        }

        // command56 is always the final command, whether or not the extended block ran.
        response = printer.command56Variant0Version0();
        CheckForPrinterErrors(printer,errorCheckEnabled);
        LogManager.debug("MIRIVO FMP-10 END PRINT", response.toString());
    }

    /**
     * Sends the same command32 "Clear" as CheckForPrinterErrors and returns the error text built
     * there, or "" when the Description is two characters or fewer.
     */
    static String GetPrinterErrors(FMP10_BGR printer) throws Exception
    {
        FiscalResponse rsp = printer.command32Variant0Version0("Clear");

        if (rsp.get("Description").length() > 2) {
            return rsp.get("Description") + "\n" +
                    "error code: " + rsp.get("ErrCode") + "\n" +
                    "command: " + rsp.get("Command");
        }
        return "";
    }

    /**
     * Delegates with checking off, so this overload sends no command and never throws.
     */
    private static void CheckForPrinterErrors (FMP10_BGR printer) throws Exception
    { CheckForPrinterErrors(printer, false);}

    /**
     * When enabled, sends command32 "Clear" and builds a three-line message from Description,
     * ErrCode and Command.
     */
    private static void CheckForPrinterErrors (FMP10_BGR printer, boolean errorCheckEnabled) throws Exception
    {
        if (errorCheckEnabled) {
            FiscalResponse rsp = printer.command32Variant0Version0("Clear");

            String error = rsp.get("Description") + "\n" +
                    "error code: " + rsp.get("ErrCode") + "\n" +
                    "command: " + rsp.get("Command");

            // A Description longer than two characters throws. A two-character one such as "ab" is
            // only written to the debug log.
            if (rsp.get("Description").length() > 2) {
                throw new Exception(error);
            } else {
                LogManager.debug("MIRIVO FMP-10", error);
            }
        }
    }

}
