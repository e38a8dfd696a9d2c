package com.talbemex.dms.imported.resolver;

import com.talbemex.dms.content.ApiResponse;
import com.talbemex.dms.content.ContentItem;
import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the resolver and the payloads: which payloads the resolver serves, and their fast paths.
 */
public class ResolveUtils {

    /**
     * Watermark payloads (image, SmartLabel and audio) are resolved by the resolver. Barcodes and QR codes carry their
     * content themselves and are resolved locally by simulateResolver.
     */
    public static boolean isResolvable(Payload payload) {
        BaseReader.Symbology symbology = payload.getSymbology();
        return symbology == BaseReader.ImageSymbology.Image_Talbemex ||
                symbology == BaseReader.ImageSymbology.Image_SmartLabel ||
                symbology == BaseReader.AudioSymbology.Audio_Talbemex;
    }

    /**
     * @param cpmPath  Path of a resolvable payload.
     * @param obscured Whether the path is obscured already.
     * @return The resolver path of the payload, which always carries the obscured form.
     */
    public static String buildFastPathBasePath(String cpmPath, boolean obscured) {
        String path = obscured ? cpmPath : new CpmBase(cpmPath).getObscuredCpmPath(true);
        return "/" + path;
    }

    /**
     * Resolves a payload the resolver does not serve without going to it: a QR code holding a web address resolves to
     * that address, anything else to its own path.
     */
    public static ResolvedContainer simulateResolver(Payload payload) {
        String value = payload.getPayloadString();
        String fastPath = "/" + value;
        if (payload.getSymbology() == BaseReader.ImageSymbology.Image_QRCode) {
            String text = payload.getRepresentation(Payload.BasicRepresentation.QRCode);
            if (text.startsWith("http:") || text.startsWith("https:"))
                fastPath = text;
        }
        List<ContentItem> items = new ArrayList<>();
        items.add(new ContentItem(fastPath));
        return new ResolvedContainer(payload, new ApiResponse(payload, items), value, 0);
    }
}
