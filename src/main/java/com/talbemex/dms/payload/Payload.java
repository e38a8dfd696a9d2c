/*
 * Turns one decoder string into many string forms of the same read, such as barcode numbers,
 * GTIN-14, SGTIN-96 fields, GS1 application identifier values, GIAI parts and a description. The
 * constructor wraps the string in a CpmBase and fixes the symbology once, and every later answer
 * is derived from that CpmBase. getRepresentation switches on a representation's integer ID and
 * reads either CpmBase directly or info objects (SgtinInfo, ExpandedFreshInfo, a DataBarInfo list,
 * SimpleProductInfo) that the create methods parse lazily and cache in fields.
 * getAllRepresentations asks for every constant listed in mRepTypes and keeps the non-null
 * answers, while buildFastPathForServer joins a server base to a path obtained through
 * ResolveUtils.
 */
package com.talbemex.dms.payload;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.dms.content.ContentItem;
import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.imported.resolver.ResolveUtils;
import com.talbemex.dms.internal.StringUtils;
import com.talbemex.dms.internal.readers.barcodereader.PayloadBarcode;
import com.talbemex.dms.internal.readers.barcodereader.QRBarResult;
import com.talbemex.dms.readers.BaseReader;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A Payload object represents the content of a specific Talbemex watermark or
 * barcode. It is constructed from the payload string returned by a
 * watermark/barcode decoder and follows a specific interpretation including
 * multiple representations of that content.
 *
 */

public class Payload {

    /**
     * Basic IDs run 1 to 17, and each nested group starts at its own hundreds offset, because
     * getRepresentation switches on the bare int. Two constants sharing a value would become
     * duplicate case labels and fail to compile.
     */
    private static final int ID_UPC_A= 1;
    private static final int ID_UPC_E= 2;
    private static final int ID_EAN_13= 3;
    private static final int ID_EAN_8= 4;
    private static final int ID_CODE_39= 5;
    private static final int ID_CODE_128= 6;
    private static final int ID_DATABAR = 7;
    private static final int ID_QRCODE = 8;
    private static final int ID_GTIN_14= 9;
    private static final int ID_IMAGE_TALBEMEX= 10;
    private static final int ID_AUDIO_TALBEMEX= 11;
    private static final int ID_DESCRIPTION= 12;
    private static final int ID_UNSTRUCTURED= 13;
    private static final int ID_IMAGE_RECOGNITION = 14;
    private static final int ID_VARIABLE_MEASURE = 15;
    private static final int ID_GIAI = 16;
    private static final int ID_ITF = 17;

    /**
     * SGTIN-96 IDs occupy 100 to 105; only their uniqueness matters, not how the enum orders them.
     */
    private static final int OFFSET_SGTIN96 = 100;
    /**
     * SERIAL is +1 and COMPANY is +2, the reverse of their order in Sgtin96Representation, which
     * has no effect because lookups go by value.
     */
    private static final int ID_SGTIN96_STD_FORMAT  = (OFFSET_SGTIN96+0);
    private static final int ID_SGTIN96_COMPANY     = (OFFSET_SGTIN96+2);
    private static final int ID_SGTIN96_SERIAL      = (OFFSET_SGTIN96+1);
    private static final int ID_SGTIN96_REFERENCE   = (OFFSET_SGTIN96+3);
    private static final int ID_SGTIN96_INDICATOR   = (OFFSET_SGTIN96+4);
    private static final int ID_SGTIN96_FILTERVALUE = (OFFSET_SGTIN96+5);

    /**
     * DataBar, GS1 AI, SPID and GIAI field IDs take 200, 300, 400 and 500 upward, leaving room for
     * up to 100 IDs per group.
     */
    private static final int OFFSET_DATABAR = 200;
    private static final int ID_DATABAR_FORMATTED_LIST = (OFFSET_DATABAR + 0);

    private static final int OFFSET_GS1_AI = 300;
    private static final int ID_GS1_AI_PRICE            = (OFFSET_GS1_AI + 0);
    private static final int ID_GS1_AI_WEIGHT_LB        = (OFFSET_GS1_AI + 1);
    private static final int ID_GS1_AI_WEIGHT_KG        = (OFFSET_GS1_AI + 2);
    private static final int ID_GS1_AI_SELLBYDATE       = (OFFSET_GS1_AI + 3);
    private static final int ID_GS1_AI_ITEMCOUNT        = (OFFSET_GS1_AI + 4);

