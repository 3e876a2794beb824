/*
 * Holds in memory the state the storage layer reads and writes, as plain fields with getters and
 * setters. The stored instances sit in one list, and the DIGIPASS+ token and its time offset sit
 * beside them in separate fields. The boolean flag of getTimestamp and setTimestamp chooses
 * between the two offsets. The pending notification is set through two setters that fill in one
 * kind and clear the other, so only one kind is pending at a time. Whether it is active is kept on
 * its own.
 */
package app.root.sdk.base.model.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app keeps across starts: the format version, language, EULA acceptance, time
 * offsets, the pending notification, the DIGIPASS+ token and the stored instances.
 */
public class StorageState {
    /**
     * The live list returned by getInstances, kept in insertion order; contains and remove compare
     * tokens with DeviceToken's equals.
     */
    private final List<DeviceToken> instances = new ArrayList<>();
    private DeviceToken dppToken;
    private int version;
    private int cVersion;
    private String language;
    private boolean eula;
    private int timestamp;
    private int dppTimestamp;
    private String ivr;
    private String notificationSn;
    private String notificationTds;
    private String notificationChallenge;
    private String notificationSaId;
    private boolean notificationActive;
    private boolean dppEnabled;
    private String deviceKeyPart;
    private boolean dirty;

    public List<DeviceToken> getInstances() {
        // Returns the list itself, so changes a caller makes to it change the stored state.
        return instances;
    }

    public void addInstance(DeviceToken token) {
        // Appends even when an equal token is already stored, unlike put below.
        instances.add(token);
    }

    public void removeInstance(DeviceToken token) {
        // Removes only the first equal token; if none is stored, nothing changes.
        instances.remove(token);
    }

    public DeviceToken getDppToken() {
        return dppToken;
    }

    public void setDppToken(DeviceToken dppToken) {
        this.dppToken = dppToken;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getCVersion() {
        return cVersion;
    }

    public void setCVersion(int cVersion) {
        this.cVersion = cVersion;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isEula() {
        return eula;
    }

    public void setEula(boolean eula) {
        this.eula = eula;
    }

    /**
     * The time offset of the instances, or of the DIGIPASS+ token.
     */
    public int getTimestamp(boolean dpp) {
        // Example: getTimestamp(true) returns the DIGIPASS+ offset, and getTimestamp(false)
        // returns the offset shared by the instances.
        return dpp ? dppTimestamp : timestamp;
    }

    public void setTimestamp(int timestamp, boolean dpp) {
        if (dpp) {
            dppTimestamp = timestamp;
        } else {
            this.timestamp = timestamp;
        }
    }

    public String getIvr() {
        return ivr;
    }

    public void setIvr(String ivr) {
        this.ivr = ivr;
    }

    /**
     * A pending transaction signing notification.
     */
    public void setNotificationTds(String serialNumber, String tdsId) {
        // Setting a signing notification clears the challenge and the action id, so a secure
        // channel notification left over from before can't mix with it; notificationActive is left
        // as it was.
        notificationSn = serialNumber;
        notificationTds = tdsId;
        notificationChallenge = null;
        notificationSaId = null;
    }

    /**
     * A pending secure channel notification.
     */
    public void setNotificationChallenge(String serialNumber, String challenge, String secureChannelActionId) {
        notificationSn = serialNumber;
        // Clears the signing id for the same reason, so exactly one kind of notification stays
        // filled in.
        notificationTds = null;
        notificationChallenge = challenge;
        notificationSaId = secureChannelActionId;
    }

    public String getNotificationSn() {
        return notificationSn;
    }

    public String getNotificationTds() {
        return notificationTds;
    }

    public String getNotificationChallenge() {
        return notificationChallenge;
    }

    public String getNotificationSaId() {
        return notificationSaId;
    }

    public boolean isNotificationActive() {
        return notificationActive;
    }

    public void setNotificationActive(boolean notificationActive) {
        this.notificationActive = notificationActive;
    }

    public boolean isDppEnabled() {
        return dppEnabled;
    }

    public void setDppEnabled(boolean dppEnabled) {
        this.dppEnabled = dppEnabled;
    }

    /**
     * The kind of device key the instances' keys are bound to; null (the device serial) unless set.
     */
    public String getDeviceKeyPart() {
        return deviceKeyPart;
    }

    /**
     * Adds the instance unless it is stored already.
     */
    public void put(DeviceToken token) {
        // A linear equals scan; adding a token that is already stored does nothing, so calling
        // this twice adds it once.
        if (!instances.contains(token)) {
            instances.add(token);
        }
    }

    /**
     * Marks that the state changed since it was last written.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
