// Stand-in for the Tremol ZFP library option type (OptionVATClass).
package com.galvovio.navmobile.tremolfiscalprinter.TremolZFP;

public enum OptionVATClass { VAT_Class_A, VAT_Class_B, VAT_Class_C, VAT_Class_D, VAT_Class_E, Forbidden }
