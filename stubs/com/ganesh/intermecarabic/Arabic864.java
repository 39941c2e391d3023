// Stand-in for the Intermec Arabic CP864 text encoder (com.ganesh.intermecarabic); hands on to PrinterUtils.convertUtf8ToCp864.
package com.ganesh.intermecarabic;

import com.galvovio.navmobile.printer.PrinterUtils;

public class Arabic864 {
    /**
     * Returns a two-byte lead (callers skip it) followed by the CP864 bytes of the text.
     * The flag is kept for the callers' call form; they always pass false.
     */
    public byte[] Convert(String text, boolean flag) {
        byte[] body = PrinterUtils.convertUtf8ToCp864(text);
        byte[] out = new byte[body.length + 2];
        System.arraycopy(body, 0, out, 2, body.length);
        return out;
    }
}
