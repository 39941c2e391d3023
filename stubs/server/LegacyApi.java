// Stands in for the "?cmd=" sync server's commands (DMServicesClient's protocol); part of ReplacementServer.
package server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

import server.ReplacementServer.Reply;
import server.ReplacementServer.Req;

class LegacyApi {
    private final ReplacementServer s;
    final LiveLink liveLink;

    LegacyApi(ReplacementServer s) {
        this.s = s;
        liveLink = new LiveLink(new File(s.data, "livelink.db"));
    }

    private static Reply nm(String type, String body) {
        return Reply.text(200, "text/plain", body).header("nm-contenttype", type);
    }

    Reply handle(Req req) throws Exception {
        String cmd = req.param("cmd");
        if (cmd.equals("nonse")) return nonse(req);
        if (cmd.equals("login")) {
            boolean ok = s.checkPassword(req.param("usr"), req.param("pass"));
            return nm("navmobile/auth", ok ? "ok" : "Invalid user name or password");
        }
        String user = s.checkSecurity(req);
        if (user == null) return Reply.text(403, "text/plain", "Access forbidden");
        String agent = req.header("nm-agentid") == null ? "unknown" : req.header("nm-agentid");
        switch (cmd) {
            case "chp":
                if (!s.checkPassword(user, req.param("p1"))) return nm("navmobile/chp", "Wrong password");
                s.setPassword(user, req.param("p2"));
                return nm("navmobile/chp", "ok");
            case "getcfg":
                return settings();
            case "getdb":
                return database(req);
            case "checkver": {
                String version = s.packageVersion();
                return nm("navmobile/packagever", String.valueOf(version != null && !version.equals(ReplacementServer.b64(req.param("ver")))));
            }
            case "update": {
                File web = new File(s.data, "web");
                if (!web.isDirectory()) return Reply.text(404, "text/plain", "No web package");
                return new Reply(200, "application/zip", ReplacementServer.zip(ReplacementServer.filesOf(web)))
                        .header("nm-contenttype", "navmobile/package");
            }
            case "saveser":
                ReplacementServer.write(s.received("docseries", user + ".cfg"), req.body);
                return nm("navmobile/sdocser", "ok");
            case "postsl":
                String mod = req.param("mod") == null || req.param("mod").isEmpty() ? "" : "." + ReplacementServer.safeName(req.param("mod"));
                ReplacementServer.write(s.received("packets", user, ReplacementServer.stamp() + mod), req.body);
                return nm("navmobile/postsl", "ok");
            case "postcfg":
                ReplacementServer.write(s.received("devicecfg", ReplacementServer.safeName(agent) + ".xml"), gunzip(req.body));
                return nm("navmobile/postcfg", "ok");
            case "recntf": {
                File f = new File(s.data, "notifications/" + user + ".json");
                String list = f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "[]";
                f.delete();
                return nm("navmobile/ntf", list);
            }
            case "llexecsql":
            case "llselectsql":
                return Reply.text(200, "application/json", liveLink.execute(req.bodyText(), null));
            case "llfetchent":
                return Reply.text(200, "application/json", liveLink.fetchEntity(ReplacementServer.b64(req.param("params")),
                        ReplacementServer.b64(req.param("wh")), ReplacementServer.b64(req.param("o"))));
            case "llexeccmd":
                return Reply.text(200, "application/json", "'" + liveLink.command(new File(s.data, "commands"), req.param("cmdid"), req.bodyText()) + "'");
            case "getAttachCnt": {
                byte[] attachment = liveLink.firstValue(ReplacementServer.b64(req.param("sql")));
                return attachment == null ? Reply.text(404, "text/plain", "No attachment")
                        : new Reply(200, "application/octet-stream", attachment);
            }
            case "llgetstorageitem": {
                File item = new File(s.data, "storage/" + ReplacementServer.safeName(req.param("id")));
                return item.isFile() ? new Reply(200, "text/plain", Files.readAllBytes(item.toPath()))
                        : Reply.text(404, "text/plain", "No such item");
            }
            default:
                return Reply.text(400, "text/plain", "Unknown command " + cmd);
        }
    }

    /** Issues a session key for the nm-username's password; a device flagged in wipeout/ gets the wipe-out header instead. */
    private Reply nonse(Req req) throws IOException {
        String user = req.header("nm-username");
        if (!s.checkPassword(user, req.param("pass"))) return Reply.text(403, "text/plain", "Access forbidden");
        String agent = req.header("nm-agentid");
        File wipe = new File(s.data, "wipeout/" + (agent == null ? "" : ReplacementServer.safeName(agent)));
        if (agent != null && wipe.isFile()) {
            wipe.delete();
            return nm("navmobile/nonse", "").header("nm-wipeout", "navmobile/wipeout");
        }
        return nm("navmobile/nonse", s.issueSession(user, agent));
    }

    /** settings/ zipped (server settings srvcfg.cfg, document series docseries.cfg, pages...). */
    private Reply settings() throws IOException {
        Map<String, byte[]> files = ReplacementServer.filesOf(new File(s.data, "settings"));
        byte[] body = files.isEmpty() ? new byte[0] : ReplacementServer.zip(files);
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        return new Reply(200, "application/zip", body).header("nm-contenttype", "navmobile/cfg").header("nm-lastsynctime", now);
    }

    /** rawdb.db3 zipped, unless the device already has this version (nm-eta). */
    private Reply database(Req req) throws IOException {
        String eta = s.databaseEta();
        if (eta == null || eta.equals(req.header("nm-eta"))) {
            return nm("navmobile/db", "").header("nm-status", "unmodified");
        }
        return new Reply(200, "application/zip", ReplacementServer.zip(ReplacementServer.filesOf(new File(s.data, "rawdb.db3"))))
                .header("nm-contenttype", "navmobile/db").header("nm-eta", eta);
    }

    private static byte[] gunzip(byte[] body) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            return in.readAllBytes();
        } catch (IOException notGzip) {
            return body;
        }
    }
}
