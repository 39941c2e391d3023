// Stand-in for a camera's YUV_420_888 frame (android.media.Image), made from a bitmap given to the stand-in camera.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.Arrays;

final class BitmapImage extends Image {
    private final int width;
    private final int height;
    private final long timestamp;
    private final Plane[] planes;

    BitmapImage(Bitmap bitmap, long timestamp) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        this.timestamp = timestamp;
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] luma = new byte[width * height];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            luma[i] = (byte) ((299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000);
        }
        int chromaWidth = (width + 1) / 2;
        byte[] chroma = new byte[chromaWidth * ((height + 1) / 2)];
        // The U and V planes hold only the neutral value 128, so the frame keeps the bitmap's
        // brightness but none of its colour, unlike a real camera frame.
        Arrays.fill(chroma, (byte) 128);
        planes = new Plane[] {new BytePlane(luma, width), new BytePlane(chroma, chromaWidth), new BytePlane(chroma.clone(), chromaWidth)};
        mIsImageValid = true;
    }

    @Override public int getFormat() { return ImageFormat.YUV_420_888; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return timestamp; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return planes; }
    @Override public void close() { mIsImageValid = false; }

    private static final class BytePlane extends Plane {
        private final byte[] data;
        private final int rowStride;

        BytePlane(byte[] data, int rowStride) {
            this.data = data;
            this.rowStride = rowStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return 1; }
        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
    }
}
