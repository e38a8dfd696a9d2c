package com.rentatix.aurasmasdk.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The id and revision of a server document. Jackson builds it from {"id","rev"} replies, and the
 * native stores list their contents with it. Two are equal when both id and revision are.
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

	@Override
	public boolean equals(Object other) {
		return other instanceof BasicCouchObject && Objects.equals(id, ((BasicCouchObject) other).id)
				&& Objects.equals(rev, ((BasicCouchObject) other).rev);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, rev);
	}
}
