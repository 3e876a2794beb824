/*
 * Drives the online activation across two screens by overriding the offline step's option
 * handling. Button 17 on the authorization screen hands the typed fields to the inherited submit,
 * which contacts the server. Button 17 on the password setup screen registers the instance from
 * the values the server answer stored, read back through serverValue. Any other press, and any
 * press while a request is pending, goes to the parent's handling; requestPin sits between the two
 * and builds the password screen from the server's activation data.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.DigipassOperations;

import app.config.parser.activation.ScreenContext;
import app.core.client.base.display.ScreenController;
import app.core.client.base.errors.DigipassException;
import app.core.client.common.exceptions.PolicyParseException;
import app.core.client.common.util.PasswordPolicy;
import app.screen.ScreenFactory;

/**
 * Online activation: the identifier and authorization code (screen 10) are registered with the
 * server; once it has issued the activation data, the password is set (screen 29) and the instance
 * is made from them.
 */
public class ActivationPinStep extends ActivationStepSecure {
    /** The identifier and authorization code screen, and the password setup screen. */
    private static final int AUTHORIZATION_SCREEN = 10;
    private static final int PASSWORD_SETUP_SCREEN = 29;

    public ActivationPinStep(ScreenController session) {
        super(session);
    }

    @Override
    protected void reloadOptions() {
        session.show(ScreenFactory.createAuthorizationDefaultScreen(((ScreenContext) selectedOption).getActivationData()));
    }

    @Override
    protected void handleOption(int i) {
        if (!pending && i == 17 && session.getState() == AUTHORIZATION_SCREEN) {
            // Inputs 7, 6, 5 and 4 map to identifier, authorization code, activation password and
            // user id, in submit's parameter order.
            submit(session.getInput(7), session.getInput(6), session.getInput(5), session.getInput(4));
        } else if (!pending && i == 17 && session.getState() == PASSWORD_SETUP_SCREEN) {
            // Reads the activation data, ERC and user id stored under the server origin, so this
            // branch depends on the server answer having been stored first.
            register(serverValue(ContextDataManager.Type.FULL_ACTIVATION_DATA),
                    serverValue(ContextDataManager.Type.ERC), serverValue(ContextDataManager.Type.USER_ID));
        } else {
            super.handleOption(i);
        }
    }

    /**
     * Asks for the password the activation data's policy wants.
     */
    public void requestPin() throws DigipassException {
        PasswordPolicy policy;
        try {
            // The policy is parsed from the server's activation data; a parse failure becomes this
            // activation's own error through its error code, with 0 passed as the third argument.
            policy = new PasswordPolicy(serverValue(ContextDataManager.Type.FULL_ACTIVATION_DATA));
        } catch (PolicyParseException e) {
            throw new DigipassException(DigipassOperations.toActivationErrorByCode(
                    ((ScreenContext) selectedOption).getActivationData(), e.errorCode, 0));
        }
        // The policy decides whether a password must be created and how long it is, so the screen
        // follows the activation data.
        session.show(ScreenFactory.createPasswordSetupScreen(selectedOption.getExtraActivation(),
                serverValue(ContextDataManager.Type.USER_ID), policy.isCreatePasswordRequired(), policy.getPasswordLength()));
    }
}
