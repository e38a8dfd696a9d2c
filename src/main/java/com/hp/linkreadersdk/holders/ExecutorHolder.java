package com.hp.linkreadersdk.holders;

import java.util.concurrent.ExecutorService;

/**
 * Holds an executor so that one can be injected per kind of background work.
 */
public class ExecutorHolder {
    private final ExecutorService executor;

    public ExecutorHolder(ExecutorService executor) {
        this.executor = executor;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
