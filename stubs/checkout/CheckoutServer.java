// Stands in for the card payments checkout server the payment SDK (com.fenlalio.mobilepaymentssdk) posts to: it looks cards up but declines every payment.
package checkout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Usage: CheckoutServer PORT. Answers the SDK's form posts (IPCMethod=...) on http://127.0.0.1:PORT/
 * with JSON signed by a key pair made at start (its certificate, Base64, is printed and is what the
 * SDK must be initialised with to trust the answers). A card lookup (IPCIATdsBin) is answered;
 * every other call, purchases included, is declined (Status 21).
 * The app reaches it through the setting -Dpayments.checkout.url=http://127.0.0.1:PORT/.
 */
public class CheckoutServer {
    private static final String PASS = "changeit";

    private final HttpServer http;
    private final PrivateKey key;
    private final String certificate;

    private CheckoutServer(HttpServer http, PrivateKey key, String certificate) {
        this.http = http;
        this.key = key;
        this.certificate = certificate;
    }

    /** Starts on the port (0: any free one). */
    public static CheckoutServer start(int port) throws Exception {
        File dir = Files.createTempDirectory("checkout").toFile();
        File store = new File(dir, "checkout.p12");
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "checkout", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=checkout", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", PASS, "-keypass", PASS).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASS.toCharArray());
        }
        store.delete();
        dir.delete();
        Certificate cert = keyStore.getCertificate("checkout");
        CheckoutServer server = new CheckoutServer(
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0),
                (PrivateKey) keyStore.getKey("checkout", PASS.toCharArray()),
                Base64.getEncoder().encodeToString(cert.getEncoded()));
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public String getUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    /** The certificate of the key the answers are signed with, Base64 DER. */
    public String getCertificate() { return certificate; }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        if ("IPCIATdsBin".equals(form.get("IPCMethod"))) {
            String pan = decrypt(form.get("Pan"));
            answer.put("Status", 0);
            answer.put("StatusMsg", "Success");
            answer.put("MID", "");
            answer.put("BIN", pan.length() >= 6 ? pan.substring(0, 6) : "");
            answer.put("BillingDescriptor", "");
            answer.put("WalletID", form.getOrDefault("WalletNumber", ""));
            answer.put("CardType", "0");
            answer.put("Enabled3DS", 0);
        } else {
            answer.put("Status", 21);
            answer.put("StatusMsg", "Transaction declined");
        }
        byte[] json = sign(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    /** An empty string when the value was not encrypted for this server's key. */
    private String decrypt(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** The answer as JSON with "Signature": SHA256withRSA over its values joined with "-". */
    private String sign(Map<String, Object> answer) {
        StringBuilder joined = new StringBuilder();
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> e : answer.entrySet()) {
            if (json.length() > 1) {
                joined.append('-');
                json.append(',');
            }
            joined.append(e.getValue());
            json.append('"').append(e.getKey()).append("\":").append(e.getValue() instanceof String ? "\"" + e.getValue() + "\"" : e.getValue());
        }
        try {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key);
            signer.update(joined.toString().getBytes(StandardCharsets.UTF_8));
            json.append(",\"Signature\":\"").append(Base64.getEncoder().encodeToString(signer.sign())).append("\"}");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    public static void main(String[] args) throws Exception {
        CheckoutServer server = start(Integer.parseInt(args[0]));
        System.out.println("checkout stand-in at " + server.getUrl());
        System.out.println("certificate " + server.getCertificate());
    }
}
