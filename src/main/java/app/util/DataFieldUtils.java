package app.util;

import app.config.parser.application.CryptoAction;
import app.core.client.common.util.PasswordPolicy;

/**
 * Limits of the data fields an action signs.
 */
public final class DataFieldUtils {
    private DataFieldUtils() {
    }

    /**
     * The longest data field i may be: what the instance's application takes, cut to the profile's
     * limit when it gives one.
     */
    public static int getMaxLength(CryptoAction action, PasswordPolicy policy, int i) {
        int limit = policy.getChallengeInfo(action.getCryptoAppIndex()).getValues()[i];
        int configured = action.getInputFields()[i].getMaxLength();
        return configured > 0 ? Math.min(configured, limit) : limit;
    }

    /**
     * Whether a data field given from outside can't be used: none, or longer than it may be.
     */
    public static boolean isInvalid(CryptoAction action, PasswordPolicy policy, int i, String value) {
        return value == null || value.isEmpty() || value.length() > getMaxLength(action, policy, i);
    }
}
