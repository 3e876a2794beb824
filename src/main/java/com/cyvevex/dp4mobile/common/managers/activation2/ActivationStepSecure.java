/*
 * Handles the offline activation and the shared tail that the online one reuses. Button 17 runs
 * activate, which checks the serial and assembles the activation data from the configured key hex,
 * the serial and the code. activate then parses that data as a password policy, has the engine
 * generate, and calls register. register rewrites the data through withSerial, sets the device
 * secret from its static vector and registers the instance before proceed continues. finish names
 * the instance, marks it initialized and ready, and backs up storage; subclasses reuse submit,
 * register and serverValue with values the server stored.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.DigipassOperations;
import com.cyvevex.dp4mobile.common.managers.activation.ActivationRequests;
import com.cyvevex.dp4mobile.common.managers.task.ActivationTask;

import app.config.parser.activation.ActivationData;
import app.config.parser.activation.ScreenContext;
import app.config.parser.request.CommandRequest;
import app.root.sdk.base.model.storage.DeviceToken;
import app.core.client.base.display.ScreenController;
import app.core.client.base.errors.DigipassException;
import app.core.client.common.exceptions.PolicyParseException;
import app.core.client.common.util.PasswordPolicy;
import app.core.engine.digipass.CryptoEngine;
import app.screen.ScreenFactory;
import app.util.TextUtils2;
import token.sdk.engine.core.model.EngineException;
import com.cyvevex.digipass.sdk.obfuscated.DigipassEngine;
import com.cyvevex.digipass.sdk.utils.utilities.HexUtils;
import com.cyvevex.digipass.sdk.utils.utilities.b_2;

/**
 * Offline activation: the serial number and activation code typed on the activation screen (type
 * 9), with the event reactivation code, activation password, user identifier and challenge where
 * the profile asks for them, and the password the instance's policy wants.
 */
public class ActivationStepSecure extends ActivationStep {

    public ActivationStepSecure(ScreenController session) {
        super(session);
    }

    @Override
    protected void handleOption(int i) {
        // While a request is pending, every option goes to handleEvent ahead of all other
        // branches.
        if (pending) {
            handleEvent(i);
        } else if (i >= 1000) {
            dispatchSelection(i);
        } else if (i == 17) {
            // Input fields 9, 3, 8, 5, 4 and 11 feed activate's serial, code, ERC, activation
            // password, user id and challenge, in that order.
            activate(session.getInput(9), session.getInput(3), session.getInput(8), session.getInput(5),
                    session.getInput(4), session.getInput(11));
        } else {
            // Any other code below 1000 cancels the step and returns to the default screen.
            cancel();
            DataManager.getInstance().showDefaultScreen();
        }
    }

    /**
     * The activated instance gets its name (its serial number when the profile gives none) and is
     * stored.
     */
    @Override
    public void finish() {
        DeviceToken token = DataManager.getInstance().getDevice();
        // A name the profile already set is kept; only a null name takes the active instance's
        // identifier.
        if (token.getName() == null) {
            token.setName(AbstractStorageManager.getActiveInstance().getIdentifier());
        }
        // Initialized and ready are set before backupStorage, so the backed-up storage holds the
        // finished state.
        token.setInitialized(true);
        ready = true;
        AbstractStorageManager.getInstance().backupStorage();
    }

    @Override
    protected void reloadOptions() {
        session.show(ScreenFactory.createScreenWithDefaults((ScreenContext) selectedOption));
    }

    /**
     * The request of the online post-activation: the activation request with the code (or
     * derivation code), the server's initial vector and nonce, and the challenge in place.
     */
    @Override
    protected CommandRequest createChallenge(String code, String challenge) {
        // Fills the object copy() returned from the post-activation request with the code, the
        // server's initial vector and its encrypted nonce; the final false is passed as given.
        CommandRequest request = selectedOption.getPostActivation().getOnlinePostActivation().getUrl().copy();
        ActivationRequests.buildActivationRequest(request, code, serverValue(ContextDataManager.Type.DSAPP_CLIENT_INITIAL_VECTOR),
                serverValue(ContextDataManager.Type.DSAPP_ENCRYPTED_SERVER_NONCE), false);
        // The challenge is set after buildActivationRequest has filled the other placeholders.
        TextUtils2.setParameter(request, "%_Challenge_%", challenge);
        return request;
    }

    /**
     * An online activation: the identifier and authorization code are registered with the server
     * (ActivationTask), which issues the activation data.
     */
    @Override
    public void submit(String identifier, String authorizationCode, String activationPassword, String userId)
            throws DigipassException {
        // The wait text is read under the same key that is then passed to startTask with it.
        String wait = ((ScreenContext) selectedOption).getActivationData().getText("OnlineServerActivationWaitMessage");
        // a device whose instance used up a licence seeds the key exchange with its serial number
        PasswordPolicy active = AbstractStorageManager.getActiveInstance();
        // With no active instance, the serial argument is null; the task is started under its own
        // class name.
        new ActivationTask(session, identifier, authorizationCode, active == null ? null : active.getSerialNumber())
                .startTask(ActivationTask.class.getName(), wait, "OnlineServerActivationWaitMessage");
    }

