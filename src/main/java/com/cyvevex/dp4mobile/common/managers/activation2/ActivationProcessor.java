/*
 * Opens a pushed secure channel message with the selected instance's secret and device values and
 * the default key. The engine's return code becomes what the action may show.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;

import app.config.parser.application.ServiceContext;
import app.core.engine.digipass.CryptoEngine;
import app.core.engine.digipass.data.EventData;
import app.root.sdk.base.model.storage.DeviceToken;

/**
 * Reads a secure channel transaction message for the selected instance.
 */
public final class ActivationProcessor {
    private ActivationProcessor() {
    }

    /**
     * Its data and its MAC show when the instance opens the message; the action's signature
     * application signs it.
     */
    public static ActivationResult process(EventData event, ServiceContext service) {
        DeviceToken token = DataManager.getInstance().getDevice();
        // Only return code 0 counts as opened; any other code leaves the message unopened, so a
        // code of -1 gives showMac false and showData false.
        boolean opened = CryptoEngine.decryptNotification(token.getSecretValue(), token.getDeviceValue(), event,
                AbstractKeyManager.getInstance().getDefaultKey()).getReturnCode() == 0;
        // The same flag fills both show fields, so MAC and data are always shown or hidden
        // together; the signing application index comes from the service in every case.
        return new ActivationResult(opened, opened, service.getSignatureCryptoAppIndex());
    }
}
