package com.rentatix.rentatix;

/**
 * Who is signed in: the user's name and e-mail, and whether a login is under way.
 */
public final class SessionInfo {

    public final String userName;
    public final String email;
    public final boolean busy;

    public SessionInfo(String userName, String email, boolean busy) {
        this.userName = userName;
        this.email = email;
        this.busy = busy;
    }
}
