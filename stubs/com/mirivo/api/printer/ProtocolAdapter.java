// Stand-in for the Mirivo/Datecs label printer SDK protocol adapter (com.mirivo.api.printer.ProtocolAdapter).
package com.mirivo.api.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProtocolAdapter extends com.mirivo.printer.ProtocolAdapter {
    public ProtocolAdapter(InputStream in, OutputStream out) throws IOException {
        super(in, out);
    }
}
