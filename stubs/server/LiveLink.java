// Stands in for the ERP behind the live link: SQL on a server-side SQLite database (livelink.db); part of ReplacementServer.
package server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sqlite.SQLiteDataSource;

class LiveLink {
    private static final Pattern NAMED_PARAM = Pattern.compile(":([A-Za-z_][A-Za-z0-9_]*)");
    private final SQLiteDataSource source = new SQLiteDataSource();

    LiveLink(File db) {
        source.setUrl("jdbc:sqlite:" + db.getAbsolutePath());
    }

    /** Runs one statement: a query gives its rows as a JSON array, anything else {"rowsAffected":n}. */
    String execute(String sql, List<Object> params) throws Exception {
        try (Connection c = source.getConnection(); PreparedStatement st = c.prepareStatement(sql)) {
            if (params != null) for (int i = 0; i < params.size(); i++) st.setObject(i + 1, params.get(i));
            if (!st.execute()) return new JSONObject().put("rowsAffected", st.getUpdateCount()).toString();
            try (ResultSet rs = st.getResultSet()) {
                return rows(rs).toString();
            }
        }
    }

    private static JSONArray rows(ResultSet rs) throws Exception {
        JSONArray rows = new JSONArray();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            JSONObject row = new JSONObject();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Object v = rs.getObject(i);
                row.put(md.getColumnLabel(i), v instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) v) : v == null ? JSONObject.NULL : v);
            }
            rows.put(row);
        }
        return rows;
    }

    /** The rows of an entity (a table) filtered and ordered as asked: {"success":true,"value":[...]}. */
    String fetchEntity(String entity, String where, String order) {
        try {
            String sql = "SELECT * FROM \"" + entity.replace("\"", "\"\"") + "\""
                    + (where.trim().isEmpty() ? "" : " WHERE " + where) + (order.trim().isEmpty() ? "" : " ORDER BY " + order);
            return new JSONObject().put("success", true).put("value", new JSONArray(execute(sql, null))).toString();
        } catch (Exception e) {
            return failure(e.getMessage());
        }
    }

    /** A stored command (commands/ID.sql) run with its :named parameters taken from the JSON attributes. */
    String command(File folder, String id, String attr) {
        try {
            File f = new File(folder, ReplacementServer.safeName(id) + ".sql");
            if (id.contains("/") || !f.isFile()) return failure("Unknown command " + id);
            String sql = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
            JSONObject values = attr.trim().startsWith("{") ? new JSONObject(attr) : new JSONObject();
            List<Object> params = new ArrayList<>();
            Matcher m = NAMED_PARAM.matcher(sql);
            while (m.find()) params.add(values.has(m.group(1)) ? values.get(m.group(1)) : null);
            String result = execute(m.replaceAll("?"), params);
            JSONObject reply = new JSONObject().put("success", true);
            return (result.startsWith("[") ? reply.put("value", new JSONArray(result)) : reply.put("result", new JSONObject(result))).toString();
        } catch (Exception e) {
            return failure(e.getMessage());
        }
    }

    /** First column of the first row (an attachment), or null. */
    byte[] firstValue(String sql) throws Exception {
        try (Connection c = source.getConnection(); PreparedStatement st = c.prepareStatement(sql); ResultSet rs = st.executeQuery()) {
            if (!rs.next()) return null;
            Object v = rs.getObject(1);
            return v == null ? null : v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    private static String failure(String message) {
        return "{\"success\":false,\"message\":" + JSONObject.quote(String.valueOf(message)) + "}";
    }
}
