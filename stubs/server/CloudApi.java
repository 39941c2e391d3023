// Stands in for the cloud REST server (HavanaCloudClient) and the DR cloud (DMServicesClient's https calls); part of ReplacementServer.
package server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import server.ReplacementServer.Reply;
import server.ReplacementServer.Req;

class CloudApi {
    private static final Pattern DR_PUSH = Pattern.compile("/mobile/drpush/(reg|packet)/([^/]+)/([^/]+)$");
    private static final Pattern BINARY_DR = Pattern.compile("/mobile/binarydr/(.+)$");
    private static final Pattern STORAGE_FILE = Pattern.compile("/storage/file/(.+)$");
    private static final Pattern RESET_PASSWORD = Pattern.compile("/storage/sysentity/User/[^/]+/funcs/resetpassword$");
    private static final String SUCCESS = "{\"status\":\"success\"}";
    private final ReplacementServer s;

    CloudApi(ReplacementServer s) {
        this.s = s;
    }

    Reply handle(Req req) throws Exception {
        String path = req.path;
        Matcher m;
        if (path.startsWith("/signed/")) return signed(req, path.substring("/signed/".length()));
        if (path.endsWith("/core/security/ticket")) return ticket(req);
        if ((m = DR_PUSH.matcher(path)).find()) return drPush(req, m.group(1), m.group(3));
        if ((m = BINARY_DR.matcher(path)).find()) {
            String key = req.header("DM-Authorization");
            if (key == null || !s.sessions.containsKey(key)) return Reply.text(403, "text/plain", "Access forbidden");
            File target = s.received("files", ReplacementServer.safeName(m.group(1)));
            return Reply.json(200, new JSONObject().put("url", s.signedUrl(req, target, true)));
        }
        String user = s.cloudUser(req.header("Authorization"));
        if (user == null) return Reply.json(401, new JSONObject().put("error", "Not authorized"));
        if (path.endsWith("/mobile/settings")) {
            File f = new File(s.data, "settings/config.json");
            return Reply.text(200, "application/json", f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "{}");
        }
        if (path.endsWith("/mobile/checkversion")) {
            String version = s.packageVersion();
            boolean mustUpdate = version != null && !version.equals(req.param("version"));
            JSONObject reply = new JSONObject().put("mustUpdate", mustUpdate).put("version", version == null ? "" : version);
            if (mustUpdate) reply.put("url", s.signedUrl(req, s.tempZip(new File(s.data, "web")), false));
            return Reply.json(200, reply);
        }
        if (path.endsWith("/mobile/pull")) {
            String eta = s.databaseEta();
            boolean mustUpdate = eta != null && !eta.equals(req.param("deviceEta"));
            JSONObject reply = new JSONObject().put("mustUpdate", mustUpdate).put("eta", eta == null ? "" : eta);
            if (mustUpdate) reply.put("url", s.signedUrl(req, s.tempZip(new File(s.data, "rawdb.db3")), false));
            return Reply.json(200, reply);
        }
        if (path.endsWith("/mobile/push")) {
            ReplacementServer.write(s.received("packets", user, ReplacementServer.stamp() + ".pkt"), req.body);
            return Reply.text(200, "application/json", SUCCESS);
        }
        if (path.endsWith("/mobile/logs")) {
            ReplacementServer.write(s.received("logs", user, ReplacementServer.stamp() + ".log"), req.body);
            return Reply.text(200, "application/json", SUCCESS);
        }
        if (path.endsWith("/mobile/register")) {
            ReplacementServer.write(s.received("push", user + ".json"), req.body);
            return Reply.text(200, "application/json", SUCCESS);
        }
        if (path.endsWith("/storage/entity/MOBFL/LargeFileVault")) return largeFiles();
        if ((m = STORAGE_FILE.matcher(path)).find()) return storageFile(req, ReplacementServer.safeName(m.group(1)));
        if (RESET_PASSWORD.matcher(path).find()) {
            JSONObject body = new JSONObject(req.bodyText());
            if (!body.optString("userName").equalsIgnoreCase(user)) return Reply.json(403, new JSONObject().put("error", "Not your user"));
            s.setPassword(user, body.getString("forcePassword"));
            return Reply.text(200, "application/json", SUCCESS);
        }
        return Reply.json(404, new JSONObject().put("error", "Not found: " + path));
    }

