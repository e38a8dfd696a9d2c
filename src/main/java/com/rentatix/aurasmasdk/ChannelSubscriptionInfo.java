package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.http.UnixTimestampDeserializer;
import com.rentatix.aurasmasdk.util.JacksonConstructable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

/**
 * Detailed subscription information
 */
@KeepFullSDK
public final class ChannelSubscriptionInfo extends JacksonConstructable {
    private String channelId;
    private boolean pending;
    private SubscriptionReason reason;
    /**
     * Marks since for UnixTimestampDeserializer. The value itself is filled in through the creator
     * parameter below.
     */
    @JsonDeserialize(using = UnixTimestampDeserializer.class)
    private Date since;
    /**
     * Comes from the JSON "doc" field. Channel's own creator builds it, so it gets a fresh
     * one-hour expireTime. It may be null.
     */
    private Channel channelDoc;

    /**
     * JSON "id" maps to channelId. reason, since and doc are stored as given and may be null.
     */
    @JsonCreator
    public ChannelSubscriptionInfo(@JsonProperty("id") final String channelId,
            @JsonProperty("pending") final Boolean pending,
            @JsonProperty("reason") final SubscriptionReason reason,
            @JsonProperty("since") final Date since,
            @JsonProperty("doc") final Channel channelDoc) {
        this.channelId = channelId;
        // pending is boxed so that a missing or null value defaults to false.
        this.pending = pending == null ? false : pending.booleanValue();
        this.reason = reason;
        this.since = since;
        this.channelDoc = channelDoc;
    }

    /**
     * The id of the channel for which the subscription is.
     * 
     * @return - the channel id
     */
    @KeepFullSDK
    public String getId() {
        return channelId;
    }

    /**
     * Returns the pending state of the subscription. This flag will be set to true if a subscription request
     * has been issued to the owner of an private channel but has not yet been accepted by the owner.
     * 
     * @return - the pending state of the subscription
     */
    @KeepFullSDK
    public boolean isPending() {
        return pending;
    }

    /**
     * Returns why a user is subscribed to a given channel.
     * 
     * @return the reason for the subscription
     */
    @KeepFullSDK
    public SubscriptionReason getReason() {
        return reason;
    }

    /**
     * Returns the Date the user has subscribed to the channel.
     * 
     * @return - the date of subscription
     */
    @KeepFullSDK
    public Date getSubscriptionDate() {
        return since;
    }

    /**
     * Contains the channel document with detailed channel info.
     * 
     * @return the channel info document
     */
    public Channel getChannelDoc() {
        return channelDoc;
    }
}
