/*
 * Static device settings that EngineFactory.load copies out of the static vector's header, mostly
 * as unsigned byte values from 0 to 255; the engine holds them in its params field.
 */
package token.sdk.engine.core.model;

/**
 * The static settings of a device, read from its static vector.
 */
public class EngineParams {
    public byte version;
    public String serialNumber;
    public int applicationType;
    public int pinMinimumLength;
    public int pinMaximumLength;
    public boolean pinCheckEnabled;
    public boolean weakPinCheck;
    public int lockPolicy;
    public int pinTryLimit;
    public int passwordTryLimit;
    public boolean longPrimaryCode;
    public boolean longSecondaryCode;
    public boolean hexCodes;
    public boolean checkDigit;
    public boolean multiDevice;
    public boolean deviceCodeSupported;
    public byte[] encryptedKey;
    public int keyIndex;
    public int timeStep;
    /**
     * Kept signed, since load copies the raw byte, so it ranges from -128 to 127, unlike the other
     * byte fields.
     */
    public int timeShift;
    public int deviceCodeBits;
    public int deviceCodeDigits;
}
