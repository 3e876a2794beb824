/*
 * Part of the stand-in for the biometric sensor: a prompt that cannot be started.
 */
package app.device.activation;

public class ActivationException extends Exception {
    public ActivationException(String message) {
        super(message);
    }
}
