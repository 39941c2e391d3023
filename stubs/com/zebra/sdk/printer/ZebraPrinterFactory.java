// Stand-in for the Zebra Link-OS SDK printer factory (com.zebra.sdk.printer.ZebraPrinterFactory): a ZPL printer over the connection.
package com.zebra.sdk.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ZebraPrinterFactory {
    public static ZebraPrinter getInstance(Connection connection) {
        // Always ZPL, chosen without querying the printer; the SDK factory asks the printer for
        // its control language.
        return new ZplPrinter(connection);
    }

    private static class ZplPrinter implements ZebraPrinter {
        private final Connection connection;

        ZplPrinter(Connection connection) {
            this.connection = connection;
        }

        /** ~DG download graphic: one bit per pixel, 1 = black, as hex. */
        @Override
        public void storeImage(String name, ZebraImageAndroid image, int width, int height) throws IOException {
            // Pixels are read unscaled at width by height, so values below 1 store no image data;
            // the SDK scales the image and keeps its original size for such values.
            Bitmap bitmap = image.getBitmap();
            int bytesPerRow = (width + 7) / 8;
            StringBuilder hex = new StringBuilder();
            for (int y = 0; y < height; y++) {
                for (int b = 0; b < bytesPerRow; b++) {
                    int value = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int x = b * 8 + bit;
                        if (x < width) {
                            int c = bitmap.getPixel(x, y);
                            int lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                            if (Color.alpha(c) > 127 && lum < 128) value |= 0x80 >> bit;
                        }
                    }
                    hex.append(String.format(Locale.US, "%02X", value));
                }
            }
            connection.write(("~DG" + name + "," + bytesPerRow * height + "," + bytesPerRow + "," + hex + "\r\n").getBytes(StandardCharsets.US_ASCII));
        }

        @Override
        public String[] retrieveFileNames() throws IOException {
            return retrieveFileNames(null);
        }

        /** ^HW host directory list; lines "* R:NAME.EXT size" name the files. */
        @Override
        public String[] retrieveFileNames(String[] extensions) throws IOException {
            connection.write("^XA^HW*:*.*^XZ\r\n".getBytes(StandardCharsets.US_ASCII));
            String listing = new String(connection.read(500), StandardCharsets.US_ASCII);
            List<String> names = new ArrayList<>();
            for (String line : listing.split("\r?\n")) {
                line = line.trim();
                if (!line.startsWith("*")) continue;
                String name = line.substring(1).trim().split("\\s+")[0];
                boolean wanted = extensions == null;
                for (int i = 0; !wanted && i < extensions.length; i++) {
                    wanted = name.toUpperCase(Locale.US).endsWith("." + extensions[i].toUpperCase(Locale.US));
                }
                if (wanted) names.add(name);
            }
            return names.toArray(new String[0]);
        }
    }
}
