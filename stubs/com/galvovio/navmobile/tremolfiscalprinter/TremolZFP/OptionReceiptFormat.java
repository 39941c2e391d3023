// Stand-in for the Tremol ZFP library option type (OptionReceiptFormat).
package com.galvovio.navmobile.tremolfiscalprinter.TremolZFP;

public enum OptionReceiptFormat { Brief, Detailed }
