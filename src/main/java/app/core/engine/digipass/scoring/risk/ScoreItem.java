/*
 * Holds values only; a negative weight is accepted here and rejected when ScoreCalculator scores
 * it.
 */
package app.core.engine.digipass.scoring.risk;

/**
 * One risk criterion: whether it is met and its weight.
 */
public class ScoreItem {
    final boolean met;
    final float weight;

    public ScoreItem(boolean met, float weight) {
        this.met = met;
        this.weight = weight;
    }
}
