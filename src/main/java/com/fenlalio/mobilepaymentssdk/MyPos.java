/*
 * Holds the process-wide merchant configuration and the SDK's public constants: intent extra keys,
 * server and internal status codes, preauthorization states and request codes. Either init
 * overload fills the store ID, wallet number, currency and keys and sets the sandbox flag on
 * IPCProtocol. isInitialized reports whether the required values are present. Request classes read
 * the getters, through Method.addBasicParams, each time they build a request.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPos {

    private static final String JSON_TAG_STORE_ID = "sid";
    private static final String JSON_TAG_WALLET_NUMBER = "cn";
    private static final String JSON_TAG_PRIVATE_KEY = "pk";
    private static final String JSON_TAG_PUBLIC_CERT = "pc";
    private static final String JSON_TAG_KEY_INDEX = "idx";

    public static String INTENT_EXTRA_STATUS = "status";
    public static String INTENT_EXTRA_TRANSACTION_REFERENCE = "tran_ref";
    public static String INTENT_EXTRA_CARD_TOKEN = "card_token";
    public static String INTENT_EXTRA_CUSTOM_LOGO_RESOURCE = "custom_logo_resource";
    public static String INTENT_EXTRA_AMOUNT = "amount";
    public static String INTENT_EXTRA_CURRENCY = "currency";
    public static String INTENT_EXTRA_AUTO_REVERSE = "auto_reverse";
    public static String INTENT_EXTRA_IS_PRE_AUTH_CANCELLATION = "is_preauthorization_cancellation";
    public static String INTENT_EXTRA_ORDER_ID = "order_id";
    public static String INTENT_EXTRA_ACCOUNT_SETTLEMENT = "account_settlement";
    public static String INTENT_EXTRA_STORED_CARD = "stored_card";
    public static String INTENT_EXTRA_WITHOUT_CUSTOM_NAME = "without_custom_name";
    public static String INTENT_EXTRA_VERIFICATION_AMOUNT = "verification_amount";
    public static String INTENT_EXTRA_CART_ITEMS = "cart_items";
    public static String INTENT_EXTRA_OLD_CARD_TOKEN = "old_card_token";

    /**
     * Codes from zero upward come from the server's Status field. TRANSACTION_SUCCESSFUL and
     * TRANSACTION_NOT_PERMITTED share the values 0 and 14 with STATUS_SUCCESS and
     * STATUS_ERROR_TRANSACTION_NOT_PERMITTED.
     */
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_ERROR_MISSING_REQ_PARAMS = 1;
    public static final int STATUS_ERROR_SIGNATURE_FAILED = 2;
    public static final int STATUS_ERROR_IPAY = 3;
    public static final int STATUS_ERROR_INVALID_SID = 4;
    public static final int STATUS_ERROR_INVALID_PARAMS = 5;
    public static final int STATUS_ERROR_INVALID_REFERER = 6;
    public static final int STATUS_ERROR_TRANSACTION_AUTH_FAIL = 8;
    public static final int STATUS_ERROR_WRONG_AMOUNT = 9;
    public static final int STATUS_ERROR_UNSUPPORTED_CALL = 10;
    public static final int STATUS_ERROR_INACTIVE_MANDATE_REFERENCE = 11;
    public static final int STATUS_ERROR_INVALID_MANDATE_REFERENCE = 12;
    public static final int STATUS_ERROR_NOT_SUFFICIENT_FUNDS = 13;
    public static final int STATUS_ERROR_TRANSACTION_NOT_PERMITTED = 14;
    public static final int STATUS_ERROR_EXCEEDED_LIMIT = 15;
    public static final int STATUS_ERROR_MANDATE_ALREADY_REGISTERED = 16;
    public static final int STATUS_ERROR_INACTIVE_ACCOUNT_IDENTIFIER = 17;
    public static final int STATUS_ERROR_INVALID_ACCOUNT_IDENTIFIER = 18;
    public static final int STATUS_ERROR_EXEECED_ACCOUNT_LIMITS = 19;
    public static final int STATUS_ERROR_DUPLICATED = 20;
    public static final int STATUS_ERROR_UNDEFINED_ERROR = 99;
    public static final int TRANSACTION_SUCCESSFUL = 0;
    public static final int TRANSACTION_NOT_PERMITTED = 14;
    public static final int TRANSACTION_DECLINED = 21;

    /**
     * Internal SDK codes are negative so they never collide with server Status values passed to
     * the same onError callbacks.
     */
    public static final int STATUS_INTERNAL_TIMEOUT = -1;
    public static final int STATUS_INTERNAL_API_ERROR = -2;
    public static final int STATUS_INTERNAL_INVALID_PARAMS = -3;
    public static final int STATUS_INTERNAL_COMMUNICATION_ERROR = -4;
    public static final int STATUS_INTERNAL_SIGNATURE_FAILED = -5;
    public static final int STATUS_INTERNAL_SDK_NOT_INITIALIZED = -6;

    public static final int PREAUTHORIZATION_PENDING = 1;
    public static final int PREAUTHORIZATION_CAPTURED = 3;
    public static final int PREAUTHORIZATION_DECLINED = 4;
    public static final int PREAUTHORIZATION_REVERSED = 5;
    public static final int PREAUTHORIZATION_CANCELLED = 6;

    public static int REQUEST_CODE_PURCHASE = 1;
    public static int REQUEST_CODE_STORE_CARD = 2;
    public static int REQUEST_CODE_UPDATE_CARD = 3;
    public static int REQUEST_CODE_REFUND = 4;
    public static int REQUEST_CODE_PRE_AUTHORIZATION = 5;
    public static int REQUEST_CODE_PRE_AUTHORIZATION_COMPLETE = 6;
    public static int REQUEST_CODE_PRE_AUTHORIZATION_CANCEL = 7;

    private String mClientPrivateKey;
    private String mMyPOSPublicKey;
    private String mCurrency;
    private String mSID;
    private String mWalletNumber;
    /**
     * These defaults stay in effect until setLanguage, setKeyIndex or the config-string init
     * replaces them.
     */
    private String mLanguage = "EN";
    private String mKeyIndex = "1";

    private static MyPos instance;

    /**
     * Only creation is synchronized, which guarantees a single instance; the setters and init are
     * not synchronized.
     */
    public static synchronized MyPos getInstance() {
        if (null == instance) {
            instance = new MyPos();
        }
        return instance;
    }

    /**
     * Stores the values exactly as given and leaves the key index unchanged. The testMode flag is
     * written to a static field, so it affects every request made afterwards.
     */
    public void init(String storeID, String walletNumber, String currency, String privateKey, String posCertificate,
                     boolean testMode) {
        this.mSID = storeID;
        this.mWalletNumber = walletNumber;
        this.mCurrency = currency;
        this.mClientPrivateKey = privateKey;
        this.mMyPOSPublicKey = posCertificate;
        IPCProtocol.isSandbox = testMode;
    }

    /**
     * Decodes the Base64 config, builds the string with the platform default charset, and parses
     * it as JSON with keys sid, cn, pk, pc and idx. optString yields "" for a missing key, so a
     * missing idx replaces the default "1" with "". Invalid JSON throws in the constructor before
     * any field is assigned, so the currency and sandbox flag stay as they were. A Base64 decoding
     * error is not caught here.
     */
    public void init(String base64EncodedConfig, String currency, boolean testMode) {
        try {
            // Decode the Base64 string
            String result = new String(Base64.decode(base64EncodedConfig, Base64.NO_WRAP ));

            JSONObject jsonObj = new JSONObject(result);
            mSID = jsonObj.optString(JSON_TAG_STORE_ID);
            mWalletNumber = jsonObj.optString(JSON_TAG_WALLET_NUMBER);
            // Both key strings pass through Utils.removeCertificateKeyHeaderFooter before being
            // stored.
            mClientPrivateKey = Utils.removeCertificateKeyHeaderFooter(jsonObj.optString(JSON_TAG_PRIVATE_KEY));
            mMyPOSPublicKey = Utils.removeCertificateKeyHeaderFooter(jsonObj.optString(JSON_TAG_PUBLIC_CERT));
            mKeyIndex = jsonObj.optString(JSON_TAG_KEY_INDEX);
            this.mCurrency = currency;
            IPCProtocol.isSandbox = testMode;

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setKeyIndex(int index) {
        // The int is stored as its decimal string; for example, 2 becomes "2".
        mKeyIndex = String.valueOf(index);
    }


    /**
     * True only when wallet number, SID, currency, private key and public key are all non-null and
     * non-empty. Key index and language are not checked, so a config string without "pc" gives
     * false while one without "idx" can still give true.
     */
    boolean isInitialized() {
        if (mWalletNumber != null && !mWalletNumber.equalsIgnoreCase("") &&
            mSID != null && !mSID.equalsIgnoreCase("") &&
            mCurrency != null && !mCurrency.equalsIgnoreCase("") &&
            mClientPrivateKey != null && !mClientPrivateKey.equalsIgnoreCase("") &&
            mMyPOSPublicKey != null && !mMyPOSPublicKey.equalsIgnoreCase("")) {
            return true;
        }
        else {
            return false;
        }
    }

    String getClientPrivateKey() {
        return mClientPrivateKey;
    }

    String getCurrency() {
        return mCurrency;
    }

    public String getKeyIndex() {
        return mKeyIndex;
    }

    public String getLanguage() {
        return mLanguage;
    }

    String getMyPOSPublicKey() {
        return mMyPOSPublicKey;
    }

    String getSID() {
        return mSID;
    }

    String getWalletNumber() {
        return mWalletNumber;
    }

    public void setLanguage(String language) {
        this.mLanguage = language;
    }
}
