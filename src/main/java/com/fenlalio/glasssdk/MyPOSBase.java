/*
 * Holds a foreign transaction id and two integer receipt-print settings, which callers fill either
 * through the nested builder or through the instance's own chained setters. The builder keeps its
 * own copies of the three values, and build() hands them to the protected constructor.
 * Self-referencing type parameters (D for the object, T for the builder) let each setter return
 * the caller's concrete type through an unchecked cast.
 */
package com.fenlalio.glasssdk;

import java.io.Serializable;

public class MyPOSBase<D extends MyPOSBase> implements Serializable {
    private String foreignTransactionId;
    private int printMerchantReceipt;
    private int printCustomerReceipt;

    /**
     * Protected, so outside callers get an instance through build() or a subclass; fields the
     * builder never set arrive as 0 for the ints and null for the id.
     */
    protected MyPOSBase(BaseBuilder builder){
        this.foreignTransactionId = builder.foreignTransactionId;
        this.printMerchantReceipt = builder.printMerchantReceipt;
        this.printCustomerReceipt = builder.printCustomerReceipt;
    }

    public static BaseBuilder builder() {
        return new BaseBuilder();
    }

    /**
     * Each setter returns this cast to T so a subclass builder keeps its own type across a chain,
     * but build() here always yields a plain MyPOSBase.
     */
    public static class BaseBuilder<T extends BaseBuilder<T>> implements Serializable {
        private String foreignTransactionId;
        private int printMerchantReceipt;
        private int printCustomerReceipt;

        public T foreignTransactionId(String foreignTransactionId) {
            this.foreignTransactionId = foreignTransactionId;
            return (T)this;
        }

        public T printMerchantReceipt(int printMerchantReceipt) {
            this.printMerchantReceipt = printMerchantReceipt;
            return (T)this;
        }

        public T printCustomerReceipt(int printCustomerReceipt) {
            this.printCustomerReceipt = printCustomerReceipt;
            return (T)this;
        }

        public MyPOSBase build() {
            return new MyPOSBase(this);
        }
    }

    public String getForeignTransactionId() {
        return foreignTransactionId;
    }

    public int getPrintCustomerReceipt() {
        return printCustomerReceipt;
    }

    public int getPrintMerchantReceipt() {
        return printMerchantReceipt;
    }

    /**
     * Setters return this cast to D so calls chain on a subclass type; the cast is unchecked.
     */
    public D setForeignTransactionId(String foreignTransactionId) {
        this.foreignTransactionId = foreignTransactionId;
        return (D)this;
    }

    public D setPrintCustomerReceipt(int printCustomerReceipt) {
        this.printCustomerReceipt = printCustomerReceipt;
        return (D)this;
    }

    public D setPrintMerchantReceipt(int printMerchantReceipt) {
        this.printMerchantReceipt = printMerchantReceipt;
        return (D)this;
    }
}