    private static final int OFFSET_SPID = 400;
    private static final int ID_SPID_EXTRA_DATA = (OFFSET_SPID + 0);

    private static final int OFFSET_GIAI = 500;
    private static final int ID_GIAI_COMPANYPREFIX = (OFFSET_GIAI + 0);
    private static final int ID_GIAI_ASSETID = (OFFSET_GIAI + 1);

    // GIAI field lengths
    private static final int GIAI_COMPANY_LENGTH = 8;
    /**
     * getGIAIValue pads every GIAI to 17 characters, and the GIAI field cases split that string at
     * index 8, so the first 8 characters form the company prefix and the remaining 9 the asset ID.
     */
    private static final int GIAI_ASSET_LENGTH = 9;
    private static final int GIAI_LENGTH = (GIAI_COMPANY_LENGTH + GIAI_ASSET_LENGTH);
    
    /**
     * Server bases a caller can hand to buildFastPathForServer, which is used only when the fast
     * path is not already an http or https URL.
     */
    public final static String FastPath_Labs           = "https://labs-resolver.talbemex.net";
    public final static String FastPath_Production     = "https://resolver.talbemex.net";

    /**
     * GS1 application identifier keys, matched exactly against DataBarInfo.getAI(). By the GS1
     * convention the final digit of 3203, 3103 and 3922 gives the number of implied decimal places
     * in the value.
     */
    private final static String AI_GTIN = "01";
    private final static String AI_COUNT = "30";
    private final static String AI_SELL_BY_DATE = "16";
    private final static String AI_WEIGHT_LB = "3203";
    private final static String AI_WEIGHT_KG = "3103";
    private final static String AI_PRICE = "3922";

    /**
     * getVariableMeasure tests these prefixes against the GTIN-14. For example, "00212345678905"
     * starts with "002", so the value becomes "12345678905"; "02212345678901" does not start with
     * "002" but does start with "02", so three characters are dropped, giving "12345678901".
     */
    private final static String VMN_PREFIX_UPC_A = "002";
    private final static String VMN_PREFIX_EAN_13 = "02";

    /**
     * Public interface for the Payload representation classes.
     *
     */
    public interface Representation {
        int getId(); // Get the integer ID for this Payload representation
        String getName(); // Get the String named name for this Payload representation
    }

    /**
     * Basic (i.e. non-nested) Payload representations.
     */
    public enum BasicRepresentation implements Representation {
        /**
         * Each constant pairs the name returned by getName with the ID that getRepresentation
         * switches on.
         */
        Image_Talbemex("Image_Talbemex", ID_IMAGE_TALBEMEX),
        Audio_Talbemex("Audio_Talbemex", ID_AUDIO_TALBEMEX),

        // Basic Payload representations
        UPC_A("UPC_A", ID_UPC_A),
        UPC_E("UPC_E", ID_UPC_E),
        EAN_13("EAN_13", ID_EAN_13),
        EAN_8("EAN_8", ID_EAN_8),
        Code_39("Code_39", ID_CODE_39),
        Code_128("Code_128", ID_CODE_128),
        DataBar("DataBar", ID_DATABAR),
        QRCode("QRCode", ID_QRCODE),
        GTIN_14("GTIN-14", ID_GTIN_14),
        VariableMeasure("Variable Measure", ID_VARIABLE_MEASURE),

        Unstructured_Data("Unstructured Data", ID_UNSTRUCTURED),
        Description("Description", ID_DESCRIPTION),

        ImageRecognition("ImageRecognition", ID_IMAGE_RECOGNITION),

        GIAI("GIAI", ID_GIAI),

        ITF("ITF", ID_ITF);

        /**
         * These are the plain name and ID; the nested enums below add a fixed base name ahead of
         * their field.
         */
        protected final String mName;
        protected final int mId;

        BasicRepresentation(String name, int id) {
            mName = name;
            mId = id;
        }

