package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;

/**
 * Query options to be used by various querying functions.
 */
@KeepFullSDK
public class QueryOptions {

	/**
	 * Mutable: a QueryOptions shared between calls sees any later setBypassCache change.
	 */
	private boolean bypassCache;

	/**
	 * Create a new QueryOptions that does not bypass the cache.
	 */
	@KeepFullSDK
	public QueryOptions() {
		this(false);
	}

	/**
	 * Constructs a new QueryOptions with bypass cache variable set to the variable bypassCache.
	 * @param bypassCache determines whether or not to bypass the cache.
	 */
	public QueryOptions(boolean bypassCache) {
		this.bypassCache = bypassCache;
	}

	/**
	 * Sets whether to bypass the cache
	 * @param bypassCache whether to bypass the cache
	 */
	public void setBypassCache(boolean bypassCache) {
		this.bypassCache = bypassCache;
	}

	/**
	 * @return whether to bypass the cache
	 */
	public boolean bypassCache() {
		return bypassCache;
	}

}
