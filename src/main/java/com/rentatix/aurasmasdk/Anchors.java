package com.rentatix.aurasmasdk;

import android.graphics.RectF;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.util.RentatixPair;
import com.rentatix.aurasmasdk.util.JacksonConstructable;
import com.fasterxml.jackson.annotation.JsonCreator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

/**
 * Class representing the 3D anchors of an OverlayInfo
 * 
 * 
 */
public final class Anchors extends JacksonConstructable implements
        Serializable
{
    /**
     * Generated serialVersionUID
     */
    public static final long serialVersionUID = 9837535000002L;
    /**
     * As built by createAnchorsForRectF, this holds top-left, top-right and bottom-left, as
     * fractions of the trigger size. The constructor does not enforce this, so use isValid to
     * check.
     */
    private Point3d[] points;

    /**
     * Stores the given array as is. It may be null or have any length.
     */
    @JsonCreator
    public Anchors(Point3d[] points)
    {
        this.points = points;
    }

    public Point3d[] getPoints()
    {
        return points;
    }

    /**
     * @sdk-internal
     * 
     *               Gets the string representation of the Anchors needed by the
     *               server
     * 
     * @return String representation
     */
    String getServerString()
    {
        // Requires at least three non-null points, or this throws ArrayIndexOutOfBoundsException
        // or NullPointerException. Locale.ENGLISH keeps '.' as the decimal separator on every
        // device locale, and %f prints six decimals. For example, a top-left of (0.125, 0.25, 0)
        // prints as "(0.125000,0.250000,0.000000)".
        return String.format(
                Locale.ENGLISH,
                "(%1$f,%2$f,%3$f) (%4$f,%5$f,%6$f) (%7$f,%8$f,%9$f)",
                points[0].x,
                points[0].y,
                points[0].z,
                points[1].x,
                points[1].y,
                points[1].z,
                points[2].x,
                points[2].y,
                points[2].z);
    }

    /**
     * True only for exactly three non-null points, which is what getServerString indexes.
     */
    boolean isValid()
    {
        return points != null
                && points.length == 3
                && points[0] != null
                && points[1] != null
                && points[2] != null;
    }

    /**
     * Helper method to create anchors that correspond to the FillMode.CENTER
     * fill mode.
     * 
     * @param triggerWidth
     *            the width of the trigger image. Useful in case the
     *            TriggerItem.getHeight method still has to be called, like in
     *            the case of ways of creating own location based triggers.
     * @param triggerHeight
     *            the height of the trigger image. Useful in case the
     *            TriggerItem.getHeight method still has to be called, like in
     *            the case of ways of creating own location based triggers.
     * @param overlayWidth
     *            the width of the overlay to be added as an overlay to the
     *            trigger.
     * @param overlayHeight
     *            the height of the overlay to be added as an overlay to the
     *            trigger.
     * @param anchorsFit
     *            the fit mode used to create the anchors from.
     * 
     * @return a new Anchors object with the overlay position following
     *         the arguments specified
     * 
     * @sdk-binding
     */
    @KeepFullSDK
    public static Anchors createAnchorsCentred(
            int triggerWidth,
            int triggerHeight,
            int overlayWidth,
            int overlayHeight,
            AnchorsFitType anchorsFit)
    {
        // The width and size of the overlay given the fill mode.
        RentatixPair<Float, Float> widthHeight =
                calculateWidthHeight(triggerWidth,
                        triggerHeight,
                        overlayWidth,
                        overlayHeight,
                        anchorsFit);

        // Centres the scaled overlay on the trigger. A 400-wide trigger with a 300-wide overlay
        // gives translateX = 50. With ASPECT_FILL the overlay can be wider than the trigger, so
        // this goes negative; for example, 400 - 600 gives -100.
        float translateX = (triggerWidth - widthHeight.first) / 2.0f;
        float translateY = (triggerHeight - widthHeight.second) / 2.0f;

        // the anchors are made of the top left, top right, and bottom left.
        RectF positionRect =
                new RectF(translateX,
                        translateY,
                        translateX + widthHeight.first,
                        translateY + widthHeight.second);

        return createAnchorsForRectF(triggerWidth, triggerHeight, positionRect);
    }

    /**
     * Helper method to create anchors that correspond to the FillMode.NONE fill
     * mode.
     * 
     * @param triggerWidth
     *            the width of the trigger image. Useful in case the
     *            TriggerItem.getHeight method still has to be called, like in
     *            the case of ways of creating own location based triggers.
     * @param triggerHeight
     *            the height of the trigger image. Useful in case the
     *            TriggerItem.getHeight method still has to be called, like in
     *            the case of ways of creating own location based triggers.
     * @param overlayWidth
     *            the width of the overlay to be added as an overlay to the
     *            trigger.
     * @param overlayHeight
     *            the height of the overlay to be added as an overlay to the
     *            trigger.
     * @param offsetX
     *            integer specifying the offset of the overlay to the left of
     *            the trigger.
     * @param offsetY
     *            integer specifying the offset of the overlay on top of the
     *            trigger.
     * @param anchorsFit
     *            the fit mode used to create the anchors from.
     * 
     * @return a new Anchors object with the overlay position following
     *         the arguments specified
     * 
     * @sdk-binding
     */
    @KeepFullSDK
    public static Anchors createAnchorsOffset(
            int triggerWidth,
            int triggerHeight,
            int overlayWidth,
            int overlayHeight,
            AnchorsFitType anchorsFit,
            int offsetX,
            int offsetY)
    {
        // The width and size of the overlay given the fill mode.
        RentatixPair<Float, Float> widthHeight =
                calculateWidthHeight(triggerWidth,
                        triggerHeight,
                        overlayWidth,
                        overlayHeight,
                        anchorsFit);

        // the anchors are made of the top left, top right, and bottom left.
        RectF positionRect =
                new RectF(offsetX,
                        offsetY,
                        offsetX + widthHeight.first,
                        offsetY + widthHeight.second);

        return createAnchorsForRectF(triggerWidth, triggerHeight, positionRect);
    }

    /**
     * Method to create anchors that match the rectangle passed.
     * 
     * @param triggerWidth
     *            the width of the trigger image. Useful in case the
     *            TriggerItem.getHeight method still has to be called, like in
     *            the case of ways of creating own location based triggers.
     * @param triggerHeight
     *            the height of the trigger image. Useful in case the
     *            TriggerItem.getHeight method still has to be called, like in
     *            the case of ways of creating own location based triggers.
     * @param positionRect
     *            the rectangle defining where the overlay should be placed
     *            relative to the trigger in trigger coordinates, where (0,0)
     *            corresponds to the top left corner of the trigger.
     * 
     * @return a new Anchors object with the overlay position following the
     *         arguments specified
     * 
     * @sdk-binding
     */
    @KeepFullSDK
    public static Anchors createAnchorsForRectF(
            int triggerWidth,
            int triggerHeight,
            RectF positionRect)
    {
        // convert the position rect to a point in the trigger's coord system.
        Point3d topLeft =
                new Point3d(positionRect.left / triggerWidth,
                        positionRect.top / triggerHeight,
                        0);

        // Each edge is divided by the trigger size, so a left edge of 50 on a 400-wide trigger
        // gives 0.125. The division is done in float, so a zero trigger width or height gives
        // Infinity or NaN instead of throwing.
        Point3d topRight =
                new Point3d(positionRect.right / triggerWidth,
                        positionRect.top / triggerHeight,
                        0);

        Point3d bottomLeft =
                new Point3d(positionRect.left / triggerWidth,
                        positionRect.bottom / triggerHeight,
                        0);

        // The order top-left, top-right, bottom-left is the order getServerString prints. The
        // fourth corner is not stored.
        return new Anchors(new Point3d[] { topLeft, topRight, bottomLeft });
    }

    /**
     * Any fit other than ASPECT_FIT or ASPECT_FILL stretches the overlay to the full trigger size
     * and ignores the overlay's own size. A null anchorsFit throws NullPointerException at the
     * switch.
     */
    private static RentatixPair<Float, Float> calculateWidthHeight(
            int triggerWidth,
            int triggerHeight,
            int overlayWidth,
            int overlayHeight,
            AnchorsFitType anchorsFit)
    {
        RentatixPair<Float, Float> widthHeight;

        switch (anchorsFit)
        {
            case ASPECT_FIT:
                widthHeight =
                        calculateAspectFitWidthHeight(triggerWidth,
                                triggerHeight,
                                overlayWidth,
                                overlayHeight);
                break;
            case ASPECT_FILL:
                widthHeight =
                        calculateAspectFillWidthHeight(triggerWidth,
                                triggerHeight,
                                overlayWidth,
                                overlayHeight);
                break;
            default:
                widthHeight =
                        new RentatixPair<Float, Float>((float) triggerWidth,
                                (float) triggerHeight);
                break;
        }

        return widthHeight;
    }

    private static RentatixPair<Float, Float> calculateAspectFitWidthHeight(
            int triggerWidth,
            int triggerHeight,
            int overlayWidth,
            int overlayHeight)
    {
        // Aspect fit scales the overlay to lie wholly inside the trigger. For a 400x300 trigger
        // (ratio 1.333) and a 200x100 overlay (ratio 2.0), the overlay is wider, so the result is
        // 400x200. A zero overlayHeight makes the ratio infinite.
        float triggerImageAspectRatio =
                (float) triggerWidth / (float) triggerHeight;
        float overlayAspectRatio =
                (float) overlayWidth / (float) overlayHeight;

        float width = 0.0f;
        float height = 0.0f;

        // Equal ratios take the height branch, and either branch then yields the trigger size.
        if (overlayAspectRatio > triggerImageAspectRatio)
        {
            // Fit to trigger width.
            width = triggerWidth;
            height = triggerWidth / overlayAspectRatio;
        }
        else
        {
            // Fit to trigger height.
            height = triggerHeight;
            width = triggerHeight * overlayAspectRatio;
        }

        return new RentatixPair<Float, Float>(width, height);
    }

    private static RentatixPair<Float, Float> calculateAspectFillWidthHeight(
            int triggerWidth,
            int triggerHeight,
            int overlayWidth,
            int overlayHeight)
    {
        float triggerImageAspectRatio =
                (float) triggerWidth / (float) triggerHeight;
        float overlayAspectRatio =
                (float) overlayWidth / (float) overlayHeight;

        float width = 0.0f;
        float height = 0.0f;

        // Aspect fill is the mirror of aspect fit: the overlay covers the whole trigger and may
        // spill past it. For the same 400x300 trigger and 200x100 overlay, the result is 600x300.
        if (overlayAspectRatio > triggerImageAspectRatio)
        {
            // Fit to trigger height.
            height = triggerHeight;
            width = triggerHeight * overlayAspectRatio;
        }
        else
        {
            // Fit to trigger width.
            width = triggerWidth;
            height = triggerWidth / overlayAspectRatio;
        }

        return new RentatixPair<Float, Float>(width, height);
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
        // The whole array is written as one object, so null elements and any length round-trip
        // unchanged.
        out.writeObject(points);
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
        points = (Point3d[]) in.readObject();
    }

    @Override
    public boolean equals(Object o)
    {
        boolean ret = false;

        if (o != null && o instanceof Anchors)
        {
            Anchors anchors = (Anchors) o;
            // Arrays.equals compares element by element using Point3d.equals, and two null arrays
            // count as equal.
            ret = Arrays.equals(anchors.points, this.points);
        }

        return ret;
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(points);
    }
}
