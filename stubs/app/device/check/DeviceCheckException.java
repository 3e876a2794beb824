/*
 * Part of the stand-in for the location service: a position that cannot be had.
 */
package app.device.check;

public class DeviceCheckException extends Exception {
    public DeviceCheckException(String message) {
        super(message);
    }
}
