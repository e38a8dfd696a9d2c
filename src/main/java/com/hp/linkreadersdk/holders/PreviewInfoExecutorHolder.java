/*
 * A separate ExecutorHolder type, so injection can bind this executor apart from the others.
 */
package com.hp.linkreadersdk.holders;

import java.util.concurrent.ExecutorService;

public class PreviewInfoExecutorHolder extends ExecutorHolder {
    public PreviewInfoExecutorHolder(ExecutorService executor) {
        super(executor);
    }
}
