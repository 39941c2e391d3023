/*
 * Sends a signed, form-encoded POST for a Method request object on a new background thread and
 * returns the outcome to that same object. sendPostRequest takes the object's parameter list and
 * appends a Signature computed over the values before encoding. It then URL-encodes each value and
 * joins the pairs with getQuery to form the request body. The body read back by getResponse must
 * pass CryptoHandler.verifySignature before it is parsed as JSON and given to processResponse;
 * each failure goes to onError instead. Both callbacks run on the background thread.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A helper class to send HTTP Post Request and get response. All network operations run on a separate thread.
 * Class is singleton. Use getInstance() method to get instance of this class
 */
class IPCHttpCommunication {
    /**
     * Used as both the connect and the read timeout, in milliseconds (30 000 ms = 30 s); exceeding
     * either one ends in the SocketTimeoutException branch with error -1.
     */
    private static final int TIMEOUT = 30 * 1000;
    private static IPCHttpCommunication instance;

    /**
     * Lazily creates the one shared instance; synchronized so that two threads calling at once
     * cannot each create one. The object keeps no per-request state, so concurrent sendPostRequest
     * calls share nothing but the constant timeout.
     */
    static synchronized IPCHttpCommunication getInstance() {
        if (instance == null) {
            instance = new IPCHttpCommunication();
        }
        return instance;
    }

    void sendPostRequest(final Method method) {
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection connection = null;
                try {
                    ArrayList<Pair<String, String>> postParams = method.getPostParams();
                    // The signature covers the values as they are before URL encoding, and it is
                    // appended only after being computed, so it does not sign itself.
                    String signature = CryptoHandler.getInstance().generateSignature(postParams);
                    postParams.add(new Pair<String, String>("Signature", signature));
                    // Only values are encoded, not names; e.g. the value "a b&c" becomes
                    // "a+b%26c", so a raw '&' or '=' inside a value cannot split the body.
                    for (int i = 0; i < postParams.size(); i++) {
                        postParams.set(i, new Pair<>(postParams.get(i).first, URLEncoder.encode(postParams.get(i).second, "UTF-8")));
                    }
                    String query = getQuery(postParams);
                    // The "payments.checkout.url" setting (a system property) points the requests at another checkout server.
                    URL url = new URL(System.getProperty("payments.checkout.url", IPCProtocol.isSandbox ? "https://www.fenlalio.com/vmp/checkout-test" : "https://www.fenlalio.com/vmp/checkout/"));
                    connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    connection.setReadTimeout(TIMEOUT);
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setRequestMethod("POST");
                    connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.addRequestProperty("Connection", "close");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    // After encoding, the body is all ASCII, so its character count equals the
                    // UTF-8 byte count that fixed-length streaming expects.
                    connection.setFixedLengthStreamingMode(query.length());
                    OutputStream out = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    out.close();
                    connection.connect();

                    Logger.log("HTTP POST REQUEST", query);

                    String str = connection.getResponseMessage();
                    int code = connection.getResponseCode();
                    // For an HTTP error status getInputStream throws IOException, which lands in
                    // the general catch and reports -4.
                    String result = getResponse(connection);

                    Logger.log("HTTP POST ANSWER", "Message: " + str + ";  Code: " + code);
                    Logger.log("HTTP POST ANSWER", "RESULT: " + result);

                    // Only a body whose signature checks out reaches processResponse; if a
                    // verified body is not valid JSON, the JSONException thrown here also reports
                    // -4.
                    if (CryptoHandler.getInstance().verifySignature(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        method.processResponse(jsonObject);
                    } else {
                        Logger.log("HTTP POST ANSWER", "ERROR: Signature failed");
                        method.onError(-5);
                        // The early return still runs the finally block, so the connection is
                        // disconnected on this path too.
                        return;
                    }
                    connection.disconnect();
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    method.onError(-1);
                } catch (Exception e) {
                    e.printStackTrace();
                    method.onError(-4);
                } finally {
                    // Runs on every path, whether the request succeeded, failed the signature
                    // check or threw.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    // Reads the response body line by line; line breaks are not kept.
    private String getResponse(HttpURLConnection connection) throws IOException {
        BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Joins the pairs as name=value, separated by '&', in list order and with no leading
     * separator; e.g. [("OrderID","42"),("Amount","1.00")] gives "OrderID=42&Amount=1.00", and an
     * empty list gives "".
     */
    private String getQuery(ArrayList<Pair<String, String>> params) {
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < params.size(); i++) {
            if (i != 0) result.append("&");
            result.append(params.get(i).first).append("=").append(params.get(i).second);
        }

        return result.toString();
    }
}
