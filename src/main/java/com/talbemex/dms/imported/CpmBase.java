package com.talbemex.dms.imported;

import com.talbemex.dms.imported.resolver.ResolveUtils;
import com.talbemex.dms.payload.Payload;

import java.math.BigInteger;
import java.util.Locale;

public class CpmBase {

    // CPM path components
    protected String mProtocol = EMPTY;
    /**
     * The empty defaults mean the getters and is* checks never meet null when the path is null,
     * empty or has fewer than five parts.
     */
    protected String mGrid = EMPTY;
    protected String mTypeString = EMPTY;
    protected String mVersion = EMPTY;
    protected String mValue = EMPTY;
    protected String mCpmPath = EMPTY;

    /**
     * Static and constant, so it is already set when the instance fields above are initialised.
     */
    private static final String EMPTY = "";
    private static final String Version_Format = "v%d";
    private static final int v9_Subtype_Mask = 0x3;
    private static final String Mask_64Bits_Lower58 = "03ffffffffffffff";
    private static final String Mask_64Bits_Lower47 = "00007fffffffffff";
    private static final String GTIN14_UPCE_Boundary = "100000000000000";
    private static final int Subtype_SmartLabel = 0;
    private static final int Subtype_HP = 63;
    private static final String BarcodeGrid = "Barcode";

    /**
     * Class Constructor.  Takes a CPM path as an argument
     *
     * @param sCpmPath - String representation of CPM path
     */
    public CpmBase(String sCpmPath) {
        mCpmPath = sCpmPath;
        parseCpmPath();
    }

