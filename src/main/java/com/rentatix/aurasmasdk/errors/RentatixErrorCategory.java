/*
 * Coarse groups for RentatixErrorType. Each type constant names exactly one of these ten values,
 * and getRentatixErrorCategory returns it. Every value is used by at least one type.
 */
package com.rentatix.aurasmasdk.errors;

import com.rentatix.aurasmasdk.annotations.KeepBasicSDK;

/**
 * Possible values for the category of error
 */
@KeepBasicSDK
public enum RentatixErrorCategory {
	@KeepBasicSDK InputError,
	@KeepBasicSDK InternalError,
	@KeepBasicSDK OAuthError,
	@KeepBasicSDK ServerErrorMayRecover,
	@KeepBasicSDK ServerErrorWillNotRecover,

	@KeepBasicSDK EGLError,
	@KeepBasicSDK VideoError,
	@KeepBasicSDK DeviceError,
	@KeepBasicSDK LinkReaderError,
	@KeepBasicSDK OtherError;
}
