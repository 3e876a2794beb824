/*
 * Handles a launch requested by another app through callback URLs. configure reads the success,
 * error and cancel URLs and a secure message from the arguments and checks the URLs against the
 * configured allowed prefixes. launch starts a TransactionHandler with the secure message as
 * preset input. The redirect methods report the outcome by opening one of the stored URLs through
 * DataManager. The single lazily created instance keeps this state between calls, so configure
 * must succeed before launch or any redirect.
 */
package com.cyvevex.dp4mobile.common.managers;

import sdk.core.common.base.context.SdkContext;
import app.config.parser.application.SecureChannelAction;
import app.config.parser.request.CommandRequest;
import app.core.client.base.content.screen.DialogFactory;
import app.core.client.base.errors.DigipassException;
import app.util.TextUtils2;
import app.core.client.base.display.ScreenController;
import app.screen.ConfigFlags;
import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import com.cyvevex.dp4mobile.common.managers.activation2.TransactionHandler;
import java.util.Hashtable;
import java.util.List;

public class AutoLaunchManager {
    private static AutoLaunchManager instance = null;

    private AutoLaunchManager() {
    }

    public static AutoLaunchManager getInstance() {
        if (instance == null) {
            instance = new AutoLaunchManager();
        }
        return instance;
    }

    /**
     * Every failure, whether a missing or empty argument, a URL outside the allowed prefixes or
     * any other exception, comes out as the same "AutoLaunchError", because the catch rewraps the
     * exceptions thrown inside. Fields assigned before the failure keep their new values.
     */
    public void configure(Hashtable<String, String> arguments) {
        if (arguments == null || arguments.isEmpty()) {
            throw sneakyThrow(new DigipassException("AutoLaunchError", SdkContext.getInstance().getConfiguration().getMessage("AutoLaunchError").getText()));
        }

        try {
            successUrl = arguments.get("x-success");
            errorUrl = arguments.get("x-error");
            cancelUrl = arguments.get("x-cancel");
            secureMessage = arguments.get("secure_message");
            if (b_2.e(successUrl) || b_2.e(errorUrl) || b_2.e(cancelUrl) || b_2.e(secureMessage)) {
                throw new DigipassException("AutoLaunchError",
                        SdkContext.getInstance().getConfiguration().getMessage("AutoLaunchError").getText());
            }
            successUrl = normalizeUrl(successUrl);
            errorUrl = normalizeUrl(errorUrl);
            cancelUrl = normalizeUrl(cancelUrl);
            if (!isAllowedUrl(successUrl) || !isAllowedUrl(errorUrl) || !isAllowedUrl(cancelUrl)) {
                throw new DigipassException("AutoLaunchError",
                        SdkContext.getInstance().getConfiguration().getMessage("AutoLaunchError").getText());
            }
        } catch (Exception e) {
            throw sneakyThrow(new DigipassException("AutoLaunchError",
                    SdkContext.getInstance().getConfiguration().getMessage("AutoLaunchError").getText()));
        }
    }

    public void launch() {
        // A disabled mode reports error code 2 and an unregistered app code 4, both through the
        // error URL.
        if (!ConfigFlags.isModeEnabled()) {
            redirectWithErrorCode(2);
            return;
        } else if (!ConfigFlags.isRegistered()) {
            redirectWithErrorCode(4);
            return;
        }

        final ScreenController dispatcher = DataManager.getContext();
        final String entry = ConfigManager.getInstance().getSettings().getSecureChannelActionId();
        final List<Object> entries = ConfigManager.getContext().getApplications().getActions();
        SecureChannelAction selectedEntry = null;
        // The loop does not break, so the last SecureChannelAction whose id matches ignoring case
        // wins; with no match the handler receives null.
        for(int i = 0; i < entries.size(); ++i) {
            if (entries.get(i) instanceof SecureChannelAction) {
                SecureChannelAction configEntry = (SecureChannelAction) entries.get(i);
                if (configEntry.getId().compareToIgnoreCase(entry) == 0) {
                        selectedEntry = configEntry;
                }
            }
        }
        TransactionHandler handler = new TransactionHandler(dispatcher, selectedEntry);
        DataManager.getInstance().setStep(handler);
        handler.setPresetInput(secureMessage);
        handler.start();
    }


