/*
 * Parses the three per-aura permission flags from JSON into booleans. Any flag that is absent or
 * null becomes true, and Aura copies the results into its own fields.
 */
package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.util.JacksonConstructable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AuraPermissions extends JacksonConstructable
{
    /**
     * Each Boolean is unboxed only when present; for example, allowVideo null gives true, and
     * false gives false.
     */
    @JsonCreator
    public AuraPermissions(@JsonProperty("allowScreenshot") Boolean allowScreenshot,
                           @JsonProperty("allowVideo") Boolean allowVideo,
                           @JsonProperty("allowSocialSharing") Boolean allowSocialSharing)
    {
        this.allowScreenshot = allowScreenshot == null ? true : allowScreenshot.booleanValue();
        this.allowVideo = allowVideo == null ? true : allowVideo.booleanValue();
        this.allowSocialSharing = allowSocialSharing == null ? true : allowSocialSharing.booleanValue();
    }

    public boolean getAllowScreenshot() { return allowScreenshot; }

    public boolean getAllowVideo() { return allowVideo; }

    public boolean getAllowSocialSharing() { return allowSocialSharing; }

    private boolean allowScreenshot;
    private boolean allowVideo;
    private boolean allowSocialSharing;
}
