// Stand-in for the Tremol ZFP library option type (OptionPaymentType).
package com.galvovio.navmobile.tremolfiscalprinter.TremolZFP;

public enum OptionPaymentType { Payment_0, Payment_1, Payment_2, Payment_3, Payment_4, Payment_5, Payment_6, Payment_7, Payment_8, Payment_9, Payment_10, Payment_11 }
