package com.galvovio.navmobile.fiscalprinters

import org.json.JSONObject

/**
 * Joins the capitalised operations the printer modules implement to IFiscalPrintManager, which
 * FiscalPrintManager and the plugins call.
 */
abstract class FiscalPrintManagerBase : IFiscalPrintManager {
    @Throws(Exception::class) abstract fun PrintFiscalReceipt(data: JSONObject): String
    @Throws(Exception::class) abstract fun PrintExtendedReceipt(data: JSONObject): String
    @Throws(Exception::class) abstract fun PrintReturnReceipt(data: JSONObject): String
    @Throws(Exception::class) abstract fun PrintDuplicateFiscalReceipt(data: JSONObject)
    @Throws(Exception::class) abstract fun CancelLastFiscalReceipt(data: JSONObject)
    @Throws(Exception::class) abstract fun PrintReceipt(data: JSONObject): String
    @Throws(Exception::class) abstract fun PrintInvoice(data: JSONObject)
    @Throws(Exception::class) abstract fun PrintNonFiscal(data: JSONObject)
    @Throws(Exception::class) abstract fun PrintZReport(data: JSONObject)
    @Throws(Exception::class) abstract fun PrintMonthlyReport(data: JSONObject)
    @Throws(Exception::class) abstract fun SetPrinterDateAndTime(data: JSONObject)
    @Throws(Exception::class) abstract fun GetPrinterDateAndTime(data: JSONObject): String
    @Throws(Exception::class) abstract fun SetFiscalPrinterCustomPaymentMode(data: JSONObject)
    @Throws(Exception::class) abstract fun GetFiscalPrinterInvoiceNoDetailed(data: JSONObject): String
    @Throws(Exception::class) abstract fun SetFiscalPrinterDocSerie(data: JSONObject): String
    /** Modules that read the device data override this. */
    @Throws(Exception::class) open fun GetFiscalPrinterDeviceData(data: JSONObject): String = throw Exception("GetFiscalPrinterDeviceData Not Implemented")

    @Deprecated("not used")
    override fun printFiscalReceipt(data: JSONObject): String = PrintFiscalReceipt(data)
    override fun printExtendedReceipt(data: JSONObject): String = PrintExtendedReceipt(data)
    override fun printReturnReceipt(data: JSONObject): String = PrintReturnReceipt(data)
    override fun printDuplicateFiscalReceipt(data: JSONObject) = PrintDuplicateFiscalReceipt(data)
    override fun cancelLastFiscalReceipt(data: JSONObject) = CancelLastFiscalReceipt(data)
    override fun printReceipt(data: JSONObject): String = PrintReceipt(data)
    override fun printInvoice(data: JSONObject) = PrintInvoice(data)
    override fun printNonFiscal(data: JSONObject) = PrintNonFiscal(data)
    override fun printZReport(data: JSONObject) = PrintZReport(data)
    override fun printMonthlyReport(data: JSONObject) = PrintMonthlyReport(data)
    override fun setPrinterDateAndTime(data: JSONObject) = SetPrinterDateAndTime(data)
    override fun getPrinterDateAndTime(data: JSONObject): String = GetPrinterDateAndTime(data)
    override fun setFiscalPrinterCustomPaymentMode(data: JSONObject) = SetFiscalPrinterCustomPaymentMode(data)
    override fun getFiscalPrinterDocumentSerieDetailed(data: JSONObject): String = GetFiscalPrinterInvoiceNoDetailed(data)
    override fun setFiscalPrinterDocumentSerie(data: JSONObject): String = SetFiscalPrinterDocSerie(data)
    override fun getFiscalPrinterDeviceData(data: JSONObject): String = GetFiscalPrinterDeviceData(data)
}
