// Stand-in for the Mirivo/Datecs fiscal printer SDK error (com.mirivo.fiscalprinter.FiscalPrinterException).
package com.mirivo.fiscalprinter;

public class FiscalPrinterException extends com.mirivo.fiscalprinter.SDK.FiscalException {
    public FiscalPrinterException(String message) {
        super(message);
    }
}
