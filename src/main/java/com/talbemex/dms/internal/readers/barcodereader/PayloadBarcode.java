/*
 * Turns a QRBarResult into its payload path. getProtocol picks a protocol token by testing the
 * symbology bitmask against the image symbologies in a fixed order, and the constructor adds the
 * dimension and the decoded value. The path is built once in the constructor and only read
 * afterwards.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import com.talbemex.dms.readers.BaseReader;

/**
 * Builds the payload path of a decoded barcode, "Barcode.&lt;protocol&gt;.&lt;type&gt;.v1.&lt;value&gt;", where the protocol
 * token names the symbology (the tokens CpmBase tests for) and the type is 1D or 2D.
 */
public class PayloadBarcode
{
    private final String mCpmPath;

    public PayloadBarcode(QRBarResult result)
    {
        String protocol = getProtocol(result.getSymbology());
        // Only QR codes count as 2D; every other token, the fallback included, gives 1D. Example:
        // an EAN13 read of 4006381333931 gives Barcode.EAN13.1D.v1.4006381333931.
        String type = protocol.equals("QRCODE") ? "2D" : "1D";
        // The value is appended as read, with no escaping, so any dots in it become part of the
        // path.
        mCpmPath = "Barcode." + protocol + "." + type + ".v1." + result.getData();
    }

    public String getCpmPath()
    {
        return mCpmPath;
    }

    private static String getProtocol(int symbology)
    {
        // When several bits are set, the first test that matches wins, so QR is chosen over every
        // 1D type.
        if (BaseReader.ImageSymbology.Image_QRCode.withinMask(symbology))
            return "QRCODE";
        if (BaseReader.ImageSymbology.Image_1D_UPCA.withinMask(symbology))
            return "UPCA";
        if (BaseReader.ImageSymbology.Image_1D_UPCE.withinMask(symbology))
            return "UPCE";
        if (BaseReader.ImageSymbology.Image_1D_EAN8.withinMask(symbology))
            return "EAN8";
        if (BaseReader.ImageSymbology.Image_1D_EAN13.withinMask(symbology))
            return "EAN13";
        if (BaseReader.ImageSymbology.Image_1D_Code39.withinMask(symbology))
            return "CODE39";
        if (BaseReader.ImageSymbology.Image_1D_Code128.withinMask(symbology))
            return "CODE128";
        // Plain and expanded DataBar share one token.
        if (BaseReader.ImageSymbology.Image_1D_DataBar.withinMask(symbology) ||
                BaseReader.ImageSymbology.Image_1D_DataBar_Expanded.withinMask(symbology))
            return "DATABAR";
        if (BaseReader.ImageSymbology.Image_1D_ITF_GTIN_14.withinMask(symbology))
            return "ITF_GTIN_14";
        // A mask that passes none of the tests above, zero included, falls back to this token.
        return "ITF_VARIABLE";
    }
}
