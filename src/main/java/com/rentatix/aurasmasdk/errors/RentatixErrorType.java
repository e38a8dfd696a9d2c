/*
 * Catalogue of the errors the SDK reports. Each constant fixes a message, a retry flag and a
 * RentatixErrorCategory when it is constructed, and these three never change. Server and OAuth
 * codes arrive as strings and getRentatixErrorTypeFromServerMessage turns them into constants; any
 * string it does not match becomes UNDEFINED. RentatixException reads the message and the retry
 * flag from the constant it holds, and its putExtra writes the one mutable field, extra, which
 * toString prints. Enum constants are single shared instances, so that extra is shared by every
 * exception holding the same constant.
 */
package com.rentatix.aurasmasdk.errors;

import static com.rentatix.aurasmasdk.errors.RentatixErrorCategory.DeviceError;
import static com.rentatix.aurasmasdk.errors.RentatixErrorCategory.EGLError;
import static com.rentatix.aurasmasdk.errors.RentatixErrorCategory.InputError;
import static com.rentatix.aurasmasdk.errors.RentatixErrorCategory.InternalError;
import static com.rentatix.aurasmasdk.errors.RentatixErrorCategory.LinkReaderError;
import static com.rentatix.aurasmasdk.errors.RentatixErrorCategory.OAuthError;
import static com.rentatix.aurasmasdk.errors.RentatixErrorCategory.OtherError;
import static com.rentatix.aurasmasdk.errors.RentatixErrorCategory.ServerErrorMayRecover;
import static com.rentatix.aurasmasdk.errors.RentatixErrorCategory.ServerErrorWillNotRecover;
import static com.rentatix.aurasmasdk.errors.RentatixErrorCategory.VideoError;

import com.rentatix.aurasmasdk.annotations.KeepBasicSDK;

@KeepBasicSDK
public enum RentatixErrorType {
    /*
     * server errors
     */
    @KeepBasicSDK UNAUTHORISED_REQUEST ("unauthorised_request", false, OAuthError),
    /**
     * For the server and OAuth constants, the message is the server's error code.
     * getRentatixErrorTypeFromServerMessage matches codes with its own literals, not this field, so
     * editing a message here does not change the mapping.
     */
    @KeepBasicSDK NOT_FOUND						("not_found", false, ServerErrorWillNotRecover),
    /**
     * CONFLICT, SERVER_ERROR and TEMPORARILY_UNAVAILABLE are three of the five constants whose
     * retry flag is true. The other two are SCRIPT_MISSING and CANNOT_CONNECT.
     */
    @KeepBasicSDK CONFLICT						("conflict", true, ServerErrorMayRecover),
    @KeepBasicSDK SERVER_ERROR					("server_error", true, ServerErrorMayRecover),
    @KeepBasicSDK TEMPORARILY_UNAVAILABLE		("temporarily_unavailable", true, ServerErrorMayRecover),

    /*
     * oauth2 errors
     */
    @KeepBasicSDK INVALID_REQUEST ("invalid_request", false, ServerErrorWillNotRecover),
    /**
     * Most OAuth codes map to ServerErrorWillNotRecover. The exceptions are UNAUTHORIZED_CLIENT,
     * INVALID_CLIENT, INVALID_TOKEN and EXPIRED_TOKEN, which, together with UNAUTHORISED_REQUEST,
     * are the five OAuthError constants.
     */
    @KeepBasicSDK INSUFFICIENT_SCOPE ("insufficient_scope", false, ServerErrorWillNotRecover),
    @KeepBasicSDK UNSUPPORTED_RESPONSE_TYPE ("unsupported_response_type", false, ServerErrorWillNotRecover),
    /**
     * The lookup compares spelling exactly. "unauthorized_client" uses a z while
     * "unauthorised_request" uses an s, so a code spelled the other way falls through to
     * UNDEFINED.
     */
    @KeepBasicSDK UNAUTHORIZED_CLIENT ("unauthorized_client", false,	OAuthError),
    @KeepBasicSDK INVALID_CLIENT ("invalid_client", false,	OAuthError),
    @KeepBasicSDK INVALID_SCOPE ("invalid_scope", false, ServerErrorWillNotRecover),
    @KeepBasicSDK UNSUPPORTED_GRANT_TYPE ("unsupported_grant_type", false, ServerErrorWillNotRecover),
    @KeepBasicSDK INVALID_GRANT ("invalid_grant", false, ServerErrorWillNotRecover),
    @KeepBasicSDK ACCESS_DENIED ("access_denied", false, ServerErrorWillNotRecover),
    @KeepBasicSDK INVALID_TYPE					("invalid_type", false, ServerErrorWillNotRecover),
    @KeepBasicSDK INVALID_TOKEN ("invalid_token", false, OAuthError),
    @KeepBasicSDK EXPIRED_TOKEN ("expired_token", false, OAuthError),
    /**
     * The lookup returns this constant for the code "bad_authentication". That literal differs
     * from this message, so getMessage here does not return the server code.
     */
    @KeepBasicSDK BASIC_AUTH ( "Bad Authentication", false, ServerErrorWillNotRecover),

