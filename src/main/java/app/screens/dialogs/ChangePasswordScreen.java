/*
 * Defines the change-password dialog: three input fields (old, new and confirmation) and an error
 * text for each validation outcome. The outcomes are an empty, too short or wrong old password, a
 * wrong character class, an empty, too short or weak new password, and a confirmation that does
 * not match. Only texts are registered; no password is checked here.
 */
package app.screens.dialogs;

public class ChangePasswordScreen extends app.config.parser.model.MessageBundle {
    public ChangePasswordScreen() {
        super("Change password", "Change password");
        addInputField("OldPassword", "Old password", "Please enter your current DIGIPASS® local password.");
        addInputField("NewPassword", "New password", "Please enter your new DIGIPASS® local password.");
        addInputField("ConfirmationPassword", "Confirmation password", "Enter your confirmation password.");
        addErrorMessage("OldPasswordEmpty", "You must enter the old local password.");
        // The %_MinLength_% token is stored literally in both too-short messages; nothing in this
        // class supplies the number.
        addErrorMessage("OldPasswordTooShort", "The old local password is too short. The minimal length is %_MinLength_%.");
        addErrorMessage("PasswordWrong", "The validation of the old local password failed.");
        // Character-class messages are registered for both the alphanumeric and the numeric case,
        // for old and new passwords alike.
        addErrorMessage("NewPasswordCharactersNotAlphanumeric", "The new password must be alphanumerical.");
        addErrorMessage("NewPasswordCharactersNotNumeric", "The new password must be numerical.");
        addErrorMessage("OldPasswordCharactersNotAlphanumeric", "The old password must be alphanumerical.");
        addErrorMessage("OldPasswordCharactersNotNumeric", "The old password must be numerical.");
        addErrorMessage("NewPasswordEmpty", "You must enter a new local password.");
        addErrorMessage("NewPasswordTooShort", "The new local password is too short. The minimal length is %_MinLength_%.");
        addErrorMessage("PasswordWeak", "The new local password is weak.");
        addErrorMessage("ConfirmationPasswordIncorrect", "The confirmation password does not match to the password.");
    }
}
