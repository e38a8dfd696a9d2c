/*
 * Checks how Payload parses dotted path strings of the form Barcode.<symbology>.<1D|2D>.v1.<data>
 * into a symbology and a map of representations. This covers padded GTIN forms, DataBar
 * application identifiers and the fallback for text that does not parse.
 */
package com.talbemex.dms.payload;

import com.talbemex.dms.readers.BaseReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PayloadTest {

    @Test
    public void barcodePathsGiveTheirRepresentations() {
        Payload upcA = new Payload("Barcode.UPCA.1D.v1.012345678905");
        assertEquals(BaseReader.ImageSymbology.Image_1D_UPCA, upcA.getSymbology());
        // The 12-digit UPC-A is padded with leading zeros, 012345678905, then 0012345678905 for
        // EAN-13, then 00012345678905 for GTIN-14.
        assertEquals("012345678905", upcA.getRepresentation(Payload.BasicRepresentation.UPC_A));
        assertEquals("0012345678905", upcA.getRepresentation(Payload.BasicRepresentation.EAN_13));
        assertEquals("00012345678905", upcA.getRepresentation(Payload.BasicRepresentation.GTIN_14));

        Payload ean13 = new Payload("Barcode.EAN13.1D.v1.5901234123457");
        Map<Payload.Representation, String> all = ean13.getAllRepresentations();
        assertEquals("5901234123457", all.get(Payload.BasicRepresentation.EAN_13));
        assertEquals("05901234123457", all.get(Payload.BasicRepresentation.GTIN_14));
        // An EAN-13 not starting with 0 has no UPC-A form, so that key is absent.
        assertNull(all.get(Payload.BasicRepresentation.UPC_A));

        // The data keeps its own dots, so only the leading fields of the path are split off.
        Payload qr = new Payload("Barcode.QRCODE.2D.v1.https://example.com/a.b");
        assertEquals(BaseReader.ImageSymbology.Image_QRCode, qr.getSymbology());
        assertEquals("https://example.com/a.b", qr.getRepresentation(Payload.BasicRepresentation.QRCode));
        // A QR's fast path for the server is the encoded text itself.
        assertEquals("https://example.com/a.b", qr.buildFastPathForServer(Payload.FastPath_Production));
    }

    @Test
    public void dataBarPathGivesItsApplicationIdentifiers() {
        Payload dataBar = new Payload("Barcode.DATABAR.1D.v1.(01)00012345678905(3103)000500");
        Map<Payload.Representation, String> all = dataBar.getAllRepresentations();
        assertEquals(BaseReader.ImageSymbology.Image_1D_DataBar, dataBar.getSymbology());
        assertEquals("(01)00012345678905(3103)000500", all.get(Payload.BasicRepresentation.DataBar));
        // AI (01) carries the GTIN-14. Dropping its two leading zeros gives the UPC-A
        // 012345678905.
        assertEquals("00012345678905", all.get(Payload.BasicRepresentation.GTIN_14));
        assertEquals("012345678905", all.get(Payload.BasicRepresentation.UPC_A));
        // AI (3103) is the GS1 net weight in kg with three decimals, so 000500 means 0.500 kg. It
        // is kept as the raw digits.
        assertEquals("000500", all.get(Payload.GS1_AI_Representation.GS1_AI_WeightKg));
        assertEquals("(01)00012345678905(3103)000500",
                all.get(Payload.DataBarRepresentation.DataBar_Formatted_List));
    }

    @Test
    public void malformedPathIsUndefinedWithOnlyADescription() {
        Payload bad = new Payload("not a payload");
        assertEquals(BaseReader.UndefinedSymbology.Undefined, bad.getSymbology());
        Map<Payload.Representation, String> all = bad.getAllRepresentations();
        // A path that does not parse gives only a Description entry, "Undefined: ".
        assertEquals(1, all.size());
        assertEquals("Undefined: ", all.get(Payload.BasicRepresentation.Description));
    }
}
