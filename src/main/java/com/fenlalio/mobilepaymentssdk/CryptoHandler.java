package com.fenlalio.mobilepaymentssdk;

import android.util.Base64;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RSA work with the keys MyPos was initialised with: card data is encrypted for the checkout
 * server with the key of its certificate; requests are signed with the client's private key and
 * answers verified with the server's certificate. A signature is SHA256withRSA over the values
 * joined with "-", in Base64.
 */
class CryptoHandler {
    private static CryptoHandler instance;

    static synchronized CryptoHandler getInstance() {
        if (instance == null) {
            instance = new CryptoHandler();
        }
        return instance;
    }

    private PublicKey serverKey() throws GeneralSecurityException {
        byte[] der = Base64.decode(MyPos.getInstance().getMyPOSPublicKey(), Base64.DEFAULT);
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)).getPublicKey();
    }

    private PrivateKey clientKey() throws GeneralSecurityException {
        byte[] der = Base64.decode(MyPos.getInstance().getClientPrivateKey(), Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /**
     * Throws IllegalStateException when the server certificate is unusable.
     */
    String encryptPKCS1PaddingEncodeBase64(String data) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, serverKey());
            return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    String generateSignature(ArrayList<Pair<String, String>> postParams) throws GeneralSecurityException {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < postParams.size(); i++) {
            if (i != 0) joined.append('-');
            joined.append(postParams.get(i).second);
        }
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(clientKey());
        signer.update(joined.toString().getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    /**
     * The answer is a JSON object whose "Signature" signs its other top-level values in order. An
     * answer without a signature fails.
     */
    boolean verifySignature(String response) throws JSONException, GeneralSecurityException {
        JSONObject json = new JSONObject(response);
        String signature = json.optString("Signature", "");
        if (signature.isEmpty()) {
            return false;
        }
        StringBuilder joined = new StringBuilder();
        boolean first = true;
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("Signature")) continue;
            if (!first) joined.append('-');
            joined.append(json.get(key));
            first = false;
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(serverKey());
        verifier.update(joined.toString().getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
    }
}
