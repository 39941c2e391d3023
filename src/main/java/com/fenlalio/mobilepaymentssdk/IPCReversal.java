/*
 * Reverses an earlier transaction given only its reference. sendRequest checks that a reference
 * was set, builds the basic parameters plus IPCMethod and IPC_Trnref, and sends itself through
 * IPCHttpCommunication. The response's Status decides whether the listener gets the returned
 * reference or an error code: -3 for a missing reference, -2 for an unreadable response, otherwise
 * the server Status.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IPCReversal extends Method {

    private static final String TAG_TRAN_REF = "IPC_Trnref";
    private String mTransactionRef = "";
    private OnCommandCompleteListener mListener;

    public void sendRequest(){
        // An empty or null reference is reported as -3 without contacting the server.
        if (!validate()){
            onError(-3);
            return;
        }
        mPostParams = new ArrayList<>();
        addBasicParams();

        // The IPCMethod value selects the reversal operation on the server side.
        mPostParams.add(new Pair("IPCMethod", "IPCReversal"));
        mPostParams.add(new Pair(TAG_TRAN_REF, mTransactionRef));

        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }

    @Override
    protected void processResponse(JSONObject response) {
        try {
            int resultCode = response.getInt("Status");
            response.getString("StatusMsg");

            if (resultCode == 0){
                // A success response without IPC_Trnref throws and is reported as -2.
                String transactionRef = response.getString(TAG_TRAN_REF);

                if (mListener != null){
                    mListener.onCommandComplete(transactionRef);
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

    private boolean validate(){
        boolean isValid = false;
        // Only the transaction reference is checked, since it is the only field this request
        // carries.
        if (mTransactionRef != null && !mTransactionRef.equalsIgnoreCase("")){
            isValid = true;
        }
        return isValid;
    }

    public void setTransactionRef(String transactionRef) {
        this.mTransactionRef = transactionRef;
    }

    public void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        mListener = listener;
    }

    public interface OnCommandCompleteListener{
        void onCommandComplete(String transactionRef);
        void onError(int errorCode);
    }

}
