// Stand-in for ML Kit's InputImage: the luminance (Y plane) of a camera frame, turned upright by its rotation.
package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

public class InputImage {
    private final byte[] luminance;
    private final int width;
    private final int height;

    private InputImage(byte[] luminance, int width, int height) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        int w = image.getWidth();
        int h = image.getHeight();
        Image.Plane y = image.getPlanes()[0];
        ByteBuffer buffer = y.getBuffer();
        int rowStride = y.getRowStride();
        int pixelStride = y.getPixelStride();
        byte[] src = new byte[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                src[row * w + col] = buffer.get(buffer.position() + row * rowStride + col * pixelStride);
            }
        }
        // Any angle is taken and floored to quarter turns (100 gives 1, -90 gives 3), while ML Kit
        // accepts only 0, 90, 180 or 270.
        int turns = ((rotationDegrees % 360) + 360) % 360 / 90;
        for (int t = 0; t < turns; t++) {
            // Quarter turn clockwise: pixel (x, y) goes to (h - 1 - y, x) in an h-wide image.
            byte[] turned = new byte[w * h];
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    turned[col * h + (h - 1 - row)] = src[row * w + col];
                }
            }
            src = turned;
            int swap = w;
            w = h;
            h = swap;
        }
        return new InputImage(src, w, h);
    }

    public byte[] getLuminance() { return luminance; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
