package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStep;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationPinStep;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStepEntry;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStepSecure;
import app.config.parser.application.CryptoAction;
import app.core.client.base.errors.DigipassException;
import sdk.core.common.base.context.SdkContext;
import app.config.parser.activation.ActivationBase;
import app.config.parser.activation.ApplicationResources;
import app.config.parser.activation.ScreenContext;
import app.config.parser.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.managers.activation2.LicenseActivationStep;
import app.screen.ConfigFlags;
import app.core.client.base.content.screen.DialogFactory;
import app.root.sdk.base.model.storage.DeviceToken;
import app.util.DataFieldUtils;
import core.crypto.ApplicationTable;
import app.core.client.common.util.PasswordPolicy;
import app.util.TextUtils2;
import java.util.Hashtable;
import java.util.List;

public class AutoLaunchHandler {
    /**
     * AutoLaunchManager is configured before the registration and empty-name checks, so a
     * secure-channel link on an unregistered app is refused even after configure has run.
     */
    public static void handleAutoLaunch(String url) {
        String serviceName = null;
        boolean isSecureChannel = false;
        DigipassException pendingError = null;
        // A failure here is only reported once the link has been parsed
        try {
            DataManager.getInstance().setBusy(true);
        } catch (DigipassException error) {
            pendingError = error;
        }
        try {
            // Everything after the first "://" is kept; with no "://" in the URL, indexOf gives -1
            // and the text is taken from index 2.
            String params = url.substring(url.indexOf("://") + 3);
            String[] tokens = TextUtils2.split(params, "?");
            Hashtable<String, String> queryParams = null;
            if (tokens.length > 1) {
                serviceName = tokens[0];
                queryParams = parseQuery(tokens[1]);
            } else if (tokens.length == 1) {
                serviceName = tokens[0];
            }
            // The flag is set before anything can throw, so the catch below sends even the
            // deferred busy error to AutoLaunchManager.
            if ("app2app_secure_channel".equalsIgnoreCase(serviceName)) {
                AutoLaunchManager.getInstance().configure(queryParams);
                isSecureChannel = true;
            }
            if (pendingError != null) {
                throw pendingError;
            }
            if (ConfigFlags.isRegistrationRequired()
                    && !ConfigFlags.isRegistered()) {
                DataManager.getInstance().showError(18);
                return;
            }
            if (b_2.e(serviceName)) {
                DataManager.getInstance().showError(18);
                return;
            }
            if (isSecureChannel) {
                AutoLaunchManager.getInstance().launch();
                return;
            }
            ActivationBase config = ConfigManager.getContext().getActivations();
            List<Object> applications = config.getDevices();
            // Application names match case-insensitively and the first match wins. Whether the
            // activation is a standard or a multi-device one decides which cast and path apply.
            for (int i = 0; i < applications.size(); i++) {
                ApplicationResources entry = (ApplicationResources) applications.get(i);
                if (entry.getId().equalsIgnoreCase(serviceName)) {
                    if (entry instanceof ScreenContext) {
                        activateSecureDevice((ScreenContext) entry, queryParams);
                        return;
                    } else {
                        activateDevice((MultiDeviceActivation) entry, queryParams);
                        return;
                    }
                }
            }
            // No activation matched, so the name is tried as a crypto action id.
            activateBySerialNumber(serviceName, queryParams);
        } catch (DigipassException error) {
            // Only DigipassException is caught here, and the link type chosen above decides where
            // it is reported.
            if (isSecureChannel) {
                AutoLaunchManager.getInstance().handleError(error);
            } else {
                DataManager.getContext().show(DialogFactory.createErrorDialog(error));
            }
        }
    }

