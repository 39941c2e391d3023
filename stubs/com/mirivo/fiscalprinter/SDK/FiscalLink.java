// Stand-in helper for the Mirivo/Datecs fiscal printer SDKs: the serial frame protocol over the socket's streams.
package com.mirivo.fiscalprinter.SDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Request: 01 LEN SEQ CMD data 05 BCC(4) 03, LEN = 20h + bytes from LEN to 05, BCC = sum of those bytes
 * as four 30h-based nibbles. Reply: 01 LEN SEQ CMD data 04 status(6) 05 BCC(4) 03; 16h (SYN) means busy.
 * Data fields are sent comma-separated.
 */
public class FiscalLink {
    public static final Charset CHARSET = Charset.forName("windows-1251");
    /** How long a reply may take, in milliseconds. */
    public static int replyTimeout = 3000;

    private final InputStream in;
    private final OutputStream out;
    private int seq = 0x20;
    protected boolean fiscalOpen, nonFiscalOpen;

    public FiscalLink(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    protected FiscalResponse exec(int cmd, String splitRegex, String[] names, String... args) throws IOException, FiscalException {
        byte[] data = String.join(",", args).getBytes(CHARSET);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x20 + 4 + data.length);
        body.write(seq);
        body.write(cmd);
        body.write(data);
        body.write(0x05);
        int sum = 0;
        for (byte b : body.toByteArray()) sum += b & 0xFF;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x01);
        frame.write(body.toByteArray());
        for (int shift = 12; shift >= 0; shift -= 4) frame.write(0x30 + ((sum >> shift) & 0x0F));
        frame.write(0x03);
        out.write(frame.toByteArray());
        out.flush();
        seq = seq >= 0x7F ? 0x20 : seq + 1;

        byte[] reply = readReply(cmd);
        int sep = indexOf(reply, 0x04);
        if (reply.length < 17 || sep < 4) throw new FiscalException("Invalid reply to command " + cmd);
        int status0 = reply[sep + 1] & 0xFF;
        if ((status0 & 0x03) != 0) throw new FiscalException("Command " + cmd + " rejected by the fiscal printer (status " + status0 + ")");
        if (cmd == 48 || cmd == 46) fiscalOpen = true;
        if (cmd == 56 || cmd == 60) fiscalOpen = false;
        if (cmd == 38) nonFiscalOpen = true;
        if (cmd == 39) nonFiscalOpen = false;
        return new FiscalResponse(new String(reply, 4, sep - 4, CHARSET), splitRegex, names);
    }

    protected FiscalResponse exec(int cmd, String[] names, String... args) throws IOException, FiscalException {
        return exec(cmd, ",", names, args);
    }

    private byte[] readReply(int cmd) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + replyTimeout;
        boolean started = false;
        while (System.currentTimeMillis() < deadline) {
            if (in.available() <= 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                continue;
            }
            int b = in.read();
            if (b == 0x16) {
                deadline = System.currentTimeMillis() + replyTimeout;
            } else if (b == 0x15) {
                throw new IOException("The fiscal printer refused command " + cmd + " (NAK)");
            } else if (b == 0x01) {
                started = true;
                reply.reset();
                reply.write(b);
            } else if (started) {
                reply.write(b);
                if (b == 0x03) return reply.toByteArray();
            }
        }
        throw new IOException("The fiscal printer did not answer command " + cmd);
    }

    private static int indexOf(byte[] data, int value) {
        for (int i = 0; i < data.length; i++) if (data[i] == value) return i;
        return -1;
    }

    public void close() {
    }
}
