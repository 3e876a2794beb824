/*
 * Part of the stand-in for the device serial library: a serial that cannot be read.
 */
package app.device.serial;

public class SerialConfigException extends RuntimeException {
    public SerialConfigException(String message) {
        super(message);
    }
}
