/*
 * Builds the step for an action a link reached and starts it at once: the action's position in the
 * configured action list becomes the entry step's index.
 */
package com.cyvevex.dp4mobile.common.managers;

import app.config.parser.application.CryptoAction;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStepEntry;
import com.cyvevex.dp4mobile.common.managers.activation2.TransactionStateBase;

/**
 * The step a link starts for an action whose data fields come from a picture: its data fields
 * screen, where they are typed in the picture's place.
 */
public final class ServiceStepFactory {
    private ServiceStepFactory() {
    }

    public static TransactionStateBase create(CryptoAction action) {
        // If the action is not in the configured list, indexOf gives -1, and that index is passed
        // on unchanged.
        TransactionStateBase step = new ActivationStepEntry(DataManager.getContext(),
                ConfigManager.getContext().getApplications().getActions().indexOf(action));
        // Started before it is returned, so callers receive a step whose flow has already begun.
        step.start();
        return step;
    }
}
