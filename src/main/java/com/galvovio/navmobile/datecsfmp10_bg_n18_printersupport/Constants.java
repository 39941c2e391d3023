/*
 * Holds Bulgarian label texts for printed documents, fixed widths and a timeout value. Only
 * timeout and cashPaymentLabel are public; the rest are package-private, so code outside this
 * package can reach just those two.
 */
package com.galvovio.navmobile.datecsfmp10_bg_n18_printersupport;

public class Constants {
    public final static int timeout = 500;

    final static String VATRegistrationLabel = "ДДС №: ";
    final static String warehouseRegistrationNoLabel = "Склад №: ";
    final static String EICLabel = "ЕИК: ";

    final static String receiptNoLabel = "№: ";
    final static String createdByLabel = "Продавач: ";
    final static String receivedByLabel = "Получил: ";
    final static String paymentMethodLabel = "Вид плащане: ";
    final static String paymentLabel = "ПЛАЩАНЕ";

    final static String clientLabel = "КЛИЕНТ: ";
    final static String addressLabel = "АДРЕС: ";

    final static String duplicateLabel = "ДУБЛИКАТ";
    final static String originalLabel = "ОРИГИНАЛ";

    final static String emptyRow = "";
    final static String lotHeaderLabel = " Лот | 00.00000 | 0-00";
    final static String qtyLabel = "кол.";
    final static String sumLabel = "СУМА";
    final static String unitPriceLabel = "цена";

    final static String totalAmountNoVATLabel = "Сума";
    final static String VATAmountLabel = "ДДС";

    final static String totalLabel = "ОБЩО";
    public final static String cashPaymentLabel = "В БРОЙ";

    final static String paymentTermsLabel = "Срок на плащане: ";
    final static String paymentDateLabel = "Дата на плащане";
    final static String paymentDueDateLabel = "Крайна дата";

    /**
     * The two padding lengths, 25 and 19, are both smaller than rowLength, 29.
     */
    final static int rowLength = 29;
    final static int paddingReceiptNoHeaderLength = 25;
    final static int paddingHeaderLength = 19;
}
