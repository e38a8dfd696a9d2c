/*
 * Describes one Link within an Aura: the overlay it shows, its anchors, actions, asset, layer and
 * display flags. Jackson builds it from JSON through the annotated constructor, and the
 * package-private getters hand the data to other SDK code. The custom writeObject and readObject
 * handle Java serialization with a fixed field order.
 */
package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.util.JacksonConstructable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Represents a Link within an Aura, tying an overlay to its anchors and {@link Action}s.
 */
public final class Link extends JacksonConstructable implements Serializable {
    private String id;
    private String overlayId;
    private Action[] actions;
    private Anchors anchors;
    private String assetId;
    private boolean hideOnStart;
    private int layer;
    private boolean fadeIn;
    private boolean hideOnScreenshot;
    private AttachmentInfo attachmentInfo;

    /**
     * Leaves every field at its default: null references, layer 0 and all flags false.
     */
    protected Link() {
    }

    /**
     * Sets only id, layer and overlayId; actions, anchors, assetId and attachmentInfo stay null.
     */
    public Link(String id, int layer, String overlayId) {
        this.id = id;
        this.layer = layer;
        this.overlayId = overlayId;
    }

    /**
     * Absent primitive fields take Jackson's defaults of false or 0. Anchors come from the
     * anchorPoints key and attachmentInfo from attachTo.
     */
    @JsonCreator
    public Link(@JsonProperty("id") String id,
                @JsonProperty("layer") int layer,
                @JsonProperty("overlayId") String overlayId,
                @JsonProperty("assetId") String assetId,
                @JsonProperty("anchorPoints") Anchors anchors,
                @JsonProperty("actions") Action[] actions,
                @JsonProperty("hideOnStart") boolean hideOnStart,
                @JsonProperty("noFadeIn") boolean noFadeIn,
                @JsonProperty("hideOnScreenshot") boolean hideOnScreenshot,
                @JsonProperty("attachTo") AttachmentInfo attachmentInfo) {
        this.id = id;
        this.layer = layer;
        this.overlayId = overlayId;
        this.anchors = anchors;
        this.actions = actions;
        // A missing assetId becomes the empty string, so Links built here never return null from
        // getAssetId.
        this.assetId = assetId == null ? "" : assetId;
        this.hideOnStart = hideOnStart;
        // JSON carries the opposite flag, so noFadeIn false or absent gives fadeIn true.
        this.fadeIn = !noFadeIn;
        this.hideOnScreenshot = hideOnScreenshot;
        this.attachmentInfo = attachmentInfo;
    }

    //region Public Interface

    /**
     * Obtains a unique identifier for the given Link.
     *
     * @return the Link Id
     */
    public String getId() {
        return this.id;
    }

    /**
     * Obtains the unique identifier for the Overlay associated with this Link.
     *
     * @return Unique identifier for the Overlay associated with this Link.
     */
    public String getOverlayId() {
        return overlayId;
    }

    //endregion

    Action[] getActions() {
        return this.actions;
    }

    Anchors getAnchors() {
        return this.anchors;
    }

    String getAssetId() {
        return assetId;
    }

    AttachmentInfo getAttachmentInfo() {
        return attachmentInfo;
    }

    boolean isHideOnStart() {
        return this.hideOnStart;
    }

    int getLayer() {
        return layer;
    }

    boolean isFadeIn() {
        return fadeIn;
    }

    boolean hiddenOnScreenshot() {
        return hideOnScreenshot;
    }

    /**
     * Fixed version id; changing it makes Links serialized earlier fail to deserialize.
     */
    public static final long serialVersionUID = 9837535000004L;

    /**
     * Writes the fields in a fixed order that readObject must mirror exactly; reordering either
     * method, or adding a field to only one of them, breaks reading of existing streams.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(id);
        out.writeObject(overlayId);
        // The array goes out as a single object, so Action and everything it holds must be
        // serializable or writing throws.
        out.writeObject(actions);
        out.writeObject(anchors);
        out.writeObject(assetId);
        out.writeObject(attachmentInfo);
        out.writeBoolean(hideOnStart);
        out.writeInt(layer);
        out.writeBoolean(fadeIn);
        out.writeBoolean(hideOnScreenshot);
    }

    /**
     * Reads the object fields first and then the primitives, in the same order as writeObject. The
     * casts throw ClassCastException if the stream holds other types.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        id = (String) in.readObject();
        overlayId = (String) in.readObject();
        actions = (Action[]) in.readObject();
        anchors = (Anchors) in.readObject();
        assetId = (String) in.readObject();
        attachmentInfo = (AttachmentInfo) in.readObject();
        hideOnStart = in.readBoolean();
        layer = in.readInt();
        fadeIn = in.readBoolean();
        hideOnScreenshot = in.readBoolean();
    }

    @Override
    public String toString() {
        // actions is an array, so it prints as its type and identity hash rather than its
        // elements.
        return this.getClass().toString() + " {\n"
                + " id: " + id + '\n'
                + " overlayId: " + overlayId + '\n'
                + " actions: " + actions + '\n'
                + " anchors: " + anchors + '\n'
                + " assetId: " + assetId + '\n'
                + " attachmentInfo: " + attachmentInfo + '\n'
                + " hideOnStart: " + hideOnStart + '\n'
                + " layer: " + layer + '\n'
                + " fadeIn: " + fadeIn + '\n'
                + " hideOnScreenshot: " + hideOnScreenshot + '\n'
                + "}";
    }
}
