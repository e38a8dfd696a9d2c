package com.talbemex.dms.internal.readers.barcodereader;

/**
 * One decoded barcode: the symbology it was read as (a BaseReader.ImageSymbology bitmask value) and its text.
 */
public class QRBarResult
{
    private final int mSymbology;
    private final String mData;

    public QRBarResult(int symbologyBitmask, String data)
    {
        mSymbology = symbologyBitmask;
        mData = data;
    }

    public int getSymbology()
    {
        return mSymbology;
    }

    public String getData()
    {
        return mData;
    }
}
