package com.rentatix.rentatix.application;

import com.rentatix.aurasmasdk.util.ALog;

/**
 * The older version's logger: the main version's ALog under its old name.
 */
public class Logger extends ALog {

    public Logger(String tag) {
        super(tag);
    }

    public void v(String message) {
        verbose(message);
    }
}
