/*
 * Holds the request path strings, grouped by area of the API, as plain constants with no logic.
 * None of them carries a host. For Rentatix requests, Client adds the https scheme and a host
 * found by discovery for the request's server type. TokenStore's refresh request, for example,
 * pairs TOKEN with ServerType.OAUTH. Most paths begin with a slash, but AURA_DISCOVER_DATA and
 * USER_ME do not.
 */
package com.rentatix.aurasmasdk.http;

/**
 * URL endpoint constants.
 *
 * <p/>
 * <small>
 * Some object descriptions may also apply to objects that are under reorganization.<br/>
 * All methods and classes of this package are subject to change without notice.
 * </small>
 */

public class EndPoints {

	/**
	 * Written without a leading slash, unlike most entries in this class.
	 */
	public static final String AURA_DISCOVER_DATA = "aura/discoverData";

	/** Token refresh */
	public static final String TOKEN = "/token";

	/** User requests  */
	public static final String USER_ME = "user/me";
	/**
	 * Account paths all sit under /user. USER_ME above is the only one in this group without a
	 * leading slash.
	 */
	public static final String USER_REGISTER = "/user/register";
	public static final String USER_EDIT = "/user/edit";
	public static final String CHANGE_PASSWORD = "/user/changePassword";

	/** Artwork requests */
	public static final String CHANNEL_ADD = "/channels/add";
	public static final String AURA_MATCH = "";
	/**
	 * Add, get and remove paths come in parallel sets. The names say overlay and trigger, but the
	 * paths say augmentation and world, so search by path as well as by name.
	 */
	public static final String ADD_AURA = "/aura/add";
	public static final String ADD_OVERLAY = "/augmentation/add";
	public static final String ADD_TRIGGER = "/world/add";
	public static final String AURA_GET = "/aura/get";
	public static final String CHANNEL_GET = "/channels/get";
	/**
	 * AUGMENTATION_GET further down holds this same path, so both constants reach one endpoint.
	 */
	public static final String OVERLAY_GET = "/augmentation/get";
	public static final String TRIGGER_GET = "/world/get";
	public static final String AURA_MOVE = "/aura/move";
	public static final String CHANNEL_REMOVE = "/channels/remove";
	public static final String OVERLAY_REMOVE = "/augmentation/remove";
	public static final String AURA_REMOVE = "/aura/remove";
	public static final String AURAS_BY_CHANNEL = "/aura/byChannel";
	public static final String CHANNELS_LIST_OWNED = "/channels/listOwned";
	public static final String CHANNEL_LIST_SUBSCRIBED = "/channels/listSubscribed";
	public static final String CHANNEL_LIST_SUPER = "/channels/listSuper";
	public static final String EDIT_SUBSCRIBED = "/channels/subscriptions";
	public static final String IMAGE_PREVIEW = "/image/preview";
	public static final String IMAGE_THUMBNAIL = "/image/thumbnail";
	public static final String OVERLAYS_LIST = "/augmentation/listOwned";
	public static final String TRIGGERS_LIST = "/world/listOwned";

	/** Channel requests */

	public static final String CHANNEL_GET_RATING = "/channels/getRating";
	/**
	 * Like and unlike are separate paths rather than one toggle. The same pattern repeats for aura
	 * and app below.
	 */
	public static final String CHANNEL_LIKE = "/channels/like";
	public static final String CHANNEL_UNLIKE = "/channels/unlike";
	public static final String CHANNEL_CHANGE_PRIVACY = "/channels/changePrivacy";
	public static final String SHARE_CHANNEL = "/channels/shareLink";

	/** Overlay requests */
	public static final String AUGMENTATION_SEARCH = "/augmentation/search";
	/**
	 * Same path as OVERLAY_GET.
	 */
	public static final String AUGMENTATION_GET = "/augmentation/get";

	/** Aura requests */
	public static final String AURA_GET_RATING = "/aura/getRating";
	public static final String AURA_UNLIKE = "/aura/unlike";
	public static final String AURA_LIKE = "/aura/like";
	public static final String AURAS_BY_OVERLAY = "/aura/byOverlay";

	/** Inappropriate flagging requests       */
	public static final String INAPPROPRIATE_SET_FLAGGED = "/aura/flagAsInappropriate";
	/**
	 * Setting a flag and reading it are two separate paths under /aura.
	 */
	public static final String INAPPROPRIATE_GET = "/aura/isFlagged";

	/** App requests       */
	public static final String APP_LIKE = "/app/like";
	/**
	 * Mirrors the channel and aura like, unlike and rating paths, with owner and share paths
	 * added.
	 */
	public static final String APP_UNLIKE = "/app/unlike";
	public static final String APP_GET_RATING = "/app/getRating";
	public static final String APP_GET_OWNER = "/app/getOwner";
	public static final String SHARE_APP = "/app/shareLink";

	/** Guest requests      */
	public static final String GUESTS = "/guests";

	/** Owner requests      */
	public static final String OWNER_GET = "/owner/get";

	/**  Share Rentatix App Requests */
	public static final String SHARE_LINK = "/phone/addScreenshot";

	/**  Search Global Request */
	public static final String SEARCH_GLOBAL = "/search/global";

	/** User data request */

	public static final String IMPORT_GUEST_DATA = "/user/importData";


	/** /user/logout request */
	public static final String LOGOUT = "/user/logout";

	/** Analytics */
	public static final String USAGE_EVENTS = "/phone/saveUsageEvents";
	/**
	 * Both analytics paths sit under /phone, as SHARE_LINK does.
	 */
	public static final String ACTIVE_DATA = "/phone/activeData";

	/** Upgrade User  */
	public static final String UPGRADE_USER = "/user/upgrade";
}
