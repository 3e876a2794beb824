/*
 * Mutable record for one slot; EngineFactory.load fills its id, index, flags, lengths and
 * challenge table, and loadWith its enabled flag and counter.
 */
package token.sdk.engine.core.model;

/**
 * One slot (crypto application) of a device: its id, flags, counters and settings.
 */
public class Slot {
    public byte id;
    public int index;
    public boolean enabled;
    public boolean secondary;
    public boolean needsExtraKey;
    public String title;
    public boolean timeBased;
    public int responseLength;
    public int usage;
    public long lastTimeValue;
    public int entryCount;
    /**
     * Empty rather than null until load sizes both arrays by entryCount for a slot that requires a
     * challenge.
     */
    public long[] currentValues = new long[0];
    public long[] referenceValues = new long[0];
    public long eventCounter;
    public int algorithmCode;
    public SlotSettings settings = new SlotSettings();
}
