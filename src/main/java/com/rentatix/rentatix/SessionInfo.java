package com.rentatix.rentatix;

/**
 * Who is signed in, as the Me screen shows it: the user's e-mail.
 */
public final class SessionInfo {

    public final String email;

    /**
     * Of the session's user name, e-mail and login under way, the e-mail is kept: no screen reads the others.
     */
    public SessionInfo(String userName, String email, boolean busy) {
        this.email = email;
    }
}
