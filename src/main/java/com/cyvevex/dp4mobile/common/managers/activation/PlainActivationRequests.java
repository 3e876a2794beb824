/*
 * Builds the plain online registration request and keeps the server's answer for the rest of the
 * activation. buildRequest fills the selected activation's request template. completeActivation
 * stores the returned values under the server origin, records the activation reference and backs
 * up storage. The two run on either side of the server call.
 */
package com.cyvevex.dp4mobile.common.managers.activation;

import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStep;

import app.config.parser.activation.ScreenContext;
import app.config.parser.request.CommandRequest;
import app.core.client.base.errors.DigipassException;
import app.util.TextUtils2;
import com.cyvevex.digipass.sdk.utils.utilities.HexUtils;

import java.util.Hashtable;

/**
 * The online activation without encryption: the registration request carries the identifier and
 * authorization code, and the server's answer the activation data (XFAD) and event reactivation
 * code (XERC) in clear.
 */
public final class PlainActivationRequests {
    private PlainActivationRequests() {
    }

    /**
     * The selected activation's registration request with the identifier, authorization code and
     * activation password in place.
     */
    public static CommandRequest buildRequest(String identifier, String authorizationCode, String activationPassword) {
        // Assumes the current step is an ActivationStep whose selected option is a ScreenContext;
        // any other step fails the cast with a ClassCastException.
        ActivationStep step = (ActivationStep) DataManager.getInstance().getStep();
        CommandRequest request = ((ScreenContext) step.selectedOption).getActivationData().getOnlineActivationData()
                .getUrl().copy();
        // The placeholders are set on the object that copy() returned, not on the one getUrl()
        // holds.
        TextUtils2.setParameter(request, "%_RegistrationIdentifier_%", identifier);
        TextUtils2.setParameter(request, "%_AuthorizationCode_%", authorizationCode);
        TextUtils2.setParameter(request, "%_ActivationPassword_%", activationPassword);
        return request;
    }

    /**
     * Keeps what the server issued for the rest of the activation, as the encrypted protocol does.
     */
    public static void completeActivation(Hashtable<String, Object> result, String activationReference)
            throws DigipassException {
        // XFAD is stored unconditionally, whatever the result map holds for it. XERC and USERID
        // are optional and are stored only when HexUtils.isEmpty rejects them.
        ContextDataManager.store(result.get("XFAD"), ContextDataManager.Type.FULL_ACTIVATION_DATA,
                ContextDataManager.Origin.SERVER);
        if (!HexUtils.isEmpty((String) result.get("XERC"))) {
            ContextDataManager.store(result.get("XERC"), ContextDataManager.Type.ERC, ContextDataManager.Origin.SERVER);
        }
        if (!HexUtils.isEmpty((String) result.get("USERID"))) {
            ContextDataManager.store(result.get("USERID"), ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
        }
        // The reference is set before backupStorage, which runs last, after every value above is
        // in place.
        DataManager.getInstance().getDevice().setActivationReference(activationReference);
        AbstractStorageManager.getInstance().backupStorage();
    }
}
