package com.rentatix.aurasmasdk.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The id and revision of a server document. Jackson builds it from {"id","rev"} replies, and the
 * native stores list their contents with it.
 */
public class BasicCouchObject {
	private final String id;
	private final String rev;

	@JsonCreator
	public BasicCouchObject(@JsonProperty("id") String id, @JsonProperty("rev") String rev) {
		this.id = id;
		this.rev = rev;
	}

	public String getId() {
		return id;
	}

	public String getRev() {
		return rev;
	}
}