    /**
     * Breaks up the provided CPM path into sub-components: grid, protocol,
     * the type branch and the data value
     */
    public void parseCpmPath() {
        if (mCpmPath == null || mCpmPath.isEmpty())
            return;

        // A limit of 5 keeps any further dots inside the value. For example, "G.P.T.v7.ab.cd"
        // gives the value "ab.cd".
        String[] sComponents = mCpmPath.split("[.]", 5);

        // With fewer than five parts the index exception is caught. Fields before the missing part
        // keep their parsed text, and the rest stay empty.
        try {
            mGrid = sComponents[0];
            mProtocol = sComponents[1];
            mTypeString = sComponents[2];
            mVersion = sComponents[3];
            mValue = sComponents[4];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Return the current CPM path.
     *
     * @return the CPM path
     */
    public String getCpmPath() {
        return mCpmPath;
    }

    /**
     * Return the protocol
     *
     * @return the protocol
     */
    public String getProtocol() {
        return mProtocol;
    }

    /**
     * Returns the grid
     *
     * @return the grid
     */
    public String getGrid() {
        return mGrid;
    }

    /**
     * Returns the type string
     *
     * @return the type string
     */
    public String getTypeString() {
        return mTypeString;
    }

    /**
     * Returns the version
     *
     * @return the version
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * Returns the (encoded) value
     *
     * @return the value
     */
    public String getValue() {
        return mValue;
    }

    /**
     * Returns a <string> representation of the obscured cpm path
     *
     * @param tolower true to obscure the path, false to restore an obscured path
     * @return the obscured cpm path
     * */

    public String getObscuredCpmPath(boolean tolower) {
        // A path that is not resolvable is returned unchanged.
        String result = mCpmPath;
        Payload payload = new Payload(this.mCpmPath);
        if (ResolveUtils.isResolvable(payload)) {
            StringBuilder cpmPathBuilder = new StringBuilder();
            String value = obscureValueString(tolower);
            // Obscuring appends "R" to the version ("v7" becomes "v7R"). Restoring drops the last
            // character ("v7R" becomes "v7"), so it expects a non-empty version.
            String versionString = tolower ? (mVersion + "R") : (mVersion.substring(0, mVersion.length() - 1));

            result = cpmPathBuilder
                    .append(mGrid)
                    .append(".")
                    .append(mProtocol)
                    .append(".")
                    .append(mTypeString)
                    .append(".")
                    .append(versionString)
                    .append(".")
                    .append(value)
                    .toString();
        }
        return result;
    }

    /**
     * Provides the barcode string of an image, with any GTINs being broken down to the origins
     *
     * @return The barcode string of the decoded image
     */
    public String getBarcodeValue() {
        // Any case other than a 1D barcode or a v7 / v8 sub-type 0 image gives the empty string.
        String result = EMPTY;
        if (is1DBarCode()) {
            result = getValue();
        } else if (isImage()) {
            // This is an exact, case-insensitive match, so an obscured "v7R" takes no branch here,
            // unlike the contains() checks elsewhere.
            if (getVersion().equalsIgnoreCase("v7") ||
                    (getVersion().equalsIgnoreCase("v8") && getSubType() == Subtype_SmartLabel)) {
                // Only the lower 47 bits carry the number, so the result is at most
                // 140737488355327 and longValue() is exact.
                BigInteger innerMaskValue = new BigInteger(Mask_64Bits_Lower47, 16);
                BigInteger innerBoundaryValue = new BigInteger(GTIN14_UPCE_Boundary, 10);
                BigInteger valueBigI = new BigInteger(getValue(), 16);
                valueBigI = valueBigI.and(innerMaskValue);
                // Values strictly above 10^14 are encoded UPC-Es and lose the boundary. For
                // example, 100000000000005 becomes 5, formatted as "00000000000005". A value equal
                // to the boundary is kept as is.
                if (valueBigI.compareTo(innerBoundaryValue) > 0) {
                    valueBigI = valueBigI.subtract(innerBoundaryValue);
                }
                result = String.format(Locale.US, "%014d", valueBigI.longValue());
            }
        }
        return result;
    }

    /**
     * Checks the CPM for whether it is an audio reference
     *
     * @return returns true if the CPM is an audio reference
     */
    public boolean isAudio() {
        return mGrid.contains("Audio");
    }

    /**
     * Checks the CPM for whether it is an image based reference
     *
     * @return returns true if the CPM is neither audio, 1D barcode nor QR code
     */
    public boolean isImage() {
        // Any path whose grid is not audio or barcode counts as an image, including one whose
        // parse left the grid empty.
        return !isAudio() && !is1DBarCode() && !isQRCode();
    }

    /**
     * Check to see if the grid is an image watermark
     *
     * @return true if this grid is an image watermark
     */
    public boolean isImageWatermark() {
        // All three tests are substring matches, not equality.
        return (mGrid.contains("GC41") && mProtocol.contains("KE") && mTypeString.contains("WOM1"));
    }

    /**
     * Check to see if the grid is a Mobile image watermark
     *
     * @return true if this grid is a Mobile image watermark
     */
    public boolean isMobileWatermark() {
        // contains() also accepts obscured versions such as "v5R".
        return isImageWatermark() && (mVersion.contains("v5") || mVersion.contains("v6"));
    }

    /**
     * Check to see if the grid is a Product image watermark
     *
     * @return true if this grid is a Product image watermark
     */
    public boolean isProductWatermark() {
        return isImageWatermark() && (mVersion.contains("v7") || mVersion.contains("v8") || mVersion.contains("v9"));
    }

    /**
     * Check to see if this mark is of type GIAI (v8, sub-type 1)
     *
     * @return return true if the mark is a GIAI
     */
    public boolean isGiai() {
        // Non-null only when the bits above the lower 58 equal 1.
        return isImageWatermark() &&
                mVersion.contains("v8") &&
                getValueForVersionAndSubtype(8, 1) != null;
    }

    /**
     * Check to see if this mark is an Image Recognition reference
     *
     * @return true if the mark represents an Image Recognition reference
     */
    public boolean isImageRecognition() {

        return mGrid.equals("IR") && mProtocol.contains("KE") && mTypeString.contains("WOM1");
    }

    /**
     * Check to see if this mark is a v7 (or v8 sub-type 0) watermark carrying an encoded UPC-E
     *
     * @return true if the mark is an encoded UPC-E
     */
    public boolean isEncodedUPCE() {
        boolean result = false;
        // Uses the same 47-bit mask and 10^14 boundary as getBarcodeValue(), so the two always
        // agree. The value must be hex, or BigInteger throws NumberFormatException.
        if (isImageWatermark() && (mVersion.contains("v7") ||
                (mVersion.contains("v8") && getSubType() == Subtype_SmartLabel))) {
            BigInteger innerMaskValue = new BigInteger(Mask_64Bits_Lower47, 16);
            BigInteger innerBoundaryValue = new BigInteger(GTIN14_UPCE_Boundary, 10);
            BigInteger valueBigI = new BigInteger(getValue(), 16);
            valueBigI = valueBigI.and(innerMaskValue);
            if (valueBigI.compareTo(innerBoundaryValue) > 0)
                result = true;
        }
        return result;
    }

    /**
     * Check to see if this mark is a watermark that can contain a GTIN.
     *
     * @return true if this watermark could be a GTIN
     */
    public boolean isWatermarkWithGtin() {
        return isImageWatermark() && containsGtin();
    }

    /**
     * Check to see if this mark is an Image Recognition mark that can potentially contain a GTIN
     *
     * @return true if this Image Recognition mark could contain a GTIN
     */
    public boolean isImageRecognitionWithGtin() {
        return isImageRecognition() && containsGtin();
    }

    /*
     * Private helper method to validate if whether this Watermark or Image Recognition is a GTIN
     */
    private boolean containsGtin() {
        // v7 without an encoded UPC-E, and any v9, count as GTIN. v8 counts only with sub-type 0.
        // Every other version is false. The watermark or IR check is left to the callers.
        boolean result = true;
        if ((mVersion.contains("v7") && !isEncodedUPCE()) || mVersion.contains("v9")) {
            // v7 without an encoded UPC-E, or v9
            result = true;
        } else if (mVersion.contains("v8")) {
            BigInteger valueBigI = new BigInteger(getValue(), 16);
            // Shifting right by 58 leaves the sub-type bits above the lower 58.
            if (valueBigI.shiftRight(58).intValue() != 0)
                // sub-type other than 0
                result = false;
        } else
            result = false;
        return result;
    }

    /*
        Given version number return number of bits used by subtype
     */
    private int getSubTypeBitsForVersion(int nVersion) {
        // Sub-type bit widths per version. -1 marks an unknown version, which callers reject.
        switch (nVersion) {
            case 5:
            case 6:
            case 7:
                return 0;
            case 8:
                return 6;
            case 9:
                return 2;
            default:
                return -1;
        }
    }

    /*
        Using the GiXP version string return the subtype value for those versions
        that support subtype. Otherwise return -1 for unsupported
     */
    public int getSubType() {
        if (mVersion == null || !isImageWatermark() || isObscured())
            return -1;
        // Dropping the leading "v" leaves digits that parseInt must accept. An obscured "v8R"
        // returns -1 above; any other non-numeric suffix throws NumberFormatException.
        switch (Integer.parseInt(mVersion.substring(1))) {
            case 5:
            case 6:
            case 7:
                return 0;
            case 8: {
                BigInteger valueBigI = new BigInteger(getValue(), 16);
                // The v8 sub-type is the bits above bit 57. For example, "0400000000000000" gives
                // 1.
                return valueBigI.shiftRight(58).intValue();
            }
            case 9:
                // The v9 sub-type is the low 2 bits of the first byte. For example, "A7..." gives
                // 0xA7 & 3 = 3.
                return (Integer.parseInt(getValue().substring(0, 2), 16) & v9_Subtype_Mask);
        }
        return -1;
    }

    /**
     * Given the GXiP version and the desired sub-type return the payload or null if it does not contain
     * that sub-type
     *
     * @param nVersion GXiP version
     * @param nSubtype GXiP sub-type
     * @return String payload or null
     */
    public String getValueForVersionAndSubtype(int nVersion, int nSubtype) {
        String sReturn = null;

        if (!this.isImageWatermark())
            return null;

        int nSubtypeBitsForVersion = getSubTypeBitsForVersion(nVersion);
        // Bounds the sub-type by the bit width: v8 allows 0..63, v9 allows 0..3, and v5-v7 allow
        // only 0.
        if (nSubtypeBitsForVersion < 0 || nSubtype >= (int) Math.pow(2.0, nSubtypeBitsForVersion))
            return null;

        String sVersion = String.format(Locale.US, Version_Format, nVersion);

        if (this.mVersion.contains(sVersion)) {
            int nSubTypeInCpm = getSubType();

            switch (nVersion) {
                // Use whole payload
                case 5:
                case 6:
                case 7:
                    sReturn = getValue();
                    break;

                case 8: {
                    // Keep lower 58 bits
                    BigInteger maskedBigI = new BigInteger(Mask_64Bits_Lower58, 16);
                    BigInteger valueBigI = new BigInteger(getValue(), 16);
                    if (nSubTypeInCpm == nSubtype)
                        sReturn = String.format(Locale.US, "%016X", valueBigI.and(maskedBigI));
                    break;
                }

                case 9: {
                    // Sub-type is held in the first 2 characters, so skip them
                    if (nSubTypeInCpm == nSubtype)
                        return getValue().substring(2);
                    break;
                }
            }

        }

        return sReturn;
    }

    /**
     * Checks the CPM for whether it is a QRCode.
     *
     * @return returns true if the CPM is a QRCode
     */
    public boolean isQRCode() {
        return mGrid.contains("Barcode") && mProtocol.contains("QRCODE");
    }

    /**
     * Checks the CPM for whether it is a 1D Barcode.
     *
     * @return returns true if the CPM is a 1D Barcode
     */
    public boolean is1DBarCode() {
        // Every barcode grid except QRCODE counts as 1D, including CODE39, CODE128, ITF and
        // DATABAR.
        return mGrid.contains("Barcode") && !mProtocol.contains("QRCODE");
    }

    /**
     * Checks the CPM for whether it is a Code39 Barcode.
     *
     * @return returns true if the CPM is a Code39 Barcode
     */
    public boolean isCode39() {
        return mGrid.contains("Barcode") && mProtocol.contains("CODE39");
    }

    /**
     * Checks the CPM for whether it is a Data Bar 14
     *
     * @return returns true if the CPM is a Data Bar 14 Barcode
     */
    public boolean isDataBar() {
        // BarcodeGrid holds the same "Barcode" literal the sibling checks spell out.
        return mGrid.contains(BarcodeGrid) && mProtocol.contains("DATABAR");
    }

    /**
     * Checks the CPM for whether it is a CODE128 Barcode.
     *
     * @return returns true if the CPM is a CODE128 Barcode
     */
    public boolean isCode128() {
        return mGrid.contains("Barcode") && mProtocol.contains("CODE128");
    }

    /**
     * Checks the CPM for whether it is a Code ITF Barcode.
     *
     * @return returns true if the CPM is a Code ITF Barcode
     */
    public boolean isCodeITF() {
        return mGrid.contains("Barcode") && mProtocol.contains("ITF");
    }

    /**
     * Checks the CPM for whether it is a Code ITF 14 Barcode.
     *
     * @return returns true if the CPM is a Code ITF 14 Barcode
     */
    public boolean isCodeITF_GTIN() {
        return mGrid.contains("Barcode") && mProtocol.contains("ITF_GTIN_14");
    }

    /**
     * Checks the CPM for whether it is a UPC-A Barcode.
     *
     * @return returns true if the CPM is a UPC-A Barcode
     */
    public boolean isValidUPCA() {
        boolean result = false;

        String barcodeValue = getBarcodeValue();
        if (is1DBarCode()) {
            // For a 1D barcode, barcodeValue is the raw value. An EAN13 is accepted only when it
            // starts with "0", and an empty value throws on substring.
            if (mProtocol.contains("UPCA") || mProtocol.contains("EAN8") || (mProtocol.contains("EAN13") && barcodeValue.substring(0, 1).equals("0"))) {
                result = true;
            }
        } else if ((isWatermarkWithGtin() || isImageRecognitionWithGtin() || isCodeITF_GTIN()) && !isEncodedUPCE()) {
            // GTIN-14 with two leading zeros is a UPC-A
            if (barcodeValue.length() != 14 || !barcodeValue.substring(0, 2).equals("00"))
                result = false;
            else
                result = true;
        }
        return result;
    }

    /**
     * Checks the CPM for whether it is a EAN13 Barcode.
     *
     * @return returns true if the CPM is a EAN13 Barcode
     */
    public boolean isValidEAN13() {
        boolean result = false;

        if (is1DBarCode() && (mProtocol.contains("EAN13") || mProtocol.contains("EAN8") || mProtocol.contains("UPCA"))) {
            result = true;
        } else if ((isWatermarkWithGtin() || isImageRecognitionWithGtin() || isCodeITF_GTIN()) && !isEncodedUPCE()) {
            String barcodeValue = getBarcodeValue();
            // A 14-digit GTIN with one leading zero is treated as EAN13.
            if (barcodeValue.length() != 14 || !barcodeValue.substring(0, 1).equals("0"))
                result = false;
            else
                result = true;
        }
        return result;
    }

    /**
     * Checks the CPM for whether it is a EAN8 Barcode.
     *
     * @return returns true if the CPM is a EAN8 Barcode
     */
    public boolean isValidEAN8() {
        boolean result = false;

        if (is1DBarCode() && mProtocol.contains("EAN8")) {
            result = true;
        } else if ((isWatermarkWithGtin() || isImageRecognitionWithGtin() || isCodeITF_GTIN()) && !isEncodedUPCE()) {
            // GTIN-14 with six leading zeros is an EAN8
            String barcodeValue = getBarcodeValue();
            if (barcodeValue.length() != 14 || !barcodeValue.substring(0, 6).equals("000000"))
                result = false;
            else
                result = true;
        }
        return result;
    }

    /**
     * Checks the CPM for whether it is a UPC-E Barcode.
     *
     * @return returns true if the CPM is a UPC-E Barcode
     */
    public boolean isValidUPCE() {
        // True for a UPCE barcode protocol or for a watermark carrying an encoded UPC-E.
        return (is1DBarCode() && mProtocol.contains("UPCE")) || isEncodedUPCE();
    }

    /**
     * Returns true if the CPM path reflects an obscured CPM, i.e. its version ends with "R".
     * @return true if designated obscured.
     * */
    public boolean isObscured() {
        // The "R" suffix is the one obscuring marker, the same one getObscuredCpmPath() adds and
        // removes.
        return mVersion != null && mVersion.endsWith("R");
    }


    // Helper for looking up char in an array and returning the correct index
    private int findChar(char toFind, char[] toSearch) {
        // Returns -1 when the character is absent.
        int nResult = -1;
        for (int i = 0; i < toSearch.length; i++) {
            if (toSearch[i] == toFind) {
                nResult = i;
                break;
            }
        }
        return nResult;
    }

    /**
     * Maps each hex character of the CPM value through a substitution table.
     * If `tolower` is true the value is obscured, otherwise an obscured value is restored.
     * */
    public String obscureValueString(boolean tolower) {
        // The value is uppercased first, so lowercase hex maps too. A non-hex character yields
        // index -1 and throws ArrayIndexOutOfBoundsException. For example, "0A" obscures to "1B"
        // and restores back.
        StringBuilder results = new StringBuilder();
        char[] charArrayFrom;
        char[] charArrayTo;

        String upperCaseString = mValue.toUpperCase(Locale.US);

        // mTo is a permutation of mFrom, so swapping the tables reverses the mapping exactly.
        if (tolower) {
            charArrayFrom = mFrom;
            charArrayTo = mTo;
        } else {
            charArrayFrom = mTo;
            charArrayTo = mFrom;
        }

        for (int i = 0; i < upperCaseString.length(); i++) {
            results.append(charArrayTo[findChar(upperCaseString.charAt(i), charArrayFrom)]);
        }

        return results.toString();
    }

    /**
     * Both tables must hold the same 16 distinct hex characters, or restoring no longer inverts
     * obscuring.
     */
    protected static final char[] mFrom = new char[]
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    protected static final char[] mTo = new char[]
            {'1', 'C', '6', 'A', '9', 'D', '2', '5', '7', '4', 'B', 'E', '0', '3', 'F', '8'};
}
