/*
 * Collects the settings that hold for the whole app, on top of the texts it inherits as a bundle.
 * The part objects (layout, dpPlus, the update check, the global password, geolocation and score
 * generation) are made once with the instance, and their getters always return those same objects,
 * so they are filled in place. Plain values come through setters. Several reads use names other
 * than their fields: getAppUpdateConfig returns checkUpdate and isPinFallbackEnabled returns
 * allowPasswordFallback.
 */
package app.config.parser.general;

import app.config.parser.model.MessageBundle;
import app.config.parser.model.Screen;
import app.config.parser.request.CommandRequest;
import app.transform.MatrixHistory;
import app.view.ViewParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * General settings: the common view, functional options, layout, geolocation zones and score weights.
 */
public class GeneralSettings extends MessageBundle {
    private final Layout layout = new Layout();
    /**
     * Starts disabled; only a later setEnabled(true) on the returned Screen switches it on.
     */
    private final Screen dpPlus = new Screen(false);
    private final CheckUpdate checkUpdate = new CheckUpdate();
    /**
     * Separate from the CheckUpdate object: this switch says whether the check runs at start,
     * while that object's mandatory says whether its answer is required.
     */
    private boolean checkUpdateEnabled;
    private String secureChannelActionId;
    /**
     * Empty at first; getApp2AppUrls returns this live list, so entries are added through the
     * getter and keep the order they were added in.
     */
    private final List<CommandRequest> app2AppUrls = new ArrayList<>();
    private boolean authorizeCopyPaste;
    private boolean passwordConfirmation;
    /**
     * A plain int, 0 until set; this class gives no meaning to its values.
     */
    private int passwordFormat;
    /**
     * Null until set, and the getter returns it as stored.
     */
    private String deviceIdentificationMethod;
    private boolean deviceIdentificationMigrationEnabled;
    private boolean allowPasswordFallback;
    private boolean closeInBackground;
    private boolean restoreDataFieldsOnResume;
    private boolean reactivateOnSVUpdate;
    private boolean sslPinningEnabled;
    private String gatewayApiKey;
    /**
     * Made once, disabled and 0 until the caller sets it through getGlobalPassword.
     */
    private final ExpirationSettings globalPassword = new ExpirationSettings();
    private final MatrixHistory geolocation = new MatrixHistory();
    private final ViewParameters scoreGeneration = new ViewParameters();

    public Layout getLayout() {
        return layout;
    }

    public Screen getDpPlus() {
        return dpPlus;
    }

    /**
     * Returns the checkUpdate field; there is no setter, so it changes only through the returned
     * object.
     */
    public CheckUpdate getAppUpdateConfig() {
        return checkUpdate;
    }

    /**
     * Whether the profile asks for the update check at start.
     */
    public boolean isCheckUpdateEnabled() {
        return checkUpdateEnabled;
    }

    public void setCheckUpdateEnabled(boolean checkUpdateEnabled) {
        this.checkUpdateEnabled = checkUpdateEnabled;
    }

    public void setSecureChannelActionId(String secureChannelActionId) {
        this.secureChannelActionId = secureChannelActionId;
    }

    /**
     * The secure channel action app-to-app links run.
     */
    public String getSecureChannelActionId() {
        return secureChannelActionId;
    }

    public List<CommandRequest> getApp2AppUrls() {
        return app2AppUrls;
    }

    public void setAuthorizeCopyPaste(boolean authorizeCopyPaste) {
        this.authorizeCopyPaste = authorizeCopyPaste;
    }

    public boolean isAuthorizeCopyPaste() {
        return authorizeCopyPaste;
    }

    public void setPasswordConfirmation(boolean passwordConfirmation) {
        this.passwordConfirmation = passwordConfirmation;
    }

    public void setPasswordFormat(int passwordFormat) {
        this.passwordFormat = passwordFormat;
    }

    public void setDeviceIdentificationMethod(String deviceIdentificationMethod) {
        this.deviceIdentificationMethod = deviceIdentificationMethod;
    }

    public String getDeviceIdentificationMethod() {
        return deviceIdentificationMethod;
    }

    public void setDeviceIdentificationMigrationEnabled(boolean deviceIdentificationMigrationEnabled) {
        this.deviceIdentificationMigrationEnabled = deviceIdentificationMigrationEnabled;
    }

    public boolean isDeviceIdentificationMigrationEnabled() {
        return deviceIdentificationMigrationEnabled;
    }

    /**
     * No profile entry turns certificate validation off.
     */
    public boolean isCertificateValidationDisabled() {
        return false;
    }

    /**
     * Whether the password can be typed (the PIN fallback) when the biometric sensor fails.
     */
    public boolean isPinFallbackEnabled() {
        // Reads allowPasswordFallback, which is false until setAllowPasswordFallback(true) runs.
        return allowPasswordFallback;
    }

    public void setAllowPasswordFallback(boolean allowPasswordFallback) {
        this.allowPasswordFallback = allowPasswordFallback;
    }

    public void setCloseInBackground(boolean closeInBackground) {
        this.closeInBackground = closeInBackground;
    }

    public void setRestoreDataFieldsOnResume(boolean restoreDataFieldsOnResume) {
        this.restoreDataFieldsOnResume = restoreDataFieldsOnResume;
    }

    public void setReactivateOnSVUpdate(boolean reactivateOnSVUpdate) {
        this.reactivateOnSVUpdate = reactivateOnSVUpdate;
    }

    public void setSslPinningEnabled(boolean sslPinningEnabled) {
        this.sslPinningEnabled = sslPinningEnabled;
    }

    public void setGatewayApiKey(String gatewayApiKey) {
        this.gatewayApiKey = gatewayApiKey;
    }

    public ExpirationSettings getGlobalPassword() {
        return globalPassword;
    }

    /**
     * Both this and getScoreGeneration return objects made with the instance, never null.
     */
    public MatrixHistory getGeolocation() {
        return geolocation;
    }

    public ViewParameters getScoreGeneration() {
        return scoreGeneration;
    }

    public boolean isPasswordConfirmation() {
        return passwordConfirmation;
    }

    public int getPasswordFormat() {
        return passwordFormat;
    }
}
