/*
 * Describes the challenge and response screen. It registers texts, a challenge input and a local
 * password input, display fields for the response and the serial number, Cancel/OK/Fallback
 * buttons, and failure messages for both biometric modes. Each biometric prompt has a matching
 * password fallback text. One ImageOutput is created with the screen and exposed by getDerivation.
 */
package app.screens.dialogs;

import app.config.parser.activation.ImageOutput;
import app.config.parser.model.MessageBundle;

public class TokenDerivationScreen extends MessageBundle {
    private ImageOutput derivation;

    public TokenDerivationScreen() {
        super("Token derivation", "Re-generate derivation code");
        // ResultResponse and SerialNumber are registered both as texts here and as display fields
        // further down.
        addText("ResultResponse", "Generated response:");
        addText("ClipboardCopyResponse", "Response copied to clipboard");
        addText("SerialNumber", "Serial number: ");
        addText("BiometricFingerprintRecognitionDescriptionMessage", "Please authenticate using fingerprint recognition to protect your DIGIPASS");
        addText("BiometricFaceRecognitionDescriptionMessage", "Please authenticate using face recognition to protect your DIGIPASS");
        addText("BiometricFingerprintRecognitionFallbackDescriptionMessage", "Please authenticate using your DIGIPASS password.");
        addText("BiometricFaceRecognitionFallbackDescriptionMessage", "Please authenticate using your DIGIPASS password.");
        this.addInputField("Challenge", "Challenge", "Enter the challenge.");
        this.addInputField("VerifyPassword", "Local password", "Enter your DIGIPASS® local password.");
        this.addDisplayField("ResultResponse");
        this.addDisplayField("SerialNumber");
        this.addButton("Cancel", "Cancel");
        this.addButton("OK", "OK");
        this.addButton("Fallback", "Fallback");
        this.addErrorMessage("BiometricFingerprintRecognitionAuthenticationFailed", "Authentication Failed.");
        this.addErrorMessage("BiometricFaceRecognitionAuthenticationFailed", "Authentication Failed.");
        // Created once per screen, so each getDerivation call returns the same object.
        this.derivation = new ImageOutput();
    }

    public ImageOutput getDerivation() {
        return derivation;
    }
}
