/*
 * Builds and sends a purchase request and reports the outcome to a listener. Callers set the
 * order, currency, card or token fields and add cart items, then call sendRequest. sendRequest
 * validates the fields and rebuilds the inherited mPostParams from scratch. The PAN, expiry and
 * CVC are encrypted, and the cart total is summed before the request goes to the shared
 * IPCHttpCommunication instance. processResponse and onError pass the result to the listener: -3
 * for failed validation, -2 for a malformed response, otherwise the server's non-zero Status.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class IPCPurchase extends Method {

    private static final String TAG_ORDER_ID = "OrderID";
    private static final String TAG_CURRENCY = "Currency";
    private static final String TAG_CARD_TYPE = "CardType";
    private static final String TAG_PAN = "PAN";
    private static final String TAG_CARDHOLDER_NAME = "CardholderName";
    private static final String TAG_EXP_DATE = "ExpDate";
    private static final String TAG_CVC = "CVC";
    private static final String TAG_ECI = "ECI";
    private static final String TAG_AVV = "AVV";
    private static final String TAG_XID = "XID";
    private static final String TAG_CARD_TOKEN = "CardToken";
    private static final String TAG_ACCOUNT_SETTLEMENT = "AccountSettlement";
    private static final String TAG_TRAN_REF = "IPC_Trnref";
    private static final String TAG_CARD_ITEMS = "CartItems";
    private static final String TAG_AMOUNT = "Amount";

    private static final String TAG_PROGRAM_PROTOCOL = "ProgramProtocol";
    private static final String TAG_DS_TRANSACTION_ID = "DSTransactionID";


    /**
     * Fields start as empty strings, and an empty value means "not set". The optional ones are
     * then left out of the request instead of being sent blank.
     */
    private String mOrderId = "";
    private String mCurrency = "";
    private String mCardType = "";
    private String mPan = "";
    private String mCardHolderName = "";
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
     * Items build up across addCartItem and addCartItems calls, and nothing in this class removes
     * them. Every item held is summed and sent on each sendRequest.
     */
    private ArrayList<CartItem> mCartItems = new ArrayList<>();
    /**
     * May stay null, in which case every success and error result is dropped without notice.
     */
    private OnCommandCompleteListener mListener;

    void sendRequest(){
        // On a validation failure no request is built or sent, and the listener only gets -3.
        if (!validate()){
            onError(-3);
            return;
        }
        // A fresh list on each call keeps a second sendRequest from repeating the first one's
        // parameters. The basic parameters go in before the purchase-specific ones.
        mPostParams = new ArrayList<>();
        addBasicParams();

        mPostParams.add(new Pair("IPCMethod", "IPCIAPurchase"));
        mPostParams.add(new Pair(TAG_ORDER_ID, mOrderId));
        if (!mCardType.equalsIgnoreCase("")){
            mPostParams.add(new Pair(TAG_CARD_TYPE, mCardType));
        }
        if (!mPan.equalsIgnoreCase("")){
            // The PAN, expiry date and CVC are encrypted with PKCS#1 padding and Base64-encoded
            // before they are queued. Every other card field is sent as plain text.
            mPostParams.add(new Pair(TAG_PAN, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mPan)));
        }
        if (!mCardHolderName.equalsIgnoreCase("")){
            mPostParams.add(new Pair(TAG_CARDHOLDER_NAME, mCardHolderName));
        }
        if (!mExpDate.equalsIgnoreCase("")){
            mPostParams.add(new Pair(TAG_EXP_DATE, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mExpDate)));
        }
        if (!mCVC.equalsIgnoreCase("")){
            mPostParams.add(new Pair(TAG_CVC, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mCVC)));
        }
        if (!mECI.equalsIgnoreCase("")){
            mPostParams.add(new Pair(TAG_ECI, mECI));
        }
        if (!mAVV.equalsIgnoreCase("")){
            mPostParams.add(new Pair(TAG_AVV, mAVV));
        }
        if (!mXID.equalsIgnoreCase("")){
            mPostParams.add(new Pair(TAG_XID, mXID));
        }
        if (!mCardToken.equalsIgnoreCase("")){
            mPostParams.add(new Pair(TAG_CARD_TOKEN, mCardToken));
        }
        if (mAccountSettlement != null && !mAccountSettlement.equalsIgnoreCase("")){
            mPostParams.add(new Pair(TAG_ACCOUNT_SETTLEMENT, mAccountSettlement));
        }

        // ProgramProtocol is sent whenever it is set. DSTransactionID is added only when the
        // protocol is "2" and the ID is non-empty. For example, protocol "1" with an ID set sends
        // no DSTransactionID.
        if (!mProgramProtocol.isEmpty()) {
            mPostParams.add(new Pair(TAG_PROGRAM_PROTOCOL, mProgramProtocol));
        }

        if (mProgramProtocol.equalsIgnoreCase("2")) {
            if (!mDsTransactionId.isEmpty()) {
                mPostParams.add(new Pair(TAG_DS_TRANSACTION_ID, mDsTransactionId));
            }
        }

        // CartItems carries the item count, and each item adds its own parameters keyed by its
        // position i. Three items give "3" and indexes 0, 1 and 2.
        mPostParams.add(new Pair(TAG_CARD_ITEMS, String.valueOf(mCartItems.size())));

        // The total is summed as a float and formatted by Utils.formatAmount. For example, items
        // of 1.50 and 2.25 sum to 3.75 before formatting.
        float amount = 0;
        for (int i=0; i<mCartItems.size(); i++){
            amount += mCartItems.get(i).getAmount();
            // Each item's currency is overwritten with the purchase currency before serialising,
            // so setCurrency must come before sendRequest.
            mCartItems.get(i).setCurrency(mCurrency);
            mPostParams.addAll(mCartItems.get(i).getCartItemToHTTPPostFormat(i));
        }

        mPostParams.add(new Pair(TAG_AMOUNT, Utils.formatAmount(amount)));
        mPostParams.add(new Pair(TAG_CURRENCY, mCurrency));

        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }

    @Override
    protected void processResponse(JSONObject response) {
        try {
            // Status 0 means success. StatusMsg is read only so that a response missing it throws
            // and ends up as -2.
            int resultCode = response.getInt("Status");
            response.getString("StatusMsg");

            if (resultCode == 0){
                // A success response without IPC_Trnref also throws JSONException and is reported
                // as -2, not as success.
                String transactionRef = response.getString(TAG_TRAN_REF);
                if (mListener != null){
                    mListener.onCommandCompleted(transactionRef);
                }
            } else {
                // A non-zero Status is passed to the listener unchanged as the error code.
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

    // Card details are only required when no stored card token is given
    private boolean validate(){
        // Currency and order ID are always required. Without a token, card type, holder name,
        // expiry, CVC and ECI must all be non-empty. PAN, AVV and XID are not checked here. For
        // example, currency "EUR", order "A1" and token "t" pass with no card data at all.
        boolean isValid = false;
        if (mCurrency != null && !mCurrency.equalsIgnoreCase("") && mOrderId != null
                && !mOrderId.equalsIgnoreCase("")){
            if (mCardToken != null && !mCardToken.equalsIgnoreCase("")){
                isValid = true;
            } else if (mCardType != null && !mCardType.equalsIgnoreCase("")
                    && mCardHolderName != null && !mCardHolderName.equalsIgnoreCase("")
                    && mExpDate != null && !mExpDate.equalsIgnoreCase("")
                    && mCVC != null && !mCVC.equalsIgnoreCase("") && mECI != null
                    && !mECI.equalsIgnoreCase("")){
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * Appends without any duplicate check, so adding the same item twice counts its amount twice.
     */
    void addCartItem(CartItem cartItem){
        mCartItems.add(cartItem);
    }

    void addCartItems(ArrayList<CartItem> cartItems){
        mCartItems.addAll(cartItems);
    }

    String getCardType() {
        return mCardType;
    }

    void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        mListener = listener;
    }

    /**
     * onCommandCompleted receives the server's IPC_Trnref. onError receives -3, -2 or the server
     * Status.
     */
    interface OnCommandCompleteListener{
        void onCommandCompleted(String transactionRef);
        void onError(int errCode);
    }

    void setCurrency(String currency) {
        this.mCurrency = currency;
    }

    void setOrderId(String orderId){
        this.mOrderId = orderId;
    }

    void setPan(String pan) {
        this.mPan = pan;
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

    void setCardToken(String cardToken) {
        this.mCardToken = cardToken;
    }
    void setAccountSettlement(String accountSettlement) {
        this.mAccountSettlement = accountSettlement;
    }

    void setCardType(String cardType) {
        this.mCardType = cardType;
    }

    void setCardHolderName(String cardHolderName) {
        this.mCardHolderName = cardHolderName;
    }

    public void setProgramProtocol(String programProtocol) {
        mProgramProtocol = programProtocol;
    }

    public void setDsTransactionId(String dsTransactionId) {
        mDsTransactionId = dsTransactionId;
    }

}