    /**
     * Unless strict mode is on without lenient mode, online activations go through
     * activateWithCredentials with an ActivationPinStep, and offline ones validate serialnumber,
     * activationcode, erc, userid and challenge before submitting them to an ActivationStepSecure.
     * Otherwise it throws SerialNumberAlreadyActivated with the activation's own text.
     */
    private static void activateSecureDevice(ScreenContext appItem, Hashtable<String, String> params) throws DigipassException {
        String message = SdkContext.getInstance().getMessage("AutoLaunchError").getText();
        String appMessage = appItem.getActivationData().getMessage("SerialNumberAlreadyActivated").getText();
        if (!ConfigFlags.isStrictMode() || ConfigFlags.isLenientMode()) {
            if (appItem.getActivationData().isOnline()) {
                ActivationStep step = new ActivationPinStep(DataManager.getContext());
                step.selectedOption = appItem;
                activateWithCredentials(params, step, message);
                return;
            }
            String serialNumber = null;
            String activationCode = null;
            String erc = null;
            String userId = null;
            String challenge = null;
            if (params != null) {
                serialNumber = params.get("serialnumber");
                activationCode = params.get("activationcode");
                erc = params.get("erc");
                userId = params.get("userid");
                challenge = params.get("challenge");
            }
            // The ERC is uppercased first, so validation and submission both see the uppercase
            // form.
            if (!b_2.e(erc)) {
                erc = erc.toUpperCase();
            }
            validateSecureInputs(message, appItem, serialNumber, activationCode, erc, userId, challenge);
            ActivationStep step2 = new ActivationStepSecure(DataManager.getContext());
            step2.selectedOption = appItem;
            // The step must be active before submit, because submit is called on whatever
            // getStep returns.
            DataManager.getInstance().startActivation(step2);
            ((ActivationStepSecure) DataManager.getInstance().getStep()).submit(serialNumber, activationCode, erc, userId, challenge);
            return;
        }
        throw new DigipassException("SerialNumberAlreadyActivated", appMessage);
    }

    /**
     * An empty value skips its check, and any failure throws AutoLaunchError with the given
     * message. Limits: serial number up to 10 characters, activation code up to the maximum PIN
     * length, ERC up to 91, user ID up to 40, so a 41-character user ID is refused.
     */
    private static void validateSecureInputs(String message, ScreenContext screenContext, String serialNumber, String activationCode, String erc, String userId, String challenge) throws DigipassException {
        PasswordPolicy policy = AbstractStorageManager.getActiveInstance();
        if (!b_2.e(serialNumber) && serialNumber.length() > 10) {
            throw new DigipassException("AutoLaunchError", message);
        }
        if (!b_2.e(activationCode)) {
            // Which character test applies to the activation code and the ERC depends on whether
            // the active storage policy is strict.
            boolean hasProblem = policy.isStrict() && !b_2.d(activationCode);
            boolean hasProblem2 = !policy.isStrict() && !b_2.c(activationCode);
            boolean hasProblem3 = activationCode.length() > ConfigFlags.getMaxPinLength();
            if (hasProblem || hasProblem2 || hasProblem3) {
                throw new DigipassException("AutoLaunchError", message);
            }
        }
        if (!b_2.e(erc)) {
            boolean hasProblem4 = policy.isStrict() && !b_2.d(erc);
            boolean hasProblem5 = !policy.isStrict() && !b_2.c(erc);
            boolean hasProblem6 = erc.length() > 91;
            if (hasProblem4 || hasProblem5 || hasProblem6) {
                throw new DigipassException("AutoLaunchError", message);
            }
        }
        if (!b_2.e(userId) && userId.length() > 40) {
            throw new DigipassException("AutoLaunchError", message);
        }
        // The descriptor is fetched even when post-activation is off; the challenge limit is the
        // first of its values and applies only with post-activation enabled and at least one
        // declared field.
        ApplicationTable.Entry descriptor = policy.getChallengeInfo(screenContext.getPostActivation().getCryptoAppIndex());
        boolean checkChallenge = screenContext.isPostActivationEnabled() && descriptor.getFieldCount() > 0;
        if (!b_2.e(challenge) && checkChallenge && challenge.length() > descriptor.getValues()[0]) {
            throw new DigipassException("AutoLaunchError", message);
        }
    }

