/*
 * Builds and sends a direct pre-authorization request and reports its result to a listener.
 * Callers set the order, amount and currency, plus either a card token or card details, through
 * the setters, and then call sendRequest. sendRequest validates the fields and assembles the
 * parameter list, adding only non-empty fields and encrypting the PAN, expiry date and CVC. It
 * then passes itself to IPCHttpCommunication, which calls back processResponse or onError on its
 * background thread. Field values are read when sendRequest runs, so every setter must be called
 * before it.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs a direct pre-authorization. Either a card token or the card details of the payer
 * (card type, cardholder name, card expiry date, CVC and ECI) must be provided.
 * The card number, expiry date and CVC are sent encrypted.*/

class IPCIAPreAuthorization extends Method {
    private static final String TAG_ORDER_ID = "OrderID";
    private static final String TAG_CARD_TYPE = "CardType";
    private static final String TAG_PAN = "PAN";
    private static final String TAG_CARDHOLDER_NAME = "CardholderName";
    private static final String TAG_EXP_DATE = "ExpDate";
    private static final String TAG_CVC = "CVC";
    private static final String TAG_ECI = "ECI";
    private static final String TAG_AVV = "AVV";
    private static final String TAG_XID = "XID";
    private static final String TAG_CARD_TOKEN = "CardToken";
    private static final String TAG_TRAN_REF = "IPC_Trnref";
    private static final String TAG_AMOUNT = "Amount";
    private static final String TAG_CURRENCY = "Currency";
    private static final String TAG_ACCOUNT_SETTLEMENT = "AccountSettlement";
    private static final String TAG_DS_TRANSACTION_ID = "DSTransactionID";
    private static final String TAG_PROGRAM_PROTOCOL = "ProgramProtocol";

    /**
     * Every field starts as an empty string, and sendRequest treats an empty value as not supplied
     * and leaves that parameter out.
     */
    private String mOrderId = "";
    private String mAmount = "";
    private String mCurrency = "";
    private String mCardType = "";
    private String mPan = "";
    private String mCardHolderName  = "";
    private String mExpDate = "";
    private String mCVC = "";
    private String mECI = "";
    private String mAVV = "";
    private String mXID = "";
    private String mCardToken = "";
    private String mAccountSettlement = "";
    private String mProgramProtocol = "";
    private String mDsTransactionId = "";

    /**
     * For results from the server, both callbacks are invoked on the background request thread; a
     * validation failure (-3) is reported synchronously on the thread that called sendRequest.
     */
    interface OnCommandCompleteListener {
        void onCommandCompleted(String cardToken);
        void onError(int status);
    }

    private OnCommandCompleteListener mListener;

