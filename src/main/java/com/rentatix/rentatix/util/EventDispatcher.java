package com.rentatix.rentatix.util;

import android.os.Handler;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands events to its listeners on its handler's thread.
 */
public final class EventDispatcher<L> {

    /**
     * One event: what it tells a listener.
     */
    public interface Event<L> {
        void dispatchTo(L listener);
    }

    private final Handler handler;
    private final Set<L> listeners = new CopyOnWriteArraySet<L>();

    public EventDispatcher(Handler handler) {
        this.handler = handler;
    }

    public void addListener(L listener) {
        listeners.add(listener);
    }

    public void removeListener(L listener) {
        listeners.remove(listener);
    }

    /**
     * Posts the event; it reaches the listeners registered when it runs.
     */
    public void dispatch(final Event<L> event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (L listener : listeners) {
                    event.dispatchTo(listener);
                }
            }
        });
    }
}
