package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;

/**
 * this enum represents possible channel privacy states. Channels can either be public (viewable by anyone and
 * showing up in searches) or private (only viewable by the owner and whoever the owner shared a link to the
 * channel).
 */
@KeepFullSDK
public enum ChannelPrivacy {

    /**
     * unspecified - "this should never happen" state that gets triggered when servers send back privacy state we
     * don't understand.
     */
    @KeepFullSDK
    Unknown("unknown"),

    /**
     * Public - the channel is shared with all users of the platform.
     */
    @KeepFullSDK
    Public("public"),

    /**
     * Private - only visible to you and those you share access to.
     */
    @KeepFullSDK
    Private("private");

    /**
     * The lowercase server identifier. It differs in case from the constant names, which is why
     * Channel capitalizes incoming strings before calling valueOf.
     */
    private final String serverString;

    /**
     * constructor
     *
     * @param string the identifier used for this state when communicating with the server
     */
    ChannelPrivacy(final String string) {
        serverString = string;
    }

    /**
     * service usage method return the string used for communication to the Server.
     * 
     * @return the identifier passed to the server when setting the Channel privacy
     */
    String getServerString() {
        return serverString;
    }
}
