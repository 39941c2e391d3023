// Stand-in for the Mirivo/Datecs FMP-350 (Malawi) fiscal printer SDK model (FMP350MWI): each command is one frame on the socket's streams.
package com.mirivo.fiscalprinter.mwi;

import com.mirivo.fiscalprinter.FiscalPrinterException;
import com.mirivo.fiscalprinter.SDK.FiscalException;
import com.mirivo.fiscalprinter.SDK.FiscalLink;
import com.mirivo.fiscalprinter.SDK.FiscalResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FMP350MWI extends FiscalLink {
    private static final String[] NONE = {};

    public FMP350MWI(InputStream in, OutputStream out) {
        super(in, out);
    }

    private FiscalResponse run(int cmd, String[] names, String... args) throws IOException, FiscalPrinterException {
        try {
            return exec(cmd, names, args);
        } catch (FiscalException e) {
            throw new FiscalPrinterException(e.getMessage());
        }
    }

    /** Closes a receipt left open by a failed job: a non-fiscal one with 39, a fiscal one is cancelled with 60. */
    public void checkAndResolve() throws IOException, FiscalPrinterException {
        if (nonFiscalOpen) run(39, NONE);
        if (fiscalOpen) run(60, NONE);
    }

    public FiscalResponse command38Variant0Version0() throws IOException, FiscalPrinterException { return run(38, NONE); }
    public FiscalResponse command39Variant0Version0() throws IOException, FiscalPrinterException { return run(39, NONE); }
    public FiscalResponse command42Variant0Version0(String text) throws IOException, FiscalPrinterException { return run(42, NONE, text); }
    public FiscalResponse command43Variant0Version0(String type, String lines) throws IOException, FiscalPrinterException { return run(43, NONE, type, lines); }
    public FiscalResponse command48Variant0Version0(String op, String pwd, String till) throws IOException, FiscalPrinterException { return run(48, new String[]{"AllReceipt", "FiscReceipt"}, op, pwd, till); }
    public FiscalResponse command48Variant0Version1(String op, String pwd, String till, String customer, String tin) throws IOException, FiscalPrinterException { return run(48, new String[]{"AllReceipt", "FiscReceipt"}, op, pwd, till, customer, tin); }
    public FiscalResponse command49Variant0Version0(String line1, String line2, String taxCd, String price, String qty, String unit, String discount) throws IOException, FiscalPrinterException { return run(49, NONE, line1, line2, taxCd, price, qty, unit, discount); }
    public FiscalResponse command49Variant0Version1(String line1, String line2, String taxCd, String price, String qty, String unit, String discount) throws IOException, FiscalPrinterException { return run(49, NONE, line1, line2, taxCd, price, qty, unit, discount); }
    public FiscalResponse command49Variant0Version3(String line1, String line2, String taxCd, String price, String qty, String discount) throws IOException, FiscalPrinterException { return run(49, NONE, line1, line2, taxCd, price, qty, discount); }
    public FiscalResponse command49Variant0Version5(String line1, String line2, String taxCd, String price, String qty) throws IOException, FiscalPrinterException { return run(49, NONE, line1, line2, taxCd, price, qty); }
    public FiscalResponse command53Variant0Version0(String paidMode, String amount) throws IOException, FiscalPrinterException { return run(53, new String[]{"PaidCode", "Amount"}, paidMode, amount); }
    public FiscalResponse command56Variant0Version0() throws IOException, FiscalPrinterException { return run(56, new String[]{"AllReceipt", "FiscReceipt"}); }
    public FiscalResponse command60Variant0Version0() throws IOException, FiscalPrinterException { return run(60, NONE); }
    public FiscalResponse command61Variant0Version0(String dateTime) throws IOException, FiscalPrinterException { return run(61, NONE, dateTime); }
    public FiscalResponse command62Variant0Version0() throws IOException, FiscalPrinterException { return run(62, NONE); }
    public FiscalResponse command69Variant0Version0(String option, String reserved, String reserved2) throws IOException, FiscalPrinterException { return run(69, NONE, option, reserved, reserved2); }
    public FiscalResponse command73Variant0Version0(String option, String start, String end) throws IOException, FiscalPrinterException { return run(73, NONE, option, start, end); }
    public FiscalResponse command79Variant0Version0(String option, String start, String end) throws IOException, FiscalPrinterException { return run(79, NONE, option, start, end); }
    public FiscalResponse command90Variant0Version0(String option) throws IOException, FiscalPrinterException { return run(90, new String[]{"Ser", "FM"}, option); }
    public FiscalResponse command113Variant0Version0() throws IOException, FiscalPrinterException { return run(113, new String[]{"DocNum"}); }
}
