package com.rentatix.aurasmasdk.util;

/**
 * An abstract base class for objects that Jackson constructs.
 */
public abstract class JacksonConstructable
{
	/**
	 * Accepts no parameters and does nothing.
	 */
	public JacksonConstructable() {}
}
