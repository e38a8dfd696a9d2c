package com.talbemex.dms.internal.readers.barcodereader;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a barcode was found: its corner or end points, in the coordinates of the read region.
 */
public class BarcodeLocation
{
    private final List<Point> mPoints = new ArrayList<>();

    public List<Point> getPoints()
    {
        return mPoints;
    }
}