    /**
     * Maps codes as follows: RootDetection 3, invalid message or image 5, license 6, signature 7,
     * ApplicationLocked 8, SVModified or crypto application index 2, anything else 1; e.g.
     * "ApplicationLocked" gives 8.
     */
    private int toErrorCode(String errorCodeName) {
        int errorCode;
        if ("RootDetection".equals(errorCodeName)) {
            errorCode = 3;
        } else if (!"TransactionMessageImageNotValid".equals(errorCodeName)
                && !"TransactionMessageNotValid".equals(errorCodeName)) {
            if ("TransactionMessageLicenseIncorrect".equals(errorCodeName)) {
                errorCode = 6;
            } else if ("TransactionMessageSignatureNotValid".equals(errorCodeName)) {
                errorCode = 7;
            } else if ("ApplicationLocked".equals(errorCodeName)) {
                errorCode = 8;
            } else {
                errorCode = 1;
                if ("SVModified".equals(errorCodeName)
                        || "TransactionMessageCryptoApplicationIndexIncorrect".equals(errorCodeName)) {
                    errorCode = 2;
                }
            }
        } else {
            errorCode = 5;
        }

        return errorCode;
    }

    /**
     * Requires a plain prefix match on the already normalized URL; an empty prefix list allows
     * nothing.
     */
    private boolean isAllowedUrl(String url) {
        final List<CommandRequest> prefixes = SdkContext.getInstance().getConfiguration().getAllowedPrefixes();
        boolean allowed = false;
        for (int j = 0; j < prefixes.size(); ++j) {
            if (url.startsWith(prefixes.get(j).getUrl())) {
                allowed = true;
                break;
            }
        }
        return allowed;
    }

    /**
     * Decodes once, and decodes a second time only if the result still holds an encoded "://", so
     * a doubly encoded URL is compared in plain form; no third round is made.
     */
    private String normalizeUrl(String url) {
        String str = TextUtils2.decode(url);
        if (str.indexOf("%3A%2F%2F") != -1) {
            str = TextUtils2.decode(str);
        }
        return str;
    }

    /**
     * Open failures are shown as an error dialog rather than passed to the caller.
     */
    private void dispatch(CommandRequest request) {
        try {
            DataManager.getInstance().openUrl(request);
        } catch (DigipassException e) {
            DataManager.getContext().show(DialogFactory.createErrorDialog(e));
        }
    }

    private void redirectTo(String url) {
        CommandRequest request = new CommandRequest();
        request.setValue(url);
        dispatch(request);
    }

    /**
     * Substitutes the "%_OTP_%" placeholder with the code through TextUtils2.setParameter before
     * opening the success URL.
     */
    public void redirectWithOtp(String otp) {
        CommandRequest request = new CommandRequest();
        request.setValue(successUrl);
        TextUtils2.setParameter(request, "%_OTP_%", otp);
        dispatch(request);
    }

    /**
     * Picks the separator from the error URL: one without "?" gains "?ErrorCode=4", one with a
     * query already gains "&ErrorCode=4".
     */
    public void redirectWithErrorCode(int errorCode) {
        StringBuffer deepLink = new StringBuffer(errorUrl);
        if (errorUrl.indexOf("?") == -1) {
            deepLink.append('?');
        } else {
            deepLink.append('&');
        }

        deepLink.append("ErrorCode=").append(errorCode);
        redirectTo(deepLink.toString());
    }

    public void cancel() {
        redirectTo(cancelUrl);
    }

    public void handleError(DigipassException exception) {
        redirectWithErrorCode(toErrorCode(exception.getCode()));
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * All four fields are set only by configure and are read by launch and the redirect methods.
     */
    private String successUrl;
    private String errorUrl;
    private String cancelUrl;
    private String secureMessage;

}
