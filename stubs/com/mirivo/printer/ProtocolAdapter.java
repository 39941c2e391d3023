// Stand-in for the Mirivo/Datecs printer SDK protocol adapter (com.mirivo.printer.ProtocolAdapter): raw mode over the given streams.
package com.mirivo.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProtocolAdapter {
    public static final int CHANNEL_PRINTER = 1;

    public interface PrinterListener {
        void onThermalHeadStateChanged(boolean overheated);
        void onPaperStateChanged(boolean noPaper);
        void onBatteryStateChanged(boolean lowBattery);
    }

    public class Channel {
        public InputStream getInputStream() { return in; }
        public OutputStream getOutputStream() { return out; }
    }

    private final InputStream in;
    private final OutputStream out;
    private PrinterListener printerListener;

    public ProtocolAdapter(InputStream in, OutputStream out) throws IOException {
        this.in = in;
        this.out = out;
    }

    /** The stand-in speaks the raw printer language only. */
    public boolean isProtocolEnabled() {
        return false;
    }

    public void setPrinterListener(PrinterListener listener) {
        printerListener = listener;
    }

    public Channel getChannel(int channel) throws IOException {
        return new Channel();
    }

    public InputStream getRawInputStream() { return in; }

    public OutputStream getRawOutputStream() { return out; }

    public void close() {
        printerListener = null;
    }
}
