package com.rentatix.aurasmasdk;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A point in a plane, such as the draw origin of an AttachmentInfo. Only native code reads it.
 */
public final class Point2d implements Serializable
{
    public static final long serialVersionUID = 9837535000005L;

    public final double x;
    public final double y;

    @JsonCreator
    public Point2d(@JsonProperty("x") double x, @JsonProperty("y") double y)
    {
        this.x = x;
        this.y = y;
    }
}
