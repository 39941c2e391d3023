// Stands in for the app's servers: the "?cmd=" sync server (DMServicesClient), the cloud REST server (HavanaCloudClient) and the DR cloud.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Usage: ReplacementServer PORT DATA_FOLDER. Serves plain HTTP on PORT and HTTPS on PORT+1 (PORT 0: any free ports),
 * both protocols on both. The data folder holds what it serves and what it receives (see the README).
 */
public class ReplacementServer {
    static final String STORE_PASS = "changeit";

    final File data;
    private final Properties users = new Properties();
    /** session key -> "USER;agentId" (agentId empty for cloud tickets) */
    public final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    /** one-time signed URLs: token -> file to send (GET) or to write (PUT) */
    final Map<String, File> signedGets = new ConcurrentHashMap<>();
    final Map<String, File> signedPuts = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private HttpsServer https;
    private SSLContext clientSsl;
    private final LegacyApi legacy;
    private final CloudApi cloud;

    public ReplacementServer(File data) {
        this.data = data;
        legacy = new LegacyApi(this);
        cloud = new CloudApi(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ReplacementServer PORT DATA_FOLDER");
            System.exit(2);
        }
        ReplacementServer s = new ReplacementServer(new File(args[1]));
        s.start(Integer.parseInt(args[0]));
        System.out.println("replacement server: http://127.0.0.1:" + s.httpPort() + " https://127.0.0.1:" + s.httpsPort()
                + " data " + s.data.getAbsolutePath() + "; app JVM trust store: " + s.trustStoreFile().getAbsolutePath()
                + " (password " + STORE_PASS + ", type PKCS12)");
    }

