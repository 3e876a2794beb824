/*
 * Holds one password in memory, encrypted through AbstractKeyManager, and wipes it after a period
 * without use. setSecret stores it only when the global password setting is enabled and starts or
 * refreshes a WipeWatchdog thread. getSecret decrypts it, giving an empty string when nothing is
 * held. All static methods synchronize on the class, which the watchdog also takes when it calls
 * wipeSecret.
 */
package com.cyvevex.dp4mobile.common.managers;

import app.core.client.base.errors.DigipassException;
import app.crypto.EncryptedStringHelper;

public class SecretStore {
    /**
     * Read from the settings each time a new watchdog is made; an instance exists only to give
     * that watchdog this value.
     */
    private final int timeoutSeconds;
    private static byte[] encryptedValue = null;
    private static WipeWatchdog watchdog = null;

    private SecretStore() {
        this.timeoutSeconds = ConfigManager.getInstance().getSettings().getGlobalPassword().getExpiration();
    }

    public static synchronized void setSecret(String value) {
        // A null password is stored as an empty one, so hasSecret still reports a secret.
        if (value == null) {
            value = "";
        }
        if (ConfigManager.getInstance().getSettings().getGlobalPassword().isEnabled()) {
            String representation = EncryptedStringHelper.decrypt("C5E5F216AAF64DD55C58EE0E8A108794", "2EB93A24A3C22DF7C6FDFD376E2FCD3315DB0EB38C1297E44BF36850B52F770134619F53CB32E4C7EE023FA0A9EA449CFD6FB4F5B4A4F13AF2E676512AC6CF6E");
            encryptedValue = AbstractKeyManager.getInstance().applyKeyOperation(value.getBytes(), representation, (byte) 3);
            startWatchdog();
        }
    }

    public static synchronized String getSecret() throws DigipassException {
        if (encryptedValue == null) {
            return "";
        }
        String representation = EncryptedStringHelper.decrypt("C5E5F216AAF64DD55C58EE0E8A108794", "2EB93A24A3C22DF7C6FDFD376E2FCD3315DB0EB38C1297E44BF36850B52F770134619F53CB32E4C7EE023FA0A9EA449CFD6FB4F5B4A4F13AF2E676512AC6CF6E");
        byte[] cipher = encryptedValue;
        // The stored bytes go back through processData with the same key representation and byte
        // argument used when storing.
        byte[] cleartext = AbstractKeyManager.getInstance().processData(cipher, representation, (byte) 3);
        return new String(cleartext);
    }

    /**
     * While a password is kept, the biometric sensor is not asked for it again.
     */
    public static synchronized boolean isDisabled() {
        return hasSecret();
    }

    public static synchronized boolean hasSecret() {
        return encryptedValue != null;
    }

    public static synchronized void wipeSecret() {
        if (encryptedValue != null) {
            // The bytes are zeroed in place before the reference is dropped.
            for (int i = 0; i < encryptedValue.length; i++) {
                encryptedValue[i] = 0;
            }
            encryptedValue = null;
            // Cancelling the watchdog makes the next setSecret start a new thread.
            stopWatchdog();
        }
    }

    public static synchronized void startWatchdog() {
        if (ConfigManager.getInstance() != null
                && ConfigManager.getInstance().getSettings().getGlobalPassword().isEnabled() && encryptedValue != null) {
            // A watchdog that has finished or was never made is replaced; a running one only has
            // its last-activity time reset, which restarts the countdown.
            if (watchdog == null || !watchdog.isAlive()) {
                SecretStore secretStore = new SecretStore();
                watchdog = secretStore.new WipeWatchdog();
                watchdog.start();
            } else {
                watchdog.touch();
            }
        }
    }

    public static synchronized void stopWatchdog() {
        WipeWatchdog current = watchdog;
        if (current != null) {
            current.interrupt();
            watchdog = null;
        }
    }

    // Wipes the stored secret once it has not been touched for the configured number of seconds
    private final class WipeWatchdog extends Thread {
        private volatile boolean cancelled;
        private volatile long lastActivity;

        public WipeWatchdog() {
            this.cancelled = false;
            touch();
        }

        public void touch() {
            this.lastActivity = System.currentTimeMillis();
        }

        /**
         * Only sets the flag without interrupting the thread, so a sleeping watchdog notices at
         * its next check, about a second later, and exits without wiping.
         */
        @Override
        public void interrupt() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            while (true) {
                // For example with a 300-second timeout, the loop sleeps in one-second steps until
                // 300 whole seconds pass, then wipes unless cancelled.
                long inactive = (System.currentTimeMillis() - this.lastActivity) / 1000;
                if (inactive < SecretStore.this.timeoutSeconds && !this.cancelled) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        // An interrupt from elsewhere also wipes the secret unless cancelled.
                        if (!this.cancelled) {
                            SecretStore.wipeSecret();
                            return;
                        }
                        return;
                    }
                } else if (!this.cancelled) {
                    SecretStore.wipeSecret();
                    return;
                } else {
                    return;
                }
            }
        }
    }
}
