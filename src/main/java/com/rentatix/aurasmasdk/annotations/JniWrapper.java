package com.rentatix.aurasmasdk.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class that wraps a native object, so it keeps its name and native methods.
 */
@Retention(RetentionPolicy.CLASS)
public @interface JniWrapper {

}