    public void start(int port) throws Exception {
        data.mkdirs();
        loadUsers();
        SSLContext serverSsl = makeTls();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port == 0 ? 0 : port + 1), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(serverSsl));
        http.createContext("/", ex -> handle(ex, "http"));
        https.createContext("/", ex -> handle(ex, "https"));
        http.setExecutor(Executors.newCachedThreadPool());
        https.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    public int httpPort() { return http.getAddress().getPort(); }

    public int httpsPort() { return https.getAddress().getPort(); }

    /** Trust store (PKCS12, password "changeit") holding the certificate made at start, for the app's JVM. */
    public File trustStoreFile() { return new File(data, "tls/truststore.p12"); }

    /** The same trust, for a JVM that runs the server itself. */
    public SSLContext clientSslContext() { return clientSsl; }

    // ---- TLS: a self-signed certificate for 127.0.0.1/localhost, made by the JDK's keytool on first start

    private SSLContext makeTls() throws Exception {
        File keyStoreFile = new File(data, "tls/server.p12");
        if (!keyStoreFile.exists()) {
            keyStoreFile.getParentFile().mkdirs();
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", STORE_PASS, "-keypass", STORE_PASS)
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, STORE_PASS.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server", keyStore.getCertificate("server"));
        try (FileOutputStream out = new FileOutputStream(trustStoreFile())) {
            trust.store(out, STORE_PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        clientSsl = SSLContext.getInstance("TLS");
        clientSsl.init(null, tmf.getTrustManagers(), null);
        return ssl;
    }

    // ---- requests

    static final class Reply {
        int status = 200;
        String contentType = "text/plain";
        byte[] body = new byte[0];
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply text(int status, String contentType, String body) {
            return new Reply(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(int status, Object json) { return text(status, "application/json", json.toString()); }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** A request: its method, path, decoded query, headers, body and the URL as the client built it. */
    static final class Req {
        String method, path, fullUrl, scheme, host;
        Map<String, String> query = new HashMap<>();
        HttpExchange ex;
        byte[] body;

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        String param(String name) { return query.get(name); }

        String bodyText() { return new String(body, StandardCharsets.UTF_8); }
    }

    private void handle(HttpExchange ex, String scheme) throws IOException {
        Reply reply;
        Req req = new Req();
        try {
            req.ex = ex;
            req.scheme = scheme;
            req.method = ex.getRequestMethod();
            req.path = ex.getRequestURI().getRawPath();
            req.host = ex.getRequestHeaders().getFirst("Host");
            String rawQuery = ex.getRequestURI().getRawQuery();
            req.fullUrl = scheme + "://" + req.host + req.path + (rawQuery == null ? "" : "?" + rawQuery);
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    // '+' stays '+': the client puts plain Base64 into its URLs
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8");
                    req.query.put(name, value);
                }
            }
            req.body = ex.getRequestBody().readAllBytes();
            reply = req.query.containsKey("cmd") ? legacy.handle(req) : cloud.handle(req);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "text/plain", String.valueOf(e.getMessage()));
        }
        System.out.println(scheme + " " + req.method + " " + req.path
                + (req.param("cmd") != null ? "?cmd=" + req.param("cmd") : "") + " -> " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
        ex.close();
    }

    // ---- users (users.properties: USER=password) and sessions

    private synchronized void loadUsers() throws IOException {
        File f = new File(data, "users.properties");
        users.clear();
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                users.load(in);
            }
        }
    }

    synchronized boolean checkPassword(String user, String password) {
        try {
            loadUsers();
        } catch (IOException e) {
            return false;
        }
        String stored = user == null ? null : users.getProperty(user.trim().toUpperCase(Locale.ROOT));
        return stored != null && stored.equals(password);
    }

    synchronized void setPassword(String user, String password) throws IOException {
        users.setProperty(user.trim().toUpperCase(Locale.ROOT), password);
        try (FileOutputStream out = new FileOutputStream(new File(data, "users.properties"))) {
            users.store(out, "user=password");
        }
    }

    String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes, true);
    }

    String issueSession(String user, String agentId) {
        String key = newToken();
        sessions.put(key, new String[]{user.trim().toUpperCase(Locale.ROOT), agentId == null ? "" : agentId});
        return key;
    }

    String setting(String name) {
        Properties p = new Properties();
        File f = new File(data, "server.properties");
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException ignored) {
            }
        }
        return p.getProperty(name, "");
    }

    /**
     * Checks the nm-security header as the app computes it: hex HMAC-SHA1, keyed with the session key, of
     * "USER;agentId;dd.MM.yyyy HH:mm;url" (GMT, this or the previous minute; url with or without its query).
     * The live-link API key (server.properties dmsApiKey) is taken as is. Returns the session's user, or null.
     */
    String checkSecurity(Req req) {
        String sec = req.header("nm-security");
        if (sec == null || sec.isEmpty()) return null;
        String user = req.header("nm-usrhint") != null ? req.header("nm-usrhint") : req.header("nm-username");
        user = user == null ? "" : user.trim().toUpperCase(Locale.ROOT);
        String agent = req.header("nm-agentid") == null ? "" : req.header("nm-agentid");
        String apiKey = setting("dmsApiKey");
        if (!apiKey.isEmpty() && apiKey.equals(sec)) return user;
        String noRootSlash = req.path.equals("/") ? req.fullUrl.replaceFirst("/(\\?|$)", "$1") : req.fullUrl;
        String[] urls = {req.fullUrl, req.fullUrl.split("\\?")[0], noRootSlash, noRootSlash.split("\\?")[0]};
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        long now = System.currentTimeMillis();
        for (Map.Entry<String, String[]> s : sessions.entrySet()) {
            String[] who = s.getValue();
            if (!who[0].equals(user) || !(who[1].isEmpty() || who[1].equals(agent))) continue;
            for (long t : new long[]{now, now - 60_000}) {
                for (String url : urls) {
                    byte[] mac = hmac(s.getKey(), user + ";" + agent + ";" + fmt.format(new Date(t)) + ";" + url);
                    if (hex(mac, true).equalsIgnoreCase(sec) || hex(mac, false).equalsIgnoreCase(sec)) return user;
                }
            }
        }
        return null;
    }

    /** The session user of a cloud Authorization header ("apparea:X;KEY" or "KEY"), or null. */
    String cloudUser(String authorization) {
        if (authorization == null) return null;
        String key = authorization.substring(authorization.lastIndexOf(';') + 1).trim();
        String[] who = sessions.get(key);
        return who == null ? null : who[0];
    }

    // ---- helpers

    static byte[] hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes, boolean padded) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            String h = Integer.toHexString(b & 0xff);
            sb.append(padded && h.length() == 1 ? "0" + h : h);
        }
        return sb.toString();
    }

    static String b64(String value) {
        if (value == null || value.isEmpty() || value.equals("null")) return "";
        return new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
    }

    /** A name from the client used as a file name below a server folder: no "..", no leading or trailing '/'. */
    static String safeName(String name) {
        String n = name == null ? "" : name.replace('\\', '/').replaceAll("^/+|/+$", "");
        if (n.isEmpty() || n.equals("..") || n.startsWith("../") || n.contains("/../") || n.endsWith("/..")) {
            throw new IllegalArgumentException("bad name: " + name);
        }
        return n;
    }

    File received(String... parts) {
        File f = new File(data, "received");
        for (String p : parts) f = new File(f, p);
        f.getParentFile().mkdirs();
        return f;
    }

    static String stamp() {
        return new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date()) + "-" + System.nanoTime() % 100000;
    }

    static void write(File f, byte[] bytes) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    /** The files of a folder (or one file) by their path relative to it. */
    static Map<String, byte[]> filesOf(File source) throws IOException {
        Map<String, byte[]> files = new java.util.TreeMap<>();
        addFiles(files, source, source.isDirectory() ? "" : source.getName());
        return files;
    }

    private static void addFiles(Map<String, byte[]> files, File f, String name) throws IOException {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children == null) return;
            for (File c : children) addFiles(files, c, name.isEmpty() ? c.getName() : name + "/" + c.getName());
        } else if (f.exists()) {
            files.put(name, Files.readAllBytes(f.toPath()));
        }
    }

    static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** A zip in data/tmp, for a signed download. */
    File tempZip(File source) throws IOException {
        File f = new File(data, "tmp/" + newToken() + ".zip");
        write(f, zip(filesOf(source)));
        return f;
    }

    /** Version of the web package: web/version.txt, else the folder's newest change. */
    String packageVersion() throws IOException {
        File web = new File(data, "web");
        if (!web.isDirectory()) return null;
        File v = new File(web, "version.txt");
        if (v.exists()) return new String(Files.readAllBytes(v.toPath()), StandardCharsets.UTF_8).trim();
        return String.valueOf(newest(web));
    }

    private static long newest(File f) {
        long t = f.lastModified();
        File[] children = f.listFiles();
        if (children != null) for (File c : children) t = Math.max(t, newest(c));
        return t;
    }

    /** ETA of the mobile database rawdb.db3 (its last change), or null when there is none. */
    String databaseEta() {
        File db = new File(data, "rawdb.db3");
        return db.exists() ? String.valueOf(db.lastModified()) : null;
    }

    /** A one-time URL for GET (file sent) or PUT (body written to target). */
    String signedUrl(Req req, File file, boolean put) {
        String token = newToken();
        (put ? signedPuts : signedGets).put(token, file);
        return req.scheme + "://" + req.host + "/signed/" + token;
    }
}
