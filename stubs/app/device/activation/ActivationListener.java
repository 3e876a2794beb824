/*
 * Part of the stand-in for the biometric sensor: how a prompt ends.
 */
package app.device.activation;

public interface ActivationListener {
    void onResult(int status, String value);

    void onError(int code, String message);

    void onComplete();

    void onAborted();

    void onTimeout();
}
