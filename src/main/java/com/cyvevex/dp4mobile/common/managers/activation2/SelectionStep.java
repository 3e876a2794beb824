/*
 * Starts a selection flow: it either shows a list of stored instances or makes the first instance
 * current and hands over to the subclass through continueFlow. Actions in state 25 are device
 * picks, where 0 calls proceed and other ids map onto stored instances; actions in other states go
 * to handleOption. Start errors are shown as dialogs, and only some of them also cancel the step.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;

import app.screen.ConfigFlags;
import app.core.client.base.content.screen.DialogFactory;
import app.screen.ScreenFactory;
import app.root.sdk.base.model.storage.DeviceToken;
import app.core.client.base.errors.DigipassException;
import app.core.client.base.display.ScreenController;

public abstract class SelectionStep extends TransactionStateBase {

    public SelectionStep(ScreenController session) {
        super(session);
    }

    private void selectDevice(int i) throws DigipassException {
        if (i == 0) {
            proceed();
        } else {
            // device selection ids start at 300
            DeviceToken token = (DeviceToken) AbstractStorageManager.getInstance().getStorage().getInstances().get(i - 300);
            DataManager.getInstance().setDeviceToken(token);
            continueFlow();
        }
    }

    protected abstract void continueFlow() throws DigipassException;

    @Override
    public void handleAction(int value) {
        try {
            // In state 25 the value is a device pick, and in every other state it is passed to
            // handleOption.
            if (session.getState() == 25) {
                selectDevice(value);
            } else {
                handleOption(value);
            }
        } catch (DigipassException ex) {
            session.show(DialogFactory.createErrorDialog(ex));
        }
    }

    protected abstract void handleOption(int i);

    @Override
    protected void startFlow() {
        try {
            // The list appears only with custom names, advanced mode and more than one device;
            // otherwise, with custom names, stored instance 0 becomes current.
            if (ConfigFlags.usesCustomName() && ConfigFlags.isAdvanced() && ConfigFlags.getDeviceCount() > 1) {
                session.show(ScreenFactory.createInstanceListScreen());
            } else {
                if (ConfigFlags.usesCustomName()) {
                    DataManager.getInstance().setDeviceToken((DeviceToken) AbstractStorageManager.getInstance().getStorage().getInstances().get(0));
                }
                continueFlow();
            }
        } catch (DigipassException ex) {
            // A camera permission error gets a blocking dialog. Codes matched by the two biometric
            // branches show a dialog and keep the step, and every other code cancels after the
            // dialog.
            if ("CameraPermissionRequired".equals(ex.getCode())) {
                session.show(DialogFactory.createBlockingErrorDialog(ex, true));
            } else if (ex.getCode() == "BiometricFingerprintRecognitionAuthenticationFailed") {
                session.show(DialogFactory.createErrorDialog(ex));
            } else if (ex.getCode() == "BiometricFaceRecognitionAuthenticationFailed") {
                session.show(DialogFactory.createErrorDialog(ex));
            } else {
                session.show(DialogFactory.createErrorDialog(ex));
                cancel();
            }
        }
    }

    protected abstract void proceed();
}
