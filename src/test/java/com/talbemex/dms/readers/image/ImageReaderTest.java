package com.talbemex.dms.readers.image;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageReaderTest {

    static Bitmap draw(String text, BarcodeFormat format, int width, int height) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    @Test
    public void bitmapReadsGiveTheCodesPayloads() throws Exception {
        ReaderOptions options = new ReaderOptions();
        options.setValue("OptionEntry3", "1");
        int mask = BaseReader.buildSymbologyMask(BaseReader.ImageSymbology.Image_Talbemex,
                BaseReader.ImageSymbology.Image_QRCode, BaseReader.ImageSymbology.Image_1D_EAN13);
        ImageReader reader = new ImageReader(mask, options, CaptureFormat.ARGB8888);

        List<ReadResult> qr = reader.processBitmap(draw("https://example.com/qr", BarcodeFormat.QR_CODE, 200, 200));
        assertEquals(1, qr.size());
        assertEquals(BaseReader.ImageSymbology.Image_QRCode, qr.get(0).getSymbology());
        assertEquals("https://example.com/qr", qr.get(0).getDecodedPayload()
                .getRepresentation(com.talbemex.dms.payload.Payload.BasicRepresentation.QRCode));
        assertTrue(qr.get(0).isNewRead());

        List<ReadResult> ean = reader.processBitmap(draw("5901234123457", BarcodeFormat.EAN_13, 300, 120));
        assertEquals(1, ean.size());
        assertEquals(BaseReader.ImageSymbology.Image_1D_EAN13, ean.get(0).getSymbology());
        assertEquals("5901234123457", ean.get(0).getDecodedPayload()
                .getRepresentation(com.talbemex.dms.payload.Payload.BasicRepresentation.EAN_13));

        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        assertNull(reader.processBitmap(blank));
        reader.release();
    }
}