    /** With p: a session ticket for the user's password. Without: the sign-in (Cognito) configuration of the app area. */
    private Reply ticket(Req req) throws Exception {
        String user = req.param("u");
        if (user == null) return Reply.json(400, new JSONObject().put("error", "u missing"));
        if (!req.query.containsKey("p")) {
            JSONObject plugin = new JSONObject().put("appArea", String.valueOf(req.param("appArea")));
            return Reply.json(200, new JSONObject().put("auth", new JSONObject().put("plugins", new JSONObject().put("awsCognitoAuthPlugin", plugin))));
        }
        if (!s.checkPassword(user, req.param("p"))) return Reply.json(401, new JSONObject().put("error", "Invalid user name or password"));
        return Reply.json(200, new JSONObject().put("token", s.issueSession(user, null)));
    }

    /** DR cloud: push registrations and packet copies, allowed with the API key of server.properties (drApiKey). */
    private Reply drPush(Req req, String kind, String user) throws Exception {
        String apiKey = s.setting("drApiKey");
        if (apiKey.isEmpty() || !apiKey.equals(req.header("x-api-key"))) return Reply.text(403, "text/plain", "Access forbidden");
        String name = ReplacementServer.safeName(user).toUpperCase();
        if (kind.equals("reg")) {
            ReplacementServer.write(s.received("push", "dr-" + name + ".json"), req.body);
        } else {
            ReplacementServer.write(s.received("drpackets", name, ReplacementServer.stamp() + ".pkt"), req.body);
        }
        return Reply.text(200, "application/json", SUCCESS);
    }

    /** POST: a URL to upload the file to; GET: a URL to download it from (root largeFilesVault: largefiles/). */
    private Reply storageFile(Req req, String name) throws Exception {
        String root = req.param("root") == null ? "" : req.param("root").replaceAll("^/+|/+$", "");
        File file = root.equals("largeFilesVault") ? new File(s.data, "largefiles/" + name)
                : s.received("files", root.isEmpty() ? name : ReplacementServer.safeName(root) + "/" + name);
        if (req.method.equals("POST")) return Reply.json(200, new JSONObject().put("signedUrl", s.signedUrl(req, file, true)));
        if (!file.isFile()) return Reply.json(404, new JSONObject().put("error", "No such file " + name));
        return Reply.json(200, new JSONObject().put("url", s.signedUrl(req, file, false)));
    }

    /** The large file vault: each largefiles/NAME.zip unpacks on the device into the folder NAME. */
    private Reply largeFiles() throws Exception {
        JSONArray list = new JSONArray();
        File[] files = new File(s.data, "largefiles").listFiles((dir, n) -> n.endsWith(".zip"));
        if (files != null) {
            for (File f : files) {
                list.put(new JSONObject().put("fileName", f.getName()).put("DMS_DATEMODIFIED", String.valueOf(f.lastModified()))
                        .put("packageName", f.getName().substring(0, f.getName().length() - 4)).put("downloadOnMeteredCnn", "0"));
            }
        }
        return Reply.json(200, new JSONObject().put("value", list));
    }

    private Reply signed(Req req, String token) throws Exception {
        if (req.method.equals("PUT")) {
            File target = s.signedPuts.remove(token);
            if (target == null) return Reply.text(403, "text/plain", "Expired");
            ReplacementServer.write(target, req.body);
            return Reply.text(200, "text/plain", "");
        }
        File file = s.signedGets.remove(token);
        if (file == null || !file.isFile()) return Reply.text(403, "text/plain", "Expired");
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (file.getParentFile().getName().equals("tmp")) file.delete();
        return new Reply(200, "application/octet-stream", bytes);
    }
}
