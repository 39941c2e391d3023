/*
 * Base class for IPC requests. It owns the POST parameter list that subclasses fill and
 * IPCHttpCommunication reads through getPostParams. processResponse and onError are empty hooks
 * for subclasses to override.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONObject;

class Method {

    private static final String OUTPUT_FORMAT = "json";

    ArrayList<Pair<String,String>> mPostParams;

    Method() {
        mPostParams = new ArrayList<Pair<String, String>>();
    }

    /**
     * Appends rather than replaces, so callers reset mPostParams first. Language, key index,
     * wallet number and SID are read from the MyPos singleton at call time, so MyPos must be
     * configured before a request is built.
     */
    void addBasicParams(){
        mPostParams.add(new Pair<String, String>("IPCVersion","1.4"));
        mPostParams.add(new Pair<String, String>("Version","1.4"));
        mPostParams.add(new Pair<String, String>("OutputFormat",OUTPUT_FORMAT));
        mPostParams.add(new Pair<String, String>("IPCLanguage",MyPos.getInstance().getLanguage()));
        mPostParams.add(new Pair<String, String>("KeyIndex", MyPos.getInstance().getKeyIndex()));
        mPostParams.add(new Pair<String, String>("WalletNumber", MyPos.getInstance().getWalletNumber()));
        mPostParams.add(new Pair<String, String>("SID", MyPos.getInstance().getSID()));
    }

    ArrayList<Pair<String,String>> getPostParams() {
        return mPostParams;
    }

    protected void processResponse(JSONObject response) {

    }

    protected void onError(int errorCode) {

    }
}
