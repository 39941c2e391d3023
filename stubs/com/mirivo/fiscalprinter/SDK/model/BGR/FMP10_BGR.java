// Stand-in for the Mirivo/Datecs FMP-10 (Bulgaria) fiscal printer SDK model (FMP10_BGR): each command is one frame on the socket's streams.
package com.mirivo.fiscalprinter.SDK.model.BGR;

import com.mirivo.fiscalprinter.SDK.FiscalException;
import com.mirivo.fiscalprinter.SDK.FiscalLink;
import com.mirivo.fiscalprinter.SDK.FiscalResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FMP10_BGR extends FiscalLink {
    private static final String[] NONE = {};

    public FMP10_BGR(InputStream in, OutputStream out) {
        super(in, out);
    }

    public FiscalResponse command32Variant0Version0(String option) throws IOException, FiscalException { return exec(32, new String[]{"Description", "ErrCode", "Command"}, option); }
    public FiscalResponse command38Variant0Version0() throws IOException, FiscalException { return exec(38, NONE); }
    public FiscalResponse command39Variant0Version0() throws IOException, FiscalException { return exec(39, NONE); }
    public FiscalResponse command42Variant0Version0(String text) throws IOException, FiscalException { return exec(42, NONE, text); }
    public FiscalResponse command43Variant0Version0(String type, String lines) throws IOException, FiscalException { return exec(43, NONE, type, lines); }
    public FiscalResponse command46Variant0Version0(String op, String pwd, String till, String invoice, String reserved, String unp, String stornoType,
            String docNo, String stornoUnp, String stornoDate, String stornoFm, String reason) throws IOException, FiscalException {
        return exec(46, new String[]{"AllReceipt", "StrReceipt"}, op, pwd, till, invoice, reserved, unp, stornoType, docNo, stornoUnp, stornoDate, stornoFm, reason);
    }
    public FiscalResponse command48Variant0Version0(String op, String pwd, String till, String unp) throws IOException, FiscalException { return exec(48, new String[]{"AllReceipt", "FiscReceipt"}, op, pwd, till, unp); }
    public FiscalResponse command48Variant1Version0(String op, String pwd, String till, String unp) throws IOException, FiscalException { return exec(48, new String[]{"AllReceipt", "FiscReceipt"}, op, pwd, till, unp, "I"); }
    public FiscalResponse command49Variant0Version0(String line1, String line2, String taxCd, String price, String qty, String unit, String discount) throws IOException, FiscalException { return exec(49, NONE, line1, line2, taxCd, price, qty, unit, discount); }
    public FiscalResponse command49Variant0Version1(String line1, String line2, String taxCd, String price, String qty, String unit, String discount) throws IOException, FiscalException { return exec(49, NONE, line1, line2, taxCd, price, qty, unit, discount); }
    public FiscalResponse command49Variant1Version0(String line1, String line2, String taxCd, String price, String qty, String unit, String discount) throws IOException, FiscalException { return exec(49, NONE, line1, line2, taxCd, price, qty, unit, discount); }
    public FiscalResponse command53Variant0Version0(String line1, String line2, String paidMode, String amount) throws IOException, FiscalException { return exec(53, new String[]{"PaidCode", "Amount"}, line1, line2, paidMode, amount); }
    public FiscalResponse command54Variant0Version0(String text) throws IOException, FiscalException { return exec(54, NONE, text); }
    public FiscalResponse command56Variant0Version0() throws IOException, FiscalException { return exec(56, new String[]{"AllReceipt", "FiscReceipt"}); }
    public FiscalResponse command57Variant0Version0(String bulstat, String seller, String receiver, String client, String taxNo, String address) throws IOException, FiscalException { return exec(57, NONE, bulstat, seller, receiver, client, taxNo, address); }
    public FiscalResponse command60Variant0Version0() throws IOException, FiscalException { return exec(60, NONE); }
    public FiscalResponse command61Variant0Version0(String date, String time) throws IOException, FiscalException { return exec(61, NONE, date + " " + time); }
    public FiscalResponse command62Variant0Version0() throws IOException, FiscalException { return exec(62, "[ ,]", new String[]{"Date", "Time"}); }
    public FiscalResponse command66Variant0Version0(String start, String end) throws IOException, FiscalException { return exec(66, new String[]{"start", "end", "current"}, start, end); }
    public FiscalResponse command69Variant0Version0(String option) throws IOException, FiscalException { return exec(69, NONE, option); }
    public FiscalResponse command79Variant0Version0(String start, String end) throws IOException, FiscalException { return exec(79, NONE, start, end); }
    public FiscalResponse command85Variant0Version0(String option, String text) throws IOException, FiscalException { return exec(85, new String[]{"Result"}, option, text); }
    public FiscalResponse command86Variant1Version0() throws IOException, FiscalException { return exec(86, new String[]{"DT"}); }
    public FiscalResponse command90Variant0Version0(String option) throws IOException, FiscalException { return exec(90, new String[]{"Ser", "FM"}, option); }
    public FiscalResponse command94Variant0Version0(String type, String option, String start, String end) throws IOException, FiscalException { return exec(94, NONE, type, option, start, end); }
    public FiscalResponse command107Variant3Version0(String option, String first, String last) throws IOException, FiscalException { return exec(107, NONE, option, first, last); }
    public FiscalResponse command109Variant0Version0(String option) throws IOException, FiscalException { return exec(109, NONE, option); }
    public FiscalResponse command113Variant0Version0() throws IOException, FiscalException { return exec(113, new String[]{"DocNum"}); }
}
