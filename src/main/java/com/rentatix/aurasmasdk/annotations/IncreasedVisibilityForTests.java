package com.rentatix.aurasmasdk.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Mark areas of code that have been set to "friendly" accessibility as a workaround to avoid
 * creating confusing and difficult to navigate accessibility diagrams in order to write tests. This
 * is a code smell - always try to think of a more accessible solution before resorting to
 * applying this annotation
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface IncreasedVisibilityForTests {

}
