package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One line of the cart: its name, quantity and amount. Passed to PurchaseActivity inside the
 * intent, so it is Serializable.
 */
public class CartItem implements Serializable {
    private final String name;
    private final int quantity;
    private final float amount;
    private String currency = "";

    public CartItem(String name, int quantity, float amount) {
        this.name = name;
        this.quantity = quantity;
        this.amount = amount;
    }

    public float getAmount() {
        return amount;
    }

    void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * The item's post fields, numbered with its position in the cart: for index 0, Article_0,
     * Quantity_0, Amount_0 and Currency_0.
     */
    ArrayList<Pair<String, String>> getCartItemToHTTPPostFormat(int index) {
        ArrayList<Pair<String, String>> fields = new ArrayList<>();
        fields.add(new Pair<>("Article_" + index, name));
        fields.add(new Pair<>("Quantity_" + index, String.valueOf(quantity)));
        fields.add(new Pair<>("Amount_" + index, Utils.formatAmount(amount)));
        fields.add(new Pair<>("Currency_" + index, currency));
        return fields;
    }
}
