/*
 * Requests a refund against an earlier transaction, identified by its reference, with an amount,
 * currency and optional order ID. After setters and a listener are in place, sendRequest validates
 * the fields, rebuilds mPostParams and hands itself to the shared IPCHttpCommunication.
 * processResponse reports the refunded reference, amount and currency, or an error code: -3
 * invalid input, -2 unreadable response, otherwise the server Status.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class IPCRefund extends Method {

    private static final String TAG_TRAN_REF = "IPC_Trnref";
    private static final String TAG_AMOUNT = "Amount";
    private static final String TAG_CURRENCY = "Currency";
    private static final String TAG_ORDER_ID = "OrderID";

    /**
     * The empty-string defaults mean an unset order ID still passes the null check below and goes
     * out as an empty OrderID.
     */
    private String mTransactionRef = "";
    private String mAmount = "";
    private String mCurrency = "";
    private String mOrderId = "";
    private OnCommandCompleteListener mListener;

    void sendRequest(){
        // Validation failure stops here with -3, and nothing is sent.
        if (!validate()){
            onError(-3);
            return;
        }
        mPostParams = new ArrayList<>();
        addBasicParams();

        mPostParams.add(new Pair("IPCMethod", "IPCRefund"));
        mPostParams.add(new Pair(TAG_TRAN_REF, mTransactionRef));
        // The amount is sent exactly as the caller's string, with no formatting or parsing.
        mPostParams.add(new Pair(TAG_AMOUNT, mAmount));
        mPostParams.add(new Pair(TAG_CURRENCY, mCurrency));

        if (mOrderId != null){
            mPostParams.add(new Pair(TAG_ORDER_ID, mOrderId));
        }
        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }

    @Override
    protected void processResponse(JSONObject response) {
        try {
            int resultCode = response.getInt("Status");
            response.getString("StatusMsg");

            if (resultCode == 0){
                // Success needs IPC_Trnref, Amount and Currency in the response. If any one is
                // missing, JSONException turns the result into -2.
                String transactionRef = response.getString(TAG_TRAN_REF);
                String amount = response.getString(TAG_AMOUNT);
                String currency = response.getString(TAG_CURRENCY);

                if (mListener != null){
                    mListener.onCommandComplete(transactionRef, amount, currency);
                }
            } else {
                onError(resultCode);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            onError(-2);
        }
    }

    @Override
    protected void onError(int errorCode) {
        if (mListener != null){
            mListener.onError(errorCode);
        }
    }

    /**
     * Reference, amount and currency must all be non-null and non-empty, while the order ID is
     * optional.
     */
    private boolean validate(){
        boolean isValid = false;
        if (mTransactionRef != null && !mTransactionRef.equalsIgnoreCase("") && mAmount != null
                && !mAmount.equalsIgnoreCase("") && mCurrency != null && !mCurrency.equalsIgnoreCase("")){
            isValid = true;
        }
        return isValid;
    }

    void setTransactionRef(String transactionRef) {
        mTransactionRef = transactionRef;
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

    void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        mListener = listener;
    }

    interface OnCommandCompleteListener{
        void onCommandComplete(String transactionRef, String amount, String currency);
        void onError(int errCode);
    }
}