    /**
     * Picks a device, by serialnumber or else the first stored one. If that device is activated,
     * it takes the first CryptoAction whose id matches and whose trigger is 1 or 2, and starts a
     * step for it. A device that is not activated ends in showError(18).
     */
    private static void activateBySerialNumber(String serviceName, Hashtable<String, String> params) throws DigipassException {
        SdkContext configuration = SdkContext.getInstance();
        String message = configuration.getMessage("AutoLaunchError").getText();
        String notFoundMessage = configuration.getMessage("AutoLaunchSerialNumberNotFound").getText();
        CryptoAction service = null;
        String serialNumber;
        if (params != null) {
            serialNumber = params.remove("serialnumber");
        } else {
            serialNumber = null;
        }
        if (b_2.e(serialNumber) && ConfigFlags.isLenientMode()) {
            throw new DigipassException("AutoLaunchError", message);
        }
        List<DeviceToken> devices = AbstractStorageManager.getInstance().getStorage().getInstances();
        PasswordPolicy instance;
        if (!b_2.e(serialNumber)) {
            DeviceToken device = null;
            instance = null;
            // The loop does not stop at a match, so among devices with the same serial number,
            // compared case-insensitively, the last one wins.
            for (int i = 0; i < devices.size(); i++) {
                DeviceToken candidate = devices.get(i);
                PasswordPolicy candidateInstance = AbstractStorageManager.wrapInstance(candidate);
                if (serialNumber.equalsIgnoreCase(candidateInstance.getSerialNumber())) {
                    device = candidate;
                    instance = candidateInstance;
                }
            }
            if (device == null) {
                throw new DigipassException("AutoLaunchSerialNumberNotFound", notFoundMessage);
            }
            DataManager.getInstance().setDeviceToken(device);
        } else if (devices.size() > 0) {
            DataManager.getInstance().setDeviceToken(devices.get(0));
            instance = AbstractStorageManager.wrapInstance(devices.get(0));
        } else {
            instance = AbstractStorageManager.wrapInstance((DeviceToken) null);
        }
        if (instance != null && instance.isActivated()) {
            List<Object> items = ConfigManager.getContext().getApplications().getActions();
            // The service == null condition stops the scan at the first match; indexOf below gives
            // its position in the full action list, non-CryptoAction entries included.
            for (int i = 0; service == null && i < items.size(); i++) {
                if (items.get(i) instanceof CryptoAction) {
                    CryptoAction candidate = (CryptoAction) items.get(i);
                    if (candidate.getId().equalsIgnoreCase(serviceName) && (candidate.getActionTrigger() == 1 || candidate.getActionTrigger() == 2)) {
                        service = candidate;
                    }
                }
            }
            if (service == null) {
                throw new DigipassException("AutoLaunchError", message);
            }
            // Services whose data fields come from a picture get a step from the factory; the
            // others collect their data fields here.
            if (service != null && service.isPrefilled()) {
                DataManager.getInstance().setStep(ServiceStepFactory.create(service));
            } else {
                ApplicationTable.Entry descriptor = instance.getChallengeInfo(service.getCryptoAppIndex());
                if (ConfigFlags.isEnabledFor(service)) {
                    byte fieldCount = descriptor.getFieldCount();
                    if (ConfigFlags.isSimpleResponse(instance, service.getCryptoAppIndex())) {
                        fieldCount = 0;
                    }
                    String[] fields = new String[fieldCount];
                    if (fieldCount > 0) {
                        if (params != null) {
                            // A single field comes from the challenge key; with three fields, dtf1
                            // to dtf3 fill fields[0] to fields[2]. Missing keys, or a null table,
                            // leave null entries.
                            if (fieldCount == 1) {
                                fields[0] = params.get("challenge");
                            } else {
                                // Data fields are passed as dtf1, dtf2, ...
                                for (int i = 0; i < fieldCount; i++) {
                                    fields[i] = params.get("dtf" + (i + 1));
                                }
                            }
                        }
                        // Every field, null ones included, is checked, and the first failure
                        // aborts before anything is stored or started.
                        for (int i = 0; i < fieldCount; i++) {
                            if (DataFieldUtils.isInvalid(service, instance, i, fields[i])) {
                                throw new DigipassException("AutoLaunchError", message);
                            }
                        }
                    }
                    ContextDataManager.store(fields, ContextDataManager.Type.DATA_FIELDS,
                            ContextDataManager.Origin.AUTOLAUNCH);
                    DataManager.getInstance().setStep(new ActivationStepEntry(DataManager.getContext(), items.indexOf(service)));
                    DataManager.getInstance().getStep().start();
                } else {
                    // A service for which isEnabledFor is false gets the same error as an inactive
                    // device.
                    DataManager.getInstance().showError(18);
                }
            }
            return;
        }
        DataManager.getInstance().showError(18);
    }

