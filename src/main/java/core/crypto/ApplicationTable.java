/*
 * Holds per-application challenge field data as a fixed pair of a field count and a byte array.
 */
package core.crypto;

/**
 * The challenge fields an instance's applications take.
 */
public final class ApplicationTable {
    private ApplicationTable() {
    }

    /**
     * One application: how many challenge (data) fields it takes and the longest each may be.
     */
    public static class Entry {
        private final byte fieldCount;
        private final byte[] values;

        public Entry(byte fieldCount, byte[] values) {
            this.fieldCount = fieldCount;
            // The array is kept as given, and getValues returns that same array, so changes made
            // by the caller show through.
            this.values = values;
        }

        public byte getFieldCount() {
            return fieldCount;
        }

        public byte[] getValues() {
            return values;
        }
    }
}
