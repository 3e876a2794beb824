package token.sdk.engine.core;

/**
 * Marks the token engine.
 */
public interface SdkContext {
}
