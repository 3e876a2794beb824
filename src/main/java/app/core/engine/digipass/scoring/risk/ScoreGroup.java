/*
 * Package-private fields read directly by ScoreCalculator; the items vector must not be null,
 * since scoring iterates it.
 */
package app.core.engine.digipass.scoring.risk;

import java.util.Vector;

/**
 * A category of risk criteria and the score it must reach.
 */
public class ScoreGroup {
    final Vector<ScoreItem> items;
    final float threshold;

    public ScoreGroup(Vector<ScoreItem> items, float threshold) {
        this.items = items;
        this.threshold = threshold;
    }
}
