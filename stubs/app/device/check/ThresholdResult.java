/*
 * Part of the stand-in for the location service: a position and its accuracy in metres.
 */
package app.device.check;

public class ThresholdResult {
    final double latitude;
    final double longitude;
    private final double score;

    ThresholdResult(double latitude, double longitude, double score) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.score = score;
    }

    public double getScore() {
        return score;
    }
}
