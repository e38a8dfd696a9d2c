package com.rentatix.rentatix.data;

import android.content.SharedPreferences;
import android.os.Handler;

import java.util.LinkedList;
import java.util.UUID;

/**
 * The session's requests, run one after another on a worker thread of their own, through one
 * RentatixHTTPClient. The install id that the client sends is kept in the session's preferences. pause holds
 * the queue while a relogin runs; the login request then running is cancelled with the rest by cancelAll.
 */
final class RequestQueue {

    private final LinkedList<SessionRequest> queue = new LinkedList<SessionRequest>();
    private final Handler handler;
    private RentatixHTTPClient client;
    private Thread worker;
    private boolean paused;
    private SessionRequest running;
    private SessionRequest loginRequest;

    RequestQueue(SharedPreferences preferences, Handler handler) {
        this.handler = handler;
        String installId = preferences.getString("InstallId", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("InstallId", installId).apply();
        }
        RentatixHTTPClient.setInstallId(installId);
    }

    synchronized void add(SessionRequest request) {
        queue.add(request);
        request.manager.pendingRequests.put(request.id, request);
        if (worker == null) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    work();
                }
            }, "RentatixSession");
            worker.setDaemon(true);
            worker.start();
        }
        notifyAll();
    }

    /**
     * @return true if the request was still waiting, and now will not run
     */
    synchronized boolean remove(SessionRequest request) {
        return queue.remove(request);
    }

    /**
     * Drops the requests that wait.
     */
    synchronized void clear() {
        for (SessionRequest request : queue) {
            request.manager.pendingRequests.remove(request.id);
        }
        queue.clear();
    }

    /**
     * Drops the requests that wait and cancels the running ones.
     */
    synchronized void cancelAll() {
        clear();
        if (running != null) {
            running.cancel();
        }
        if (loginRequest != null) {
            loginRequest.cancel();
        }
    }

    synchronized void pause() {
        paused = true;
    }

    synchronized void resume() {
        paused = false;
        notifyAll();
    }

    synchronized void setLoginRequest(SessionRequest request) {
        loginRequest = request;
    }

    /**
     * Made on the worker thread, when the first request runs.
     */
    synchronized RentatixHTTPClient getClient() {
        if (client == null) {
            client = new RentatixHTTPClient();
        }
        return client;
    }

    Handler getHandler() {
        return handler;
    }

    private void work() {
        while (true) {
            SessionRequest next;
            synchronized (this) {
                while (queue.isEmpty() || paused) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                next = queue.removeFirst();
                running = next;
            }
            next.run();
            synchronized (this) {
                running = null;
                loginRequest = null;
            }
        }
    }
}
