package app.core.client.common.util;

/**
 * How long a challenge the instance's applications (slots) take.
 */
public final class PasswordLimits {
    private PasswordLimits() {
    }

    /**
     * A challenge field takes at least one character.
     */
    public static int getMinChallengeLength(int slot, PasswordPolicy policy, int field) {
        return 1;
    }

    /**
     * The longest the challenge field of the slot may be.
     */
    public static int getMaxChallengeLength(int slot, PasswordPolicy policy, int field) {
        return policy.getChallengeInfo(slot).getValues()[field];
    }
}
