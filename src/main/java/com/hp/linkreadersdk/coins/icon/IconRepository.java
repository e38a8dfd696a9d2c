package com.hp.linkreadersdk.coins.icon;

import java.util.List;

/**
 * The portal's icon list, read with Gson. The ETag is set from the response header.
 */
public class IconRepository {
    private int version;
    private List<Icon> icons;
    private transient String etag;

    public int getVersion() {
        return version;
    }

    public boolean hasId(String id) {
        return getIconById(id) != null;
    }

    public Icon getIconById(String id) {
        if (icons != null && id != null) {
            for (Icon icon : icons) {
                if (id.equals(icon.getId())) {
                    return icon;
                }
            }
        }
        return null;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }
}
