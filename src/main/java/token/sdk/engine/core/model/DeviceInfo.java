package token.sdk.engine.core.model;

/**
 * Marks the token engine as the holder of a device's data.
 */
public interface DeviceInfo {
}
