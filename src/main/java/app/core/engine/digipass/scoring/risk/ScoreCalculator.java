/*
 * Turns three groups of weighted criteria into one status byte, throwing on the first negative
 * threshold or weight found while scoring.
 */
package app.core.engine.digipass.scoring.risk;

/**
 * The risk status put into a code: bit 0 for the platform category, bit 1 for the user
 * category and bit 2 for the context category, each set when the weights of the category's met
 * criteria add up to its threshold.
 */
public final class ScoreCalculator {
    /** A negative weight or threshold. */
    public static final int INVALID_WEIGHT = -4301;

    private ScoreCalculator() {
    }

    public static byte calculate(ScoreGroup platform, ScoreGroup user, ScoreGroup context) throws ScoreException {
        // Groups are scored platform, user, context in that order, and << binds before |: platform
        // and context passing, user failing gives 1 | 0 | 4 = 5.
        return (byte) (passes(platform) | passes(user) << 1 | passes(context) << 2);
    }

    private static int passes(ScoreGroup group) throws ScoreException {
        if (group.threshold < 0) {
            throw new ScoreException(INVALID_WEIGHT);
        }
        float score = 0;
        for (ScoreItem item : group.items) {
            // An unmet item with a negative weight still throws, since this check comes before the
            // met test.
            if (item.weight < 0) {
                throw new ScoreException(INVALID_WEIGHT);
            }
            if (item.met) {
                score += item.weight;
            }
        }
        // An empty group with threshold 0 passes, since 0 >= 0.
        return score >= group.threshold ? 1 : 0;
    }
}
