package com.rentatix.aurasmasdk.jackson;

import com.rentatix.aurasmasdk.util.JacksonConstructable;

/**
 * A list entry from the server: a document's id and rev, and the document when it was asked for.
 */
public abstract class IdRevDoc<T> extends JacksonConstructable {

    private final String id;
    private final String rev;

    protected IdRevDoc(String id, String rev) {
        this.id = id;
        this.rev = rev;
    }

    public String getId() {
        return id;
    }

    public String getRev() {
        return rev;
    }

    /**
     * @return the document, or null when it was not asked for
     */
    public abstract T getDoc();
}
