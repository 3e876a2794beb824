/*
 * Mutable per-slot settings held by a Slot; load copies the slot record's flags, algorithm byte
 * and code length into it.
 */
package token.sdk.engine.core.model;

/**
 * The static settings of one slot (crypto application) of a device.
 */
public class SlotSettings {
    public int codeLength;
    public boolean synchronizable;
    public byte[] algorithmId = new byte[1];
    public long sizeExponent;
    public boolean extendedSize;
    public boolean hashed;
    public boolean customType;
    public boolean pinless;
    public long initialCounter;
    public boolean requiresChallenge;
    public boolean deviceCodeCapable;
}
