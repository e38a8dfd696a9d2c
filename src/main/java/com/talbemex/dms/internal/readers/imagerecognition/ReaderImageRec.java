package com.talbemex.dms.internal.readers.imagerecognition;

import com.talbemex.dms.readers.BaseReader;

/**
 * The image recognition reader is no longer supported; the readers only check whether a mask asks for it.
 */
public class ReaderImageRec {

    @SuppressWarnings("deprecation")
    public static boolean moduleShouldLoad(int symbologies) {
        return BaseReader.ImageSymbology.Image_Recognition.withinMask(symbologies);
    }
}
