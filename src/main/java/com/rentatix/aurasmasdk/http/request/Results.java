package com.rentatix.aurasmasdk.http.request;

import com.rentatix.aurasmasdk.util.JacksonConstructable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Wrapper for any results that are returned from server as an array.
 * @param <TYPE> The type of the objects within the list
 */
public class Results<TYPE extends JacksonConstructable> extends JacksonConstructable {
    
    /**
     * Filled from the JSON "results" array. An object without that key leaves this null, so
     * callers must check before iterating.
     */
    List<TYPE> results;
    
    @JsonCreator
    public Results(@JsonProperty("results") List<TYPE> results) {
        this.results = results;
    }
    
    public List<TYPE> getResults() {
        return this.results;
    }
}
