package com.talbemex.dms.content;

/**
 * One piece of content a payload resolves to.
 */
public class ContentItem {

    private final String mTitle;
    private final String mDescription;
    private final String mFastPath;

    public ContentItem(String fastPath) {
        this(null, null, fastPath);
    }

    public ContentItem(String title, String description, String fastPath) {
        mTitle = title;
        mDescription = description;
        mFastPath = fastPath;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * @return The content's fast path: a full URL, or a path to append to the resolver's address.
     */
    public String getFastPath() {
        return mFastPath;
    }
}
