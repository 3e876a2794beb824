/*
 * Reads serial, sequence number and slots from one DeviceStatus it holds, asking it again on every
 * call and keeping no copy of its values. getAppCounters wraps each slot in an AppCounter that
 * reads the slot the same way, so every flag, counter and field count there comes from the slot;
 * FieldSpec stands apart, holding two length arrays with no tie to the status.
 */
package app.core.engine.digipass.results;

import token.sdk.engine.core.result.DeviceStatus;

/**
 * What an instance reports of itself to the server: serial and sequence number, and its
 * application counters.
 */
public class DeviceInfo {
    private final DeviceStatus status;

    public DeviceInfo(DeviceStatus status) {
        this.status = status;
    }

    public String getSerialNumber() {
        return status.getSerialNumber();
    }

    /**
     * 0 or below counts as no sequence number: 0 gives false, 1 gives true.
     */
    public boolean hasSequenceNumber() {
        return status.getSequenceNumber() > 0;
    }

    public int getSequenceNumber() {
        return status.getSequenceNumber();
    }

    /**
     * The device's clock (seconds since 1970) when the counters were read.
     */
    public long getGmtTime() {
        // Integer division drops the milliseconds, so 12999 ms gives 12 s.
        return System.currentTimeMillis() / 1000;
    }

    public AppCounter[] getAppCounters() {
        DeviceStatus.SlotStatus[] slots = status.getSlots();
        // One AppCounter per slot, in the slots' order; no slots gives an empty array, and each
        // call builds a new one.
        AppCounter[] counters = new AppCounter[slots.length];
        for (int i = 0; i < slots.length; i++) {
            counters[i] = new AppCounter(slots[i]);
        }
        return counters;
    }

    /**
     * One application (slot) of the instance.
     */
    public static class AppCounter {
        private final DeviceStatus.SlotStatus slot;

        public AppCounter(DeviceStatus.SlotStatus slot) {
            this.slot = slot;
        }

        public boolean isActive() {
            return slot.isEnabled();
        }

        /**
         * Whether the application signs what it is given, as a secure channel message: it takes
         * challenge fields.
         */
        public boolean isSecureChannel() {
            return slot.getEntryCount() > 0;
        }

        /**
         * A time-based application: its counter follows the clock, so the server needs the time too.
         */
        public boolean isLocked() {
            return slot.isTimeBased();
        }

        public boolean isReadable() {
            return slot.isSynchronizable();
        }

        /**
         * The application's number (from 1), as the profile's cryptoAppIndex names it.
         */
        public int getIndex() {
            return slot.getId();
        }

        public long getValue() {
            return slot.getEventCounter();
        }

        /**
         * How many challenge fields the application takes.
         */
        public int getSize() {
            return slot.getEntryCount();
        }

        /**
         * The shortest each challenge field may be: one character.
         */
        public byte[] getData() {
            // At least one element even with no fields, each set to 1: three fields give {1,1,1},
            // zero fields give {1}; a new array every call.
            byte[] shortest = new byte[Math.max(1, slot.getEntryCount())];
            java.util.Arrays.fill(shortest, (byte) 1);
            return shortest;
        }
    }

    /**
     * The data fields an application takes: how many, and the longest and shortest each may be.
     */
    public static class FieldSpec {
        private final int[] maxLengths;
        private final int[] minLengths;

        public FieldSpec(int[] maxLengths, int[] minLengths) {
            this.maxLengths = maxLengths;
            this.minLengths = minLengths;
        }

        public int getMaxDataFieldCount() {
            // Counted from maxLengths alone; minLengths is not checked against it, and both
            // getters return the held arrays, not copies.
            return maxLengths.length;
        }

        public int[] getMaxLengths() {
            return maxLengths;
        }

        public int[] getMinLengths() {
            return minLengths;
        }
    }
}
