// Stand-in for ML Kit's BarcodeScanning: the scanner decodes for real with ZXing (com.google.zxing:core).
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanning {
    private static final Map<Integer, BarcodeFormat> FORMATS = new LinkedHashMap<>();

    static {
        FORMATS.put(Barcode.FORMAT_CODE_128, BarcodeFormat.CODE_128);
        FORMATS.put(Barcode.FORMAT_CODE_39, BarcodeFormat.CODE_39);
        FORMATS.put(Barcode.FORMAT_CODE_93, BarcodeFormat.CODE_93);
        FORMATS.put(Barcode.FORMAT_EAN_13, BarcodeFormat.EAN_13);
        FORMATS.put(Barcode.FORMAT_EAN_8, BarcodeFormat.EAN_8);
        FORMATS.put(Barcode.FORMAT_QR_CODE, BarcodeFormat.QR_CODE);
        FORMATS.put(Barcode.FORMAT_UPC_A, BarcodeFormat.UPC_A);
        FORMATS.put(Barcode.FORMAT_UPC_E, BarcodeFormat.UPC_E);
        FORMATS.put(Barcode.FORMAT_PDF417, BarcodeFormat.PDF_417);
    }

    private BarcodeScanning() {}

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        int wanted = options.getBarcodeFormats();
        List<BarcodeFormat> formats = new ArrayList<>();
        for (Map.Entry<Integer, BarcodeFormat> e : FORMATS.entrySet()) {
            if (wanted == Barcode.FORMAT_ALL_FORMATS || (wanted & e.getKey()) != 0) formats.add(e.getValue());
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        return new BarcodeScanner() {
            @Override
            public Task<List<Barcode>> process(InputImage image) {
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getLuminance(),
                        image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
                try {
                    // Decodes at most one barcode per frame, whereas ML Kit can return every
                    // barcode it finds in the image.
                    Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
                    // The task is already complete when returned, unlike ML Kit, which processes
                    // the image in the background.
                    return Tasks.forResult(Collections.singletonList(new Barcode(formatFlag(result.getBarcodeFormat()), result.getText())));
                } catch (ReaderException e) {
                    // Nothing readable in this frame.
                    return Tasks.forResult(Collections.emptyList());
                }
            }

            // Releases nothing here; each process call builds its own ZXing reader.
            @Override
            public void close() {}
        };
    }

    private static int formatFlag(BarcodeFormat format) {
        for (Map.Entry<Integer, BarcodeFormat> e : FORMATS.entrySet()) {
            if (e.getValue() == format) return e.getKey();
        }
        return -1;
    }
}
