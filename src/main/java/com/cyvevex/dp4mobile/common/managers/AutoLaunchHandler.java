package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStep;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStepDevice;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStepEntry;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStepSecure;
import core.base.kernel.engine.data.DigipassProfile;
import app.core.client.base.errors.DigipassException;
import core.base.shared.common.model.config.Configuration;
import core.base.shared.common.model.config.application.ApplicationConfig;
import core.base.shared.common.model.config.application.ApplicationResources;
import app.config.parser.activation.ScreenContext;
import core.base.shared.common.model.config.application.StandardApplication;
import core.base.shared.common.model.config.service.ServiceEntry;
import app.screen.ConfigFlags;
import app.root.sdk.base.model.screen.events.ErrorEvent;
import app.root.sdk.base.model.storage.DeviceToken;
import core.base.shared.common.util.FieldChecker;
import app.core.client.common.util.PasswordPolicy;
import app.util.TextUtils2;
import java.util.Hashtable;
import java.util.List;

public class AutoLaunchHandler {
    /**
     * Every DigipassException ends in the catch at the bottom. Secure-channel launches report
     * through AutoLaunchManager, and all others dispatch an ErrorEvent on the current context.
     */
    public static void handleAutoLaunch(String url) {
        String serviceName = null;
        boolean isSecureChannel = false;
        DigipassException pendingError = null;
        // A failure here is only reported once the link has been parsed
        try {
            DataManager.getCurrent().setBusy(true);
        } catch (DigipassException error) {
            pendingError = error;
        }
        try {
            String params = url.substring(url.indexOf("://") + 3);
            String[] tokens = TextUtils2.split(params, "?");
            Hashtable<String, String> queryParams = null;
            // Only the first two pieces of the split are used, and any further pieces are ignored.
            if (tokens.length > 1) {
                serviceName = tokens[0];
                queryParams = parseQuery(tokens[1]);
            } else if (tokens.length == 1) {
                serviceName = tokens[0];
            }
            // The secure channel is configured before the pending busy-state error is rethrown, so
            // that error is routed to AutoLaunchManager by the catch.
            if ("app2app_secure_channel".equalsIgnoreCase(serviceName)) {
                AutoLaunchManager.getInstance().configure(queryParams);
                isSecureChannel = true;
            }
            if (pendingError != null) {
                throw pendingError;
            }
            // When this setting is enabled and storage holds no devices, the launch is refused
            // with error 18 before the name is used.
            if (ConfigManager.getInstance().getSettings().isEnabled()
                    && !AbstractStorageManager.getInstance().getStorage().hasDevices()) {
                DataManager.getCurrent().showError(18);
                return;
            }
            if (b_2.e(serviceName)) {
                DataManager.getCurrent().showError(18);
                return;
            }
            if (isSecureChannel) {
                AutoLaunchManager.getInstance().launch();
                return;
            }
            ApplicationConfig config = ConfigManager.getInstance().getConfig();
            List<ApplicationResources> applications = config.getApplications();
            // Application names match case-insensitively and the first match wins. Whether the
            // configuration is screen based decides which cast and path apply.
            for (int i = 0; i < applications.size(); i++) {
                ApplicationResources entry = applications.get(i);
                if (entry.getName().equalsIgnoreCase(serviceName)) {
                    if (config.isScreenBased()) {
                        activateSecureDevice((ScreenContext) entry, queryParams);
                        return;
                    } else {
                        activateDevice((StandardApplication) entry, queryParams);
                        return;
                    }
                }
            }
            // No application matched, so the name is treated as a service name.
            activateBySerialNumber(serviceName, queryParams);
        } catch (DigipassException error) {
            if (isSecureChannel) {
                AutoLaunchManager.getInstance().handleError(error);
            } else {
                DataManager.getCurrent().getContext().dispatch(new ErrorEvent(error));
            }
        }
    }

