/*
 * A process-wide static map from Type to Origin to value, with every public method holding the
 * class lock. store keeps one value per type and origin, and a later store replaces an earlier
 * one. get searches the given origins in order, remove drops some or all values of a type, and
 * install and clear empty everything. Values come back as Object, so callers cast them to the
 * class they stored.
 */
package com.cyvevex.dp4mobile.common.managers;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Data that one step of a flow hands to a later one, by its type and where it came from. A value
 * stored without an origin is kept apart from those with one.
 */
public final class ContextDataManager {
    /**
     * The value class for each type is set by whoever stores it; for example, DataManager reads
     * the serial number, action ids and challenge key as String.
     */
    public enum Type {
        SERIAL_NUMBER, TRANSACTION_ACTION_ID, SECURE_CHANNEL_ACTION_ID, CHALLENGE_KEY, CHALLENGE, DATA_FIELDS,
        SECURE_CHANNEL_MESSAGE, USER_ID, FULL_ACTIVATION_DATA, ERC, SELECTED_TRANSACTION, TRANSACTION_LIST,
        DSAPP_CLIENT_INITIAL_VECTOR, DSAPP_ENCRYPTED_SERVER_NONCE
    }

    public enum Origin {
        NOTIFICATION, AUTOLAUNCH, SERVER, UI, SCANNER
    }

    /**
     * An EnumMap of HashMaps: the inner HashMap accepts the null key that holds values stored
     * without an origin.
     */
    private static final Map<Type, Map<Origin, Object>> values = new EnumMap<>(Type.class);

    private ContextDataManager() {
    }

    public static void install() {
        clear();
    }

    public static synchronized void store(Object value, Type type, Origin... origin) {
        // Only the first origin counts, and with none the key is null. For example, after store(x,
        // CHALLENGE), get(CHALLENGE, UI) returns null, because the value sits under null and not
        // under UI.
        values.computeIfAbsent(type, t -> new HashMap<>()).put(origin.length > 0 ? origin[0] : null, value);
    }

    /**
     * The value of the first given origin that has one; with no origin given, any value of the type.
     */
    public static synchronized Object get(Type type, Origin... origins) {
        Map<Origin, Object> byOrigin = values.get(type);
        if (byOrigin == null) {
            return null;
        }
        if (origins.length == 0) {
            // When several origins hold values, including the null-origin one, which value comes
            // first depends on HashMap iteration order.
            return byOrigin.isEmpty() ? null : byOrigin.values().iterator().next();
        }
        for (Origin origin : origins) {
            // Uses containsKey instead of testing get for null, so an origin stored with a null
            // value still ends the search and returns null.
            if (byOrigin.containsKey(origin)) {
                return byOrigin.get(origin);
            }
        }
        return null;
    }

    /**
     * Removes the value of the given origins, or of every origin when none is given.
     */
    public static synchronized void remove(Type type, Origin... origins) {
        Map<Origin, Object> byOrigin = values.get(type);
        if (byOrigin == null) {
            return;
        }
        if (origins.length == 0) {
            // The emptied inner map stays in place, and get then returns null for it. Named
            // origins never reach the null-origin value; only this no-argument form clears it.
            byOrigin.clear();
        }
        for (Origin origin : origins) {
            byOrigin.remove(origin);
        }
    }

    public static synchronized void clear() {
        values.clear();
    }
}
