// Stand-in for the Tremol ZFP library option type (OptionChange).
package com.galvovio.navmobile.tremolfiscalprinter.TremolZFP;

public enum OptionChange { With_Change, Without_Change }