    /**
     * Activation goes ahead unless strict mode is on and lenient mode is off, in which case it
     * fails with SerialNumberAlreadyActivated. Applications with credentials take the identifier
     * and authorization-code path instead.
     */
    private static void activateSecureDevice(ScreenContext appItem, Hashtable<String, String> params) throws DigipassException {
        String message = ConfigManager.getInstance().getResources().getResource("AutoLaunchError").getText();
        String appMessage = appItem.getResources().getResource("SerialNumberAlreadyActivated").getText();
        if (!ConfigFlags.isStrictMode() || ConfigFlags.isLenientMode()) {
            if (appItem.getResources().hasCredentials()) {
                ActivationStep step = new ActivationStepSecure(DataManager.getCurrent().getContext());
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
            // The erc is upper-cased before validation, so the character check and the submitted
            // value both use the upper-case form.
            if (!b_2.e(erc)) {
                erc = erc.toUpperCase();
            }
            validateSecureInputs(message, appItem, serialNumber, activationCode, erc, userId, challenge);
            ActivationStep step2 = new ActivationStepSecure(DataManager.getCurrent().getContext());
            step2.selectedOption = appItem;
            // The step must be active before submit, because submit is called on whatever
            // getActiveStep returns.
            DataManager.getCurrent().setStep(step2);
            ((ActivationStepSecure) DataManager.getCurrent().getActiveStep()).submit(serialNumber, activationCode, erc, userId, challenge);
            return;
        }
        throw new DigipassException("SerialNumberAlreadyActivated", appMessage);
    }

    /**
     * Limits are 10 characters for the serial number, the maximum PIN length for the activation
     * code, 91 for erc and 40 for the user ID. The challenge is limited by the first entry of the
     * application descriptor's limits. Every failure throws the same AutoLaunchError, so the
     * caller cannot tell which field failed.
     */
    private static void validateSecureInputs(String message, ScreenContext screenContext, String serialNumber, String activationCode, String erc, String userId, String challenge) throws DigipassException {
        PasswordPolicy policy = AbstractStorageManager.getActiveInstance();
        if (!b_2.e(serialNumber) && serialNumber.length() > 10) {
            throw new DigipassException("AutoLaunchError", message);
        }
        if (!b_2.e(activationCode)) {
            // The policy's strict flag picks which character check applies to the activation code;
            // erc below follows the same rule.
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
        // The challenge length is only enforced when optional fields and the challenge are both
        // enabled.
        boolean checkChallenge = ConfigFlags.isOptionalFieldsEnabled() && ConfigFlags.isChallengeEnabled();
        if (!b_2.e(challenge) && checkChallenge && challenge.length() > policy.getDescriptor(screenContext.getApplicationInfo().getName()).getLimits()[0]) {
            throw new DigipassException("AutoLaunchError", message);
        }
    }

    /**
     * Selects a device, then starts the named service if that device's instance is activated.
     * Every other outcome shows error 18 or throws AutoLaunchError.
     */
    private static void activateBySerialNumber(String serviceName, Hashtable<String, String> params) throws DigipassException {
        Configuration configuration = ConfigManager.getInstance();
        String message = configuration.getResources().getResource("AutoLaunchError").getText();
        String notFoundMessage = configuration.getResources().getResource("AutoLaunchSerialNumberNotFound").getText();
        ServiceEntry service = null;
        String serialNumber;
        if (params != null) {
            // The serial number is removed from the table rather than read, so the caller's table
            // no longer holds it afterwards.
            serialNumber = params.remove("serialnumber");
        } else {
            serialNumber = null;
        }
        if (b_2.e(serialNumber) && ConfigFlags.isLenientMode()) {
            throw new DigipassException("AutoLaunchError", message);
        }
        List<DeviceToken> devices = AbstractStorageManager.getInstance().getStorage().getDevices();
        PasswordPolicy instance;
        if (!b_2.e(serialNumber)) {
            DeviceToken device = null;
            instance = null;
            // The loop does not stop at a match, so if several stored devices share the serial
            // number, the last one is selected.
            for (int i = 0; i < devices.size(); i++) {
                DeviceToken candidate = devices.get(i);
                PasswordPolicy candidateInstance = AbstractStorageManager.loadInstance(candidate);
                if (serialNumber.equalsIgnoreCase(candidateInstance.getSerialNumber())) {
                    device = candidate;
                    instance = candidateInstance;
                }
            }
            if (device == null) {
                throw new DigipassException("AutoLaunchSerialNumberNotFound", notFoundMessage);
            }
            DataManager.getCurrent().selectDevice(device);
        } else if (devices.size() > 0) {
            DataManager.getCurrent().selectDevice(devices.get(0));
            instance = AbstractStorageManager.loadInstance(devices.get(0));
        } else {
            // With no stored devices, an instance is loaded for a null token, and its activated
            // state decides between the service lookup and error 18.
            instance = AbstractStorageManager.loadInstance((DeviceToken) null);
        }
        if (instance != null && instance.isActivated()) {
            List<Object> items = ConfigManager.getInstance().getTable().getItems();
            // Only services of type 1 or 2 with a case-insensitively matching name qualify, and
            // the loop stops at the first one.
            for (int i = 0; service == null && i < items.size(); i++) {
                if (items.get(i) instanceof ServiceEntry) {
                    ServiceEntry candidate = (ServiceEntry) items.get(i);
                    if (candidate.getName().equalsIgnoreCase(serviceName) && (candidate.getType() == 1 || candidate.getType() == 2)) {
                        service = candidate;
                    }
                }
            }
            if (service == null) {
                throw new DigipassException("AutoLaunchError", message);
            }
            // Services that are not direct get a step from the factory; direct services collect
            // their data fields here.
            if (service != null && !service.isDirect()) {
                DataManager.getCurrent().setStep(ServiceStepFactory.create(service));
            } else {
                DigipassProfile.Descriptor descriptor = instance.getDescriptor(service.getApplicationName());
                if (ConfigFlags.isSupported(service)) {
                    byte fieldCount = descriptor.getDataFieldCount();
                    // Services that skip data fields get a zero-length array, so nothing is
                    // checked and an empty field list is stored.
                    if (ConfigFlags.skipsDataFields(service)) {
                        fieldCount = 0;
                    }
                    String[] fields = new String[fieldCount];
                    if (fieldCount > 0) {
                        // Without parameters the fields stay null and are passed to the checker as
                        // null.
                        if (params != null) {
                            // A single data field is read from the challenge parameter instead of
                            // dtf1.
                            if (fieldCount == 1) {
                                fields[0] = params.get("challenge");
                            } else {
                                // Data fields are passed as dtf1, dtf2, ...
                                for (int i = 0; i < fieldCount; i++) {
                                    fields[i] = params.get("dtf" + (i + 1));
                                }
                            }
                        }
                        for (int i = 0; i < fieldCount; i++) {
                            if (FieldChecker.isInvalid(service, instance, i, fields[i])) {
                                throw new DigipassException("AutoLaunchError", message);
                            }
                        }
                    }
                    ContextDataManager.store(fields, ContextDataManager.Type.DATA_FIELDS,
                            ContextDataManager.Origin.AUTOLAUNCH);
                    // The entry step receives the service's index in the full table item list,
                    // which also counts non-service items.
                    DataManager.getCurrent().setStep(new ActivationStepEntry(DataManager.getCurrent().getContext(), items.indexOf(service)));
                    DataManager.getCurrent().getActiveStep().start();
                } else {
                    DataManager.getCurrent().showError(18);
                }
            }
            return;
        }
        DataManager.getCurrent().showError(18);
    }

    /**
     * Uses the same strict and lenient gate as activateSecureDevice. Without credentials, the
     * device step is started with no parameters from the link.
     */
    private static void activateDevice(StandardApplication appItem, Hashtable<String, String> params) throws DigipassException {
        String message = ConfigManager.getInstance().getResources().getResource("AutoLaunchError").getText();
        String appMessage = appItem.getResources().getResource("SerialNumberAlreadyActivated").getText();
        if (!ConfigFlags.isStrictMode() || ConfigFlags.isLenientMode()) {
            ActivationStep activationStep2 = new ActivationStepDevice(DataManager.getCurrent().getContext());
            activationStep2.selectedOption = appItem;
            if (appItem.getResources().hasCredentials()) {
                activateWithCredentials(params, activationStep2, message);
                return;
            } else {
                DataManager.getCurrent().setStep(activationStep2);
                ((ActivationStepDevice) DataManager.getCurrent().getActiveStep()).begin();
                return;
            }
        }
        throw new DigipassException("SerialNumberAlreadyActivated", appMessage);
    }

    /**
     * Reads identifier, authorizationcode, activationpassword and userid. The user ID is passed on
     * without any length check.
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
        DataManager.getCurrent().setStep(stepItem);
        ((ActivationStep) DataManager.getCurrent().getActiveStep()).submit(serialNumber, authorizationCode, activationPassword, userId);
    }

    /**
     * Keys are lower-cased so lookups such as "serialnumber" match any case in the link, while
     * values keep their case. Pairs that do not split into exactly two pieces are dropped, and a
     * repeated key keeps its last value.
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
     * The identifier, authorization code and activation password are each limited to 40
     * characters. The authorization code must also be printable ASCII.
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
