package com.rentatix.rentatix.actions;

/**
 * Registers the user with a name, password and e-mail (PauseAction: a guest is upgraded); the screen's
 * subclass hears the session once registered, or the message of the failure.
 */
public abstract class RegisterAction extends PauseAction {

    protected RegisterAction(String userName, String password, String email) {
        super(userName, password, email);
    }
}
