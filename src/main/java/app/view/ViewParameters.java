/*
 * Plain value holder: each getter returns exactly what the constructor or the latest matching
 * setter stored, and no method reads any other field, so thresholds, weights and versions never
 * affect one another here. Nothing in this class computes a score or compares versions. For
 * example, setAndroidVersionWeight(2.5) followed by getAndroidVersionWeight() simply returns 2.5.
 */
package app.view;

/**
 * The profile's score generation: the threshold of each category, the weight of each of its
 * checks and the minimum version of each platform; every setter stores its argument unchanged,
 * with no range check.
 */
public class ViewParameters {
    /**
     * The declaration order does not group thresholds apart from weights. Each setter writes only
     * its own field, so changing a threshold never rescales any weight.
     */
    private double platformThreshold;
    private double rootingStatusWeight;
    private double userThreshold;
    private double passwordProtectedWeight;

    private double biometryProtectedWeight;
    private double contextThreshold;
    private double geolocationPositionWeight;
    private double androidVersionWeight;

    private double iosVersionWeight;
    private double blackBerryVersionWeight;
    /**
     * Versions are kept as text, so a value such as "7.1.2" keeps its dots and any suffix exactly
     * as written; whether "10" ranks above "9" depends on whoever reads them.
     */
    private String androidMinimumVersion;
    private String iosMinimumVersion;
    private String blackBerryMinimumVersion;
    private double windowsPhoneVersionWeight;

    /**
     * Defaults: platformThreshold, userThreshold and contextThreshold start at 1.0, all weights at
     * 0.0, and each minimum version at the string "0", not null.
     */
    public ViewParameters() {
        // Every field is set explicitly. The 0.0 weights match Java's default anyway, but the "0"
        // versions matter because a String field would otherwise start as null.
        platformThreshold = 1.0;
        rootingStatusWeight = 0.0;
        userThreshold = 1.0;
        passwordProtectedWeight = 0.0;

        biometryProtectedWeight = 0.0;
        contextThreshold = 1.0;
        geolocationPositionWeight = 0.0;
        androidMinimumVersion = "0";
        androidVersionWeight = 0.0;
        iosMinimumVersion = "0";
        iosVersionWeight = 0.0;
        blackBerryMinimumVersion = "0";
        blackBerryVersionWeight = 0.0;
        windowsPhoneMinimumVersion = "0";
        windowsPhoneVersionWeight = 0.0;
    }

    public double getBiometryProtectedWeight() {
        return biometryProtectedWeight;
    }

    public double getContextThreshold() {
        return contextThreshold;
    }

    public double getGeolocationPositionWeight() {
        return geolocationPositionWeight;
    }

    public String getAndroidMinimumVersion() {
        return androidMinimumVersion;
    }

    public double getAndroidVersionWeight() {
        return androidVersionWeight;
    }

    public void setEnabled(boolean enabled) {

    }

    public void setIosVersionWeight(double iosVersionWeight) {
        this.iosVersionWeight = iosVersionWeight;
    }

    public double getIosVersionWeight() {
        return iosVersionWeight;
    }

    /**
     * Minimum versions accept any string, null included; nothing converts them to numbers here.
     */
    public void setAndroidMinimumVersion(String androidMinimumVersion) {
        this.androidMinimumVersion = androidMinimumVersion;
    }

    public String getBlackBerryMinimumVersion() {
        return blackBerryMinimumVersion;
    }

    /**
     * As with the Android setter, a null here replaces the "0" default, so
     * getBlackBerryMinimumVersion can then return null.
     */
    public void setBlackBerryMinimumVersion(String blackBerryMinimumVersion) {
        this.blackBerryMinimumVersion = blackBerryMinimumVersion;
    }

    public double getBlackBerryVersionWeight() {
        return blackBerryVersionWeight;
    }

    public void setBlackBerryVersionWeight(double blackBerryVersionWeight) {
        this.blackBerryVersionWeight = blackBerryVersionWeight;
    }


    public void setIosMinimumVersion(String iosMinimumVersion) {
        this.iosMinimumVersion = iosMinimumVersion;
    }

    public String getIosMinimumVersion() {
        return iosMinimumVersion;
    }

    /**
     * This field is declared among the methods rather than with the others; its starting value "0"
     * still comes from the constructor, because declaration position has no effect on constructor
     * code.
     */
    private String windowsPhoneMinimumVersion;

    public void setWindowsPhoneMinimumVersion(String windowsPhoneMinimumVersion) {
        this.windowsPhoneMinimumVersion = windowsPhoneMinimumVersion;
    }

    public String getWindowsPhoneMinimumVersion() {
        return windowsPhoneMinimumVersion;
    }

    public double getWindowsPhoneVersionWeight() {
        return windowsPhoneVersionWeight;
    }

    public void setWindowsPhoneVersionWeight(double windowsPhoneVersionWeight) {
        this.windowsPhoneVersionWeight = windowsPhoneVersionWeight;
    }


    public double getPasswordProtectedWeight() {
        return passwordProtectedWeight;
    }

    public double getPlatformThreshold() {
        return platformThreshold;
    }

    /**
     * Returns 1.0 until setUserThreshold is called.
     */
    public double getUserThreshold() {
        return userThreshold;
    }

    public double getRootingStatusWeight() {
        return rootingStatusWeight;
    }

    public void setBiometryProtectedWeight(double biometryProtectedWeight) {
        this.biometryProtectedWeight = biometryProtectedWeight;
    }

    public void setContextThreshold(double contextThreshold) {
        this.contextThreshold = contextThreshold;
    }

    public void setGeolocationPositionWeight(double geolocationPositionWeight) {
        this.geolocationPositionWeight = geolocationPositionWeight;
    }

    public void setAndroidVersionWeight(double androidVersionWeight) {
        this.androidVersionWeight = androidVersionWeight;
    }

    public void setPasswordProtectedWeight(double passwordProtectedWeight) {
        this.passwordProtectedWeight = passwordProtectedWeight;
    }

    public void setPlatformThreshold(double platformThreshold) {
        this.platformThreshold = platformThreshold;
    }

    public void setRootingStatusWeight(double rootingStatusWeight) {
        this.rootingStatusWeight = rootingStatusWeight;
    }

    public void setUserThreshold(double userThreshold) {
        this.userThreshold = userThreshold;
    }
}
