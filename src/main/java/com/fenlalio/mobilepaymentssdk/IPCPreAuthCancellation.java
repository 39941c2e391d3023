/*
 * Sends a cancellation for a pre-authorization identified only by its order ID and reports the
 * outcome to a listener. sendRequest checks that an order ID is set and otherwise reports -3
 * without a network call. It then builds the basic parameters plus the method name and OrderID,
 * and hands itself to IPCHttpCommunication, which later calls processResponse or onError on its
 * background thread.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cancels a pre-authorisation identified by its OrderID, e.g. one made with the {@link IPCIAPreAuthorization} method.*/


public class IPCPreAuthCancellation extends Method {
    private static final String TAG_ORDER_ID = "OrderID";

    private String mOrderId = "";

    interface OnCommandCompleteListener {
        void onCommandCompleted();
        void onError(int status);
    }

    private OnCommandCompleteListener mListener;

    void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        mListener = listener;
    }

    void setOrderId(String orderId) {
        mOrderId = orderId;
    }

    void sendRequest() {
        if(!validate()) {
            onError(-3);
            return;
        }

        mPostParams = new ArrayList<>();
        addBasicParams();
        mPostParams.add(new Pair<>("IPCMethod", "IPCPreAuthCancellation"));
        mPostParams.add(new Pair<>(TAG_ORDER_ID, mOrderId));

        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }

    @Override
    protected void processResponse(JSONObject jsonObject) {
        try {
            // A missing Status key throws JSONException and reports -2; StatusMsg is not read
            // here, and any non-zero status goes to the listener unchanged.
            int status = jsonObject.getInt("Status");
            if (status != 0) {
                onError(status);
                return;
            } else {
                if (mListener != null) {
                    mListener.onCommandCompleted();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onError(-2);
        }
    }

    @Override
    protected void onError(int status) {
        if (mListener != null) {
            mListener.onError(status);
        }
    }

    /**
     * Both a null and an empty order ID fail this check.
     */
    private boolean validate() {
        return mOrderId != null && !mOrderId.equalsIgnoreCase("");
    }
}
