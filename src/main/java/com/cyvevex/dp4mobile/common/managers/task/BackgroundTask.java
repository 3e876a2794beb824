/*
 * Runs a request on its own thread through a fixed sequence of hooks and tracks running tasks in a
 * shared static list. startTask shows the warning, registers the task, calls prepare and starts a
 * thread. That thread runs performRequest, onCleanup and processResponse, or onCleanup and onError
 * on any Throwable, then onComplete. cancelAll sets each task's volatile flag. The thread checks
 * the flag between these steps and skips the remaining hooks once it is set.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import app.core.client.base.display.ScreenController;
import app.core.client.base.errors.DigipassException;
import com.cyvevex.dp4mobile.common.managers.activation2.RequestStatus;

import java.util.ArrayList;
import java.util.List;

public abstract class BackgroundTask {

    protected ScreenController context;

    volatile boolean cancelled;
    /**
     * Guarded by the class lock through the static synchronized methods. A task leaves the list
     * when it completes or when cancelAll clears it.
     */
    protected static List<BackgroundTask> tasks = new ArrayList<BackgroundTask>();

    protected abstract void onComplete();

    protected abstract void onWarning(String title, String message);

    protected abstract void onError(Throwable e);

    protected abstract void onCleanup();

    protected abstract void performRequest() throws DigipassException;

    protected abstract void processResponse() throws DigipassException;

    protected abstract void prepare();

    public static synchronized void unregister(BackgroundTask task) {
        tasks.remove(task);
    }

    /**
     * Setting the flag does not interrupt the thread. Work already in progress runs to its end,
     * and only the worker's later checks see the flag.
     */
    public static synchronized void cancelAll() {
        for (int i = 0; i < tasks.size(); i++) {
            tasks.get(i).cancelled = true;
        }
        tasks.clear();
    }

    public void startTask(String title, String message, String loadingMessage) {
        startTask(title, message, loadingMessage, true);
    }

    protected boolean isCancelled() {
        return cancelled;
    }

    public void startTask(String title, String message, String loadingMessage, boolean cancellable) {
        // The message and loading message become the warning's title and message, while title only
        // names the thread.
        onWarning(message, loadingMessage);
        final BackgroundTask task = this;
        Thread t = new Thread() {

            public void run() {
                try {
                    performRequest();
                    if (isCancelled()) return;
                    onCleanup();
                    processResponse();
                } catch (Throwable e) {
                    if (isCancelled()) return;
                    onCleanup();
                    RequestStatus.requestPending = false;
                    RequestStatus.requestFailed = true;
                    onError(e);
                }
                // Reached after both success and error, so onComplete and unregister run once
                // either way unless the task was cancelled.
                if (!isCancelled()) {
                    onComplete();
                    BackgroundTask.unregister(task);
                }
            }

        };

        // The task is registered before its thread starts, so cancelAll can reach it from that
        // point on.
        register(this);
        prepare();
        t.setName(title);
        t.start();
    }

    public static synchronized void register(BackgroundTask task) {
        tasks.add(task);
    }
}
