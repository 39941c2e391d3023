/*
 * Queries the current status and expiry date of a pre-authorization by order ID and reports both
 * to a listener. sendRequest first requires MyPos to be initialized (otherwise -6) and then a
 * non-empty order ID (otherwise -3); both failures are reported synchronously on the caller's
 * thread. Otherwise it sends the basic parameters, method name and OrderID through
 * IPCHttpCommunication, whose background thread later calls processResponse or onError.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This method returns the current status and the expiry date of a pre-authorization. */

public class IPCPreAuthStatus extends Method {
    private static final String TAG_ORDER_ID = "OrderID";
    private static final String TAG_PREAUTH_STATUS = "IPCPreAuthStatus";
    private static final String TAG_PREAUTH_EXP_DATE = "PreAuthExpDate";

    private String mOrderId = "";

    public interface OnCommandCompleteListener {
        void onCommandCompleted(int preAuthStatus, String preAuthExpDate);
        void onError(int status);
    }

    private OnCommandCompleteListener mListener;

    public void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        mListener = listener;
    }

    public void setOrderId(String orderId) {
        mOrderId = orderId;
    }

    public void sendRequest() {
        // The initialization check runs before validation, so an uninitialized SDK reports -6 even
        // when the order ID is also missing.
        if(!MyPos.getInstance().isInitialized()) {
            onError(-6);
            return;
        }

        if (!validate()) {
            onError(-3);
            return;
        }

        mPostParams = new ArrayList<>();
        addBasicParams();
        mPostParams.add(new Pair<>("IPCMethod", "IPCPreAuthStatus"));
        mPostParams.add(new Pair<>(TAG_ORDER_ID, mOrderId));

        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }

    @Override
    protected void processResponse(JSONObject jsonObject) {
        try {
            // Status and StatusMsg must be present, and on success IPCPreAuthStatus must be an int
            // and PreAuthExpDate must be present; otherwise a JSONException reports -2.
            int status = jsonObject.getInt("Status");
            jsonObject.getString("StatusMsg");
            if (status != 0) {
                onError(status);
                return;
            } else {
                int preAuthStatus = jsonObject.getInt(TAG_PREAUTH_STATUS);
                String preAuthExpDate = jsonObject.getString(TAG_PREAUTH_EXP_DATE);
                if(mListener != null) {
                    mListener.onCommandCompleted(preAuthStatus, preAuthExpDate);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onError(-2);
        }
    }

    @Override
    protected void onError(int status) {
        // Without a listener, the result is dropped.
        if (mListener != null) {
            mListener.onError(status);
        }
    }

    private boolean validate() {
        return mOrderId != null && !mOrderId.equalsIgnoreCase("");
    }
}
