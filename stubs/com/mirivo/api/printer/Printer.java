// Stand-in for the Mirivo/Datecs label printer SDK (com.mirivo.api.printer.Printer): the mobile printer stand-in plus label feed.
package com.mirivo.api.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Printer extends com.mirivo.printer.Printer {
    public Printer(InputStream in, OutputStream out) {
        super(in, out);
    }

    /** GS FF: feeds to the start of the next label. */
    public void feedLabel() throws IOException {
        write(0x1D, 0x0C);
    }

    public void flush() throws IOException {
        out.flush();
    }
}
