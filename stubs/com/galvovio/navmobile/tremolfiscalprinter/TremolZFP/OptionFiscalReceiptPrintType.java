// Stand-in for the Tremol ZFP library option type (OptionFiscalReceiptPrintType).
package com.galvovio.navmobile.tremolfiscalprinter.TremolZFP;

public enum OptionFiscalReceiptPrintType { Step_by_step_printing, Postponed_printing, Buffered_printing }
