/*
 * Abstract hook: the platform subclass implements both getters and sets the protected static
 * instance.
 */
package com.cyvevex.dp4mobile.common.managers;

/**
 * Platform hook for the app's own secret and the length of the keys made from it.
 */
public abstract class AbstractSecretProvider {
    protected static AbstractSecretProvider instance = null;

    protected abstract String getSecret();

    protected abstract int getKeyLength();
}
