package com.galvovio.navmobile.printer.TremolZFP

import com.galvovio.navmobile.fiscalprinters.FiscalPrintManagerBase

/**
 * Base of the Tremol fiscal printer module, loaded by class name. The String forms take the
 * command's JSON text as the page sent it.
 */
abstract class TremolPrintManager : FiscalPrintManagerBase() {
    @Throws(Exception::class) abstract fun PrintNonFiscalInvoice(invoiceData: String)
    @Throws(Exception::class) abstract fun PrintFiscalInvoice(invoiceData: String)
    @Throws(Exception::class) abstract fun PrintZReport(data: String)
    @Throws(Exception::class) abstract fun PrintReport(data: String)
    @Throws(Exception::class) abstract fun CancelLastFiscalReceipt(data: String)
}
