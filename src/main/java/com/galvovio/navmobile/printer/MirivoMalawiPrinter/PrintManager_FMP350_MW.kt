package com.galvovio.navmobile.printer.MirivoMalawiPrinter

import com.galvovio.navmobile.fiscalprinters.FiscalPrintManagerBase

/**
 * Base of the Malawi (MW) fiscal printer module, loaded by class name.
 */
abstract class PrintManager_FMP350_MW : FiscalPrintManagerBase()
