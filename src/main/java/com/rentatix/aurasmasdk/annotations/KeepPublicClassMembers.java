package com.rentatix.aurasmasdk.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class whose public members keep their names.
 */
@Retention(RetentionPolicy.CLASS)
public @interface KeepPublicClassMembers {

}
