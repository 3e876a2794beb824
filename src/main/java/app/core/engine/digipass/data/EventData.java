/*
 * Public mutable fields filled by whoever reads an event, with no constructor or checks; unset
 * fields stay null, false or 0, and a type of 0 reads as activation.
 */
package app.core.engine.digipass.data;

/**
 * A server event (a signed transaction or message) as read for one instance.
 */
public class EventData {
    /** The event's counter, as the server numbered it. */
    public byte counter;
    public String serialNumber;
    public boolean encrypted;
    public byte[] nonce;
    /** The data the code is computed over, in hexadecimal. */
    public String payload;
    /** The message type: 0 activation, 2 deactivation, 3 transaction. */
    public int type;
    /**
     * The event as it travels: the message as it came, or what the instance sealed (its push
     * identifier, a challenge).
     */
    public String encodedMessage;
}
