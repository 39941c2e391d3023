// Stand-in for the ipp-client library's printer (de.gmuth.ipp.client.IppPrinter): IPP/1.1 over HTTP, Print-Job and Get-*-Attributes.
package de.gmuth.ipp.client;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IppPrinter {
    final String printerUri;
    final IppConfig config;
    private int requestId = 1;

    /**
     * Nothing is sent here, unlike the library, whose constructor by default fetches the printer's
     * attributes at once.
     */
    public IppPrinter(String printerUri, IppConfig config) {
        this.printerUri = printerUri;
        this.config = config;
    }

    public void logDetails() throws IOException {
        Map<String, Object> attributes = exchange(0x000B, null, null);
        Log.i("IppPrinter", printerUri + " " + attributes);
    }

    public IppJob printJob(File file, IppAttributeBuilder... attributeBuilders) throws IOException {
        return new IppJob(this, exchangePrint(file, attributeBuilders));
    }

    private Map<String, Object> exchangePrint(File file, IppAttributeBuilder[] builders) throws IOException {
        ByteArrayOutputStream operationAttributes = new ByteArrayOutputStream();
        ByteArrayOutputStream jobAttributes = new ByteArrayOutputStream();
        DataOutputStream op = new DataOutputStream(operationAttributes);
        DataOutputStream jb = new DataOutputStream(jobAttributes);
        for (IppAttributeBuilder builder : builders) {
            IppAttribute a = builder.buildIppAttribute();
            if (a.name.equals("job-name")) writeAttribute(op, a.tag, a.name, a.value);
            else writeAttribute(jb, a.tag, a.name, a.value);
        }
        writeAttribute(op, 0x49, "document-format", "application/pdf");
        return exchange(0x0002, operationAttributes.toByteArray(), jobAttributes.toByteArray(), Files.readAllBytes(file.toPath()));
    }

    Map<String, Object> exchange(int operation, byte[] extraOperationAttributes, byte[] jobAttributes) throws IOException {
        return exchange(operation, extraOperationAttributes, jobAttributes, null);
    }

    /** Sends one IPP request and returns the reply's attributes; an unsuccessful status code throws. */
    Map<String, Object> exchange(int operation, byte[] extraOperationAttributes, byte[] jobAttributes, byte[] document) throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(request);
        out.writeShort(0x0101);
        out.writeShort(operation);
        out.writeInt(requestId++);
        out.writeByte(0x01);
        writeAttribute(out, 0x47, "attributes-charset", config.attributesCharset);
        writeAttribute(out, 0x48, "attributes-natural-language", config.naturalLanguage);
        writeAttribute(out, 0x45, "printer-uri", printerUri);
        writeAttribute(out, 0x42, "requesting-user-name", config.userName);
        if (extraOperationAttributes != null) out.write(extraOperationAttributes);
        if (jobAttributes != null && jobAttributes.length > 0) {
            out.writeByte(0x02);
            out.write(jobAttributes);
        }
        out.writeByte(0x03);
        if (document != null) out.write(document);

        URI uri = URI.create(printerUri);
        int port = uri.getPort() == -1 ? 631 : uri.getPort();
        // The URI's scheme is ignored and plain HTTP is always used, so an ipps URI is not
        // encrypted; the library maps ipps to HTTPS.
        URL url = new URL("http", uri.getHost(), port, uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath());
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/ipp");
        try (OutputStream body = http.getOutputStream()) {
            body.write(request.toByteArray());
        }
        if (http.getResponseCode() != 200) throw new IOException("IPP HTTP status " + http.getResponseCode());
        try (InputStream in = http.getInputStream()) {
            return readResponse(new DataInputStream(in));
        } finally {
            http.disconnect();
        }
    }

    static void writeAttribute(DataOutputStream out, int tag, String name, Object value) throws IOException {
        out.writeByte(tag);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        out.writeShort(n.length);
        out.write(n);
        if (value instanceof Integer) {
            out.writeShort(4);
            out.writeInt((Integer) value);
        } else {
            byte[] v = value.toString().getBytes(StandardCharsets.UTF_8);
            out.writeShort(v.length);
            out.write(v);
        }
    }

    private static Map<String, Object> readResponse(DataInputStream in) throws IOException {
        in.readShort();
        int status = in.readUnsignedShort();
        in.readInt();
        Map<String, Object> attributes = new LinkedHashMap<>();
        String lastName = null;
        int tag;
        while ((tag = in.readUnsignedByte()) != 0x03) {
            if (tag < 0x10) continue;
            byte[] name = new byte[in.readUnsignedShort()];
            in.readFully(name);
            byte[] value = new byte[in.readUnsignedShort()];
            in.readFully(value);
            Object v = (tag == 0x21 || tag == 0x23) && value.length == 4
                    ? (Object) java.nio.ByteBuffer.wrap(value).getInt() : new String(value, StandardCharsets.UTF_8);
            if (name.length > 0) lastName = new String(name, StandardCharsets.UTF_8);
            // Only an attribute's first value is kept, with all groups in one map; the library
            // keeps every value and each group apart.
            if (lastName != null && !attributes.containsKey(lastName)) attributes.put(lastName, v);
        }
        if (status >= 0x0100) throw new IOException("IPP status 0x" + Integer.toHexString(status) + " " + attributes.get("status-message"));
        return attributes;
    }
}