    void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        mListener = listener;
    }

    void setOrderId(String orderId) {
        mOrderId = orderId;
    }

    void setAmount(String amount) {
        mAmount = amount;
    }

    void setCurrency(String mCurrency) {
        this.mCurrency = mCurrency;
    }

    void setCardType(String cardType) {
        mCardType = cardType;
    }

    void setPan(String pan) {
        mPan = pan;
    }

    void setCardHolderName(String cardHolderName) {
        mCardHolderName = cardHolderName;
    }

    void setExpDate(String expDate) {
        mExpDate = expDate;
    }

    void setCVC(String mCVC) {
        this.mCVC = mCVC;
    }

    void setECI(String eci) {
        mECI = eci;
    }

    void setAVV(String mAVV) {
        this.mAVV = mAVV;
    }

    void setXID(String mXID) {
        this.mXID = mXID;
    }

    void setCardToken(String cardToken) {
        mCardToken = cardToken;
    }

    String getCardType() {
        return mCardType;
    }

    void setAccountSettlement(String accountSettlement) {
        mAccountSettlement = accountSettlement;
    }

    public void setProgramProtocol(String programProtocol) {
        mProgramProtocol = programProtocol;
    }

    public void setDsTransactionId(String dsTransactionId) {
        mDsTransactionId = dsTransactionId;
    }

    void sendRequest() {
        // A failed validation reports -3 and returns before any parameters are built or any
        // network call is made.
        if (!validate()) {
            onError(-3);
            return;
        }

        // A fresh list is built on each call, so values from an earlier send are not carried over;
        // addBasicParams from Method goes first, followed by the method name and OrderID.
        mPostParams = new ArrayList<>();
        addBasicParams();
        mPostParams.add(new Pair<>("IPCMethod", "IPCIAPreAuthorization"));
        mPostParams.add(new Pair<>(TAG_ORDER_ID, mOrderId));

        if (!mCardType.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<>(TAG_CARD_TYPE, mCardType));
        }
        if (!mPan.equalsIgnoreCase("")) {
            // The PAN, expiry date and CVC are encrypted before being added, so the signature
            // computed later covers the encrypted strings, not the plain values.
            String encryptedPan = CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mPan);
            mPostParams.add(new Pair<>(TAG_PAN, encryptedPan));
        }
        if (!mCardHolderName.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<>(TAG_CARDHOLDER_NAME, mCardHolderName));
        }
        if (!mExpDate.equalsIgnoreCase("")) {
            String encryptedExpDate = CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mExpDate);
            mPostParams.add(new Pair<>(TAG_EXP_DATE, encryptedExpDate));
        }
        if (!mCVC.equalsIgnoreCase("")) {
            String encryptedCVC = CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mCVC);
            mPostParams.add(new Pair<>(TAG_CVC, encryptedCVC));
        }
        if (!mECI.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<>(TAG_ECI, mECI));
        }
        if (!mAVV.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<>(TAG_AVV, mAVV));
        }
        if (!mXID.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<>(TAG_XID, mXID));
        }
        if (!mCardToken.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<>(TAG_CARD_TOKEN, mCardToken));
        }
        // Only this field is null-checked here, so setAccountSettlement(null) simply leaves the
        // parameter out.
        if (mAccountSettlement != null && !mAccountSettlement.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<>(TAG_ACCOUNT_SETTLEMENT, mAccountSettlement));
        }
        if (!mProgramProtocol.isEmpty()) {
            mPostParams.add(new Pair<>(TAG_PROGRAM_PROTOCOL, mProgramProtocol));
        }
        // DSTransactionID is sent only when ProgramProtocol is "2" and an ID is set; e.g. protocol
        // "1" with an ID drops the ID but still sends ProgramProtocol.
        if (mProgramProtocol.equalsIgnoreCase("2") && !mDsTransactionId.isEmpty()) {
            mPostParams.add(new Pair<>(TAG_DS_TRANSACTION_ID, mDsTransactionId));
        }

        // Amount and Currency are appended last; the list order is the order used both for signing
        // and for the request body.
        mPostParams.add(new Pair<>(TAG_AMOUNT, Utils.formatAmount(mAmount)));
        mPostParams.add(new Pair<>(TAG_CURRENCY, mCurrency));

        // Returns at once; the outcome arrives later through the listener.
        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }

    @Override
    protected void processResponse(JSONObject jsonObject) {
        try {
            // getInt and getString throw JSONException when a key is absent, so a response missing
            // Status or StatusMsg reports -2; the StatusMsg value is not passed on.
            int status = jsonObject.getInt("Status");
            jsonObject.getString("StatusMsg");

            // Any non-zero Status is forwarded unchanged as the error code; on success the
            // listener receives an empty string as the card token.
            if (status != 0) {
                onError(status);
                return;
            } else {
                if (mListener != null) {
                    mListener.onCommandCompleted("");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onError(-2);
        }
    }

    @Override
    protected void onError(int status) {
        // Without a listener, errors are dropped silently.
        if (mListener != null) {
            mListener.onError(status);
        }
    }

    /**
     * Because && binds tighter than ||, this requires currency, order ID and amount, and then
     * either a card token or all of card type, cardholder name, expiry date, CVC and ECI; the PAN
     * is not checked here. E.g. token "T" with empty card details passes, while full card details
     * with an empty ECI and no token fail.
     */
    private boolean validate() {
        return mCurrency != null && !mCurrency.equalsIgnoreCase("")
                && mOrderId != null && !mOrderId.equalsIgnoreCase("")
                && mAmount != null && !mAmount.equalsIgnoreCase("")
                && (
                mCardToken != null && !mCardToken.equalsIgnoreCase("") ||
                        mCardType != null && !mCardType.equalsIgnoreCase("")
                                && mCardHolderName != null && !mCardHolderName.equalsIgnoreCase("")
                                && mExpDate != null && !mExpDate.equalsIgnoreCase("")
                                && mCVC != null && !mCVC.equalsIgnoreCase("")
                                && mECI != null && !mECI.equalsIgnoreCase(""));
    }
}
