/*
 * Base of a screen flow: the controller routes its commands to handleAction, which by default
 * passes them to handleResponse, and the other hooks do nothing until a subclass overrides them.
 * start runs onStart before startFlow, and startSecureChannel runs requestDetails before
 * showDetails. resetState and cancel both clear the controller's current step; cancel first
 * removes an instance that is not initialized.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;

import app.core.client.base.display.ScreenController;
import app.root.sdk.base.model.storage.DeviceToken;
import app.root.sdk.base.model.storage.StorageState;

/**
 * A flow the controller holds while it runs: it gets the commands of the screens it shows.
 */
public abstract class TransactionStateBase {
    protected ScreenController session;

    public TransactionStateBase(ScreenController session) {
        this.session = session;
    }

    /**
     * Shows the flow's first screen.
     */
    public void start() {
        // onStart runs first, so any setup it does is in place when startFlow shows the first
        // screen.
        onStart();
        startFlow();
    }

    protected void startFlow() {
    }

    public void onStart() {
    }

    /**
     * A command of a screen this flow shows.
     */
    public void handleAction(int value) {
        handleResponse(value);
    }

    public void handleResponse(int value) {
    }

    public void onResult(int value) {
    }

    public void onCancel() {
    }

    /**
     * Shows what the flow is about; a flow that asked for its details fetches them first.
     */
    protected void showDetails() {
    }

    public void requestDetails() {
    }

    /**
     * The flow's details come from the server over the secure channel.
     */
    protected void startSecureChannel() {
        requestDetails();
        showDetails();
    }

    /**
     * The flow ends: the controller's own screens get the commands again.
     */
    public void resetState() {
        DataManager.getInstance().setStep(null);
    }

    public void handleEvent(int value) {
    }

    /**
     * Leaves the flow; an instance it began and did not activate is dropped.
     */
    public void cancel() {
        DeviceToken token = DataManager.getInstance().getDevice();
        StorageState storage = AbstractStorageManager.getInstance().getStorage();
        // Only a token that exists and is not initialized is removed. The storage is backed up
        // after the removal, and the first remaining instance, or null when none is left, becomes
        // the current one. With instance A stored and an uninitialized B current, B is removed and
        // A becomes current.
        if (token != null && !token.isInitialized()) {
            storage.removeInstance(token);
            AbstractStorageManager.getInstance().backupStorage();
            DataManager.getInstance().setDeviceToken(storage.getInstances().isEmpty() ? null : storage.getInstances().get(0));
        }
        // The step is cleared in every case, so the flow stops getting commands.
        DataManager.getInstance().setStep(null);
    }
}
