package com.rentatix.aurasmaplugin;

import com.rentatix.aurasmaplugin.annotations.KeepCustomPlugin;

/**
 * The various resources available for replacement.
 *
 * The {@link CustomisableResource#equals(Object)} method of an item of this enum can be used directly to compare it.
 */
@KeepCustomPlugin
public enum CustomisableResource
{
    //region Icons
    @KeepCustomPlugin flashButton,
    /**
     * Constant names are preference keys and their order fixes parcel positions, so renaming or
     * reordering changes what saved and parcelled values map to.
     */
    @KeepCustomPlugin helpButton,
    @KeepCustomPlugin screenshotButton,
    @KeepCustomPlugin likeButton,
    @KeepCustomPlugin geoButton,
    //endregion

    //region Images
    @KeepCustomPlugin splashImage,
    @KeepCustomPlugin watermarkImage,
    //endregion

    //region Layouts
    @KeepCustomPlugin guide,
    //endregion

    //region Links
    @KeepCustomPlugin twitterText,
    @KeepCustomPlugin facebookText,
    @KeepCustomPlugin generalSocialNetworksText
    //endregion
}
