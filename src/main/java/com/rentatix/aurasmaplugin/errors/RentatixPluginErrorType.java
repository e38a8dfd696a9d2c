package com.rentatix.aurasmaplugin.errors;

import com.rentatix.rentatix.R;
import com.rentatix.aurasmaplugin.annotations.KeepBasicPlugin;

/**
 * Rentatix Error types. The error type contains the error message to be shown to the developer.
 */
@KeepBasicPlugin
public enum RentatixPluginErrorType {
	@KeepBasicPlugin
	RENTATIX_NOT_SUPPORTED(R.string.rentatix_not_supported),
	@KeepBasicPlugin
	RENTATIX_CANNOT_CREATE_CONTEXT(R.string.rentatix_cant_create_context),
	@KeepBasicPlugin
	RENTATIX_CANT_CREATE_AUTH(R.string.rentatix_cant_create_auth),
	@KeepBasicPlugin
	RENTATIX_CHECKSUM_FAILED(R.string.rentatix_checksum_failed),
	@KeepBasicPlugin
	RENTATIX_SETUP_FAILED(R.string.rentatix_setup_failed),
	@KeepBasicPlugin
	RENTATIX_SETUP_FAILED_CAMERA(R.string.rentatix_setup_failed_camera),
	@KeepBasicPlugin
	RENTATIX_SETUP_FAILED_LICENCE_KEY(R.string.rentatix_setup_failed_key),
	@KeepBasicPlugin
	RENTATIX_SETUP_FAILED_PARAMETER_NULL(R.string.rentatix_setup_failed_param_null),
	RENTATIX_RESOURCE_NOT_FOUND(R.string.rentatix_resource_id_not_found),
	RENTATIX_PARAMETER_IS_NULL(R.string.rentatix_parameter_is_null);

	/**
	 * String resource id of the developer-facing message. It becomes text only when an
	 * RentatixPluginException is built with a Context.
	 */
	private final int stringId;

	RentatixPluginErrorType(int stringId) {
		this.stringId = stringId;
	}

	/**
	 * Returns a resource id, not text. Pass it to Context.getString to get the message.
	 */
	@KeepBasicPlugin
	public int getStringId() {
		return stringId;
	}

}
