/*
 * Holds the single platform PIN fallback handler a subclass assigns, and getInstance throws
 * IllegalStateException until it is assigned.
 */
package com.cyvevex.dp4mobile.common.managers;

import java.util.Map;

public abstract class AbstractPinFallbackManager {
	/**
	 * Instance of the PIN fallback manager for the current platform. Must be set by the child class.
	 */
	protected static AbstractPinFallbackManager instance = null;
	
	public static AbstractPinFallbackManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("AbstractPinFallbackManager not initialized");
		}
		
		return instance;
	}
	
	/**
	 * Returns an integer and string pair for the serial number, message format and challenge
	 * given.
	 */
	public abstract Map.Entry<Integer, String> resolvePinFallback(String serialNumber, String messageFormat, String challenge);
}
