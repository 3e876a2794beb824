package app.config.parser.general;

/**
 * Expiry of the local password.
 */
public class ExpirationSettings {
    private boolean enabled;
    private int expiration;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setExpiration(int expiration) {
        this.expiration = expiration;
    }
}
