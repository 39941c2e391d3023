// Stand-in for the Tremol ZFP library option type (OptionChangeType).
package com.galvovio.navmobile.tremolfiscalprinter.TremolZFP;

public enum OptionChangeType { Change_In_Cash, Same_As_The_payment, Change_In_Currency }
