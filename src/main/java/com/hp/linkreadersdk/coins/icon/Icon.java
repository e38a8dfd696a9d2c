/*
 * Serializable value object for one icon entry holding an id, a client id and a URL. getId
 * normalizes the id when it is read, while equals and hashCode work on the raw stored fields.
 */
package com.hp.linkreadersdk.coins.icon;

import java.io.Serializable;
import java.util.Locale;

public class Icon implements Serializable {
    private String id;
    private String clientId;
    private String URL;

    public String getId() {
        // Trims and lowercases with Locale.ENGLISH so the result does not depend on the device
        // locale; for example " Star_A " becomes "star_a". A null id stays null.
        return id != null ? id.trim().toLowerCase(Locale.ENGLISH) : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getUrl() {
        return URL;
    }

    public void setUrl(String URL) {
        this.URL = URL;
    }

    /**
     * Compares the raw stored id, not the normalized one, so icons with ids "A" and "a" are
     * unequal even though getId returns "a" for both.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Icon icon = (Icon) o;

        if (URL != null ? !URL.equals(icon.URL) : icon.URL != null) return false;
        if (clientId != null ? !clientId.equals(icon.clientId) : icon.clientId != null)
            return false;
        if (id != null ? !id.equals(icon.id) : icon.id != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (clientId != null ? clientId.hashCode() : 0);
        result = 31 * result + (URL != null ? URL.hashCode() : 0);
        return result;
    }
}
