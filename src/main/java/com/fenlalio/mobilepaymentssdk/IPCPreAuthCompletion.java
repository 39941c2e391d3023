/*
 * Requests the capture of a previously made pre-authorization, identified by order ID, amount and
 * currency, and passes the captured amount to a listener. The setters fill the three fields, and
 * sendRequest requires all three to be non-empty, reporting -3 without a network call otherwise.
 * It appends them after the basic parameters, with the amount passed through Utils.formatAmount,
 * and hands itself to IPCHttpCommunication. processResponse and onError then run on that class's
 * background thread.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This method to be used to perform an actual charge on the customer's card for a previously made (pre-)authorization.
 * The request identifies the transaction by the Amount + Currency + OrderID parameters.*/

public class IPCPreAuthCompletion extends Method{
    private static final String TAG_ORDER_ID = "OrderID";
    private static final String TAG_CURRENCY = "Currency";
    private static final String TAG_AMOUNT = "Amount";

    private String mOrderId = "";
    private String mCurrency = "";
    private String mAmount = "";

    interface OnCommandCompleteListener {
        void onCommandCompleted(String amount);
        void onError(int status);
    }

    private OnCommandCompleteListener mListener;

    void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        mListener = listener;
    }

    void setAmount(String amount) {
        mAmount = amount;
    }

    void setCurrency(String currency) {
        mCurrency = currency;
    }

    void setOrderId(String orderId) {
        mOrderId = orderId;
    }

    void sendRequest() {
        if(!validate()) {
            onError(-3);
            return;
        }

        // A new list is built on each call in this order: basic parameters, method name, OrderID,
        // Amount, Currency; this same order is signed and sent.
        mPostParams = new ArrayList<>();
        addBasicParams();
        mPostParams.add(new Pair<>("IPCMethod", "IPCPreAuthCompletion"));
        mPostParams.add(new Pair<>(TAG_ORDER_ID, mOrderId));
        mPostParams.add(new Pair<>(TAG_AMOUNT, Utils.formatAmount(mAmount)));
        mPostParams.add(new Pair<>(TAG_CURRENCY, mCurrency));

        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }

    @Override
    protected void processResponse(JSONObject jsonObject) {
        try {
            int status = jsonObject.getInt("Status");
            // A missing StatusMsg, or a missing Amount on success, throws JSONException and
            // reports -2; a non-zero Status is forwarded unchanged.
            jsonObject.getString("StatusMsg");

            if(status != 0) {
                onError(status);
                return;
            } else {
                // The listener receives the Amount string as the server returns it, not the value
                // passed to setAmount.
                final String amount = jsonObject.getString(TAG_AMOUNT);
                if(mListener != null) {
                    mListener.onCommandCompleted(amount);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onError(-2);
        }
    }

    @Override
    protected void onError(int status) {
        if(mListener != null) {
            mListener.onError(status);
        }
    }

    private boolean validate() {
        // Null and empty values both fail, and all three fields are required.
        return       mOrderId != null && !mOrderId.equalsIgnoreCase("")
                    && mAmount != null && !mAmount.equalsIgnoreCase("")
                    && mCurrency != null && !mCurrency.equalsIgnoreCase("");
    }
}
