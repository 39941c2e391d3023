// Stand-in for the Mirivo/Datecs fiscal printer SDK error (com.mirivo.fiscalprinter.SDK.FiscalException): the printer rejected a command.
package com.mirivo.fiscalprinter.SDK;

public class FiscalException extends Exception {
    public FiscalException(String message) {
        super(message);
    }
}
