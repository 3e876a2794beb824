/*
 * Plain holder with public fields and no checks: the header values, the serial number and the
 * nonce, payload and MAC bytes of one message, set directly by the code that fills it.
 */
package com.cyvevex.digipass.sdk.utils.utilities.event;

/**
 * A secure channel message as read from its hex form.
 */
public class RawEvent {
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
