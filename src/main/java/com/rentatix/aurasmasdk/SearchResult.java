/*
 * Pairs an object id with its ObjectType, converted once from a string by ObjectType.fromString in
 * the package-private constructor.
 */
package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;

@KeepFullSDK
public final class SearchResult {

	private final String id;
	private final ObjectType type;

	SearchResult(String id, String objectTypeString) {
		this.id = id;
		this.type = ObjectType.fromString(objectTypeString);
	}

	public String getId() {
		return id;
	}

	public ObjectType getType() {
		return type;
	}
}