    /* Camera errors */
    @KeepBasicSDK CANNOT_OPEN_CAMERA				("Could not open camera", false, DeviceError),
    @KeepBasicSDK CAMERA_PARAMETER_EXCEPTION		("Problem with camera parameters", false, InternalError),
    /**
     * CANNOT_OPEN_CAMERA and NO_VALID_PREVIEW_SIZES are the camera entries in DeviceError; the
     * rest of the camera failures are InternalError.
     */
    @KeepBasicSDK NO_VALID_PREVIEW_SIZES			("No valid preview sizes", false, DeviceError),
    @KeepBasicSDK CAMERA_WILL_NOT_ACCEPT_PREVIEW_SIZE ("Cannot set optimum preview size", false, InternalError),
    @KeepBasicSDK NEW_CAMERA_AND_PREVIOUS_CAMERA_REPORT_DIFFERENT_SIZES
    ("New camera sizes do not match previous camera sizes", false, InternalError),
    @KeepBasicSDK CANNOT_SET_PREVIEW_DISPLAY		("Could not set preview display on camera", false, InternalError),
    @KeepBasicSDK CANNOT_START_PREVIEW				("Could not start preview on camera", false, InternalError),
    @KeepBasicSDK CAMERA_NULL_EXCEPTION				("Camera is null", false, InternalError),
    /**
     * These view, controller and context checks are InputError, which puts them apart from the
     * InternalError camera entries above them.
     */
    @KeepBasicSDK RENTATIX_VIEW_NOT_CREATED			("RentatixView has not called onCreate", false, InputError),
    @KeepBasicSDK CONTROLLER_IS_NULL				("ARController is null", false, InputError),
    @KeepBasicSDK CONTROLLER_ALREADY_SET			("ARController has already been set", false, InputError),
    @KeepBasicSDK GL_CONTAINERS						("Internal error adding GLContainers", false, InternalError),
    @KeepBasicSDK TRACKER_NOT_RELEASED				("Tracker not released from last usage", false, InternalError),
    @KeepBasicSDK RENTATIX_VIEW_IS_NULL				("RentatixView is null", false, InputError),
    @KeepBasicSDK RENTATIX_CONTEXT_IS_NULL			("RentatixContext is null", false, InputError),

    /*Caching and db*/
    @KeepBasicSDK PAGING_LIMIT_TOO_HIGH				("Paging limit set too high", false, InputError),
    /**
     * Both storage failures are InternalError and not retryable. Only the paging limit above is
     * classed as InputError.
     */
    @KeepBasicSDK DB_SQL_ERROR						("Internal SQL error", false, InternalError),
    @KeepBasicSDK DAO_MAP_EXCEPTION					("Error adding to daoMap", false, InternalError),

    /* Shoot */
    @KeepBasicSDK CALLBACK_IS_NULL					("Callback cannot be null", false, InputError),
    @KeepBasicSDK CANNOT_DRAW_SCREENSHOT 				("No screenshot could be drawn.", false, InternalError),
    @KeepBasicSDK NO_LAYERS_TO_DRAW_SCREENSHOT 		("Cannot make screenshot before first layer surface created.", false, InternalError),

    /* Initialisation */
    @KeepBasicSDK RENTATIX_NOT_SUPPORTED				("Rentatix is not supported", false, DeviceError),
    /**
     * Most initialisation constants are InputError; INTERNAL_JSON_EXCEPTION and RESULT_IS_NULL are
     * the two InternalError entries in this group.
     */
    @KeepBasicSDK CANNOT_FIND_LICENCE_KEY_RESOURCE	("Cannot find licence key", false, InputError),
    @KeepBasicSDK LICENCE_KEY_EXCEPTION				("Licence Key Exception", false, InputError),
    @KeepBasicSDK KEY_IO_EXCEPTION					("IOException reading licence key", false, InputError),
    @KeepBasicSDK BUNDLE_JSON_FAILED					("No json found in bundle", false, InputError),
    @KeepBasicSDK BUNDLE_FAILED						("Offline data bundle exception", false, InputError),
    @KeepBasicSDK PARAMETER_IS_NULL                    ("Parameter is null when it should not be", false, InputError),
    @KeepBasicSDK PARAMETER_INVALID                    ("Parameter is invalid", false, InputError),
    @KeepBasicSDK INVALID_KEY_CREDENTIALS              ("Invalid credentials: Your licence key does not permit this operation", false, InputError),
    @KeepBasicSDK INTERNAL_JSON_EXCEPTION             ("Internal JSON exception", false, InternalError),
    @KeepBasicSDK RESULT_IS_NULL                       ("Result is null when it should not be", false, InternalError),
    @KeepBasicSDK ENCODED_CHANNEL_DATA_INVALID         ("Malformed encoded channel info", false, InputError),

