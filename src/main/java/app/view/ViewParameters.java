package app.view;

/**
 * Mutable holder for view transform numbers, rotation, opacity, depth and four text values; every
 * setter stores its argument unchanged, with no range check.
 */
public class ViewParameters {
    private double scaleX;
    private double skewY;
    private double skewX;
    private double scaleY;

    private double translateX;
    private double translateY;
    private double perspectiveX;
    private double perspectiveY;

    private double rotation;
    private double opacity;
    private String primaryValue;
    private String secondaryValue;
    private String tertiaryValue;
    private double depth;

    /**
     * Defaults: scaleX, skewX and translateY start at 1.0, all other numbers including opacity at
     * 0.0, and each text value at the string "0", not null.
     */
    public ViewParameters() {
        scaleX = 1.0;
        skewY = 0.0;
        skewX = 1.0;
        scaleY = 0.0;

        translateX = 0.0;
        translateY = 1.0;
        perspectiveX = 0.0;
        primaryValue = "0";
        perspectiveY = 0.0;
        secondaryValue = "0";
        rotation = 0.0;
        tertiaryValue = "0";
        opacity = 0.0;
        // The field is declared lower down; Java lets the constructor assign it anyway, and since
        // it has no initializer this value stands.
        quaternaryValue = "0";
        depth = 0.0;
    }

    public double getTranslateX() {
        return translateX;
    }

    public double getTranslateY() {
        return translateY;
    }

    public double getPerspectiveX() {
        return perspectiveX;
    }

    public String getPrimaryValue() {
        return primaryValue;
    }

    public double getPerspectiveY() {
        return perspectiveY;
    }

    public void setUpdating(boolean b) {

    }

    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    public double getRotation() {
        return rotation;
    }

    /**
     * Text values accept any string, null included; nothing converts them to numbers here.
     */
    public void setPrimaryValue(String primaryValue) {
        this.primaryValue = primaryValue;
    }

    public String getTertiaryValue() {
        return tertiaryValue;
    }

    public void setTertiaryValue(String tertiaryValue) {
        this.tertiaryValue = tertiaryValue;
    }

    public double getOpacity() {
        return opacity;
    }

    public void setOpacity(double opacity) {
        this.opacity = opacity;
    }


    public void setSecondaryValue(String secondaryValue) {
        this.secondaryValue = secondaryValue;
    }

    public String getSecondaryValue() {
        return secondaryValue;
    }

    private String quaternaryValue;

    public void setQuaternaryValue(String quaternaryValue) {
        this.quaternaryValue = quaternaryValue;
    }

    public String getQuaternaryValue() {
        return quaternaryValue;
    }

    public double getDepth() {
        return depth;
    }

    public void setDepth(double depth) {
        this.depth = depth;
    }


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

    public void setTranslateX(double translateX) {
        this.translateX = translateX;
    }

    public void setTranslateY(double translateY) {
        this.translateY = translateY;
    }

    public void setPerspectiveX(double perspectiveX) {
        this.perspectiveX = perspectiveX;
    }

    public void setPerspectiveY(double perspectiveY) {
        this.perspectiveY = perspectiveY;
    }

    public void setScaleY(double scaleY) {
        this.scaleY = scaleY;
    }

    public void setScaleX(double scaleX) {
        this.scaleX = scaleX;
    }

    public void setSkewY(double skewY) {
        this.skewY = skewY;
    }

    public void setSkewX(double skewX) {
        this.skewX = skewX;
    }
}