    /**
     * A link's activation: the activation screen shows with its values, for the password.
     */
    public void submit(String serial, String code, String erc, String userId, String challenge) throws DigipassException {
        // This overload only shows the press-OK screen with the link's values; it neither checks
        // nor stores them.
        session.show(ScreenFactory.createPressOkScreen((ScreenContext) selectedOption, serial, code, erc, userId, challenge));
    }

    /**
     * The activation data is the profile's static vector, the serial number (its last seven
     * characters; the first three are the vector's) and the activation code, as
     * DigipassEngine.authenticateFromVector reads them. The engine checks them before the password
     * is asked for, then the instance is made and stored.
     */
    private void activate(String serial, String code, String erc, String activationPassword, String userId,
                          String challenge) throws DigipassException {
        ActivationData bundle = ((ScreenContext) selectedOption).getActivationData();
        // the engine's rule: seven characters, or ten with the vector's prefix
        if (b_2.e(serial) || serial.length() != 7 && serial.length() != 10) {
            // The code is -4009 when b_2.e(serial) holds and -4010 otherwise, that is for a length
            // other than 7 or 10; an 8-character serial for which b_2.e is false gets -4010.
            throw new DigipassException(DigipassOperations.toActivationErrorByCode(bundle,
                    b_2.e(serial) ? -4009 : -4010, 0));
        }
        // Key hex, the serial's last seven characters and the code (empty when null) are joined,
        // so a ten-character serial ABC1234567 adds 1234567. withSerial then rewrites characters
        // 40 to 53.
        String activationData = withSerial(ConfigManager.getContext().getActivations().getKeyHex()
                + serial.substring(serial.length() - 7) + (code == null ? "" : code));
        PasswordPolicy policy;
        try {
            // Parsing validates the assembled data; a failure becomes this activation's error
            // before any engine call.
            policy = new PasswordPolicy(activationData);
        } catch (PolicyParseException e) {
            throw new DigipassException(DigipassOperations.toActivationErrorByCode(bundle, e.errorCode, 0));
        }
        // Runs before the secret is set and before the engine is called, so this check comes
        // first.
        ActivationRequests.checkSerialNotActivated(policy.getSerialNumber(), bundle);
        // The secret is set here before CryptoEngine.generate, and set again in register from
        // withSerial's output.
        DataManager.getInstance().getDevice().setSecretValue(staticVector(activationData));
        // The engine gets the assembled data, ERC, activation password, default key and the serial
        // as typed; its return code is checked against this activation's messages.
        DigipassOperations.checkReturnCodeWithMessage(bundle, CryptoEngine.generate(activationData, erc,
                activationPassword, null, null, AbstractKeyManager.getInstance().getDefaultKey(), serial), false,
                null, 0, (byte) 0);
        // The challenge is stored under the UI origin only when b_2.e does not hold for it, and
        // before register runs.
        if (!b_2.e(challenge)) {
            ContextDataManager.store(challenge, ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.UI);
        }
        // activationData has already been through withSerial, and register applies withSerial to
        // it again.
        register(activationData, erc, userId);
    }

    /**
     * Makes and stores the instance from its activation data with the password the policy asks
     * for (fields 2 and 14), then the activation goes on.
     */
    protected void register(String activationData, String erc, String userId) throws DigipassException {
        // Whatever data comes in, from the server or from activate, is rewritten by withSerial,
        // and its static vector becomes the device's secret.
        String data = withSerial(activationData);
        DataManager.getInstance().getDevice().setSecretValue(staticVector(data));
        // Fields 2 and 14 are read from whatever screen is showing when register runs.
        ActivationRequests.registerDevice(session.getInput(2), session.getInput(14), userId, data, erc, null, null);
        // proceed is reached only if registerDevice returned without throwing.
        proceed();
    }

    /**
     * What the server gave the online activation under this type.
     */
    protected static String serverValue(ContextDataManager.Type type) {
        // The value is cast to String, so a stored value of any other type throws a
        // ClassCastException.
        return (String) ContextDataManager.get(type, ContextDataManager.Origin.SERVER);
    }

    /**
     * The activation data with the serial number it carries written into its static vector, which
     * the instance then keeps as its own.
     */
    private static String withSerial(String activationData) {
        // Characters 40 to 53 are replaced by the hex of the checksum's bytes, so the length stays
        // the same only when that hex is 14 characters. Input shorter than 54 characters throws
        // StringIndexOutOfBoundsException.
        return activationData.substring(0, 40) + HexUtils.toHex(PasswordPolicy.computeChecksum(activationData).getBytes())
                + activationData.substring(54);
    }

    private byte[] staticVector(String activationData) throws DigipassException {
        try {
            // An EngineException is mapped by its code to this activation's error, so callers only
            // ever see a DigipassException.
            return DigipassEngine.extractStaticVector(activationData);
        } catch (EngineException e) {
            throw new DigipassException(DigipassOperations.toActivationErrorByCode(
                    ((ScreenContext) selectedOption).getActivationData(), e.getCode(), 0));
        }
    }
}
