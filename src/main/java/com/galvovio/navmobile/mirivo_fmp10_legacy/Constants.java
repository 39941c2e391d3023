/*
 * Holds the same three integer sizes, timeout and field captions as the English constants class,
 * with the captions written in Cyrillic and an extra EICLabel. The class is public, so code in any
 * package can read these values. The numbers match the English set but are separate declarations,
 * so each copy must be edited on its own to keep the two in step.
 */
package com.galvovio.navmobile.mirivo_fmp10_legacy;

public class Constants {
    public static final String emptyRow = "";
    public static final int rowLength = 29;
    public static final int paddingHeaderLength = 19;
    public static final int paddingReceiptNoHeaderLength = 25;
    public static final int timeout = 500;

    /**
     * Captions that end in a colon carry their own trailing space, while column headings such as
     * qtyLabel, sumLabel and totalLabel carry none.
     */
    public static final String EICLabel = "ЕИК: ";
    public static final String VATRegistrationLabel = "ДДС №: ";
    public static final String addressLabel = "АДРЕС: ";
    public static final String receiptNoLabel = "№: ";
    public static final String receivedByLabel = "Получил: ";
    public static final String createdByLabel = "Продавач: ";
    public static final String qtyLabel = "кол.";
    public static final String clientLabel = "КЛИЕНТ: ";
    public static final String unitPriceLabel = "цена";
    public static final String lotHeaderLabel = " Лот | 00.00000 | 0-00";
    public static final String sumLabel = "СУМА";
    public static final String VATAmountLabel = "ДДС";
    public static final String totalAmountNoVATLabel = "Сума";
    public static final String totalLabel = "ОБЩО";
    public static final String paymentLabel = "ПЛАЩАНЕ";
    public static final String paymentDueDateLabel = "Крайна дата";
    public static final String paymentDateLabel = "Дата на плащане";
    public static final String paymentMethodLabel = "Вид плащане: ";
    public static final String paymentTermsLabel = "Срок на плащане: ";
    public static final String duplicateLabel = "ДУБЛИКАТ";
    public static final String originalLabel = "ОРИГИНАЛ";
    public static final String warehouseRegistrationNoLabel = "Склад №: ";
}
