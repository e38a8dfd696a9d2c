package com.rentatix.aurasmasdk.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class that native code builds or reads, so it keeps its name and fields.
 */
@Retention(RetentionPolicy.CLASS)
public @interface JniObject {

}
