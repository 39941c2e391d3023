// Stand-in for the Mirivo/Datecs mobile printer SDK (com.mirivo.printer.Printer): writes ESC/POS-style bytes to the stream it is given.
package com.mirivo.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Printer {
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    public interface ConnectionListener {
        void onDisconnect();
    }

    private static boolean debug;
    protected final OutputStream out;
    private ConnectionListener connectionListener;
    private int barcodeAlign, barcodeScale = 2, barcodeHri, barcodeHeight = 100;
    private boolean barcodeSmallFont;

    public Printer(InputStream in, OutputStream out) {
        this.out = out;
    }

    public static void setDebug(boolean on) {
        debug = on;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    protected void write(int... bytes) throws IOException {
        for (int b : bytes) out.write(b);
    }

    public void setIntensity(int intensity) throws IOException {
        write(0x1D, 0x7C, intensity);
    }

    public void setAlign(int align) throws IOException {
        write(0x1B, 0x61, align);
    }

    public void setLineSpace(int lines) throws IOException {
        write(0x1B, 0x33, lines);
    }

    public void printText(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    public void printText(byte[] data) throws IOException {
        out.write(data);
    }

    /** Tagged text: {br} breaks the line, {b}/{/b} bold, {left}/{center}/{right} align, {reset}; other tags are dropped. */
    public void printTaggedText(String text) throws IOException {
        int i = 0;
        while (i < text.length()) {
            int open = text.indexOf('{', i);
            int close = open < 0 ? -1 : text.indexOf('}', open);
            if (close < 0) {
                printText(text.substring(i));
                break;
            }
            printText(text.substring(i, open));
            switch (text.substring(open + 1, close).toLowerCase()) {
                case "br": write(0x0A); break;
                case "b": write(0x1B, 0x45, 1); break;
                case "/b": write(0x1B, 0x45, 0); break;
                case "left": setAlign(ALIGN_LEFT); break;
                case "center": setAlign(ALIGN_CENTER); break;
                case "right": setAlign(ALIGN_RIGHT); break;
                case "reset": write(0x1B, 0x40); break;
            }
            i = close + 1;
        }
    }

    public void setBarcode(int align, boolean smallFont, int scale, int hriPosition, int height) {
        barcodeAlign = align;
        barcodeSmallFont = smallFont;
        barcodeScale = scale;
        barcodeHri = hriPosition;
        barcodeHeight = height;
    }

    /** GS k with the ESC/POS type code (67 EAN-13, 68 EAN-8, 69 CODE39, 73 CODE128). */
    public void printBarcode(int type, String content) throws IOException {
        byte[] data = content.getBytes(StandardCharsets.US_ASCII);
        write(0x1B, 0x61, barcodeAlign, 0x1D, 0x68, barcodeHeight, 0x1D, 0x77, barcodeScale,
                0x1D, 0x48, barcodeHri, 0x1D, 0x66, barcodeSmallFont ? 1 : 0, 0x1D, 0x6B, type, data.length);
        out.write(data);
    }

    /** GS ( k: module size, error correction level, store and print. */
    public void printQRCode(int size, int ecc, String content) throws IOException {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        int len = data.length + 3;
        write(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, size);
        write(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x30 + ecc);
        write(0x1D, 0x28, 0x6B, len & 0xFF, len >> 8, 0x31, 0x50, 0x30);
        out.write(data);
        write(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30);
    }

    public void flush(boolean feed) throws IOException {
        if (feed) write(0x0A);
        out.flush();
    }

    public void close() {
        connectionListener = null;
    }
}
