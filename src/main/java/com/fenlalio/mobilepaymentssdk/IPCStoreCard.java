/*
 * Registers a card with the server and returns a card token. It can also charge an amount to
 * verify the card. sendRequest requires the full card details plus custom name and currency, then
 * chooses the CardVerification mode from the amount. It encrypts the PAN, expiry and CVC, queues
 * optional fields only when non-empty, and hands itself to IPCHttpCommunication. processResponse
 * passes the returned CardToken and IPC_Trnref to the listener. Errors are -3 for failed
 * validation, -2 for an unreadable response, or the server Status.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 卡保存操作
 */
class IPCStoreCard extends Method {
    private static final String TAG_TRN_REF = "IPC_Trnref";

    private static final String TAG_CUSTOM_NAME = "CustomName";
    private static final String TAG_CARD_TYPE = "CardType";
    private static final String TAG_PAN = "PAN";
    private static final String TAG_CARDHOLDER_NAME = "CardholderName";
    private static final String TAG_EXP_DATE = "ExpDate";
    private static final String TAG_CVC = "CVC";
    private static final String TAG_ECI = "ECI";
    private static final String TAG_AVV = "AVV";
    private static final String TAG_XID = "XID";
    private static final String TAG_CARD_VERIFICATION = "CardVerification";
    private static final String TAG_AMOUNT = "Amount";
    private static final String TAG_CURRENCY = "Currency";
    private static final String TAG_AUTO_REVERSE = "auto_reverse";
    private static final String TAG_CARD_TOKEN = "CardToken";

    private static final String TAG_PROGRAM_PROTOCOL = "ProgramProtocol";
    private static final String TAG_DS_TRANSACTION_ID = "DSTransactionID";

    /**
     * CardVerification value used when no amount is to be charged.
     */
    private static final int SAVED_CARD = 1;

    private String mCardType = "";
    private String mPan = "";
    private String mCardHolderName = "";
    private String mCustomName = "";
    private String mExpDate = "";
    private String mCVC = "";
    private String mECI = "";
    private String mAVV = "";
    private String mXID = "";
    private String mCardVerification = "";
    private String mAmount = "";
    private String mCurrency = "";
    private String mTrnRef = "";

    private String mProgramProtocol = "";
    private String mDsTransactionId = "";

    /**
     * Defaults to false, so auto_reverse is sent as "0" unless setAutoReverse(true) is called.
     */
    private boolean mIsAutoReverse = false;
    private OnCommandCompleteListener mListener;

