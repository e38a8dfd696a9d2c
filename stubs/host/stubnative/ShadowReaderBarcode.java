/*
 * Stand-in for the native barcode library (libImageBarcode) behind ReaderBarcode: its native methods hand the frame
 * to ZXing, which decodes for real, and answer in the JSON that NativeQRBarData parses. Frames are NV21 (the Y plane
 * is read) or 4-byte RGBA bitmap pixels. Each frame is read on its own; every inverted-read interval'th frame is read
 * inverted.
 */
package stubnative;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.InvertedLuminanceSource;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;
import com.talbemex.dms.readers.BaseReader.ImageSymbology;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Configures one shared ZXing MultiFormatReader with only the formats whose symbology bit is in
 * the flags, then for each frame builds a luminance plane, using imageBpp as the row stride in
 * bytes, crops it to the requested region clamped inside the image, decodes it, and maps ZXing's
 * format back to a symbology bitmask; the reader is reset after every frame.
 */
@Implements(ReaderBarcode.class)
public class ShadowReaderBarcode {
    private static final int Pixel_Format_ARGB = 4;

    private final MultiFormatReader mReader = new MultiFormatReader();
    private int mInvertedInterval = 0;

    @Implementation
    protected long nativeInitialize(int symbologyFlags) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (BarcodeFormat format : BarcodeFormat.values()) {
            // ITF maps to one of two bits by text length, so the empty text probes only the
            // variable-length bit and a 14-digit text probes the GTIN-14 bit; either flag enables
            // ITF.
            if ((symbologyOf(format, "") & symbologyFlags) != 0 ||
                    (format == BarcodeFormat.ITF && (symbologyOf(format, "00000000000000") & symbologyFlags) != 0))
                formats.add(format);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        mReader.setHints(hints);
        return 1;
    }

    @Implementation
    protected void nativeUninitialize(long instance) {
    }

    @Implementation
    protected void nativeSetOptions(long instance, int invertedReadInterval, boolean requireSequential) {
        mInvertedInterval = invertedReadInterval;
    }

    @Implementation
    protected String nativeGetVersion() {
        return "ZXing 3.3.3";
    }

    @Implementation
    protected String nativeReadImage(long instance, byte[] imageData, int imageWidth, int imageHeight, int imageBpp,
                                     int offsetX, int offsetY, int regionWidth, int regionHeight, int pixelFormat,
                                     int frameIndex) {
        byte[] luminance = new byte[imageWidth * imageHeight];
        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {
                int lum;
                if (pixelFormat == Pixel_Format_ARGB) {
                    int i = y * imageBpp + x * 4;
                    lum = ((imageData[i] & 0xff) + 2 * (imageData[i + 1] & 0xff) + (imageData[i + 2] & 0xff)) / 4;
                } else {
                    lum = imageData[y * imageBpp + x] & 0xff;
                }
                luminance[y * imageWidth + x] = (byte) lum;
            }
        }
        int left = Math.max(0, Math.min(offsetX, imageWidth - 1));
        int top = Math.max(0, Math.min(offsetY, imageHeight - 1));
        LuminanceSource source = new PlanarYUVLuminanceSource(luminance, imageWidth, imageHeight, left, top,
                Math.min(regionWidth, imageWidth - left), Math.min(regionHeight, imageHeight - top), false);
        if (mInvertedInterval > 0 && frameIndex % mInvertedInterval == 0)
            source = new InvertedLuminanceSource(source);

        JSONObject json = new JSONObject();
        try {
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            json.put("found", true);
            json.put("symbology", symbologyOf(result.getBarcodeFormat(), result.getText()));
            json.put("data", result.getText());
            JSONArray points = new JSONArray();
            for (ResultPoint point : result.getResultPoints()) {
                points.put(new JSONArray().put(Math.round(point.getX())).put(Math.round(point.getY())));
            }
            json.put("points", points);
        } catch (NotFoundException e) {
            try {
                json.put("found", false);
            } catch (JSONException ignored) {
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            mReader.reset();
        }
        return json.toString();
    }

    private static int symbologyOf(BarcodeFormat format, String text) {
        switch (format) {
            case QR_CODE: return ImageSymbology.Image_QRCode.getBitmaskValue();
            case UPC_A: return ImageSymbology.Image_1D_UPCA.getBitmaskValue();
            case UPC_E: return ImageSymbology.Image_1D_UPCE.getBitmaskValue();
            case EAN_13: return ImageSymbology.Image_1D_EAN13.getBitmaskValue();
            case EAN_8: return ImageSymbology.Image_1D_EAN8.getBitmaskValue();
            case CODE_39: return ImageSymbology.Image_1D_Code39.getBitmaskValue();
            case CODE_128: return ImageSymbology.Image_1D_Code128.getBitmaskValue();
            case RSS_14: return ImageSymbology.Image_1D_DataBar.getBitmaskValue();
            case RSS_EXPANDED: return ImageSymbology.Image_1D_DataBar_Expanded.getBitmaskValue();
            case ITF: return text.length() == 14 ? ImageSymbology.Image_1D_ITF_GTIN_14.getBitmaskValue()
                    : ImageSymbology.Image_1D_ITF_Variable.getBitmaskValue();
            default: return 0;
        }
    }
}
