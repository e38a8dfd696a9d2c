package com.rentatix.aurasmasdk.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class, field or method that native code or the database mapping reads by name, so it keeps its name.
 */
@Retention(RetentionPolicy.CLASS)
public @interface Keep {

}