    /* TASK HANDLING */
    @KeepBasicSDK INTERRUPTED_ERROR                    ("Interrupted error", false, InternalError),
    @KeepBasicSDK INTERNAL_ENCRYPTION_ERROR				("Internal error in encryption", false, InternalError),
    @KeepBasicSDK INVALID_AUTH_STATE					("Invalid AuthState", false, InputError),

    /* Video scripts */
    @KeepBasicSDK AURA_MISSING ("Aura is not on the device, please check you have called CachedContentService.cacheAura", false, InputError),
    /**
     * SCRIPT_MISSING is the only script-related constant whose retry flag is true.
     * AURA_NOT_AVAILABLE, below, is the group's one DeviceError.
     */
    @KeepBasicSDK SCRIPT_MISSING ("Scripted aura not loaded.", true, InternalError),
    @KeepBasicSDK AURA_INVALID ("Scripted aura not found.", false, InternalError),
    @KeepBasicSDK INTERNAL_AURA_ERROR ("Scripted aura throws an error when injecting", false, InternalError),
    @KeepBasicSDK AURA_NOT_AVAILABLE ("Aura is not available on the device", false, DeviceError),

    /* EGL */
    @KeepBasicSDK EGL_2_REQUIRED ("GLES version not supported. Require GLES 2.0", false, EGLError),
    /**
     * Every EGL constant has the EGLError category and retry false.
     */
    @KeepBasicSDK EGL_NOT_INITIALISED ("egl not initialized", false, EGLError),
    @KeepBasicSDK EGL_DISPLAY_NOT_INITIALISED ("eglDisplay not initialized", false, EGLError),
    @KeepBasicSDK EGL_CONFIG_NOT_INITIALISED ("rentatixEglConfig not initialized", false, EGLError),
    @KeepBasicSDK EGL_GET_DISPLAY_FAILED ("eglGetDisplay failed", false, EGLError),
    @KeepBasicSDK EGL_INITIALIZE ("eglInitialize failed", false, EGLError),

    /* Extra EGL errors */
    @KeepBasicSDK EGL_ERROR ("eglError", false, EGLError),

    /* Video recording */
    @KeepBasicSDK VIDEO_RECORD_CODEC_EXCEPTION		("Video Codec Error", false, VideoError),
    @KeepBasicSDK VIDEO_RECORD_NOT_SUPPORTED_ANDROID_VERSION ("Video recording requires Android API 18 (JELLY_BEAN_MR2)", false, VideoError),
    @KeepBasicSDK VIDEO_RECORD_EXCEPTION 				("Video Recording failed", false, VideoError),

    /* Server Exceptions */
    @KeepBasicSDK CANNOT_GET_DISCOVERY					("Cannot get discovery server.", false, ServerErrorWillNotRecover),
    /**
     * None of these server-side constants can come out of getRentatixErrorTypeFromServerMessage,
     * because their messages are plain text and not codes that the lookup matches.
     */
    @KeepBasicSDK DID_NOT_GET_CORRECT_SERVER			("Discovery did not return the required server!", false, ServerErrorWillNotRecover),
    @KeepBasicSDK REFRESH_TOKEN_IS_NULL				("Refresh Token is null", false, ServerErrorWillNotRecover),
    @KeepBasicSDK ACCESS_TOKEN_IS_NULL				("Access Token is null", false, ServerErrorWillNotRecover),
    /**
     * CANNOT_CONNECT is the one constant in this group with retry true, so
     * RentatixException.canRetry returns true for it.
     */
    @KeepBasicSDK CANNOT_CONNECT						("Cannot connect", true, ServerErrorMayRecover),
    /**
     * The retry flag and the category are separate fields. Here shouldRetry returns false while
     * the category is ServerErrorMayRecover, so callers that check one do not get the answer of
     * the other.
     */
    @KeepBasicSDK RETRY_AFTER							("Server returned retry after header", false, ServerErrorMayRecover),
    @KeepBasicSDK CREATE_FAILED						("Create failed", false, ServerErrorWillNotRecover),

    /* Internal SDK errors */
    @KeepBasicSDK INTERNAL_ERROR						("This should never be reached", false, InternalError),

