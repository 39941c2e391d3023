/*
 * Builds, sends and handles the reply for a stored-card update request. The caller fills the card
 * fields and the listener through the setters, then calls sendRequest. That method validates the
 * fields, rebuilds the inherited mPostParams list from the basic parameters plus the card data,
 * and passes itself to IPCHttpCommunication. processResponse turns a JSON reply into either the
 * new card token or an error code for the listener. Local validation failures and server failures
 * both reach the caller through the same onError path.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class IPCStoredCardUpdate extends Method {
    private static final String TAG_AMOUNT = "Amount";
    private static final String TAG_AVV = "AVV";
    private static final String TAG_CARDHOLDER_NAME = "CardholderName";
    private static final String TAG_CARD_TOKEN = "CardToken";
    private static final String TAG_CARD_TYPE = "CardType";
    private static final String TAG_CARD_VERIFICATION = "CardVerification";
    private static final String TAG_CURRENCY = "Currency";
    private static final String TAG_CUSTOM_NAME = "CustomName";
    private static final String TAG_CVC = "CVC";
    private static final String TAG_DS_TRANSACTION_ID = "DSTransactionID";
    private static final String TAG_ECI = "ECI";
    private static final String TAG_EXP_DATE = "ExpDate";
    private static final String TAG_NOTE = "Note";
    private static final String TAG_PAN = "PAN";
    private static final String TAG_PROGRAM_PROTOCOL = "ProgramProtocol";
    private static final String TAG_XID = "XID";

    /**
     * Fields start as empty strings so any optional field the caller never sets fails the
     * non-empty checks in sendRequest and is left out of the request.
     */
    private String mCardToken = "";
    private String mCardPan = "";
    private String mCardHolderName = "";
    private String mCustomName = "";
    private String mExpDate = "";
    private String mCardType = "";
    private String mCVC = "";
    private String mECI = "";
    private String mAVV = "";
    private String mXID = "";
    private String mCardVerification = "";
    private String mAmount = "";
    private String mCurrency = "";
    private String mNote = "";
    private String mProgramProtocol = "";
    private String mDsTransactionId = "";

    /**
     * onCommandComplete receives the CardToken value from a successful reply. onError receives
     * either the server's non-zero Status or one of the negative MyPos internal codes.
     */
    interface OnCommandCompleteListener {
        void onCommandComplete(String newCardToken);
        void onError(int errorCode);
    }

    private OnCommandCompleteListener mListener;

    void sendRequest(){
        // When validation fails, the caller gets STATUS_INTERNAL_INVALID_PARAMS (-3) and no
        // network request is made.
        if (!validate()) {
            onError(MyPos.STATUS_INTERNAL_INVALID_PARAMS);
            return;
        }

        // A fresh list on every call stops parameters from an earlier send from piling up.
        // addBasicParams appends to this list, so it must run after the reset.
        mPostParams = new ArrayList<Pair<String, String>>();

        addBasicParams();
        mPostParams.add(new Pair<String, String>("IPCMethod","IPCIAStoredCardUpdate"));
        mPostParams.add(new Pair<String, String>(TAG_CARD_TOKEN,mCardToken));
        mPostParams.add(new Pair<String, String>(TAG_CARDHOLDER_NAME,mCardHolderName));
        mPostParams.add(new Pair<String, String>(TAG_CARD_TYPE,mCardType));
        // Only PAN, expiry date and CVC go through CryptoHandler's PKCS1 encryption and Base64
        // encoding; every other field is sent as plain text.
        mPostParams.add(new Pair<String, String>(TAG_PAN, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mCardPan)));
        mPostParams.add(new Pair<String, String>(TAG_EXP_DATE, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mExpDate)));
        mPostParams.add(new Pair<String, String>(TAG_CVC, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mCVC)));
        mPostParams.add(new Pair<String, String>(TAG_ECI,mECI));
        mPostParams.add(new Pair<String, String>(TAG_CARD_VERIFICATION,mCardVerification));

        // Each of the following optional fields is added only when it is non-empty, so an unset
        // field is omitted rather than sent blank.
        if (!mCustomName.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<String, String>(TAG_CUSTOM_NAME,mCustomName));
        }
        if (!mAmount.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<String, String>(TAG_AMOUNT,mAmount));
        }
        if (!mCurrency.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<String, String>(TAG_CURRENCY,mCurrency));
        }
        if (!mAVV.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<String, String>(TAG_AVV,mAVV));
        }
        if (!mXID.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<String, String>(TAG_XID,mXID));
        }
        if (!mNote.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<String, String>(TAG_NOTE,mNote));
        }
        if (!mProgramProtocol.isEmpty()) {
            mPostParams.add(new Pair<String, String>(TAG_PROGRAM_PROTOCOL,mProgramProtocol));
        }
        // DSTransactionID is sent only for program protocol "2" with a non-empty id. For example,
        // protocol "1" with an id set omits it.
        if (mProgramProtocol.equalsIgnoreCase("2") && !mDsTransactionId.isEmpty()) {
            mPostParams.add(new Pair<String, String>(TAG_DS_TRANSACTION_ID,mDsTransactionId));
        }

        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }

    /**
     * Reads Status first. StatusMsg is fetched but discarded, so a reply without it throws and is
     * reported as STATUS_INTERNAL_API_ERROR (-2), even when Status is 0. Status 0 with a CardToken
     * hands that token to the listener; Status 4 becomes onError(4).
     */
    protected void processResponse(JSONObject response) {
        try {
            int status = response.getInt("Status");
            response.getString("StatusMsg");
            if (status == MyPos.STATUS_SUCCESS) {

                String cardToken = response.getString(TAG_CARD_TOKEN);
                if (mListener != null) {
                    mListener.onCommandComplete(cardToken);
                }
            }
            else {
                onError(status);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            onError(MyPos.STATUS_INTERNAL_API_ERROR);
        }
    }

    /**
     * Overrides the empty hook in Method. With no listener set, the error is dropped silently.
     */
    protected void onError(int errorCode) {
        if (mListener != null) {
            mListener.onError(errorCode);
        }
    }

    /**
     * Every core field, including CustomName, must be non-null and non-empty. When
     * CardVerification is "2", Amount and Currency are also required. For example, verification
     * "2" with an empty Amount returns false even if every other field is set.
     */
    private boolean validate() {
        boolean valid;
        valid = mCardToken != null && !mCardToken.equalsIgnoreCase("") &&
                mCardPan != null && !mCardPan.equalsIgnoreCase("") &&
                mCardHolderName != null && !mCardHolderName.equalsIgnoreCase("") &&
                mCustomName != null && !mCustomName.equalsIgnoreCase("") &&
                mExpDate != null && !mExpDate.equalsIgnoreCase("") &&
                mCardType != null && !mCardType.equalsIgnoreCase("") &&
                mCVC != null && !mCVC.equalsIgnoreCase("") &&
                mECI != null && !mECI.equalsIgnoreCase("") &&
                mCardVerification != null && !mCardVerification.equalsIgnoreCase("");

        if ("2".equalsIgnoreCase(mCardVerification)) {
            if (mAmount == null || mAmount.equalsIgnoreCase("")) {
                return false;
            }
            if (mCurrency == null || mCurrency.equalsIgnoreCase("")) {
                return false;
            }
        }
        return valid;
    }


    void setCardToken(String cardToken) {
        mCardToken = cardToken;
    }

    void setCardHolderName(String cardHolderName) {
        mCardHolderName = cardHolderName;
    }

    void setCustomName(String customName) {
        mCustomName = customName;
    }

    void setCardPan(String cardPan) {
        mCardPan = cardPan;
    }

    void setExpDate(String expDate) {
        mExpDate = expDate;
    }

    void setCardType(String cardType) {
        mCardType = cardType;
    }

    void setCVC(String CVC) {
        this.mCVC = CVC;
    }

    void setECI(String ECI) {
        this.mECI = ECI;
    }

    void setAVV(String AVV) {
        this.mAVV = AVV;
    }

    void setXID(String XID) {
        this.mXID = XID;
    }

    void setCardVerification(String cardVerification) {
        mCardVerification = cardVerification;
    }

    void setAmount(String amount) {
        this.mAmount = amount;
    }

    void setCurrency(String currency) {
        this.mCurrency = currency;
    }

    void setNote(String note) {
        this.mNote = note;
    }

    /**
     * Passing null is allowed; results and errors are then discarded.
     */
    void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        this.mListener = listener;
    }

    public void setProgramProtocol(String programProtocol) {
        this.mProgramProtocol = programProtocol;
    }

    public void setDsTransactionId(String dsTransactionId) {
        this.mDsTransactionId = dsTransactionId;
    }

}
