/*
 * The platform subclass sets the static instance; before that, getInstance throws
 * IllegalStateException. Callers check availability, enrolment and lock state, show the prompt
 * through activate, and store, read or delete secrets keyed by a type string. DataManager uses the
 * active instance's serial number as that key.
 */
package com.cyvevex.dp4mobile.common.managers;

import java.util.Map;

/**
 * Platform hook for the biometric sensor and the secrets it protects. The prompt answers with a
 * result code (0 success, 1 failure, 2 cancel, 3 password fallback) and an optional message.
 */
public abstract class BiometricManager {
    protected static BiometricManager instance = null;

    public static BiometricManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("BiometricManager not initialized");
        }
        return instance;
    }

    public abstract boolean isAvailable();

    public abstract boolean isReady();

    public abstract boolean isDeviceLocked();

    public abstract boolean isEnrolled();

    /**
     * Shows the prompt and waits for its answer.
     */
    public abstract Map.Entry<Integer, String> activate(String description, int biometricType, String cancelText,
            String fallbackDescription, String fallbackText, boolean fallbackAllowed);

    public abstract String readValue(String type);

    public abstract void writeValue(String data, String type);

    public abstract void deleteValue(String type);
}
