package com.rentatix.aurasmasdk.jackson;

import com.rentatix.aurasmasdk.Channel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A class representing a document containing all the data about an
 * Rentatix Channel
 */
public class ChannelIdRevDoc extends IdRevDoc<Channel> {

    private Channel doc;
    
    /**
     * Jackson fills this from the "id", "rev" and "doc" fields; doc is null when that field is
     * absent.
     */
    @JsonCreator
    public ChannelIdRevDoc(@JsonProperty("id") String id,
                            @JsonProperty("rev") String rev,
                            @JsonProperty("doc") Channel doc) {
        super(id, rev);
        this.doc = doc;
    }
    
    @Override
    public Channel getDoc() {
        return doc;
    }
}
