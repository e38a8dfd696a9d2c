/*
 * Immutable, serialisable 3-D point. Jackson builds it from x, y and z properties through the
 * annotated constructor. equals and hashCode compare the coordinates exactly, so points work as
 * map or set keys.
 */
package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A point in trigger coordinates, as used by Anchors.
 */
@KeepFullSDK
public final class Point3d implements Serializable
{
    public static final long serialVersionUID = 9837535000004L;

    public final double x;
    public final double y;
    public final double z;

    @JsonCreator
    @KeepFullSDK
    public Point3d(@JsonProperty("x") double x,
            @JsonProperty("y") double y,
            @JsonProperty("z") double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean equals(Object o)
    {
        // instanceof also returns false for null, and the class is final, so no subclass can break
        // symmetry.
        if (!(o instanceof Point3d))
        {
            return false;
        }
        Point3d point = (Point3d) o;
        // Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Double.hashCode, so equal points always hash alike.
        return Double.compare(point.x, x) == 0
                && Double.compare(point.y, y) == 0
                && Double.compare(point.z, z) == 0;
    }

    @Override
    public int hashCode()
    {
        // Computes hash(x)·961 + hash(y)·31 + hash(z), with int overflow simply wrapping.
        return Double.valueOf(x).hashCode() * 31 * 31
                + Double.valueOf(y).hashCode() * 31
                + Double.valueOf(z).hashCode();
    }
}
