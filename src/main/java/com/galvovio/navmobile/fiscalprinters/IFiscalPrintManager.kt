/*
 * Declares the operations that FiscalPrintManager exposes and forwards. Any class loaded from a
 * printer module must implement them, because the manager casts its reflected instance to this
 * type. Every operation takes a JSONObject; some return a String and the rest return nothing.
 */
package com.galvovio.navmobile.fiscalprinters

import org.json.JSONObject

interface IFiscalPrintManager {
    @Deprecated("not used")
    fun printFiscalReceipt(data: JSONObject): String
    fun printExtendedReceipt(data: JSONObject): String
    fun printReturnReceipt(data: JSONObject): String
    fun printDuplicateFiscalReceipt(data: JSONObject)
    fun cancelLastFiscalReceipt(data: JSONObject)
    fun printReceipt(data: JSONObject): String
    fun printInvoice(data: JSONObject)
    fun printNonFiscal(data: JSONObject)
    fun printZReport(data: JSONObject)
    fun printMonthlyReport(data: JSONObject)
    fun setPrinterDateAndTime(data: JSONObject)
    fun getPrinterDateAndTime(data: JSONObject): String
    fun setFiscalPrinterCustomPaymentMode(data: JSONObject)
    fun getFiscalPrinterDocumentSerieDetailed(data: JSONObject): String
    fun setFiscalPrinterDocumentSerie(data: JSONObject): String
    fun getFiscalPrinterDeviceData(data: JSONObject): String
}
