/*
 * Runs transaction signing as a flow whose route in handleAction depends on the controller's
 * current screen and the command value. The password screen sends a code to TransactionListLoader.
 * A list choice, or a direct call to selectTransaction, keeps the transaction in a field and shows
 * its fields. The fields screen then signs or rejects that kept transaction through
 * TransactionSubmitTask, and any DigipassException along the way is shown as an error dialog.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.DigipassOperations;
import com.cyvevex.dp4mobile.common.managers.task.TransactionListLoader;
import com.cyvevex.dp4mobile.common.managers.task.TransactionSubmitTask;

import app.config.parser.application.ServiceContext;
import app.core.client.base.content.screen.DialogFactory;
import app.core.client.base.display.ScreenController;
import app.core.client.base.errors.DigipassException;
import app.root.client.common.data.tds.TdsDataField;
import app.root.client.common.data.tds.TdsMessage;
import app.screen.ScreenFactory;

import java.util.List;

/**
 * Transaction data signing: the password makes a code of the action's authentication
 * application, which fetches the pending transactions (TransactionListLoader). The one picked from
 * the list (type 13), or the only one, shows its data fields (type 8); their signature with the
 * password goes to the server (TransactionSubmitTask), or, where the profile allows a rejection,
 * the transaction goes back without one.
 */
public class SdkSession extends TransactionStateBase {
    /** A list is being fetched; a transaction is being sent; the server answered with a message; the list came empty. */
    public static boolean loading;
    public static boolean busy;
    public static boolean failed;
    public static boolean listEmpty;

    private static final int PASSWORD_SCREEN = 7;
    private static final int FIELDS_SCREEN = 8;
    private static final int LIST_SCREEN = 13;

    /**
     * The service whose texts, application indexes and settings every step uses.
     */
    private final ServiceContext service;
    /**
     * Set by selectTransaction and read by the fields screen commands, so it must be set before
     * they arrive.
     */
    private TdsMessage transaction;

    public SdkSession(ScreenController session, ServiceContext service) {
        super(session);
        this.service = service;
    }

    @Override
    protected void startFlow() {
        // The flow opens on the screen where the password for the service's code is entered.
        session.show(ScreenFactory.createCodeScreen(service));
    }

    @Override
    public void handleAction(int value) {
        String wait = service.getText("TDSWaitMessage");
        try {
            // Command 0 from any screen cancels, which drops an instance that was not activated,
            // and returns to the default screen.
            if (value == 0) {
                cancel();
                DataManager.getInstance().showDefaultScreen();
            } else if (session.getState() == PASSWORD_SCREEN && value == 17) {
                // The password in input 2 makes a challenge response with the authentication
                // application and no fields; the first part of the result is the code.
                String code = DigipassOperations.buildChallengeResponse(service, service.getAuthenticationCryptoAppIndex(),
                        session.getInput(2), null, false).getFirst();
                // Set before the loader starts, so the flag is already true while the list is
                // being fetched.
                loading = true;
                new TransactionListLoader(service, session, code).startTask(TransactionListLoader.class.getName(), wait, "TDSWaitMessage");
            } else if (session.getState() == LIST_SCREEN && value >= 200) {
                @SuppressWarnings("unchecked")
                List<TdsMessage> list = (List<TdsMessage>) ContextDataManager.get(ContextDataManager.Type.TRANSACTION_LIST,
                        ContextDataManager.Origin.SERVER);
                // List commands start at 200, so value 202 picks the third stored transaction.
                selectTransaction(list.get(value - 200));
            } else if (session.getState() == FIELDS_SCREEN && (value == 17 || value == 30)) {
                int slot = service.getSignatureCryptoAppIndex();
                // The array has the signature application's field count. Each data field goes at
                // its one-based index less one, so dtfIndex 3 fills fields[2], and fields the
                // transaction lacks stay null.
                String[] fields = new String[AbstractStorageManager.getActiveInstance().getChallengeInfo(slot).getFieldCount()];
                for (TdsDataField field : transaction.getDataFields()) {
                    fields[field.getDtfIndex() - 1] = field.getValue();
                }
                // The same password input signs the fields; the signature and the transaction
                // identifier go to the server.
                String signature = DigipassOperations.buildChallengeResponse(service, slot, session.getInput(2), fields,
                        false).getFirst();
                new TransactionSubmitTask(service, session, signature, transaction.getIdentifier())
                        .startTask(TransactionSubmitTask.class.getName(), wait, "TDSWaitMessage");
            } else if (session.getState() == FIELDS_SCREEN && value == 31) {
                // Command 31 sends only the identifier, with no signature, which rejects the
                // transaction.
                new TransactionSubmitTask(service, session, transaction.getIdentifier())
                        .startTask(TransactionSubmitTask.class.getName(), wait, "TDSWaitMessage");
            }
        } catch (DigipassException e) {
            // Values that match no branch pass through without effect; after an error the dialog
            // is shown and nothing is retried.
            session.show(DialogFactory.createErrorDialog(e));
        }
    }

    /**
     * The transaction's data fields show, to be signed.
     */
    public void selectTransaction(TdsMessage transaction) {
        this.transaction = transaction;
        session.show(ScreenFactory.createFieldsScreen(service, transaction));
    }
}
