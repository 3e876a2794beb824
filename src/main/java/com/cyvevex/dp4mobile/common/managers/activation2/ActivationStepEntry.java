/*
 * A transaction state that opens one configured action at a fixed index, prefilled with the data
 * fields a link stored. When a command is pressed, the state is reset and the command goes to the
 * data manager.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import app.core.client.base.display.ScreenController;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;

/**
 * A code of a main list action that a link asked for: the action's data fields screen, filled
 * with the link's data fields; from there the controller makes the code as for the main list.
 */
public class ActivationStepEntry extends TransactionStateBase {
    private final int index;

    public ActivationStepEntry(ScreenController session, int index) {
        super(session);
        this.index = index;
    }

    @Override
    protected void startFlow() {
        // Reads the data fields stored under the AUTOLAUNCH origin; the cast requires them to be a
        // String array.
        DataManager.getInstance().showAction(index, (String[]) ContextDataManager.get(ContextDataManager.Type.DATA_FIELDS,
                ContextDataManager.Origin.AUTOLAUNCH));
    }

    @Override
    public void handleAction(int value) {
        // resetState runs before runCommand, so this state is cleared whatever the command then
        // starts.
        resetState();
        DataManager.getInstance().runCommand(value);
    }
}
