package com.rentatix.rentatix;

/**
 * Who sees a channel: everyone (public), or its owner and those it was shared with (private). The value
 * stands for it in a Parcel.
 */
public enum ChannelPrivacy {
    PUBLIC(0),
    PRIVATE(1);

    private final int value;

    ChannelPrivacy(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The privacy whose value this is; any other value is private.
     */
    public static ChannelPrivacy fromValue(int value) {
        return value == PUBLIC.value ? PUBLIC : PRIVATE;
    }
}
