/*
 * Checks that VideoCaptureReader, fed QR-code frames in streaming mode, delivers onRead through
 * the main looper rather than during processImageFrame, and marks a payload as new only when it
 * changes. The frame helper turns a ZXing-encoded QR matrix into an NV21 buffer. The test feeds
 * five such frames, drains Robolectric's main looper, then checks the callback count, the thread
 * and the new-read list.
 */
package com.talbemex.dms.readers.image;

import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureReaderTest {

    /** An NV21 frame of the given QR code. */
    private static byte[] frame(String text, int size) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // NV21 holds a full-size Y plane followed by interleaved V/U at quarter resolution, so 1.5
        // bytes a pixel: 160×160 gives 25600 + 12800 = 38400 bytes.
        byte[] frame = new byte[size * size * 3 / 2];
        // 128 means zero colour difference, so the chroma bytes the loop leaves alone keep the
        // frame grey.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Dark modules become Y 0 and light ones 255; only the first size×size bytes, the
                // Y plane, are written.
                frame[y * size + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void streamReportsEachNewPayloadOnceOnTheMainLooper() throws Exception {
        final List<String> newReads = new ArrayList<>();
        final List<Boolean> onMainThread = new ArrayList<>();
        ReaderOptions options = new ReaderOptions();
        options.setValue("OptionEntry4", "1");
        VideoCaptureReader reader = new VideoCaptureReader(BaseReader.ImageSymbology.Image_QRCode.getBitmaskValue(),
                options, CaptureFormat.YUV420) {
            @Override
            public void onRead(List<ReadResult> resultList) {
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
                for (ReadResult result : resultList) {
                    if (result.isNewRead())
                        newReads.add(result.getDecodedPayload().getPayloadString());
                }
            }

            @Override
            public void onError(ReaderError error) {
            }
        };
        reader.setPerformanceStrategy(BaseReader.PerformanceStrategy.Streaming_Unmanaged);

        byte[] first = frame("first", 160);
        byte[] second = frame("second", 160);
        // Three identical frames and then two identical frames: the assertions below expect a
        // callback for every frame but a new read only when the payload changes.
        for (byte[] f : new byte[][]{first, first, first, second, second}) {
            reader.processImageFrame(f, 160, 160);
        }
        // No callback has run yet because results are posted to the main looper; idle() below runs
        // those queued callbacks on it.
        assertTrue(onMainThread.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        reader.release();

        assertEquals(5, onMainThread.size());
        assertTrue(!onMainThread.contains(false));
        assertEquals(Arrays.asList("Barcode.QRCODE.2D.v1.first", "Barcode.QRCODE.2D.v1.second"), newReads);
    }
}
