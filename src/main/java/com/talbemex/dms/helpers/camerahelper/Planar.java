package com.talbemex.dms.helpers.camerahelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Packs the three planes of a YUV_420_888 image into one NV21 buffer (the Y plane, then V and U interleaved), the
 * layout Camera1 delivers, so both camera paths hand the readers the same format.
 */
class Planar {
    /**
     * @param dst         Destination of w * h * 3 / 2 bytes. Its position and limit are ignored.
     * @param y           Luma plane, rows of w bytes.
     * @param u           U plane.
     * @param v           V plane.
     * @param w           Image width.
     * @param h           Image height.
     * @param uW2         Bytes of each chroma row that hold samples.
     * @param uH2         Chroma rows held by the chroma planes.
     * @param pixelStride Distance between two chroma samples of a row.
     * @param rowStride   Distance between two chroma rows.
     */
    static void packYvuInterleaved(Buffer dst, ByteBuffer y, ByteBuffer u, ByteBuffer v, int w, int h,
                                   int uW2, int uH2, int pixelStride, int rowStride) {
        ByteBuffer out = (ByteBuffer) dst;
        out.clear();
        ByteBuffer luma = y.duplicate();
        luma.clear();
        luma.limit(Math.min(luma.capacity(), w * h));
        out.put(luma);

        int cols = Math.min(w / 2, uW2 / pixelStride);
        int rows = Math.min(h / 2, uH2);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int index = row * rowStride + col * pixelStride;
                if (index >= v.capacity() || index >= u.capacity())
                    return;
                out.put(v.get(index));
                out.put(u.get(index));
            }
        }
    }
}
