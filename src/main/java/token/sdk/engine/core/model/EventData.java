/*
 * Plain holder for the fields of one secure channel message, returned inside an EventResult.
 */
package token.sdk.engine.core.model;

/**
 * A secure channel message the engine read.
 */
public class EventData {
    public int protocolVersion;
    public int messageType;
    public boolean encrypted;
    public long counter;
    public long timestamp;
    public String serialNumber;
    public byte[] nonce;
    public byte[] payload;
    public byte[] mac;
}
