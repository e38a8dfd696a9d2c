package com.rentatix.aurasmaplugin.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the public API of the basic plugin, which has to keep its names for the host app.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface KeepBasicPlugin {

}
