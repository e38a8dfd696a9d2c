package com.rentatix.rentatix.actions;

import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.data.SessionManager;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;
import com.rentatix.rentatix.interfaces.SessionManagerLogonEvents;

/**
 * Logs the session in with a user name and password (SessionManager.logIn: a guest's data goes over to the
 * user). The action is its own listener: the screen's subclass hears, on the main thread, the session once
 * logged in, or a RentatixNumberedException whose string is the message to show.
 */
public abstract class StartupAction extends DataManagerAction<SessionManager> implements ResultListener<SessionManager> {

    private final String userName;
    private final String password;

    protected StartupAction(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    @Override
    protected void run(DataManager dataManager) {
        SessionManager session = dataManager.getSessionManager();
        session.addLogonListener(new LogonOutcome(this));
        session.logIn(userName, password);
    }

    /**
     * Finishes an action with the end of the session's next sign-in: the session when it signed in, the
     * message of its failure otherwise.
     */
    public static final class LogonOutcome implements SessionManagerLogonEvents {

        private final DataManagerAction<SessionManager> action;

        public LogonOutcome(DataManagerAction<SessionManager> action) {
            this.action = action;
        }

        @Override
        public void loginFinished(SessionManager sessionManager) {
            sessionManager.removeLogonListener(this);
            action.finish(sessionManager, null);
        }

        @Override
        public void tokenRefreshed(SessionManager sessionManager, int errorMessageId) {
            sessionManager.removeLogonListener(this);
            action.finish(null, new RentatixNumberedException(errorMessageId));
        }

        @Override
        public void sessionCleared(SessionManager sessionManager, boolean success, int messageId) {
            // a logout is no end of a sign-in
        }
    }
}
