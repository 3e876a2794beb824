/*
 * Holds a snapshot of a device and its slots for callers, built field by field through setters and
 * read through getters. The constructors fix only the return code and an optional cause; every
 * other field stays at its Java default of 0, false or null until a setter fills it, so a status
 * built only from a failure code carries no device data. The object keeps only the values and
 * arrays handed to its setters, never an engine or its state objects, so later changes to the
 * engine do not show here. Arrays and nested SlotStatus objects are stored and returned as the
 * same references, not copies. SlotStatus follows the same pattern for a single slot.
 */
package token.sdk.engine.core.result;

/**
 * A device's status as the engine reads it from its static vector and dynamic state, with the
 * status of each slot.
 */
public class DeviceStatus {
    /**
     * Final and set only by a constructor; read it before any other getter, because on failure the
     * other fields keep their defaults.
     */
    private final int returnCode;
    /**
     * Null when the one-argument constructor is used.
     */
    private final Throwable cause;
    private int version;
    /**
     * Stays 0 unless setStatus runs.
     */
    private byte status;
    private String serialNumber;
    private int applicationType;
    private boolean challengeBound;
    private int pinMinimumLength;
    private int pinMaximumLength;
    private boolean pinCheckEnabled;
    private boolean weakPinCheck;
    private boolean lockOnFailure;
    private int pinTryLimit;
    /**
     * Stored beside pinTryLimit, but nothing here ties one to the other, so a setter may store a
     * count above the limit.
     */
    private int pinTriesLeft;
    private int passwordTryLimit;
    private int passwordTriesLeft;
    private boolean primaryDeviceCodeSupported;
    private boolean longPrimaryCode;
    private boolean longSecondaryCode;
    private boolean hexCodes;
    private boolean checkDigit;
    private long statusTime;
    /**
     * The setter keeps the caller's array itself, so later writes to that array show here.
     */
    private byte[] encryptedKey;
    /**
     * An int, so a negative shift can be held.
     */
    private int timeShift;
    private int timeStep;
    private int keyIndex;
    private int storageVersion;
    private int structureVersion;
    private int cryptoVersion;
    private boolean deviceCodeEnabled;
    private long lastUseTime;
    private boolean multiDevice;
    /**
     * A single SlotStatus kept apart from the slots array; nothing in this class links it to an
     * entry there.
     */
    private SlotStatus dedicatedSlot;
    private int deviceCodeBits;
    private int sequenceNumber;
    private int protectionType;
    private boolean biometricEnabled;
    private boolean passwordEnabled;
    /**
     * Null until setSlots runs, so callers of getSlots must handle null as well as an empty array.
     */
    private SlotStatus[] slots;

