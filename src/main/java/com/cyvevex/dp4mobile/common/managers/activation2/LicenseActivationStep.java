/*
 * Drives multi-device activation by the controller's current screen: reloadOptions shows the
 * authorization screen when the licence is online, or the screen to type the licence message when
 * it is offline, and handleOption routes command 17 by the screen being shown. A licence reaches
 * onLicenseActivated, either from scanned or through that public method. That method loads the
 * licence's static vector, computes the device code and keeps both in fields. onInstanceActivated
 * then checks the instance message against those fields and stores the full activation data, which
 * the password setup screen hands to register, so the calls must come in this order.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DigipassOperations;
import com.cyvevex.dp4mobile.common.managers.task.ChallengeResponseTask;
import com.cyvevex.dp4mobile.common.managers.task.InstanceActivationTask;

import app.config.parser.activation.LicenseActivation;
import app.config.parser.activation.MultiDeviceActivation;
import app.config.parser.model.MessageBundle;
import app.core.engine.digipass.CryptoEngine;
import app.core.engine.digipass.results.MessageResult;
import app.core.client.base.display.ScreenController;
import app.core.client.base.errors.DigipassException;
import app.core.client.common.exceptions.PolicyParseException;
import app.core.client.common.util.PasswordPolicy;
import app.screen.ScreenFactory;
import token.sdk.engine.core.model.EngineException;
import token.sdk.engine.core.model.EngineFactory;
import com.cyvevex.digipass.sdk.obfuscated.DigipassEngine;
import com.cyvevex.digipass.sdk.utils.utilities.HexUtils;
import com.cyvevex.digipass.sdk.utils.utilities.b_2;

import java.math.BigInteger;

/**
 * Multi-device activation: the identifier and authorization code (screen 32) get a licence from
 * the server (ChallengeResponseTask): the instance's static vector with its device key and its
 * serial number. The device code made from the licence and this device's binding key is shown
 * (screen 35); Next sends it (InstanceActivationTask), and the server's instance activation
 * message, made for this licence and this device code, gives the activation code. The password is
 * then set (screen 29) and the instance is made.
 */
public class LicenseActivationStep extends ActivationStepSecure {
    private static final int AUTHORIZATION_SCREEN = 32;
    private static final int DEVICE_CODE_SCREEN = 35;
    /** The scan screens of an offline licence and its instance: the message is typed in. */
    private static final int LICENCE_SCAN_SCREEN = 33;
    private static final int INSTANCE_SCAN_SCREEN = 36;
    private static final int PASSWORD_SETUP_SCREEN = 29;

    /** The licence: the static vector and the last seven characters of the serial number. */
    private String licence;
    /**
     * Kept by submit so that the later InstanceActivationTask sends the same identifier the
     * licence was requested with.
     */
    private String identifier;
    /**
     * Decimal device code computed in onLicenseActivated; onInstanceActivated requires the
     * server's message to repeat it exactly.
     */
    private String deviceCode;

    public LicenseActivationStep(ScreenController session) {
        super(session);
    }

    @Override
    protected void reloadOptions() {
        // Online or offline comes from the licence part of the selected multi-device option; the
        // authorization screen shows its identifier, authorization code and activation password
        // fields according to the profile's flags.
        LicenseActivation activation = ((MultiDeviceActivation) selectedOption).getLicenseActivation();
        if (!activation.isOnline()) {
            session.show(ScreenFactory.createTransactionScreen(activation));
            return;
        }
        session.show(ScreenFactory.createTransactionAuthorizationScreen(activation,
                activation.getOnlineLicense().isIdentifierVisible(), activation.getOnlineLicense().isAuthCodeVisible(),
                activation.hasActivationPassword()));
    }

    @Override
    protected void handleOption(int i) {
        LicenseActivation activation = ((MultiDeviceActivation) selectedOption).getLicenseActivation();
        MultiDeviceActivation option = (MultiDeviceActivation) selectedOption;
        // Every branch needs command 17 and no pending request; anything else goes to the super
        // class. The two DEVICE_CODE_SCREEN branches rely on this order: when instance activation
        // is offline, the first one shows the screen to type the instance message, so the online
        // task further down runs only when instance activation is online.
        if (!pending && i == 17 && session.getState() == LICENCE_SCAN_SCREEN) {
            // The typed licence message is parsed with type 0 for its errors and then handled like
            // a licence that came from the server.
            onLicenseActivated(scanned(activation, (byte) 0));
        } else if (!pending && i == 17 && session.getState() == DEVICE_CODE_SCREEN && !option.getInstanceActivation().isOnline()) {
            session.show(ScreenFactory.createLicenseActionScreen(option));
        } else if (!pending && i == 17 && session.getState() == INSTANCE_SCAN_SCREEN) {
            // Type 1 reports errors as instance activation errors; a typed message carries no
            // challenge, hence null.
            onInstanceActivated(scanned(option.getInstanceActivation(), (byte) 1), null);
        } else if (!pending && i == 17 && session.getState() == AUTHORIZATION_SCREEN) {
            // Input 7 is passed as the identifier and input 6 as the authorization code; no
            // activation password or user id is sent at this stage.
            submit(session.getInput(7), session.getInput(6), null, null);
        } else if (!pending && i == 17 && session.getState() == DEVICE_CODE_SCREEN) {
            // The serial number tail is the licence's last seven characters; it goes with the
            // device code, the stored identifier, and the server nonce and client vector kept in
            // ContextDataManager. licence and deviceCode must already have been set by
            // onLicenseActivated.
            new InstanceActivationTask(session, licence.substring(licence.length() - 7), deviceCode, identifier,
                    (String) ContextDataManager.get(ContextDataManager.Type.DSAPP_ENCRYPTED_SERVER_NONCE),
                    (String) ContextDataManager.get(ContextDataManager.Type.DSAPP_CLIENT_INITIAL_VECTOR)).startTask(
                    InstanceActivationTask.class.getName(), activation.getText("OnlineServerActivationWaitMessage"),
                    "OnlineServerActivationWaitMessage");
        } else if (!pending && i == 17 && session.getState() == PASSWORD_SETUP_SCREEN) {
            // Registers with the activation data that onInstanceActivated stored and the user id
            // the server supplied; the second argument is null here.
            register(serverValue(ContextDataManager.Type.FULL_ACTIVATION_DATA), null,
                    serverValue(ContextDataManager.Type.USER_ID));
        } else {
            super.handleOption(i);
        }
    }

