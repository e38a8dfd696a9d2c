/*
 * Jackson builds this immutable holder through the annotated constructor, mapping the snake-case
 * key onto errorDescription.
 */
package com.rentatix.aurasmasdk.errors;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The body of a server error: {"error":"<code>","error_description":"..."}.
 */
public class RentatixServerErrorObject {
    private final String error;
    private final String errorDescription;

    /**
     * Jackson passes each named property here; a key missing from the body leaves that field null.
     */
    @JsonCreator
    public RentatixServerErrorObject(@JsonProperty("error") String error,
                                     @JsonProperty("error_description") String errorDescription) {
        this.error = error;
        this.errorDescription = errorDescription;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
