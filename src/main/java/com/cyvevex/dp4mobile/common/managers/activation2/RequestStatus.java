/*
 * Holds two flags as static volatile fields, so a write on one thread is seen by reads on any
 * other.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

/**
 * State of the last server request: still pending, or failed.
 */
public final class RequestStatus {
    public static volatile boolean requestPending;
    public static volatile boolean requestFailed;

    private RequestStatus() {
    }
}