        public String getName() {
            return mName;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * SGTIN-96 Payload representations (logically nested under SGTIN-96).
     */
    public enum Sgtin96Representation implements Representation {
        /**
         * getName joins the base and field with a dot, so this constant reports
         * "SGTIN_96.Std_Format".
         */
        SGTIN96_Std_Format("Std_Format", ID_SGTIN96_STD_FORMAT),
        SGTIN96_CompanyPrefix("CompanyPrefix", ID_SGTIN96_COMPANY),
        SGTIN96_SerialNumber("SerialNumber", ID_SGTIN96_SERIAL),
        SGTIN96_ItemReference("ItemReference", ID_SGTIN96_REFERENCE),
        SGTIN96_Indicator("IndicatorDigit", ID_SGTIN96_INDICATOR),
        SGTIN_96_FilterValue("FilterValue", ID_SGTIN96_FILTERVALUE);

        /**
         * mBaseName is the same for every constant; only mField and mId vary.
         */
        protected final String mBaseName, mField;
        protected final int mId;

        Sgtin96Representation(String field, int id) {
            mBaseName = "SGTIN_96";
            mField = field;
            mId = id;
        }

        public String getName() {
            return mBaseName+"."+mField;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * Data_Bar Payload representations (logically nested under DataBar).
     */
    public enum DataBarRepresentation implements Representation {
        /**
         * The only DataBar constant; it reports as "DataBar.FormattedList".
         */
        DataBar_Formatted_List("FormattedList", ID_DATABAR_FORMATTED_LIST);

        protected final String mBaseName, mField;
        protected final int mId;

        DataBarRepresentation(String field, int id) {
            mBaseName = "DataBar";
            mField = field;
            mId = id;
        }

        public String getName() {
            return mBaseName+"."+mField;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * GS1_AI Payload representations (logically nested under GS1_AI), for
     * GS1 application identifier (AI) data.
     */
    public enum GS1_AI_Representation implements Representation {
        /**
         * Each constant maps to the AI key constant that getRepresentation passes to
         * getValueForApplicationIdentifier, for example Price to "3922".
         */
        GS1_AI_Price("Price", ID_GS1_AI_PRICE),
        GS1_AI_WeightLb("Weight_Lb", ID_GS1_AI_WEIGHT_LB),
        GS1_AI_WeightKg("Weight_Kg", ID_GS1_AI_WEIGHT_KG),
        GS1_AI_SellByDate("SellByDate", ID_GS1_AI_SELLBYDATE),
        GS1_AI_ItemCount("ItemCount", ID_GS1_AI_ITEMCOUNT);

        protected final String mBaseName, mField;
        protected final int mId;

        GS1_AI_Representation(String field, int id) {
            mBaseName = "GS1_AI";
            mField = field;
            mId = id;
        }

        public String getName() {
            return mBaseName+"."+mField;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * SimpleProductID Payload representations.
     */
    public enum SimpleProductIDRepresentation implements Representation {
        /**
         * Reports as "SPID.ExtraData" and is answered from SimpleProductInfo.
         */
        SPID_ExtraData("ExtraData", ID_SPID_EXTRA_DATA);

        protected final String mBaseName, mField;
        protected final int mId;

        SimpleProductIDRepresentation(String field, int id) {
            mBaseName = "SPID";
            mField = field;
            mId = id;
        }

        public String getName() {
            return mBaseName+"."+mField;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * GIAAFieldRepresentation Payload representations (logically nested under GIAI).
     */
    public enum GIAAFieldRepresentation implements Representation {
        /**
         * The field names contain spaces, so getName yields "GIAI.Company Prefix" and "GIAI.Asset
         * ID".
         */
        GIAI_CompanyPrefix("Company Prefix", ID_GIAI_COMPANYPREFIX),
        GIAI_AssetID("Asset ID", ID_GIAI_ASSETID);

        protected final String mBaseName, mField;
        protected final int mId;

        GIAAFieldRepresentation(String field, int id) {
            mBaseName = "GIAI";
            mField = field;
            mId = id;
        }

        public String getName() {
            return mBaseName+"."+mField;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * getAllRepresentations walks these arrays in order. A new Representation enum must be listed
     * here, or its constants never appear in the returned map.
     */
    private static final Representation[][] mRepTypes = {
            BasicRepresentation.values(),
            Sgtin96Representation.values(),
            DataBarRepresentation.values(),
            GS1_AI_Representation.values(),
            SimpleProductIDRepresentation.values(),
            GIAAFieldRepresentation.values(),
    };

    /**
     * Package-private so that RawPayload, in the same package, can read raw fields from the
     * CpmBase directly.
     */
    CpmBase mCpm;
    /**
     * Set once by the constructor and never recomputed; findSymbology falls back to Undefined, so
     * it is never null.
     */
    private BaseReader.Symbology mSymbology;

    // Information objects from parsed payloads
    private SgtinInfo mSgtin;
    /**
     * Each info field stays null until its create method parses the payload successfully. After a
     * failed parse it stays null, so the next call parses again.
     */
    private ExpandedFreshInfo mExpandedFresh;
    /**
     * Filled either by createExpandedFresh from a synthesized DataBar string or by createDataBar
     * from the payload string; whichever fills it first wins, because createDataBar skips the
     * parse once it is non-null.
     */
    private List<DataBarInfo> mDatabar;
    private SimpleProductInfo mSimpleInfo;

    /**
     * Creates a new {@link Payload} instance from a String.
     * <p>
     * Notes: This API is public to support integration with alternative readers,
     * simulated inputs, and custom payload formats.
     *
     * @param decodeString String to create Payload from.
     */
    public Payload(String decodeString) {
        // mCpm must exist before findSymbology runs, because every test that method makes reads
        // it.
        mCpm = new CpmBase(decodeString);
        mSymbology = findSymbology();
    }

    /**
     * Returns the string this {@link Payload} was created from. This can be used
     * extract and store an instance's information for re-use.
     *
     * @return String representing this instance of {@link Payload}
     */
    @NonNull
    public String getPayloadString() {
        return mCpm.getCpmPath();
    }

    /**
     * Returns the symbology this {@link Payload} was created from. This is determined
     * based on an evaluation of {@link Payload#getPayloadString}
     *
     * @return {@link BaseReader} symbology used to discover the Payload
     */
    public BaseReader.Symbology getSymbology() {
        return mSymbology;
    }

    /**
     * Compares to another {@link Payload} instance by its payload string.
     *
     */
    public boolean equals(Payload other) {
        // Strings compare equal exactly when compareTo returns 0, so two payloads match only on
        // identical payload strings. A null argument gives false, which is why PayloadCache treats
        // its first read as new.
        return (other!= null) && (mCpm.getCpmPath().compareTo(other.mCpm.getCpmPath()) == 0);
    }

    /**
     * Retrieves a payload representation as a string
     * @param rep the {@link Payload.Representation} to use in building the result
     * @return a representation as a string, Null if the representation is not
     *         found.
     */
    @Nullable
    public String getRepresentation(Representation rep) {
        String ret = null;
        String upcAorEAN13;
        // Dispatch uses only the ID, so any Representation with a listed ID gets the same answer,
        // and an unknown ID falls through to a null result.
        int id = rep.getId();
        switch (id) {
            case ID_GTIN_14:
                ret = getGtin14();
                break;
            case ID_QRCODE:
                // Most barcode cases require the payload not to be obscured and return null
                // otherwise.
                if (mCpm.isQRCode() && !mCpm.isObscured()) {
                    ret = mCpm.getValue();
                }
                break;
            case ID_UNSTRUCTURED:
                // These three checks have no else, so a later match overwrites an earlier one.
                // Code 39 and Code 128 yield the barcode value, while ITF and QR yield the base
                // value.
                if (mCpm.isCode39() || mCpm.isCode128()) {
                    ret = mCpm.getBarcodeValue();
                }
                if (mCpm.isCodeITF()) {
                    ret = mCpm.getValue();
                }
                if (mCpm.isQRCode()) {
                    ret = mCpm.getValue();
                }
                break;
            case ID_DESCRIPTION:
                // The description is the only answer that is never null. When no branch below
                // matches, it is just the symbology name followed by ": ".
                StringBuilder sb = new StringBuilder(mSymbology.getName());
                sb.append(": ");
                if (mCpm.isAudio() || mCpm.isMobileWatermark() || mCpm.isImageRecognition()) {
                    sb.append(mCpm.getCpmPath());
                } else if (mCpm.isGiai()) {
                    // Uses the raw version 8, subtype 1 value, not the decimal, padded form that
                    // getGIAIValue builds.
                    sb.append(mCpm.getValueForVersionAndSubtype(8, 1));
                } else if (mCpm.isProductWatermark()) {
                    // A product watermark with an empty barcode value falls back to the GTIN-14,
                    // which may itself be null and then appends "null".
                    String gtin = mCpm.getBarcodeValue();
                    if (gtin.isEmpty()) {
                        gtin = getGtin14();
                    }
                    sb.append(gtin);
                } else if (mCpm.is1DBarCode()) {
                    sb.append(mCpm.getBarcodeValue());
                } else if (mCpm.isQRCode()) {
                    sb.append(mCpm.getValue());
                }
                ret = sb.toString();
                break;
            case ID_AUDIO_TALBEMEX:
                if (mCpm.isAudio()) {
                    ret = mCpm.getCpmPath();
                }
                break;
            case ID_IMAGE_TALBEMEX:
                if (mCpm.isImageWatermark() && !mCpm.isObscured()) {
                    ret = mCpm.getCpmPath();
                }
                break;
            case ID_DATABAR:
                // A direct DataBar read gives its barcode value; otherwise an expanded-fresh
                // payload supplies its synthesized DataBar string.
                if (mCpm.isDataBar() && !mCpm.isObscured()) {
                    ret = mCpm.getBarcodeValue();
                } else if (createExpandedFresh()) {
                    // Simulate getting a representation for the bar code
                    ret = mExpandedFresh.getDataBar();
                }
                break;
            case ID_CODE_39:
                if (mCpm.isCode39() && !mCpm.isObscured()) {
                    ret = mCpm.getBarcodeValue();
                }
                break;
            case ID_CODE_128:
                if (mCpm.isCode128() && !mCpm.isObscured()) {
                    ret = mCpm.getBarcodeValue();
                }
                break;
            case ID_EAN_13:
                // For example, the GTIN "00012345678905" starts with "0", so it yields the
                // 13-digit EAN "0012345678905". The UPC-A case strips a second leading zero, so a
                // UPC-A product reports under both.
                upcAorEAN13 = getUPCAorEAN13fromGtin14();

                // No upc/ean_13, if value is a UPC_E
                if (upcAorEAN13 != null) {
                    // A 14-character GTIN whose first digit is not zero has no EAN-13 form here
                    // and stays null.
                    if ((upcAorEAN13.length() == 14) && (upcAorEAN13.substring(0, 1).equals("0"))) {
                        ret = upcAorEAN13.substring(1);
                    }
                }
                break;
            case ID_EAN_8:
                // EAN-8 uses the validity test rather than the GTIN path, so it does not depend on
                // any info object.
                if (mCpm.isValidEAN8() && !mCpm.isObscured()) {
                    if (mCpm.isWatermarkWithGtin()) {
                        ret = mCpm.getBarcodeValue();
                        // Drops the first six characters; a 14-character value keeps only its last
                        // 8.
                        ret = ret.substring(6);
                    } else {
                        // Brings the plain barcode value to 8 characters.
                        ret = StringUtils.padToLength(mCpm.getBarcodeValue(), 8);
                    }
                }
                break;
            case ID_UPC_A:
                upcAorEAN13 = getUPCAorEAN13fromGtin14();

                // No upc/ean_13, if value is a UPC_E
                if (upcAorEAN13 != null) {
                    // For example, "00012345678905" becomes the 12-digit UPC-A "012345678905".
                    if ((upcAorEAN13.length() == 14) && (upcAorEAN13.substring(0, 2).equals("00"))) {
                        ret = upcAorEAN13.substring(2);
                    }
                }
                break;
            case ID_UPC_E:
                // A direct UPC-E read comes first; otherwise SimpleProductInfo may supply a UPC-E.
                if (mCpm.isValidUPCE() && !mCpm.isObscured()) {
                    ret = StringUtils.padToLength(mCpm.getBarcodeValue(), 8);
                } else if (createSimpleProduct()) {
                    ret = mSimpleInfo.getUpcE();
                }
                break;
            case ID_IMAGE_RECOGNITION:
                if (mCpm.isImageRecognition()) {
                    ret = mCpm.getCpmPath();
                }
                break;
            case ID_VARIABLE_MEASURE:
                // Null unless the GTIN-14 carries one of the two variable measure prefixes.
                ret = getVariableMeasure();
                break;
            case ID_GIAI:
                // The full 17-character GIAI, or null when the subtype is absent or the number has
                // more than 17 digits.
                ret = getGIAIValue();
                break;
            case ID_ITF:
                if (mCpm.isCodeITF()) {
                    ret = mCpm.getValue();
                }
                break;
            case ID_SGTIN96_STD_FORMAT:
                if (createSgtin()) {
                    ret = mSgtin.getSgtin();
                }
                break;
            case ID_SGTIN96_SERIAL:
                if (createSgtin()) {
                    ret = mSgtin.getSerialNumber();
                }
                break;
            case ID_SGTIN96_COMPANY:
                if (createSgtin()) {
                    ret = mSgtin.getCompanyPrefix();
                }
                break;
            case ID_SGTIN96_REFERENCE:
                if (createSgtin()) {
                    ret = mSgtin.getItemReference();
                }
                break;
            case ID_SGTIN96_INDICATOR:
                if (createSgtin()) {
                    ret = mSgtin.getIndicatorDigit();
                }
                break;
            case ID_SGTIN96_FILTERVALUE:
                if (createSgtin()) {
                    ret = mSgtin.getFilterValueAsString();
                }
                break;
            case ID_DATABAR_FORMATTED_LIST:
                // The || short-circuits, so once expanded-fresh parsing succeeds the payload
                // string itself is not parsed as DataBar.
                if (createExpandedFresh() || createDataBar()){
                    ret = DataBarInfo.getFormatted(mDatabar);
                }
                break;
            case ID_GS1_AI_PRICE:
                // All five GS1 AI cases share this guard, and getValueForApplicationIdentifier
                // repeats it together with the obscured check.
                if (createExpandedFresh() || createDataBar()){
                    ret = getValueForApplicationIdentifier(AI_PRICE);
                }
                break;
            case ID_GS1_AI_WEIGHT_LB:
                if (createExpandedFresh() || createDataBar()){
                    ret = getValueForApplicationIdentifier(AI_WEIGHT_LB);
                }
                break;
            case ID_GS1_AI_WEIGHT_KG:
                if (createExpandedFresh() || createDataBar()){
                    ret = getValueForApplicationIdentifier(AI_WEIGHT_KG);
                }
                break;
            case ID_GS1_AI_SELLBYDATE:
                if (createExpandedFresh() || createDataBar()){
                    ret = getValueForApplicationIdentifier(AI_SELL_BY_DATE);
                }
                break;
            case ID_GS1_AI_ITEMCOUNT:
                if (createExpandedFresh() || createDataBar()){
                    ret = getValueForApplicationIdentifier(AI_COUNT);
                }
                break;
            case ID_SPID_EXTRA_DATA:
                if (createSimpleProduct()) {
                    ret = mSimpleInfo.getExtraData();
                }
                break;
            case ID_GIAI_COMPANYPREFIX:
                ret = getGIAIValue();
                // For example, "12345678000000042" gives the company prefix "12345678" here and
                // the asset ID "000000042" below.
                if (ret != null) {
                    ret = ret.substring(0, GIAI_COMPANY_LENGTH);
                }
                break;
            case ID_GIAI_ASSETID:
                ret = getGIAIValue();
                if (ret != null) {
                    // Keeps the 9 characters after the company prefix.
                    ret = ret.substring(GIAI_COMPANY_LENGTH);
                }
                break;
        }
        return ret;
    }

    /**
     * Retrieves all possible representations for the {@link Payload}.
     *
     * @return A map - KvP is representation -> representationValue
     */
    @NonNull
    public Map<Representation, String> getAllRepresentations() {
        // A HashMap, so iteration order follows neither the IDs nor mRepTypes. Only
        // representations with non-null values are present.
        Map<Representation, String> representations = new HashMap<>();

        for (Representation[] repTypes : mRepTypes) {
            for(Representation in: repTypes){
                String value = getRepresentation(in);
                if (value != null) {
                    representations.put(in, value);
                }
            }
        }

        return representations;
    }

    /**
     * Returns a fast path query string for the {@link Payload}, prefixed with
     * the given server unless the fast path is already a full URL.
     *
     * @return A query string usable for constructing a fast path request
     */
    @NonNull
    public String buildFastPathForServer(@NonNull String baseUrl) {
        String fastPath = getFastPath();
        // The scheme check is case-sensitive and limited to "http:" and "https:"; any other fast
        // path is treated as relative and prefixed.
        if (!(fastPath.startsWith("http:") || fastPath.startsWith("https:"))) {
            if (baseUrl.endsWith("/")) {
                // Only one trailing slash is removed, so a base ending in "//" still keeps one.
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
            fastPath = baseUrl + fastPath;
        }
        return fastPath;
    }

    @Nullable
    private String getGtin14() {
        String ret = null;
        // Sources are tried in a fixed order and the first that answers wins. Each create call
        // also caches its parse, so a GTIN lookup fills info objects for later representations.
        if (!mCpm.isObscured()) {
            if (createSgtin()) {
                ret = mSgtin.getGtin14();
            } else if (createExpandedFresh()) {
                ret = mExpandedFresh.getGtin14();
            } else if (createDataBar()) {
                // The AI 01 value is returned as parsed, without padding to 14.
                ret = getValueForApplicationIdentifier(AI_GTIN);
            } else if (createSimpleProduct()) {
                ret = mSimpleInfo.getGtin14();
            } else if (mCpm.isWatermarkWithGtin()) {
                ret = mCpm.getBarcodeValue();
                // CpmBase-based GTINs are all brought to 14 characters, so UPC-A, EAN-13 and ITF
                // values compare in the same form.
                ret = StringUtils.padToLength(ret, 14);
            } else if (mCpm.isValidUPCA() || mCpm.isValidEAN13()) {
                ret = mCpm.getBarcodeValue();
                ret = StringUtils.padToLength(ret, 14);
            } else if (mCpm.isImageRecognitionWithGtin()) {
                ret = mCpm.getBarcodeValue();
                ret = StringUtils.padToLength(ret, 14);
            } else if (mCpm.isCodeITF_GTIN()) {
                ret = mCpm.getBarcodeValue();
                ret = StringUtils.padToLength(ret, 14);
            }
        }
        return ret;
    }

    @Nullable
    private String getVariableMeasure() {
        // Checks obscured itself, though getGtin14 would also return null in that case.
        String ret = null;
        if (!mCpm.isObscured()) {
            String gtin14 = getGtin14();
            if (gtin14 != null) { // Only GTINs with a variable measure prefix yield a value
                if (gtin14.startsWith(VMN_PREFIX_UPC_A)) {
                    ret = gtin14.substring(VMN_PREFIX_UPC_A.length());
                } else if (gtin14.startsWith(VMN_PREFIX_EAN_13)) {
                    // "+ 1" also drops the digit after "02", so the result is three characters
                    // shorter than the GTIN.
                    ret = gtin14.substring(VMN_PREFIX_EAN_13.length() + 1);
                }
            }
        }
        return ret;
    }

    private String getUPCAorEAN13fromGtin14() {
        // UPC-A and EAN-13 are both derived from this GTIN-14 rather than from the barcode value
        // directly.
        String gtin14 = getGtin14();
        // An encoded UPC-E yields a null here, so UPC-A and EAN-13 are not reported for it.
        if ((gtin14 != null) && mCpm.isEncodedUPCE()) {
            gtin14 = null;
        }
        return gtin14;
    }

    /**
     * Returns the value of the first DataBarInfo entry whose AI matches exactly. The result is
     * null when the payload is obscured, nothing parses, or no entry has that AI.
     */
    public String getValueForApplicationIdentifier(String ai) {
        String ret = null;
        if (!mCpm.isObscured()) {
            // Either create call can fill mDatabar; its entries are scanned in list order.
            if (createExpandedFresh() || createDataBar()) {
                for (DataBarInfo d : mDatabar) {
                    // compareTo returning 0 means an exact, case-sensitive string match, so "3103"
                    // does not match "310".
                    if (d.getAI().compareTo(ai) == 0) {
                        ret = d.getValue();
                        break;
                    }
                }
            }
        }
        return ret;
    }

    private String getFastPath() {
        String fastPath;

        // A resolvable payload builds its path from the payload string and obscured flag;
        // otherwise the first content item of a simulated resolution supplies it.
        if (ResolveUtils.isResolvable(this)) {
            fastPath = ResolveUtils.buildFastPathBasePath(mCpm.getCpmPath(), mCpm.isObscured());
        } else {
            // fast path should always be valid, otherwise an exception will be thrown
            ContentItem first = (ContentItem) ResolveUtils.simulateResolver(this).getContentData().getItems().get(0);
            fastPath = first.getFastPath();
        }
        return fastPath;
    }

    private boolean createSgtin() {
        if (mSgtin == null) {
            // A null result leaves mSgtin null, so the method returns false and parses again on
            // the next call.
            mSgtin = SgtinInfo.getSgtinInfo(mCpm.getCpmPath());
        }
        return mSgtin != null;
    }

    private boolean createExpandedFresh() {
        if (mExpandedFresh == null) {
            // Parsing happens only once it succeeds; a payload that is not expanded-fresh is
            // parsed again each time this is called.
            mExpandedFresh = ExpandedFreshInfo.getExpandedFreshInfo(mCpm.getCpmPath());
            if (mExpandedFresh != null) {
                // The DataBar string is wrapped as a DataBar-symbology result and turned into a
                // payload path, so DataBarInfo can parse it into the mDatabar list used for GS1 AI
                // lookups.
                String dataBar = mExpandedFresh.getDataBar();
                if ((dataBar != null) && (dataBar.length() != 0)) {
                    BaseReader.ImageSymbology symbology = BaseReader.ImageSymbology.Image_1D_DataBar;
                    // The bitmask marks the string as a 1D DataBar read, so PayloadBarcode builds
                    // a path in the form DataBarInfo expects.
                    QRBarResult qrResults = new QRBarResult(symbology.getBitmaskValue(), dataBar);
                    PayloadBarcode barcode = new PayloadBarcode(qrResults);
                    mDatabar = DataBarInfo.getDataBarInfo(barcode.getCpmPath());
                }
            }
        }
        // Returns true even when the DataBar string was empty and mDatabar stayed null.
        return mExpandedFresh != null;
    }

    private boolean createDataBar() {
        if (mDatabar == null) {
            // Skipped when createExpandedFresh has already filled mDatabar, so the payload's own
            // string is not parsed then.
            mDatabar = DataBarInfo.getDataBarInfo(mCpm.getCpmPath());
        }
        return mDatabar != null;
    }

    private boolean createSimpleProduct() {
        if (mSimpleInfo == null) {
            mSimpleInfo = SimpleProductInfo.getSimpleProductInfo(mCpm.getCpmPath());
        }
        return mSimpleInfo != null;
    }

    private String getGIAIValue() {
        // The version 8, subtype 1 value is read as hexadecimal and turned into decimal, for
        // example "FF" becomes "255". BigInteger throws NumberFormatException for text that is not
        // hexadecimal.
        String result = mCpm.getValueForVersionAndSubtype(8, 1);
        if (result != null) {
            // Radix 16 yields a non-negative decimal string for unsigned hex digits, so the length
            // test below counts digits only.
            BigInteger bigInt = new BigInteger(result, 16);
            String gtin = bigInt.toString();
            if (gtin.length() > GIAI_LENGTH) {
                result = null; // Too long to be a valid GIAI
            } else {
                // Brings the decimal form to the 17 characters the GIAI field cases split on.
                result = StringUtils.padToLength(gtin, GIAI_LENGTH);
            }
        }
        return result;
    }

    private BaseReader.Symbology findSymbology() {
        // Undefined is kept when no test matches, including audio whose protocol lacks "AFRE".
        BaseReader.Symbology discovered = BaseReader.UndefinedSymbology.Undefined;

        // Obscured is tested first, so it overrides every other kind of payload.
        if (mCpm.isObscured()) {
            discovered = BaseReader.ImageSymbology.Image_SmartLabel;
        } else if (mCpm.isImageWatermark()) {
            discovered = BaseReader.ImageSymbology.Image_Talbemex;
        } else if (mCpm.isImageRecognition()) {
            discovered = BaseReader.ImageSymbology.Image_Recognition;
        } else if (mCpm.isQRCode()) {
            discovered = BaseReader.ImageSymbology.Image_QRCode;
        } else if (mCpm.isAudio()) {
            // Audio is identified only by its protocol; any other protocol leaves the symbology
            // Undefined.
            String protocol = mCpm.getProtocol();
            if (protocol.contains("AFRE")) {
                discovered = BaseReader.AudioSymbology.Audio_Talbemex;
            }
        } else if (mCpm.is1DBarCode()) {
            // Substring tests run in order and the first match wins; a 1D protocol that contains
            // none of these names stays Undefined.
            String protocol = mCpm.getProtocol();
            if (protocol.contains("UPCA")) {
                discovered = BaseReader.ImageSymbology.Image_1D_UPCA;
            } else if (protocol.contains("UPCE")) {
                discovered = BaseReader.ImageSymbology.Image_1D_UPCE;
            } else if (protocol.contains("EAN8")) {
                discovered = BaseReader.ImageSymbology.Image_1D_EAN8;
            } else if (protocol.contains("EAN13")) {
                discovered = BaseReader.ImageSymbology.Image_1D_EAN13;
            } else if (protocol.contains("CODE39")) {
                discovered = BaseReader.ImageSymbology.Image_1D_Code39;
            } else if (protocol.contains("CODE128")) {
                discovered = BaseReader.ImageSymbology.Image_1D_Code128;
            } else if (protocol.contains("DATABAR")) {
                discovered = BaseReader.ImageSymbology.Image_1D_DataBar;
            } else if (protocol.contains("ITF_GTIN_14")) {
                discovered = BaseReader.ImageSymbology.Image_1D_ITF_GTIN_14;
            } else if (protocol.contains("ITF_VARIABLE")) {
                discovered = BaseReader.ImageSymbology.Image_1D_ITF_Variable;
            }
        }

        return discovered;
    }

}