    void sendRequest(){
        if (!validate()){
            onError(-3);
            return;
        }
        // Verification "2" charges the given amount, otherwise the card is only saved
        if (mAmount == null || mAmount.equalsIgnoreCase("") || mAmount.equalsIgnoreCase("0.00")){
            // Only null, "" and exactly "0.00" count as no amount. For example, "0.00" gives "1",
            // but "0" or "0.0" give "2".
            mCardVerification = "" + SAVED_CARD;
        } else {
            mCardVerification = "2";
        }

        // Built fresh on each call, with basic parameters first, so a repeated send does not carry
        // earlier values.
        mPostParams = new ArrayList<>();
        addBasicParams();

        mPostParams.add(new Pair("IPCMethod", "IPCIAStoreCard"));
        mPostParams.add(new Pair(TAG_CARD_TYPE, mCardType));
        // These card fields are added without checks because validate already requires them. PAN,
        // expiry and CVC are encrypted and Base64-encoded, and the rest go as plain text.
        mPostParams.add(new Pair(TAG_PAN, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mPan)));
        mPostParams.add(new Pair(TAG_CARDHOLDER_NAME, mCardHolderName));
        mPostParams.add(new Pair(TAG_EXP_DATE, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mExpDate)));
        mPostParams.add(new Pair(TAG_CVC, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mCVC)));
        mPostParams.add(new Pair(TAG_ECI, mECI));
        mPostParams.add(new Pair(TAG_CARD_VERIFICATION, mCardVerification));

        if (!mCustomName.equalsIgnoreCase("")){
            mPostParams.add(new Pair(TAG_CUSTOM_NAME, mCustomName));
        }
        // Amount is sent only in charging mode "2", so a "0.00" amount is never sent.
        if (mAmount != null && !mAmount.equalsIgnoreCase("") && mCardVerification.equalsIgnoreCase("2")){
            mPostParams.add(new Pair(TAG_AMOUNT, mAmount));
        }
        if (!mCurrency.equalsIgnoreCase("")){
            mPostParams.add(new Pair(TAG_CURRENCY, mCurrency));
        }
        if (!mAVV.equalsIgnoreCase("")){
            mPostParams.add(new Pair(TAG_AVV, mAVV));
        }
        if (!mXID.equalsIgnoreCase("")){
            mPostParams.add(new Pair(TAG_XID, mXID));
        }

        // DSTransactionID is added only when ProgramProtocol is "2" and the ID is non-empty.
        if (!mProgramProtocol.isEmpty()) {
            mPostParams.add(new Pair(TAG_PROGRAM_PROTOCOL, mProgramProtocol));
        }

        if (mProgramProtocol.equalsIgnoreCase("2")) {
            if (!mDsTransactionId.isEmpty()) {
                mPostParams.add(new Pair(TAG_DS_TRANSACTION_ID, mDsTransactionId));
            }
        }

        // auto_reverse is always present and maps the flag to "1" or "0".
        mPostParams.add(new Pair(TAG_AUTO_REVERSE, (mIsAutoReverse)?"1":"0"));

        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }

    @Override
    protected void processResponse(JSONObject response) {
        try {
            int resultCode = response.getInt("Status");
            response.getString("StatusMsg");

            if (resultCode == 0){
                // Success needs both CardToken and IPC_Trnref. If either is missing, the result is
                // -2. CardToken is the same key IPCPurchase sends to pay with a stored card.
                String cardToken = response.getString(TAG_CARD_TOKEN);
                String trnRef = response.getString(TAG_TRN_REF);
                if (mListener != null){
                    mListener.onCommandComplete(cardToken, trnRef);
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
     * Unlike a purchase, a custom name and currency are mandatory here. AVV, XID and amount are
     * optional.
     */
    private boolean validate(){
        boolean isValid = false;
        if (mCardType != null && !mCardType.equalsIgnoreCase("") && mPan != null
                && !mPan.equalsIgnoreCase("")
                && mCardHolderName != null && !mCardHolderName.equalsIgnoreCase("")
                && mCustomName != null && !mCustomName.equalsIgnoreCase("")
                && mExpDate != null && !mExpDate.equalsIgnoreCase("")
                && mCVC != null && !mCVC.equalsIgnoreCase("")
                && mECI != null && !mECI.equalsIgnoreCase("")
                && mCurrency != null && !mCurrency.equalsIgnoreCase("")){
            isValid = true;
        }
        return isValid;
    }

    void setCardType(String cardType) {
        this.mCardType = cardType;
    }

    void setPan(String pan) {
        this.mPan = pan;
    }

    void setCardHolderName(String cardHolderName) {
        this.mCardHolderName = cardHolderName;
    }

    void setCustomName(String customName) {
        this.mCustomName = customName;
    }

    void setExpDate(String expDate) {
        this.mExpDate = expDate;
    }

    void setCVC(String cVC) {
        this.mCVC = cVC;
    }

    void setECI(String eCI) {
        this.mECI = eCI;
    }

    void setAVV(String aVV) {
        this.mAVV = aVV;
    }

    void setXID(String xID) {
        this.mXID = xID;
    }

    void setAmount(String amount) {
        this.mAmount = amount;
    }

    void setCurrency(String currency) {
        this.mCurrency = currency;
    }

    /**
     * Only decides whether auto_reverse is sent as "1" or "0".
     */
    void setAutoReverse(boolean isAutoReverse){
        this.mIsAutoReverse = isAutoReverse;
    }

    void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        mListener = listener;
    }

    interface OnCommandCompleteListener {
        void onCommandComplete(String cardToken, String transactionRef);
        void onError(int resultCode);
    }

    public void setProgramProtocol(String programProtocol) {
        mProgramProtocol = programProtocol;
    }

    public void setDsTransactionId(String dsTransactionId) {
        mDsTransactionId = dsTransactionId;
    }

}
