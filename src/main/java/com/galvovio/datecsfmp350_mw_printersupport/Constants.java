/*
 * Holds one package's fixed values: three integer sizes (29, 19 and 25), a timeout of 500 and
 * English caption strings for receipt fields. The class is final and package-private, so only code
 * in this package can reach these values, the public timeout included.
 */
package com.galvovio.datecsfmp350_mw_printersupport;

final class Constants {

    static final int rowLength = 29;
    static final int paddingHeaderLength = 19;
    static final int paddingReceiptNoHeaderLength = 25;

    static final String emptyRow = "";

    static final String VATRegistrationLabel = "VAT #: ";
    static final String addressLabel = "Address: ";

    static final String receiptNoLabel = "#: ";
    static final String createdByLabel = "Seller: ";
    static final String receivedByLabel = "Received: ";
    static final String clientLabel = "Client: ";
    /**
     * This caption is 22 characters, seven short of rowLength. Unlike the other captions here it
     * is Cyrillic, and it is identical to the legacy package's value.
     */
    static final String lotHeaderLabel = " Лот | 00.00000 | 0-00";
    static final String qtyLabel = "qty";
    static final String unitPriceLabel = "price";
    static final String totalLabel = "TOTAL";

    static final String paymentLabel = "Payment";
    static final String paymentDueDateLabel = "Due Date";
    static final String paymentDateLabel = "Payment Date";
    static final String paymentMethodLabel = "Payment type: ";

    static final String sumLabel = "SUM";
    static final String VATAmountLabel = "VAT";
    static final String totalAmountNoVATLabel = "Amount";
    static final String paymentTermsLabel = "Payment Terms: ";
    static final String warehouseRegistrationNoLabel = "Warehouse #: ";

    static final String originalLabel = "ORIGINAL";
    static final String duplicateLabel = "COPY";

    public static final int timeout = 500;
}
