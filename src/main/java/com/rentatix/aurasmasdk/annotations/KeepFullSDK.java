package com.rentatix.aurasmasdk.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the public API of the full SDK, which keeps its names for the host app.
 */
@Retention(RetentionPolicy.CLASS)
public @interface KeepFullSDK {

}
