/*
 * Final-field snapshot filled by one eight-argument constructor and read through getters only;
 * nothing is checked, so null is kept as passed.
 */
package app.root.sdk.base.model.storage;

/**
 * The state an older version of the app kept field by field: one instance and the app settings.
 */
public class LegacyData {
    private final int timestamp;
    private final String ivr;
    private final boolean eula;
    /**
     * Final references only: the arrays are neither copied in nor out, so their contents can still
     * change.
     */
    private final byte[] secretValue;
    private final byte[] deviceValue;
    private final String registrationId;
    private final String userId;
    private final String tdsId;

    /**
     * Three Strings come last in the order registrationId, userId, tdsId; swapping them at a call
     * site compiles without error, since all share one type, as do secretValue and deviceValue.
     */
    public LegacyData(int timestamp, String ivr, boolean eula, byte[] secretValue, byte[] deviceValue,
            String registrationId, String userId, String tdsId) {
        this.timestamp = timestamp;
        this.ivr = ivr;
        this.eula = eula;
        this.secretValue = secretValue;
        this.deviceValue = deviceValue;
        this.registrationId = registrationId;
        this.userId = userId;
        this.tdsId = tdsId;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public String getIvr() {
        return ivr;
    }

    public boolean isEula() {
        return eula;
    }

    public byte[] getSecretValue() {
        return secretValue;
    }

    public byte[] getDeviceValue() {
        return deviceValue;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public String getUserId() {
        return userId;
    }

    public String getTdsId() {
        return tdsId;
    }
}
