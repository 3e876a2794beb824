/*
 * A switch and a time, false and 0 until set; the setters store values as given, so the caller
 * must keep the time meaningful.
 */
package app.config.parser.general;

/**
 * How long the local password is kept once typed (seconds), when that is enabled.
 */
public class ExpirationSettings {
    private boolean enabled;
    private int expiration;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setExpiration(int expiration) {
        this.expiration = expiration;
    }

    public int getExpiration() {
        return expiration;
    }
}
