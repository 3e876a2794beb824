/*
 * Counts the pushed transactions waiting, derived from the notification manager's pending flag
 * rather than a stored list, so the count is only ever 0 or 1.
 */
package com.cyvevex.dp4mobile.common.managers;

/**
 * What waits for the app: the pushed transaction (signing or secure channel) that the
 * notification manager keeps until it is opened, one at a time.
 */
public final class PendingQueue {
    private static final PendingQueue instance = new PendingQueue();

    private PendingQueue() {
    }

    public static PendingQueue getInstance() {
        return instance;
    }

    public int size() {
        return AbstractNotificationManager.isTransactionPending() ? 1 : 0;
    }
}
