// Stand-in for the Tremol ZFP library option type (OptionZeroing).
package com.galvovio.navmobile.tremolfiscalprinter.TremolZFP;

public enum OptionZeroing { Zeroing, Not_zeroing }
