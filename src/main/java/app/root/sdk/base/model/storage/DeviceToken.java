/*
 * Mutable record of one stored instance with plain accessors and no checks, so fields never set
 * stay false, null or 0. The registration identifier is shared: setRegistrationId and
 * setActivationReference both write it, and isPushEnabled and isLicensed both test it for null, so
 * either setter changes both answers at once. The two biometric flags can be set one by one or
 * together through setAllowed.
 */
package app.root.sdk.base.model.storage;

/**
 * One stored DIGIPASS instance: its name, secret and device values, the identifiers the server
 * gave it and its protection settings.
 */
public class DeviceToken {
    /**
     * initialized and enabled are separate flags; no setter here ties one to the other.
     */
    private boolean initialized;
    private boolean enabled;
    private String name;
    /**
     * Both byte arrays are stored and returned as the same objects, never copied, so a caller
     * changing one changes this token's value.
     */
    private byte[] secretValue;
    private byte[] deviceValue;
    private String userId;
    /**
     * Only null makes isPushEnabled and isLicensed false; any other value, whatever its content,
     * makes both true.
     */
    private String registrationId;
    private String tdsId;
    private boolean postActivation;
    private boolean biometricUsed;
    private boolean biometricAsked;
    private String notifId;
    private int pwdFormat;
    private int fingerprintVersion;
    private boolean locked;
    private int keyType;
    /** Kept while an activation runs: the serial typed, whether it waits. */
    private String serial;
    private boolean pending;

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getSecretValue() {
        return secretValue;
    }

    public void setSecretValue(byte[] secretValue) {
        this.secretValue = secretValue;
    }

    public byte[] getDeviceValue() {
        return deviceValue;
    }

    public void setDeviceValue(byte[] deviceValue) {
        this.deviceValue = deviceValue;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getTdsId() {
        return tdsId;
    }

    public void setTdsId(String tdsId) {
        this.tdsId = tdsId;
    }

    public boolean isPostActivation() {
        return postActivation;
    }

    public void setPostActivation(boolean postActivation) {
        this.postActivation = postActivation;
    }

    public boolean isBiometricUsed() {
        return biometricUsed;
    }

    public void setBiometricUsed(boolean biometricUsed) {
        this.biometricUsed = biometricUsed;
    }

    public boolean isBiometricAsked() {
        return biometricAsked;
    }

    public void setBiometricAsked(boolean biometricAsked) {
        this.biometricAsked = biometricAsked;
    }

    public String getNotifId() {
        return notifId;
    }

    public void setNotifId(String notifId) {
        this.notifId = notifId;
    }

    public int getPwdFormat() {
        return pwdFormat;
    }

    public void setPwdFormat(int pwdFormat) {
        this.pwdFormat = pwdFormat;
    }

    public int getFingerprintVersion() {
        return fingerprintVersion;
    }

    public void setFingerprintVersion(int fingerprintVersion) {
        this.fingerprintVersion = fingerprintVersion;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Which key protects the instance (AbstractKeyManager.getKeyForAccount); 0, the key part
     * kept in storage, unless set.
     */
    public int getKeyType() {
        return keyType;
    }

    /**
     * Whether the instance is registered with the server, which can then notify it.
     */
    public boolean isPushEnabled() {
        return registrationId != null;
    }

    public String getSerialNumber() {
        // The same field setSerial writes; no other method here touches it.
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * The registration identifier the server activated the instance for.
     */
    public void setActivationReference(String activationReference) {
        // Overwrites whatever setRegistrationId stored; the last of the two to run wins.
        registrationId = activationReference;
    }

    /**
     * Whether the instance used up a licence: the server activated it for a registration.
     */
    public boolean isLicensed() {
        return registrationId != null;
    }

    /**
     * The answer to whether the biometric sensor releases the password: asked once.
     */
    public void setAllowed(boolean allowed) {
        // setBiometricUsed alone leaves biometricAsked untouched, while this marks the question
        // asked even for a refusal, so false is still recorded as an answer.
        biometricUsed = allowed;
        biometricAsked = true;
    }
}
