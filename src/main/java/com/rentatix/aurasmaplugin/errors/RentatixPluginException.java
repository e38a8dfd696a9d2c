package com.rentatix.aurasmaplugin.errors;

import android.content.Context;

import com.rentatix.aurasmaplugin.annotations.KeepBasicPlugin;

@KeepBasicPlugin
public class RentatixPluginException extends Exception {

	private final RentatixPluginErrorType rentatixErrorType;

	/**
	 * The message is looked up from the error type's string resource, so context and
	 * rentatixErrorType must both be non-null.
	 */
	public RentatixPluginException(Context context, Throwable t, RentatixPluginErrorType rentatixErrorType) {
		super(context.getString(rentatixErrorType.getStringId()), t);
		this.rentatixErrorType = rentatixErrorType;
	}

	/**
	 * Uses detailMessage as given. The error type is stored here but not turned into text.
	 */
	public RentatixPluginException(String detailMessage, Throwable t, RentatixPluginErrorType rentatixErrorType) {
		super(detailMessage, t);
		this.rentatixErrorType = rentatixErrorType;
	}

	@KeepBasicPlugin
	public RentatixPluginErrorType getRentatixErrorType() {
		return rentatixErrorType;
	}

}