    /**
     * The identifier and authorization code (typed, or from a link) ask the server for a licence.
     */
    @Override
    public void submit(String identifier, String authorizationCode, String activationPassword, String userId) {
        LicenseActivation activation = ((MultiDeviceActivation) selectedOption).getLicenseActivation();
        // Stored before the task starts so that later steps use this identifier.
        this.identifier = identifier;
        new ChallengeResponseTask(session, identifier, authorizationCode, identifier).startTask(
                ChallengeResponseTask.class.getName(), activation.getText("OnlineServerActivationWaitMessage"),
                "OnlineServerActivationWaitMessage");
    }

    /**
     * The message typed or pasted in place of the camera's picture, opened and checked.
     */
    private String scanned(MessageBundle bundle, byte type) throws DigipassException {
        // Input 12 holds the typed message; a non-zero return code from parsing becomes an
        // activation error of the given type, so no content is returned in that case.
        MessageResult message = CryptoEngine.parseMessage(session.getInput(12));
        if (message.getReturnCode() != 0) {
            throw new DigipassException(DigipassOperations.toActivationErrorByType(bundle, message.getReturnCode(), type));
        }
        return message.getContent();
    }

    /**
     * The licence came: its device code is shown.
     */
    public void onLicenseActivated(String content) throws DigipassException {
        MultiDeviceActivation option = (MultiDeviceActivation) selectedOption;
        try {
            // The licence is the hex static vector followed by seven serial number characters, so
            // dropping the last seven leaves the vector. Its bytes load the engine, and the
            // engine's first slot together with the default key gives the device code.
            DigipassEngine engine = EngineFactory.load(HexUtils.toBytes(content.substring(0, content.length() - 7)));
            // Signum 1 reads the bytes as an unsigned number, so the code is a non-negative
            // decimal string: bytes FF 01 give 65281, not a negative value.
            deviceCode = new BigInteger(1, DigipassEngine.computeDeviceCode(engine, engine.getSlots()[0],
                    AbstractKeyManager.getInstance().getDefaultKey(), true)).toString();
        } catch (EngineException e) {
            // An engine failure is reported with its own code as a licence activation error, type
            // 0.
            throw new DigipassException(DigipassOperations.toActivationErrorByType(option.getLicenseActivation(), e.getCode(), (byte) 0));
        }
        // Assigned only after the device code was computed, so a licence that fails to load
        // changes neither field.
        licence = content;
        session.show(ScreenFactory.createDeviceCodeScreen(option, deviceCode));
    }

    /**
     * The instance activation message (the serial number's last seven characters, the device code
     * and the activation code) must be for this licence and this device; the password the
     * activation data's policy wants is then asked for.
     */
    public void onInstanceActivated(String content, String challenge) throws DigipassException {
        MultiDeviceActivation option = (MultiDeviceActivation) selectedOption;
        // The content is seven serial characters, then the device code, then a 17-character
        // activation code. The first check that fails picks the error: a wrong prefix gives -4076,
        // otherwise a middle part that differs from deviceCode gives -4077. For a 10-digit device
        // code the content is 34 characters and the middle part is characters 7 to 16.
        int error = !content.startsWith(licence.substring(licence.length() - 7)) ? -4076
                : !content.substring(7, content.length() - 17).equals(deviceCode) ? -4077 : 0;
        if (error != 0) {
            throw new DigipassException(DigipassOperations.toActivationErrorByType(option.getInstanceActivation(), error, (byte) 1));
        }
        // Full activation data is the licence followed by the 17-character activation code, so a
        // 100-character licence gives 117 characters. It is stored as server data so that the
        // password setup branch of handleOption can pass it to register.
        String activationData = licence + content.substring(content.length() - 17);
        ContextDataManager.store(activationData, ContextDataManager.Type.FULL_ACTIVATION_DATA, ContextDataManager.Origin.SERVER);
        if (!b_2.e(challenge)) {
            ContextDataManager.store(challenge, ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.SERVER);
        }
        PasswordPolicy policy;
        try {
            // The password policy is read from the activation data; a parse failure becomes an
            // instance activation error carrying the parser's code.
            policy = new PasswordPolicy(activationData);
        } catch (PolicyParseException e) {
            throw new DigipassException(DigipassOperations.toActivationErrorByCode(option.getInstanceActivation(), e.errorCode, 0));
        }
        // The setup screen asks for a password only as the policy requires, with the policy's
        // length.
        session.show(ScreenFactory.createPasswordSetupScreen(option.getExtraActivation(),
                serverValue(ContextDataManager.Type.USER_ID), policy.isCreatePasswordRequired(), policy.getPasswordLength()));
    }
}
