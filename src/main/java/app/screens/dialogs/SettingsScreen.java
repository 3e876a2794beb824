/*
 * Gathers the settings dialogs in one list and finds each one by a stored position. Callers add
 * screen objects to the list returned by getScreens and record each position with the matching
 * setter. A typed getter then reads the list at that position and casts the element. Every
 * position starts at -1, meaning unset, and the enabled flag starts false. Only the callers keep
 * positions and list contents in step; nothing here checks them.
 */
package app.screens.dialogs;

import app.config.parser.model.MessageBundle;

import java.util.ArrayList;
import java.util.List;

public class SettingsScreen extends MessageBundle {
    private int renameIndex;
    private int providerIndex;
    private int onlineTimeIndex;
    private int infoIndex;
    private int deleteIndex;
    private int languageIndex;
    private int changePasswordIndex;
    private int offlineTimeIndex;
    private int tokenIndex;
    private int reactivationIndex;
    private int fingerprintIndex;
    private int faceIndex;
    private boolean enabled;
    /**
     * The list holds Object, so any type can be added; the type is only checked when a typed
     * getter casts the element, which throws ClassCastException on a mismatch.
     */
    private List<Object> screens;


    public SettingsScreen() {
        super("Settings", "Settings");
        // A typed getter called while its position is still -1 reaches ArrayList.get(-1), which
        // throws IndexOutOfBoundsException.
        changePasswordIndex = -1;
        reactivationIndex = -1;
        onlineTimeIndex = -1;
        offlineTimeIndex = -1;
        infoIndex = -1;
        providerIndex = -1;
        renameIndex = -1;
        deleteIndex = -1;
        languageIndex = -1;
        tokenIndex = -1;
        fingerprintIndex = -1;
        faceIndex = -1;
        enabled = false;
        screens = new ArrayList<>();
    }

    /**
     * Every typed screen getter goes through this method without a bounds check, so a position at
     * or beyond the list size also throws IndexOutOfBoundsException.
     */
    private Object getScreenAt(int index) {
        return this.screens.get(index);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAddInstanceIndex(int addInstanceIndex) {

    }

    public void setChangePasswordIndex(int changePasswordIndex) {
        this.changePasswordIndex = changePasswordIndex;
    }

    public void setDeleteIndex(int deleteIndex) {
        this.deleteIndex = deleteIndex;
    }

    public void setInfoIndex(int infoIndex) {
        this.infoIndex = infoIndex;
    }

    /**
     * Example: with an empty list, getScreens().add(new ChangePasswordScreen()) followed by
     * setChangePasswordIndex(0) makes this return that screen; left at -1, it throws.
     */
    public ChangePasswordScreen getChangePasswordScreen() {
        return (ChangePasswordScreen) getScreenAt(changePasswordIndex);
    }

    /**
     * Returns -1 while unset, which lets a caller test the position before calling the screen
     * getter.
     */
    public int getChangePasswordIndex() {
        return changePasswordIndex;
    }

    public DeleteInstanceScreen getDeleteScreen() {
        return (DeleteInstanceScreen) getScreenAt(deleteIndex);
    }


    public InstanceInfoScreen getInfoScreen() {
        return (InstanceInfoScreen) getScreenAt(infoIndex);
    }

    public void setBiometricFaceIndex(int biometricFaceIndex) {
        this.faceIndex = biometricFaceIndex;
    }

    public BiometricFaceScreen getBiometricFaceScreen() {
        return (BiometricFaceScreen) getScreenAt(faceIndex);
    }

    public void setProviderIndex(int providerIndex) {
        this.providerIndex = providerIndex;
    }

    public void setBiometricFingerprintIndex(int biometricFingerprintIndex) {
        this.fingerprintIndex = biometricFingerprintIndex;
    }

    public BiometricFingerprintScreen getBiometricFingerprintScreen() {
        return (BiometricFingerprintScreen) getScreenAt(fingerprintIndex);
    }

    /**
     * This position is only stored and read back by getReactivationIndex; no getter here fetches a
     * screen at it.
     */
    public void setReactivationIndex(int reactivationIndex) {
        this.reactivationIndex = reactivationIndex;
    }

    public void setLanguageIndex(int languageIndex) {
        this.languageIndex = languageIndex;
    }

    public LanguageScreen getLanguageScreen() {
        return (LanguageScreen) getScreenAt(languageIndex);
    }

    /**
     * The online and offline positions have setters but no int getters, so only these screen
     * getters read them.
     */
    public OnlineTimeSyncScreen getOnlineTimeScreen() {
        return (OnlineTimeSyncScreen) getScreenAt(onlineTimeIndex);
    }

    public OfflineTimeSyncScreen getOfflineTimeScreen() {
        return (OfflineTimeSyncScreen) getScreenAt(offlineTimeIndex);
    }

    public int getBiometricFingerprintIndex() {
        return fingerprintIndex;
    }

    public int getReactivationIndex() {
        return reactivationIndex;
    }


    public void setTokenIndex(int tokenIndex) {
        this.tokenIndex = tokenIndex;
    }

    public TokenDerivationScreen getTokenScreen() {
        return (TokenDerivationScreen) getScreenAt(tokenIndex);
    }

    public int getTokenIndex() {
        return tokenIndex;
    }

    public ProviderInfoScreen getProviderScreen() {
        return (ProviderInfoScreen) getScreenAt(providerIndex);
    }

    public void setOnlineTimeIndex(int onlineTimeIndex) {
        this.onlineTimeIndex = onlineTimeIndex;
    }

    public void setOfflineTimeIndex(int offlineTimeIndex) {
        this.offlineTimeIndex = offlineTimeIndex;
    }

    public void setRenameIndex(int renameIndex) {
        this.renameIndex = renameIndex;
    }

    public RenameInstanceScreen getRenameScreen() {
        return (RenameInstanceScreen) getScreenAt(renameIndex);
    }

    /**
     * Returns the live list. Removing an entry shifts every later position down by one, so stored
     * indexes past that point then select the wrong element until they are set again.
     */
    public List<Object> getScreens() {
        return screens;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getBiometricFaceIndex() {
        return faceIndex;
    }
}
