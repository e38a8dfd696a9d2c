package com.talbemex.dms.content;

import com.talbemex.dms.payload.Payload;

import java.util.List;

/**
 * What a payload resolved to: the payload and its content items.
 */
public class ApiResponse {

    private final Payload mPayload;
    private final List<ContentItem> mItems;

    public ApiResponse(Payload payload, List<ContentItem> items) {
        mPayload = payload;
        mItems = items;
    }

    public Payload getPayload() {
        return mPayload;
    }

    public List<ContentItem> getItems() {
        return mItems;
    }
}
