/*
 * Defines the biometric protection dialog for face recognition. It holds the activation and
 * deactivation questions, a prompt, a local password field, Yes/No/OK/Cancel buttons and one
 * authentication failure message. Its keys match the fingerprint dialog, except that the prompt
 * and error keys say Face.
 */
package app.screens.dialogs;

public class BiometricFaceScreen extends app.config.parser.model.MessageBundle {

    public BiometricFaceScreen() {
        super("Manage biometric protection", "Manage biometric protection");
        addText("ActivationMessage", "Do you want to activate biometric protection?");
        addText("DeactivationMessage", "Do you want to deactivate biometric protection?");
        addText("BiometricFaceRecognitionDescriptionMessage", "Please authenticate using face recognition to protect your DIGIPASS");
        this.addInputField("Password", "Local password", "Enter your DIGIPASS® local password.");
        this.addButton("Yes", "Yes");
        this.addButton("No", "No");
        this.addButton("OK", "OK");
        this.addButton("Cancel", "Cancel");
        this.addErrorMessage("BiometricFaceRecognitionAuthenticationFailed", "Authentication Failed.");
    }
}
