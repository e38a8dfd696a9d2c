/*
 * Checks usernames and email addresses against fixed regular expressions. Each call compiles its
 * pattern anew and needs the whole string to match, not just a substring.
 */
package com.rentatix.aurasmasdk.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidateHelpers {


    /**
     * Allows 3 to 32 letters, digits, dots, underscores or hyphens, so "ab" fails and "a.b"
     * passes.
     */
    public static final String USER_REGEX = "[A-Za-z0-9._-]{3,32}";
    public static final String EMAIL_REGEX = "^[^\\s@.]+(?:\\.[^\\s@.]+)*@(?:[^\\s@.-](?:[^\\s@.]*[^\\s@.-])?\\.)+[^\\s@.-](?:[^\\s@.]*[^\\s@.-])?$";


    public static boolean isValidUsername(final String username) {
        Pattern patternObj = Pattern.compile(USER_REGEX);
        Matcher matcherObj = patternObj.matcher(username);
        return matcherObj.matches();
    }

    public static boolean isValidEmail(final String email) {
        Pattern patternObj = Pattern.compile(EMAIL_REGEX);
        Matcher matcherObj = patternObj.matcher(email);
        return matcherObj.matches();
    }
}
