/*
 * Mutable device state held by the engine; EngineFactory reads status through secondaryKey and
 * both tries-left counts from dynamic state and writes them back on export.
 */
package token.sdk.engine.core.model;

/**
 * The changing state of a device: status (0 new, 1 active, 2 locked, 3 tries out but not
 * locked), tries left, flags and keys.
 */
public class EngineState {
    public byte status;
    public boolean challengeBound;
    public boolean deviceCodeEnabled;
    public int pinTriesLeft;
    public int passwordTriesLeft;
    public int storageVersion;
    public int structureVersion;
    public int cryptoVersion;
    public long lastUseTime;
    public int protectionType;
    public boolean biometricEnabled;
    public boolean passwordEnabled;
    public int sequenceNumber;
    /**
     * Allocated at 16 bytes up front because loadWith copies into these arrays instead of
     * replacing them.
     */
    public byte[] primaryKey = new byte[16];
    public byte[] secondaryKey = new byte[16];
    public byte[] primaryPinKey;
    public byte[] secondaryPinKey;
    public byte[] channelKey;
    public byte[] channelMacKey;
    public byte[] storageKey;
    public byte[] storageMacKey;
}
