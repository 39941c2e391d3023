/*
 * Asks the server for BIN and 3DS details of a card in a given currency. The caller sets currency,
 * PAN and listener, then calls sendRequest. That method checks the currency, builds the basic
 * parameters plus the currency and the encrypted PAN, and hands itself to IPCHttpCommunication.
 * processResponse extracts merchant and card details from a successful JSON reply and reports
 * them, with the 3DS flag as a boolean, or reports an error code.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class IPCTdsBin extends Method {
    private static final String TAG_MID = "MID";
    private static final String TAG_BIN = "BIN";
    private static final String TAG_BILLING_DESCRIPTOR = "BillingDescriptor";
    private static final String TAG_WALLET_ID = "WalletID";
    private static final String TAG_CARD_TYPE = "CardType";
    private static final String TAG_3DS_ENABLED_FOR_MID = "Enabled3DS";
    private static final String TAG_CURRENCY = "Currency";
    private static final String TAG_PAN = "Pan";

    interface OnCommandCompleteListener {
        void onCommandComplete(String mid, String bin, String billingDescriptor, String walletID, String cardType, boolean isEnabled3DS);
        void onError(int errorCode);
    }

    private OnCommandCompleteListener mListener;

    private String mCardPan;
    private String mCurrency;

    /**
     * Validation looks only at the currency; the PAN is not checked here.
     */
    void sendRequest(){
        if (!validate()) {
            onError(MyPos.STATUS_INTERNAL_INVALID_PARAMS);
            return;
        }

        mPostParams = new ArrayList<Pair<String, String>>();

        addBasicParams();
        // The PAN is encrypted and Base64-encoded through CryptoHandler, while the currency is
        // sent as given.
        mPostParams.add(new Pair<String, String>("IPCMethod","IPCIATdsBin"));
        mPostParams.add(new Pair<String, String>(TAG_CURRENCY,mCurrency));
        mPostParams.add(new Pair<String, String>(TAG_PAN,CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mCardPan)));

        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }

    protected void processResponse(JSONObject response) {
        try {
            int status = response.getInt("Status");
            // StatusMsg is unused, but if it is missing the reply is treated as
            // STATUS_INTERNAL_API_ERROR.
            response.getString("StatusMsg");

            // A success reply must contain all six fields below; any missing one makes the whole
            // reply an API error.
            if (status == MyPos.STATUS_SUCCESS) {

                String mid = response.getString(TAG_MID);
                String bin = response.getString(TAG_BIN);
                String billingDescriptor = response.getString(TAG_BILLING_DESCRIPTOR);
                String walletID = response.getString(TAG_WALLET_ID);
                String cardType = response.getString(TAG_CARD_TYPE);
                int enabled3DS = response.getInt(TAG_3DS_ENABLED_FOR_MID);
                // Only the integer 1 counts as enabled; 0, 2 or any other value gives false.
                boolean isEnabled3DS = enabled3DS == 1;

                if (mListener != null) {
                    mListener.onCommandComplete(mid, bin, billingDescriptor, walletID, cardType, isEnabled3DS);
                }
            } else {
                onError(status);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            onError(MyPos.STATUS_INTERNAL_API_ERROR);
        }
    }

    /**
     * Overrides the empty hook in Method; errors are dropped when no listener is set.
     */
    protected void onError(int errorCode) {
        if (mListener != null) {
            mListener.onError(errorCode);
        }
    }

    private boolean validate() {
        return !mCurrency.equalsIgnoreCase("");
    }

    public void setmCurrency(String mCurrency) {
        this.mCurrency = mCurrency;
    }

    public void setCardPan(String mCardPan) {
        this.mCardPan = mCardPan;
    }

    void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        this.mListener = listener;
    }

}
