/*
 * A plain holder for an aura id, a view count and the last viewed time; nothing in this class
 * assigns them.
 */
package com.rentatix.aurasmasdk;

import java.util.Date;

public final class AuraViewInfo {
    private String id;
    private int count;
    private Date lastViewedTime;

    protected AuraViewInfo() {
    }

    public String getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public Date getLastViewedTime() {
        return lastViewedTime;
    }
}
