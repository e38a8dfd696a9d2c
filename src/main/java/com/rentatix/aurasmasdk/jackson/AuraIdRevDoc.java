/*
 * Jackson-deserializable holder pairing an Aura with its id and revision; the annotated
 * constructor maps the id, rev and doc properties, passing id and rev to IdRevDoc.
 */
package com.rentatix.aurasmasdk.jackson;

import com.rentatix.aurasmasdk.Aura;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class AuraIdRevDoc extends IdRevDoc<Aura> {

    final Aura doc;

    @JsonCreator
    public AuraIdRevDoc(@JsonProperty("id") String id,
                 @JsonProperty("rev") String rev,
                 @JsonProperty("doc") Aura doc) {
        super(id, rev);
        this.doc = doc;
    }

    @Override
    public Aura getDoc() {
        return doc;
    }

    public String toString(){
        // A missing doc prints as the word null instead of throwing.
        return this.getClass().toString() + " {"
                + "\n id: " + this.getId()
                + "\n rev: " + this.getRev()
                + "\n auraDoc: " + (this.doc != null ? this.doc.toString() : null)
                + "\n}";
    }
}
