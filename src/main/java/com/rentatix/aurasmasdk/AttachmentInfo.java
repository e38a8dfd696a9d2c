package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.util.JacksonConstructable;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Container for information about an attachment.
 */
final class AttachmentInfo extends JacksonConstructable implements
        Serializable
{
    /**
     * Generated serialVersionUID
     */
    public static final long serialVersionUID = 9837535000003L;

    /**
     * Serialized by hand in writeObject and readObject. A new field has to be added to both, at
     * the same position in each.
     */
    private String target;

    private FillMode fillMode;

    private Point2d drawOrigin;

    private double aspectRatio;

    /**
     * Constructor
     */
    protected AttachmentInfo(
            @JsonProperty("target") String target,
            @JsonProperty("fillMode") String fillMode,
            @JsonProperty("drawOrigin") Point2d drawOrigin,
            @JsonProperty("aspectRatio") double aspectRatio)
    {
        this.target = target;
        this.fillMode = FillMode.getFillMode(fillMode);
        this.drawOrigin = drawOrigin;
        this.aspectRatio = aspectRatio;
    }

    /**
     * Returns the overlay target.
     * 
     * @return overlay attachment target.
     */
    String getTarget()
    {
        return target;
    }

    /**
     * Returns the aspect ratio (width/height) of the attachment
     * 
     * @return Aspect ratio (width/height) of the attachment
     */
    double getAspectRatio()
    {
        return aspectRatio;
    }

    /**
     * The fillMode specifies how the overlay is transformed to fill the trigger
     * image.
     * 
     * @return the {@code FillMode} value.
     */
    FillMode getFillMode()
    {
        return fillMode;
    }

    /**
     * The drawOrigin specifies the offset of the overlay from the top-left
     * corner of the trigger image.
     * 
     * @return the draw origin.
     */
    Point2d getDrawOrigin()
    {
        return drawOrigin;
    }

    /**
     * Serializes the object
     * 
     * @param out
     *            The stream to write to
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // The stream order (target, aspectRatio, fillMode, drawOrigin) differs from the field
        // declaration order. readObject must follow this stream order. aspectRatio is a primitive
        // written with writeDouble, so it must be read back with readDouble, not readObject.
        out.writeObject(target);
        out.writeDouble(aspectRatio);
        out.writeObject(fillMode);
        out.writeObject(drawOrigin);
    }

    /**
     * Deserializes the object
     * 
     * @param in
     *            The stream to read from
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream in)
            throws IOException,
            ClassNotFoundException
    {
        // Reads in the same order writeObject used. Swapping the readDouble with a readObject
        // would corrupt the stream position for every later field.
        target = (String) in.readObject();
        aspectRatio = in.readDouble();
        fillMode = (FillMode) in.readObject();
        drawOrigin = (Point2d) in.readObject();
    }
}
