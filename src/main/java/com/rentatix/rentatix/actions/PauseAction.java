package com.rentatix.rentatix.actions;

import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.data.SessionManager;

/**
 * Registers a user and logs the session in as them (SessionManager.signUp: a guest is upgraded to the
 * user). The action is its own listener: the screen's subclass hears, on the main thread, the session once
 * logged in, or a RentatixNumberedException whose string is the message to show.
 */
public abstract class PauseAction extends DataManagerAction<SessionManager> implements ResultListener<SessionManager> {

    private final String userName;
    private final String password;
    private final String email;

    protected PauseAction(String userName, String password, String email) {
        this.userName = userName;
        this.password = password;
        this.email = email;
    }

    @Override
    protected void run(DataManager dataManager) {
        SessionManager session = dataManager.getSessionManager();
        session.addLogonListener(new StartupAction.LogonOutcome(this));
        session.signUp(userName, password, email);
    }
}
