package com.rentatix.rentatix.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The error body of a server's answer: an OAuth-style code and its description.
 */
public final class ServerError {

    @JsonProperty("error")
    public String error;

    @JsonProperty("error_description")
    public String description;
}
