package app.transform;

/**
 * Plain holder for four matrix coefficients; every field starts at 0.0 and no setter checks or
 * clamps its value.
 */
public class AffineMatrix {
    private double scaleX;
    private double skewY;
    private double skewX;
    private double scaleY;
    public double getScaleY() {
        return scaleY;
    }

    public double getScaleX() {
        return scaleX;
    }

    public double getSkewX() {
        return skewX;
    }

    public double getSkewY() {
        return skewY;
    }

    public void setScaleY(double scaleY) {
        this.scaleY = scaleY;
    }

    public void setScaleX(double scaleX) {
        this.scaleX = scaleX;
    }


    public void setSkewX(double skewX) {
        this.skewX = skewX;
    }

    public void setSkewY(double skewY) {
        this.skewY = skewY;
    }
}
