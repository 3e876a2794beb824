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
    /** What the server notifies the instance under: its push identifier, sealed by the instance. */
    public String notificationIdentifier;
}
