package com.talbemex.dms.content;

/**
 * One piece of content a payload resolves to.
 */
public class ContentItem {

    private final String mFastPath;

    public ContentItem(String fastPath) {
        mFastPath = fastPath;
    }

    /**
     * @return The content's fast path: a full URL, or a path to append to the resolver's address.
     */
    public String getFastPath() {
        return mFastPath;
    }
}