    public void setVersion(int version) {
        this.version = version;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setApplicationType(int applicationType) {
        this.applicationType = applicationType;
    }

    public void setChallengeBound(boolean challengeBound) {
        this.challengeBound = challengeBound;
    }

    public void setPinMinimumLength(int pinMinimumLength) {
        this.pinMinimumLength = pinMinimumLength;
    }

    public void setPinMaximumLength(int pinMaximumLength) {
        this.pinMaximumLength = pinMaximumLength;
    }

    public void setPinCheckEnabled(boolean pinCheckEnabled) {
        this.pinCheckEnabled = pinCheckEnabled;
    }

    public void setWeakPinCheck(boolean weakPinCheck) {
        this.weakPinCheck = weakPinCheck;
    }

    public void setLockOnFailure(boolean lockOnFailure) {
        this.lockOnFailure = lockOnFailure;
    }

    public void setPinTryLimit(int pinTryLimit) {
        this.pinTryLimit = pinTryLimit;
    }

    public void setPinTriesLeft(int pinTriesLeft) {
        this.pinTriesLeft = pinTriesLeft;
    }

    public void setPasswordTryLimit(int passwordTryLimit) {
        this.passwordTryLimit = passwordTryLimit;
    }

    public void setPasswordTriesLeft(int passwordTriesLeft) {
        this.passwordTriesLeft = passwordTriesLeft;
    }

    public void setPrimaryDeviceCodeSupported(boolean primaryDeviceCodeSupported) {
        this.primaryDeviceCodeSupported = primaryDeviceCodeSupported;
    }

    public void setLongPrimaryCode(boolean longPrimaryCode) {
        this.longPrimaryCode = longPrimaryCode;
    }

    public void setLongSecondaryCode(boolean longSecondaryCode) {
        this.longSecondaryCode = longSecondaryCode;
    }

    public boolean isHexCodes() {
        return hexCodes;
    }

    public void setHexCodes(boolean hexCodes) {
        this.hexCodes = hexCodes;
    }

    public void setCheckDigit(boolean checkDigit) {
        this.checkDigit = checkDigit;
    }

    public void setStatusTime(long statusTime) {
        this.statusTime = statusTime;
    }

    public void setEncryptedKey(byte[] encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    public void setTimeShift(int timeShift) {
        this.timeShift = timeShift;
    }

    public void setTimeStep(int timeStep) {
        this.timeStep = timeStep;
    }

    public void setKeyIndex(int keyIndex) {
        this.keyIndex = keyIndex;
    }

    public void setStorageVersion(int storageVersion) {
        this.storageVersion = storageVersion;
    }

    public void setStructureVersion(int structureVersion) {
        this.structureVersion = structureVersion;
    }

    public void setCryptoVersion(int cryptoVersion) {
        this.cryptoVersion = cryptoVersion;
    }

    public void setDeviceCodeEnabled(boolean deviceCodeEnabled) {
        this.deviceCodeEnabled = deviceCodeEnabled;
    }

    public void setLastUseTime(long lastUseTime) {
        this.lastUseTime = lastUseTime;
    }

    public boolean isMultiDevice() {
        return multiDevice;
    }

    public void setMultiDevice(boolean multiDevice) {
        this.multiDevice = multiDevice;
    }

    public void setDedicatedSlot(SlotStatus dedicatedSlot) {
        this.dedicatedSlot = dedicatedSlot;
    }

    public void setDeviceCodeBits(int deviceCodeBits) {
        this.deviceCodeBits = deviceCodeBits;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setProtectionType(int protectionType) {
        this.protectionType = protectionType;
    }

    public void setBiometricEnabled(boolean biometricEnabled) {
        this.biometricEnabled = biometricEnabled;
    }

    public void setPasswordEnabled(boolean passwordEnabled) {
        this.passwordEnabled = passwordEnabled;
    }

    /**
     * Keeps the caller's array, and getSlots hands back that same array.
     */
    public void setSlots(SlotStatus[] slots) {
        this.slots = slots;
    }

    /**
     * Same as passing a null cause.
     */
    public DeviceStatus(int returnCode) {
        this(returnCode, null);
    }

    public DeviceStatus(int returnCode, Throwable cause) {
        this.returnCode = returnCode;
        this.cause = cause;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public byte getStatus() {
        return status;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getVersion() {
        return version;
    }

    public boolean isPinCheckEnabled() {
        return pinCheckEnabled;
    }

    public int getPinMinimumLength() {
        return pinMinimumLength;
    }

    public int getPinMaximumLength() {
        return pinMaximumLength;
    }

    public boolean isPasswordEnabled() {
        return passwordEnabled;
    }

    public int getPasswordTriesLeft() {
        return passwordTriesLeft;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it change this status.
     */
    public SlotStatus[] getSlots() {
        return slots;
    }

    /**
     * The status of one slot of the device.
     */
    public static class SlotStatus {
        private byte id;
        private int index;
        private boolean enabled;
        private boolean secondary;
        private String title;
        private boolean timeBased;
        private int responseLength;
        private int entryCount;
        /**
         * Null until set, unlike Slot, whose value arrays start empty; getReferenceValues can
         * therefore return null.
         */
        private long[] currentValues;
        private long[] referenceValues;
        /**
         * A long, so it can hold the unsigned 32-bit counters EngineFactory stores, up to
         * 4294967295, without turning negative.
         */
        private long eventCounter;
        private long lastTimeValue;
        private int codeLength;
        private boolean synchronizable;
        private int usage;
        /**
         * Held by reference: setAlgorithmId keeps the array and getAlgorithmId returns it, so
         * changing the returned array changes this status.
         */
        private byte[] algorithmId;
        private int keyBits;
        private String algorithmName;
        private boolean hashed;

        public void setId(byte id) {
            this.id = id;
        }

        public byte getId() {
            return id;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setSecondary(boolean secondary) {
            this.secondary = secondary;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTimeBased(boolean timeBased) {
            this.timeBased = timeBased;
        }

        public boolean isTimeBased() {
            return timeBased;
        }

        public void setResponseLength(int responseLength) {
            this.responseLength = responseLength;
        }

        public void setEntryCount(int entryCount) {
            this.entryCount = entryCount;
        }

        public void setCurrentValues(long[] currentValues) {
            this.currentValues = currentValues;
        }

        public void setReferenceValues(long[] referenceValues) {
            this.referenceValues = referenceValues;
        }

        public void setEventCounter(long eventCounter) {
            this.eventCounter = eventCounter;
        }

        public void setLastTimeValue(long lastTimeValue) {
            this.lastTimeValue = lastTimeValue;
        }

        public void setCodeLength(int codeLength) {
            this.codeLength = codeLength;
        }

        public void setSynchronizable(boolean synchronizable) {
            this.synchronizable = synchronizable;
        }

        public void setUsage(int usage) {
            this.usage = usage;
        }

        public void setAlgorithmId(byte[] algorithmId) {
            this.algorithmId = algorithmId;
        }

        public void setKeyBits(int keyBits) {
            this.keyBits = keyBits;
        }

        public void setAlgorithmName(String algorithmName) {
            this.algorithmName = algorithmName;
        }

        public void setHashed(boolean hashed) {
            this.hashed = hashed;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getIndex() {
            return index;
        }

        public int getEntryCount() {
            return entryCount;
        }

        public long getEventCounter() {
            return eventCounter;
        }

        public boolean isSynchronizable() {
            return synchronizable;
        }

        /**
         * Returns the stored array or null, never a copy.
         */
        public long[] getReferenceValues() {
            return referenceValues;
        }

        public byte[] getAlgorithmId() {
            return algorithmId;
        }
    }
}
