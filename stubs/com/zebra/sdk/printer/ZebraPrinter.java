// Stand-in for the Zebra Link-OS SDK printer interface (com.zebra.sdk.printer.ZebraPrinter).
package com.zebra.sdk.printer;

import com.zebra.sdk.graphics.internal.ZebraImageAndroid;

import java.io.IOException;

public interface ZebraPrinter {
    void storeImage(String deviceDriveAndFileName, ZebraImageAndroid image, int width, int height) throws IOException;
    String[] retrieveFileNames() throws IOException;
    String[] retrieveFileNames(String[] extensions) throws IOException;
}
