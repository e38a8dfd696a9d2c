package com.rentatix.aurasmaplugin;

import com.rentatix.aurasmaplugin.annotations.KeepCustomPlugin;

/**
 * These options can be enabled or disabled. To check which final value will be used retrieve the value from
 * an instance of {@link CustomOptions}. Use {@link EnableableOption#equals(Object)} to compare
 * values directly.
 *
 * If an option is not set the default value will be used.
 */
@KeepCustomPlugin
public enum EnableableOption
{
    /**
     * Constant names are used as preference keys, and declaration order fixes each option's
     * position in a parcelled CustomOptions. Renaming or reordering changes what stored or
     * parcelled data maps to.
     */
    @KeepCustomPlugin
    scanningAnimation(false),
    @KeepCustomPlugin
    braces(true),
    @KeepCustomPlugin
    preDownloadOverlayData(true),
    @KeepCustomPlugin
    showGuideFirstTime(true),
    @KeepCustomPlugin
    cloudMatch(true),
    @KeepCustomPlugin
    fullscreenUI(true),
    @KeepCustomPlugin
    visualDetection(true),
    @KeepCustomPlugin
    codeDetection(true),
    @KeepCustomPlugin
    audioDetection(false),
    @KeepCustomPlugin
    geographicDetection(false),
    @KeepCustomPlugin
    linkReaderDetection(false);

    /**
     * Boxed once here and returned as is by getDefaultValue, so it can go straight into the option
     * map.
     */
    private final Boolean defaultValue;

    private EnableableOption(final boolean defaultPrimativeValue)
    {
        this.defaultValue = Boolean.valueOf(defaultPrimativeValue);
    }

    /**
     * Return a {@link Boolean} containing the default setting of this option.
     * @return the Boolean object (not primitive) the default value of this option.
     */
    Boolean getDefaultValue()
    {
        return defaultValue;
    }
}
