package app.core.client.common.util;

import app.core.client.common.exceptions.PolicyParseException;
import app.core.engine.digipass.results.DeviceInfo;
import app.root.sdk.base.model.storage.DeviceToken;
import core.crypto.ApplicationTable;
import com.cyvevex.digipass.sdk.utils.utilities.SdkUtils;
import com.cyvevex.digipass.sdk.obfuscated.DigipassEngine;

import token.sdk.engine.core.result.DeviceStatus;

/**
 * A stored instance, or activation data, as the token engine reads it: its serial number, status
 * and password rules.
 */
public class PasswordPolicy {
    private final DeviceStatus status;
    private byte[] staticVector;

    /**
     * An activated instance: its static vector and dynamic state.
     */
    public PasswordPolicy(DeviceToken token) {
        status = DigipassEngine.getDeviceStatus(token.getSecretValue(), token.getDeviceValue(), null);
    }

    /**
     * A device before its activation: its static vector alone.
     */
    public PasswordPolicy(byte[] staticVector) {
        status = DigipassEngine.getDeviceStatus(staticVector, null, null);
        this.staticVector = staticVector;
    }

    /**
     * Activation data: the static vector, serial number and activation code in one string.
     */
    public PasswordPolicy(String activationData) throws PolicyParseException {
        status = DigipassEngine.getDeviceStatus(null, null, activationData);
        if (status.getReturnCode() != 0) {
            throw new PolicyParseException(status.getReturnCode());
        }
    }

    public boolean hasError() {
        return status.getReturnCode() != 0;
    }

    public boolean isBlocked() {
        return status.getStatus() == 2;
    }

    public String getSerialNumber() {
        return status.getSerialNumber();
    }

    /**
     * The name an instance gets when it has none: its serial number.
     */
    public String getIdentifier() {
        return status.getSerialNumber();
    }

    public boolean isPasswordRequired() {
        return status.isPinCheckEnabled();
    }

    public int getMinLength() {
        return status.getPinMinimumLength();
    }

    /**
     * The longest password the instance takes.
     */
    public int getPasswordLength() {
        return status.getPinMaximumLength();
    }

    /**
     * Whether a local password is set.
     */
    public boolean hasOldPassword() {
        return status.isPasswordEnabled();
    }

    /**
     * Whether the instance wants a password and has none yet.
     */
    public boolean isCreatePasswordRequired() {
        return isPasswordRequired() && !hasOldPassword();
    }

    public int getRemainingTries() {
        return status.getPasswordTriesLeft();
    }

    public byte getVersion() {
        return (byte) status.getVersion();
    }

    public int getSequenceNumber() {
        return status.getSequenceNumber();
    }

    public boolean isTimeBased() {
        return status.getSlots().length > 0 && status.getSlots()[0].isTimeBased();
    }

    /**
     * The application (slot) with this index (the slot id the engine knows it by), or null.
     */
    public DeviceInfo.AppCounter getAppCounter(int index) {
        DeviceStatus.SlotStatus slot = findSlot(index);
        return slot == null ? null : new DeviceInfo.AppCounter(slot);
    }

    private DeviceStatus.SlotStatus findSlot(int index) {
        for (DeviceStatus.SlotStatus slot : status.getSlots()) {
            if (slot.getId() == index) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Whether the engine reads the instance.
     */
    public boolean isSupported() {
        return status.getReturnCode() == 0;
    }

    /**
     * The challenge fields of the application (slot) with this index: how many, and the longest
     * each may be.
     */
    public ApplicationTable.Entry getChallengeInfo(int index) {
        DeviceStatus.SlotStatus slot = findSlot(index);
        if (slot == null) {
            return new ApplicationTable.Entry((byte) 0, new byte[0]);
        }
        byte[] lengths = new byte[slot.getEntryCount()];
        for (int i = 0; i < lengths.length && i < slot.getReferenceValues().length; i++) {
            lengths[i] = (byte) slot.getReferenceValues()[i];
        }
        return new ApplicationTable.Entry((byte) slot.getEntryCount(), lengths);
    }

    /**
     * The data fields of the application with this index, each one character at least.
     */
    public DeviceInfo.FieldSpec getDataFieldSpec(int index) {
        ApplicationTable.Entry entry = getChallengeInfo(index);
        int[] longest = new int[entry.getFieldCount()];
        int[] shortest = new int[longest.length];
        for (int i = 0; i < longest.length; i++) {
            longest[i] = entry.getValues()[i] & 255;
            shortest[i] = 1;
        }
        return new DeviceInfo.FieldSpec(longest, shortest);
    }

    /**
     * Whether the serial number has to come from elsewhere: the instance carries none.
     */
    public boolean isSerialLocked() {
        return getSerialNumber() == null || getSerialNumber().isEmpty();
    }

    /**
     * Whether no code can be entered for the instance: it is blocked.
     */
    public boolean isCodeLocked() {
        return isBlocked();
    }

    /**
     * The part of a device's static vector that differs from one device to the next: its 16-byte
     * device key.
     */
    public byte[] getSalt() {
        return java.util.Arrays.copyOfRange(staticVector, 27, 43);
    }

    /**
     * Hex text as bytes; text that is not hex is refused with the engine's code.
     */
    public static byte[] decodeBytes(String hex) throws PolicyParseException {
        if (hex == null || !SdkUtils.isHexString(hex) || hex.length() % 2 != 0) {
            throw new PolicyParseException(-4019);
        }
        return SdkUtils.hexToBytes(hex);
    }

    /**
     * The seven serial characters that activation data carries after its static vector; with the
     * vector's three-character prefix they make the serial number. The layout is the engine's
     * (DigipassEngine.authenticateFromVector).
     */
    public static String computeChecksum(String activationData) {
        boolean fixed = activationData.charAt(3) - '0' <= 7;
        int start = 2 * (fixed ? 56 : Integer.parseInt(activationData.substring(4, 8), 16) + 4);
        StringBuilder serial = new StringBuilder();
        // up to version 7 the serial is hex coded: every second character from index 1
        for (int i = 0; i < 7; i++) {
            serial.append(fixed ? activationData.charAt(start + 2 * i + 1) : activationData.charAt(start + i));
        }
        return serial.toString();
    }

    /**
     * Whether the instance's password serves every instance of a multi-device activation.
     */
    public boolean supportsPasswordSharing() {
        return status.isMultiDevice();
    }

    /**
     * Whether the instance's activation and reactivation codes are hexadecimal (else decimal).
     */
    public boolean isStrict() {
        return status.isHexCodes();
    }

    public boolean isActivated() {
        return status.getStatus() == 1;
    }

    /**
     * Whether the instance has an application that signs: one that takes challenge fields.
     */
    public boolean isSigningApplication() {
        for (DeviceStatus.SlotStatus slot : status.getSlots()) {
            if (slot.getEntryCount() > 0) {
                return true;
            }
        }
        return false;
    }
}