    /**
     * Uses the same strict/lenient gate as activateSecureDevice. When the online license shows its
     * identifier field, the values come from the link; otherwise the LicenseActivationStep starts
     * with nothing submitted.
     */
    private static void activateDevice(MultiDeviceActivation appItem, Hashtable<String, String> params) throws DigipassException {
        String message = SdkContext.getInstance().getMessage("AutoLaunchError").getText();
        String appMessage = appItem.getLicenseActivation().getText("SerialNumberAlreadyActivated");
        if (!ConfigFlags.isStrictMode() || ConfigFlags.isLenientMode()) {
            ActivationStep activationStep2 = new LicenseActivationStep(DataManager.getContext());
            activationStep2.selectedOption = appItem;
            if (appItem.getLicenseActivation().getOnlineLicense().isIdentifierVisible()) {
                activateWithCredentials(params, activationStep2, message);
                return;
            } else {
                DataManager.getInstance().startActivation(activationStep2);
                return;
            }
        }
        throw new DigipassException("SerialNumberAlreadyActivated", appMessage);
    }

    /**
     * The identifier key feeds the serial number. The user ID is passed on without being checked
     * here.
     */
    private static void activateWithCredentials(Hashtable<String, String> params, ActivationStep stepItem, String message) throws DigipassException {
        String serialNumber = null;
        String authorizationCode = null;
        String activationPassword = null;
        String userId = null;
        if (params != null) {
            serialNumber = params.get("identifier");
            authorizationCode = params.get("authorizationcode");
            activationPassword = params.get("activationpassword");
            userId = params.get("userid");
        }
        validateCredentials(message, serialNumber, authorizationCode, activationPassword);
        DataManager.getInstance().startActivation(stepItem);
        ((ActivationStep) DataManager.getInstance().getStep()).submit(serialNumber, authorizationCode, activationPassword, userId);
    }

    /**
     * Keys are lowercased and values kept as given; a pair that does not split into exactly two
     * parts on "=" is dropped, and a repeated key keeps its last value. For example
     * "UserId=ab&flag&x=1=2" yields only {userid=ab}.
     */
    private static Hashtable<String, String> parseQuery(String query) {
        String[] pairs = TextUtils2.split(query, "&");
        Hashtable<String, String> result = new Hashtable<>();
        for (int i = 0; i < pairs.length; i++) {
            String[] tokens = TextUtils2.split(pairs[i], "=");
            if (tokens.length == 2) {
                result.put(tokens[0].toLowerCase(), tokens[1]);
            }
        }
        return result;
    }

    /**
     * Each value may be up to 40 characters, and the authorization code must also pass
     * ActivationStep.isPrintableAscii; empty values are not checked.
     */
    private static void validateCredentials(String message, String serialNumber, String authorizationCode, String activationPassword) throws DigipassException {
        if (!b_2.e(serialNumber) && serialNumber.length() > 40) {
            throw new DigipassException("AutoLaunchError", message);
        }
        if (!b_2.e(authorizationCode)
                && (authorizationCode.length() > 40 || !ActivationStep.isPrintableAscii(authorizationCode))) {
            throw new DigipassException("AutoLaunchError", message);
        }
        if (!b_2.e(activationPassword) && activationPassword.length() > 40) {
            throw new DigipassException("AutoLaunchError", message);
        }
    }
}
