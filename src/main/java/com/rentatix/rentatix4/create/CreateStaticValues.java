/*
 * Shared constants for the create flow: string keys for intent extras and result flags, broadcast
 * action names, and integer request codes for startActivityForResult. NameAuraActivity uses
 * CREATE_ACTION, CREATE_CHANNEL_ACTION and CHANNEL_ID_KEY from here. It reads and writes other
 * extras through literal strings that equal these key values, so changing a key here also means
 * changing those literals.
 */
package com.rentatix.rentatix4.create;

public class CreateStaticValues {

    /**
     * Both image extras travel together: the encoded full image and the Rect that selects the
     * trigger region inside it.
     */
    public static final String FULL_IMAGE_BYTES_KEY = "fullImageBytes";
    public static final String CROPPED_RECT_KEY = "cropRect";

    public static final String OVERLAY_KEY = "overlay";
    public static final String OVERLAY_ID_KEY = "overlayID";
    public static final String ANCHORS_KEY = "anchors";
    public static final String TRIGGER_ID_KEY = "triggerId";
    public static final String AURA_ID_KEY = "auraid";
    public static final String AURA_NAME_KEY = "auraname";
    public static final String AURA_EDIT_AURA_ID_KEY = "auraEditedAuraId";
    public static final String CHANNEL_ID_KEY = "channelId";

    public static final String AURA_DELETED_KEY = "auraDeleted";
    public static final String AURA_DELETED_FROM_OVERLAYS_KEY = "auraDeletedFromOverlays";
    public static final String NEW_AURA_KEY = "newAuraCreated";
    public static final String MYAURAS_MOVE_CHANNEL_KEY = "myaurasMoveChannel";

    public static final String NEW_AURA_ACTION = "com.rentatix.rentatix.newauracreated";
    /**
     * Request code used when NameAuraActivity starts ShareAuraActivity.
     */
    public static final int CREATE_ACTION = 102;

    public static final String EDIT_AURA_ACTION = "com.rentatix.rentatix.auraedited";

    public static final String MYAURAS_MOVE_TO_CHANNEL_ACTION = "com.rentatix.rentatix.movetochannel";


    /**
     * These request codes differ from each other and from CREATE_ACTION, so one onActivityResult
     * can tell which child activity returned.
     */
    public static final int PICK_IMAGE_ACTION = 2001;
    public static final int CREATE_CHANNEL_ACTION = 2002;
    public static final int MOVE_TO_CHANNEL_ACTION = 2003;

}
