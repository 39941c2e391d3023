// Stand-in for the Tremol ZFP library option type (OptionPrintVAT).
package com.galvovio.navmobile.tremolfiscalprinter.TremolZFP;

public enum OptionPrintVAT { Yes, No }