    /* Linkreader errors */
    @KeepBasicSDK LINK_READER_ERROR					("LinkReader SDK error", false, LinkReaderError),
    /**
     * This constant sits under the link-reader heading but has the InputError category, not
     * LinkReaderError.
     */
    @KeepBasicSDK GENERAL_IO_EXCEPTION				("IOException reading file", false, InputError),

    /* Others */
    @KeepBasicSDK UNDEFINED 							("Undefined", false, OtherError);

    /**
     * For the server and OAuth constants this is the raw code; for the others it is readable text.
     * RentatixException puts it at the start of its own message.
     */
    private final String message;
    private final boolean retry;
    private final RentatixErrorCategory errorCategory;
    /**
     * This is the only mutable field. The constructor does not set it, so it starts as null and
     * stays on the shared constant until putExtra replaces it.
     */
    private String extra;

    /**
     * The three values in each constant's parentheses bind in order to message, retry and
     * errorCategory.
     */
    RentatixErrorType(String message, boolean retry, RentatixErrorCategory errorCategory) {
        this.message = message;
        this.retry = retry;
        this.errorCategory = errorCategory;
    }

    @KeepBasicSDK
    public String getMessage() {
        return message;
    }

    @KeepBasicSDK
    public boolean shouldRetry() {
        return retry;
    }

    @KeepBasicSDK
    public RentatixErrorCategory getRentatixErrorCategory() {
        return errorCategory;
    }

    /**
     * Each call overwrites any previous value, and null is accepted. The value appears only after
     * "extras: " in toString and never in getMessage.
     */
    public void putExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Compares the string with each literal using exact, case-sensitive equals, in order, and
     * returns the first match. Because the literal is the receiver, a null argument matches
     * nothing and returns UNDEFINED. For example, "expired_token" gives EXPIRED_TOKEN and
     * "Expired_Token" gives UNDEFINED. RentatixServerException's constructor uses this method to
     * pick its type.
     */
    public static RentatixErrorType getRentatixErrorTypeFromServerMessage(String oauthMessage) {

        if ("unauthorised_request".equals(oauthMessage)){
            return UNAUTHORISED_REQUEST;
        }
        else if ("not_found".equals(oauthMessage)){
            return NOT_FOUND;
        }
        else if ("conflict".equals(oauthMessage)){
            return CONFLICT;
        }
        else if ("server_error".equals(oauthMessage)){
            return SERVER_ERROR;
        }
        else if ("temporarily_unavailable".equals(oauthMessage)){
            return TEMPORARILY_UNAVAILABLE;
        }
        else if ("invalid_request".equals(oauthMessage)){
            return INVALID_REQUEST;
        }
        else if ("insufficient_scope".equals(oauthMessage)){
            return INSUFFICIENT_SCOPE;
        }
        else if ("unsupported_response_type".equals(oauthMessage)){
            return UNSUPPORTED_RESPONSE_TYPE;
        }
        else if ("unauthorized_client".equals(oauthMessage)){
            return UNAUTHORIZED_CLIENT;
        }
        else if ("invalid_client".equals(oauthMessage)){
            return INVALID_CLIENT;
        }
        else if ("invalid_scope".equals(oauthMessage)){
            return INVALID_SCOPE;
        }
        else if ("unsupported_grant_type".equals(oauthMessage)){
            return UNSUPPORTED_GRANT_TYPE;
        }
        else if ("invalid_grant".equals(oauthMessage)){
            return INVALID_GRANT;
        }
        else if ("access_denied".equals(oauthMessage)){
            return ACCESS_DENIED;
        }
        else if ("invalid_type".equals(oauthMessage)){
            return INVALID_TYPE;
        }
        else if ("invalid_token".equals(oauthMessage)){
            return INVALID_TOKEN;
        }
        else if ("expired_token".equals(oauthMessage)){
            return EXPIRED_TOKEN;
        }
        else if ("bad_authentication".equals(oauthMessage)){
            return BASIC_AUTH;
        }
        else{
            // UNDEFINED has the OtherError category and retry false, so a code that is not
            // recognised is never reported as retryable.
            return UNDEFINED;
        }
    }

    /**
     * The extras part reflects the last putExtra made on this constant by any caller.
     */
    @Override
    public String toString() {
        // Example: NOT_FOUND with no extra gives "NOT_FOUND: not_found, RentatixErrorCategory:
        // ServerErrorWillNotRecover, shouldRetry: false, extras: null".
        return name() + ": " + message + ", RentatixErrorCategory: " + errorCategory.name() + ", shouldRetry: " + retry + ", extras: " + extra;
    }

}
