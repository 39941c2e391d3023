/*
 * Declares an empty subclass of BasePrintManager with no members of its own.
 */
package com.galvovio.navmobile.datecsfmp10_bg_n18_printersupport;

public class NonFiscalPrintManagerN18  extends  BasePrintManager {
}
