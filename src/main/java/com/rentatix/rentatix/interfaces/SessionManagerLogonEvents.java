package com.rentatix.rentatix.interfaces;

import com.rentatix.rentatix.data.SessionManager;

/**
 * Told, on the main thread, how the session's sign-in requests end.
 */
public interface SessionManagerLogonEvents {

    /**
     * A login, registration, upgrade or password change finished: the session holds its user.
     */
    void loginFinished(SessionManager sessionManager);

    /**
     * A request of the session failed; the message to show is the string with this id.
     */
    void tokenRefreshed(SessionManager sessionManager, int errorMessageId);

    /**
     * The user was logged out (success), or the session was dropped; messageId is 0 or a message to show.
     */
    void sessionCleared(SessionManager sessionManager, boolean success, int messageId);
}
