/*
 * Drives a secure-channel transaction flow on a session screen controller. start either opens the
 * secure channel or shows details, and each later screen result comes back through handleResponse,
 * which routes on the session's current state to message parsing, password checking, status
 * handling, the accept/reject outcome or validation. processServerResponse parses the incoming
 * notification and, by message type, hands it to device processing, removes a stored device for a
 * deactivation, or runs a transaction message through license selection, decoding and response
 * building. Context data (the stored message, challenge key and action id) and instance fields set
 * in early steps carry values to later steps. Failures become error dialogs or, with preset input,
 * go to the auto-launch manager.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import com.cyvevex.dp4mobile.common.managers.AbstractNotificationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AutoLaunchManager;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.DigipassOperations;
import com.cyvevex.dp4mobile.common.managers.task.BackgroundTask;
import com.cyvevex.dp4mobile.common.managers.task.ConfirmationTask;
import com.cyvevex.dp4mobile.common.managers.task.SecureChannelTask;
import app.config.parser.activation.ApplicationResources;
import app.config.parser.activation.MultiDeviceActivation;
import app.config.parser.model.MessageBundle;
import app.config.parser.request.CommandRequest;
import app.config.parser.application.SecureChannelAction;
import app.root.sdk.base.model.storage.DeviceToken;
import app.core.engine.digipass.CryptoEngine;
import app.core.engine.digipass.data.EventData;
import app.core.engine.digipass.results.DeviceInfo;
import app.core.engine.digipass.results.ChallengeResult;
import app.core.engine.digipass.results.EventResult;
import app.error.ChannelException;
import app.core.client.base.errors.DigipassException;
import app.core.client.base.display.ScreenController;
import app.message.MessageData;
import app.message.MessageParser;
import app.message.error.MessageParseException;
import app.screen.ConfigFlags;
import app.screen.ScreenFactory;
import app.screen.ScreenResult;
import app.core.client.base.content.screen.DialogFactory;
import app.util.AppValidator;
import app.core.client.common.util.PasswordPolicy;
import app.util.TextUtils2;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class TransactionHandler extends TransactionStateBase {
    /**
     * Action configuration that supplies the texts, error messages, request templates and flags
     * used at every step.
     */
    private SecureChannelAction transaction;
    /**
     * Set only by setPresetInput. When true, processServerResponse parses presetInput instead of
     * screen input and accepts only type 3 messages, and results and errors go to
     * AutoLaunchManager instead of screens.
     */
    private boolean usesPresetInput;
    private String presetInput;
    /**
     * Set by requestDetails. It makes showDetails start a SecureChannelTask, and makes
     * processServerResponse read the message from SERVER-origin context data.
     */
    private boolean detailRequested;
    /**
     * Set by setActionId and stored by showDetails. dispatchByActionId overwrites it with the
     * value read back from NOTIFICATION-origin context.
     */
    private String actionId;
    /**
     * Comes from setChallenge or from the SERVER-origin challenge key in processServerResponse. It
     * is later written into the validation request and encoded for the rejection request.
     */
    private String challenge;
    /**
     * Application index from field 3 of a crypto-application message or from a verified
     * transaction message. buildValidationRequest builds the response with it.
     */
    private int instanceId;
    private String cryptoApplicationName;
    /**
     * Field 5 of a crypto-application message. It is used as the domain when the user id contains
     * no '@'.
     */
    private String defaultDomain;
    /**
     * Set when sendResult starts an internal validation task. From then on, onCancel resets and
     * shows the default screen even while DataManager is busy.
     */
    private boolean validationPending = false;

    /**
     * Set by buildValidationRequest and cleared by each non-busy onCancel. It decides whether a
     * cancel in state 47 leaves the flow.
     */
    private boolean transactionStarted = false;

    /**
     * Set by handlePasswordResult for password-rule errors. handleResponse clears it after showing
     * the dialog.
     */
    private boolean passwordError;

    /**
     * Only stores the action. Nothing runs until start is called.
     */
    public TransactionHandler(ScreenController flow, SecureChannelAction transaction) {
        super(flow);
        this.detailRequested = false;

        this.transaction = transaction;
    }

    @Override
    public void start() {
        // The secure channel is used only when both the global flag and this action's flag are on.
        if (ConfigFlags.isSecureChannelEnabled() && transaction.isSecureChannel()) {
            startSecureChannel();
        } else {
            showDetails();
        }
    }

    @Override
    public void onCancel() {
        try {
            // A pending internal validation is abandoned before the busy check, so this branch
            // runs even during background work.
            if (validationPending) {
                resetState();
                DataManager.getInstance().showDefaultScreen();
            } else if (!DataManager.getInstance().busy) {
                if (session.getState() == 39) {
                    // This assumes the device list is not empty; get(0) on an empty list throws
                    // IndexOutOfBoundsException, which the DigipassException catch does not
                    // handle. When the first device's policy is blocked, the whole list is
                    // cleared, not just that device.
                    DeviceToken tokenObj = AbstractStorageManager.getInstance().getStorage().getInstances().get(0);
                    if (AbstractStorageManager.wrapInstance(tokenObj).isBlocked()) {
                        AbstractStorageManager.getInstance().getStorage().getInstances().clear();
                        AbstractStorageManager.getInstance().backupStorage();
                        session.goBack();
                    }
                } else if (session.getState() == 38) {
                    session.show(ScreenFactory.createTransactionDetailScreen(transaction));
                } else if (session.getState() != 47 || transactionStarted) {
                    resetState();
                    DataManager.getInstance().showDefaultScreen();
                }
                // Cleared after every non-busy cancel, so a later cancel in state 47 is ignored
                // until another validation request is built.
                transactionStarted = false;
            }
        } catch (DigipassException e) {
            session.show(DialogFactory.createErrorDialog(e));
        }
    }

    /**
     * With details requested, records the action id and starts a SecureChannelTask for the active
     * instance's serial number and challenge. Otherwise it clears the device token and either
     * parses preset input at once or shows the detail screen.
     */
    @Override
    protected void showDetails() {
        try {
            BackgroundTask task;
            if (detailRequested) {
                ContextDataManager.store(actionId, ContextDataManager.Type.SECURE_CHANNEL_ACTION_ID,
                        ContextDataManager.Origin.NOTIFICATION);
                task = new SecureChannelTask(session, transaction, AbstractStorageManager.getActiveInstance()
                        .getSerialNumber(), challenge);
                String waitMessage = transaction.getText("DetailWaitMessage");
                task.startTask(SecureChannelTask.class.getName(), waitMessage, "DetailWaitMessage");
            } else {
                DataManager.getInstance().setDeviceToken(null);
                if (usesPresetInput) {
                    // Any non-zero code skips the cancel branch of processServerResponse, so 17
                    // makes it parse presetInput straight away.
                    processServerResponse(17);
                } else {
                    session.show(ScreenFactory.createTransactionDetailScreen(transaction));
                }
            }
        } catch (DigipassException e) {
            // With preset input, errors end the flow through the auto-launch handler. Otherwise a
            // dialog is shown, and state is reset for every code except CameraPermissionRequired.
            if (usesPresetInput) {
                resetState();
                AutoLaunchManager.getInstance().handleError(e);
            } else {
                if ("CameraPermissionRequired".equals(e.getCode())) {
                    session.show(DialogFactory.createErrorDialog(e));
                } else {
                    session.show(DialogFactory.createErrorDialog(e));
                    resetState();
                }
            }
        }
    }

    /**
     * Takes effect only if called before showDetails runs.
     */
    public void requestDetails() {
        detailRequested = true;
    }

    /**
     * Acts only when DataManager is idle and the state is 38. Code 17 adds DataManager's current
     * device to storage, backs it up and clears the token. Any other code resets and shows the
     * default screen.
     */
    @Override
    public void onResult(int resultCode) {
        try {
            if (!DataManager.getInstance().busy && session.getState() == 38) {
                if (resultCode == 17) {
                    AbstractStorageManager.getInstance().getStorage().addInstance(DataManager.getInstance().getDevice());
                    AbstractStorageManager.getInstance().backupStorage();
                    DataManager.getInstance().setDeviceToken(null);
                    if (AbstractStorageManager.getInstance().getStorage().getInstances().size() > 0) {
                        resetState();
                        DataManager.getInstance().showDefaultScreen();
                    } else {
                        resetState();
                        DataManager.getInstance().setDeviceToken(null);
                    }
                } else {
                    resetState();
                    DataManager.getInstance().showDefaultScreen();
                }
            }
        } catch (DigipassException e) {
            session.show(DialogFactory.createErrorDialog(e));
        }
    }

    // Dispatches the result to the handler of the current flow state.
    @Override
    public void handleResponse(int resultCode) {
        try {
            switch (session.getState()) {
                case 38:
                    processServerResponse(resultCode);
                    break;
                case 39:
                    handlePasswordResult(resultCode);
                    break;
                case 40:
                    handleStatusResult(resultCode);
                    break;
                case 46:
                    handleOutcome(resultCode);
                    break;
                case 47:
                    handleValidationResult(resultCode);
                    break;
                default:
                    break;
            }
        } catch (DigipassException e) {
            // In preset mode a failure ends the flow, unless passwordError is set. Password-rule
            // errors therefore fall through to a dialog.
            if (this.usesPresetInput && !this.passwordError) {
                this.resetState();
                AutoLaunchManager.getInstance().handleError(e);
            } else {
                this.passwordError = false;
                // The dialog is shown only when both the manager and its context exist; otherwise
                // the error is dropped.
                if (DataManager.getInstance() != null && DataManager.getContext() != null) {
                    DataManager.getContext().show(DialogFactory.createErrorDialog(e));
                }
            }
        }
    }

    private void handleValidationResult(int resultCode) {
        try {
            // Code 17 builds and starts the validation request. Any other code abandons the
            // transaction. A channel failure is treated like a cancel.
            if (resultCode == 17) {
                ConfirmationTask task = buildValidationRequest();
                String waitMessage = transaction.getText("ValidationWaitMessage");
                task.startTask(ConfirmationTask.class.getName(), waitMessage, "ValidationWaitMessage");
            } else {
                resetState();
                DataManager.getInstance().showDefaultScreen();
            }
        } catch (ChannelException e) {
            onCancel();
        }
    }

    private void handlePasswordResult(int resultCode) throws DigipassException {
        // Code 0 is a cancel. Any other code rebuilds the response from the message stored without
        // an origin (see showDetailsScreen) and the password in input slot 2.
        if (resultCode == 0) {
            resetState();
            if (usesPresetInput) {
                AutoLaunchManager.getInstance().cancel();
            } else {
                DataManager.getInstance().showDefaultScreen();
            }
        } else {
            try {
                EventData messageEvent = (EventData) ContextDataManager.get(ContextDataManager.Type.SECURE_CHANNEL_MESSAGE);
                MessageData message = MessageDecoder.decodeMessage(messageEvent, transaction);
                ChallengeResult result = DigipassOperations.buildTransactionResponse(session.getInput(2), messageEvent,
                        message.getApplicationIndex(), transaction, transaction.isGenerateResponseWithScore());
                if (usesPresetInput) {
                    resetState();
                    String otp = result.getFirst();
                    // In preset mode only the first value of the result is passed on, and the
                    // state is reset first.
                    AutoLaunchManager.getInstance().redirectWithOtp(otp);
                } else {
                    sendResult(messageEvent, message, result);
                }
            } catch (DigipassException e) {
                // These password-rule codes set passwordError before the rethrow, so
                // handleResponse shows a dialog instead of aborting a preset-input flow.
                if ("PasswordEmpty".equals(e.getCode()) || "PasswordCharactersNotAlphanumeric".equals(e.getCode())
                        || "PasswordCharactersNotNumeric".equals(e.getCode()) || "PasswordTooShort".equals(e.getCode())
                        || "PasswordWrong".equals(e.getCode())) {
                    passwordError = true;
                }
                throw e;
            } catch (ChannelException e) {
                onCancel();
            }
        }
    }

    /**
     * Code 29 resets and also clears the active selection. In preset mode, 0 cancels the launch
     * and any other code redirects with an empty OTP. Otherwise the flow goes back to the list
     * when configured and a previous screen exists, or else to the default screen.
     */
    private void handleStatusResult(int returnCode) {
        if (returnCode == 29) {
            resetState();
            DataManager.getInstance().resetActive();
        } else if (usesPresetInput) {
            this.resetState();
            if (returnCode == 0) {
                AutoLaunchManager.getInstance().cancel();
            } else {
                AutoLaunchManager.getInstance().redirectWithOtp("");
            }
        } else if (ConfigFlags.isReturnToListEnabled() && ConfigFlags.hasPreviousScreen()) {
            session.goBack();
        } else {
            resetState();
            DataManager.getInstance().showDefaultScreen();
        }
    }

    /**
     * Builds the response from input slot 2, the NOTIFICATION-origin message and instanceId. It
     * removes the stored message, then fills the validation template's OTP, challenge, user and
     * domain placeholders.
     */
    private ConfirmationTask buildValidationRequest() {
        EventData messageEvent = (EventData) ContextDataManager.get(ContextDataManager.Type.SECURE_CHANNEL_MESSAGE,
                ContextDataManager.Origin.NOTIFICATION);
        ChallengeResult result = DigipassOperations.buildTransactionResponse(session.getInput(2), messageEvent, instanceId, transaction, transaction.isGenerateResponseWithScore());
        ContextDataManager.remove(ContextDataManager.Type.SECURE_CHANNEL_MESSAGE);
        // the transaction ends with this answer: a later message is no answer to its challenge
        ContextDataManager.remove(ContextDataManager.Type.CHALLENGE_KEY);
        CommandRequest request = transaction.getValidationUrl().copy();
        TextUtils2.setParameter(request, "%_OTP_%", result.getFirst());
        TextUtils2.setParameter(request, "%_Challenge_%", challenge);
        // The device's user id is split at '@'. For example, "u1@dom" gives identifier u1 and
        // domain dom, while "u1" gives u1 and defaultDomain. "a@b@c" uses a and b. A null id
        // leaves both placeholders unfilled.
        String name = DataManager.getInstance().getDevice().getUserId();
        if (name != null) {
            String[] split = name.split("@");
            if (split.length > 1) {
                TextUtils2.setParameter(request, "%_UserIdentifier_%", split[0]);
                TextUtils2.setParameter(request, "%_Domain_%", split[1]);
            } else {
                TextUtils2.setParameter(request, "%_UserIdentifier_%", split[0]);
                TextUtils2.setParameter(request, "%_Domain_%", defaultDomain);
            }
        }
        ConfirmationTask task = new ConfirmationTask(session, transaction, request);
        // Marks the transaction as started, so a later cancel in state 47 resets the flow.
        transactionStarted = true;
        return task;
    }

    /**
     * Passes the challenge's UTF-8 bytes through b_2.b and asks DigipassOperations for an event
     * challenge on the current device. The encoded message fills the challenge placeholder of the
     * rejection template.
     */
    private ConfirmationTask buildRejectionRequest() throws DigipassException {
        CommandRequest request = transaction.getRejectionUrl().copy();
        EventData eventChallenge;
        try {
            eventChallenge = DigipassOperations.getEventChallenge(DataManager.getInstance().getDevice(),
                    b_2.b(challenge.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new DigipassException("TransactionMessageNotValid", transaction.getMessage("TransactionMessageNotValid").getText());
        }
        TextUtils2.setParameter(request, "%_Challenge_%", eventChallenge.encodedMessage);
        // The challenge key is cleared on rejection as well, just as it is on validation.
        ContextDataManager.remove(ContextDataManager.Type.CHALLENGE_KEY);
        return new ConfirmationTask(session, transaction, request);
    }

    /**
     * Switches the handler into preset-input mode. The value is parsed later, in
     * processServerResponse.
     */
    public void setPresetInput(String presetInput) {
        usesPresetInput = true;
        this.presetInput = presetInput;
    }

    /**
     * Code 0 cancels. Otherwise the input is taken from, in order: the SERVER-origin message when
     * details were requested, presetInput in preset mode, or screen input slot 12. It is then
     * parsed and handled by message type.
     */
    public void processServerResponse(int resultCode) throws DigipassException {
        if (resultCode == 0) {
            resetState();
            DataManager.getInstance().showDefaultScreen();
        } else {
            String input;
            if (detailRequested) {
                input = (String) ContextDataManager.get(ContextDataManager.Type.SECURE_CHANNEL_MESSAGE,
                        ContextDataManager.Origin.SERVER);
            } else if (usesPresetInput) {
                input = presetInput;
            } else {
                input = session.getInput(12);
            }
            EventResult result = CryptoEngine.parseNotification(input);
            // A non-zero parse code is mapped to an activation error for server action 3.
            if (result.getReturnCode() != 0) {
                throw new DigipassException(DigipassOperations.toActivationErrorByType(transaction, result.getReturnCode(), (byte) 3));
            }
            EventData message = result.getEventData();
            // Preset input may carry only type 3 (transaction) messages; every other type is
            // rejected before the switch.
            if (usesPresetInput && message.type != 3) {
                throw new DigipassException("TransactionMessageNotValid", transaction.getMessage("TransactionMessageNotValid").getText());
            }
            switch (message.type) {
                case 0:
                    // A licence message needs an activation configured for secure-channel actions.
                    // If none exists, the message is invalid.
                    String licenseName = ConfigManager.getContext().getActivations().getActivationIdForSecureChannelAction();
                    if (licenseName == null) {
                        throw new DigipassException("TransactionMessageNotValid", transaction.getMessage("TransactionMessageNotValid").getText());
                    }
                    List<Object> items = ConfigManager.getContext().getActivations().getDevices();
                    for (Object configEntry : items) {
                        // License names are compared ignoring case. The named activation must be
                        // one that takes a licence message (a multi-device activation).
                        if (((ApplicationResources) configEntry).getId().toLowerCase().equals(licenseName.toLowerCase())
                                && !(configEntry instanceof MultiDeviceActivation)) {
                            throw new DigipassException("TransactionMessageImageNotValid", transaction.getMessage("TransactionMessageImageNotValid").getText());
                        }
                    }
                    // indexOf gives -1 if the action is not in the configured list. The index is
                    // passed on unchanged.
                    int index = ConfigManager.getContext().getApplications().getActions().indexOf(transaction);
                    DataManager.getInstance().processDevice(message, licenseName, session, index);
                    break;
                case 2:
                    // A deactivation removes DataManager's current device only after
                    // checkDeactivation has selected it and matched its instance id.
                    checkDeactivation(message);
                    AbstractStorageManager.getInstance().getStorage().removeInstance(DataManager.getInstance().getDevice());
                    AbstractStorageManager.getInstance().backupStorage();
                    session.show(ScreenResult.fromTransaction(transaction));
                    break;
                case 3:
                    // The challenge comes from SERVER-origin context. The b_2.e check on it
                    // decides between dispatch by action id and direct verification.
                    challenge = (String) ContextDataManager.get(ContextDataManager.Type.CHALLENGE_KEY,
                            ContextDataManager.Origin.SERVER);
                    if (!b_2.e(challenge)) {
                        dispatchByActionId(message);
                    } else {
                        processVerified(message);
                    }
                    break;
                default:
                    throw new DigipassException("TransactionMessageNotValid", transaction.getMessage("TransactionMessageNotValid").getText());
            }
        }
    }

    /**
     * Stores the message without an origin, which is the entry handlePasswordResult reads back.
     * Notification context is cleared before the password screen is shown.
     */
    private void showDetailsScreen(final EventData messageEvent, final MessageData message) {
        ContextDataManager.store(messageEvent, ContextDataManager.Type.SECURE_CHANNEL_MESSAGE);
        AbstractNotificationManager.clearContext();
        session.show(ScreenFactory.createTemplatePasswordScreen(transaction, message));
    }

    /**
     * For a secure message, the password screen comes first when details-first is configured, or
     * when the message has an internal challenge. In the other secure cases the response is built
     * at once. A non-secure message goes to sendResult with a null response and always takes its
     * screen branch, so buildTransactionResult is never reached with that null.
     */
    private void processVerified(final EventData messageEvent) throws DigipassException {
        MessageData message = verifyMessage(messageEvent);
        if (message.isSecure()) {
            if (ConfigFlags.showsDetailsFirst()) {
                showDetailsScreen(messageEvent, message);
            } else if (message.hasChallenge()) {
                if (message.isInternal()) {
                    showDetailsScreen(messageEvent, message);
                } else {
                    sendToUser(messageEvent, message);
                }
            } else {
                sendToUser(messageEvent, message);
            }
        } else {
            sendResult(messageEvent, message, null);
        }
    }

    /**
     * Returns without doing anything when there is no session. It builds the response from input
     * slot 2 and the message's application index, then redirects in preset mode or sends the
     * result. A channel failure is treated like a cancel.
     */
    private void sendToUser(final EventData messageEvent, final MessageData message) throws DigipassException {
        try {
            if (session == null) {
                return;
            }
            ChallengeResult result = DigipassOperations.buildTransactionResponse(session.getInput(2), messageEvent,
                    message.getApplicationIndex(), transaction, transaction.isGenerateResponseWithScore());

            if (usesPresetInput) {
                AutoLaunchManager.getInstance().redirectWithOtp(result.getFirst());
            } else {
                sendResult(messageEvent, message, result);
            }
        } catch (ChannelException e) {
            onCancel();
        }
    }

    /**
     * Code 30 accepts, code 31 rejects, and anything else abandons. With details-first, acceptance
     * only shows the password confirm screen and returns, leaving validation to the next result in
     * state 47.
     */
    private void handleOutcome(int returnCode) throws DigipassException {
        try {
            BackgroundTask task;
            String msg;
            String tag;
            if (returnCode == 30) {
                if (ConfigFlags.showsDetailsFirst()) {
                    AbstractNotificationManager.clearContext();
                    session.show(ScreenFactory.createPasswordConfirmScreen(transaction));
                    return;
                } else {
                    task = buildValidationRequest();
                    msg = transaction.getText("ValidationWaitMessage");
                    tag = "ValidationWaitMessage";
                }
            } else if (returnCode == 31) {
                task = buildRejectionRequest();
                msg = transaction.getText("RejectionWaitMessage");
                tag = "RejectionWaitMessage";
            } else {
                resetState();
                DataManager.getInstance().showDefaultScreen();
                return;
            }
            // Both request kinds run as a ConfirmationTask, with a tag equal to the key of the
            // wait message text.
            task.startTask(ConfirmationTask.class.getName(), msg, tag);
        } catch (ChannelException e) {
            onCancel();
        }
    }

    /**
     * Any parse failure is reported as an invalid deactivation message.
     */
    private int parseDeactivateId(final String message) throws DigipassException {
        try {
            return MessageParser.parse(message).getInstanceId();
        } catch (MessageParseException e) {
            throw new DigipassException("DeactivateMessageNotValid", transaction.getMessage("DeactivateMessageNotValid").getText());
        }
    }

    /**
     * Selecting with action 2 makes a missing license report a deactivation error. The parsed
     * instance id must equal the selected instance's sequence number.
     */
    private void checkDeactivation(final EventData message) throws DigipassException {
        selectLicense(message.serialNumber, (byte) 2);
        if (parseDeactivateId(MessageDecoder.decodeRaw(message, transaction)) != AbstractStorageManager.getActiveInstance().getSequenceNumber()) {
            throw new DigipassException("DeactivateMessageInstanceIncorrect", transaction.getMessage("DeactivateMessageInstanceIncorrect").getText());
        }
    }

    /**
     * Selects the license and decodes the message, then looks up the application by the message's
     * index. Because && binds tighter than ||, the message is rejected when the definition is
     * invalid, or when the action needs a secure channel that the application lacks.
     */
    private MessageData verifyMessage(final EventData messageEvent) throws DigipassException {
        selectLicense(messageEvent.serialNumber, (byte) 3);
        MessageData message = MessageDecoder.decodeMessage(messageEvent, transaction);
        DeviceInfo.AppCounter application = AbstractStorageManager.getActiveInstance().getAppCounter(message.getApplicationIndex());
        if (!AppValidator.isApplicationDefinitionValid(application) || transaction.isSecureChannel() && !application.isSecureChannel()) {
            throw new DigipassException("TransactionMessageCryptoApplicationIndexIncorrect",
                    transaction.getMessage("TransactionMessageCryptoApplicationIndexIncorrect").getText());
        }
        return message;
    }

    /**
     * Fills only the message and OTP placeholders, so the response must be non-null here.
     */
    private CommandRequest buildTransactionResult(final EventData messageEvent, final ChallengeResult response) {
        CommandRequest request = transaction.getValidationUrl().copy();
        TextUtils2.setParameter(request, "%_SecureChannelMessage_%", messageEvent.encodedMessage);
        TextUtils2.setParameter(request, "%_OTP_%", response.getFirst());
        return request;
    }

    /**
     * Secure messages with internal validation go either to a ConfirmationTask, with
     * validationPending set, or to a direct command that resets the state. All other messages show
     * the result screen with the action's pattern and timeout settings.
     */
    private void sendResult(final EventData messageEvent, final MessageData message,
                            final ChallengeResult response) throws DigipassException {
        if (message.isSecure() && transaction.isInternalValidation()) {
            CommandRequest request = buildTransactionResult(messageEvent, response);
            if (transaction.requiresValidation()) {
                validationPending = true;
                BackgroundTask task = new ConfirmationTask(session, transaction, request);
                String waitMessage = transaction.getText("InternalValidationWaitMessage");
                task.startTask(ConfirmationTask.class.getName(), waitMessage, "InternalValidationWaitMessage");
            } else {
                DataManager.getInstance().sendCommand(request);
                resetState();
            }
        } else {
            session.show(ScreenFactory.createTemplateResultScreen(transaction, message, response, usesPresetInput, transaction.isResponsePatternEnabled(), transaction.getResponsePattern(), transaction.getTimeout()));
        }
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    /**
     * Reads the action id back from NOTIFICATION-origin context, overwriting the field. "03" goes
     * to the crypto application handler, "05" to the transaction message handler, and any other
     * value, null included, is invalid.
     */
    private void dispatchByActionId(final EventData eventData) throws DigipassException {
        actionId = (String) ContextDataManager.get(ContextDataManager.Type.SECURE_CHANNEL_ACTION_ID,
                ContextDataManager.Origin.NOTIFICATION);
        if ("03".equals(actionId)) {
            processCryptoApplication(eventData);
        } else if ("05".equals(actionId)) {
            processTransactionMessage(eventData);
        } else {
            throw new DigipassException("TransactionMessageNotValid", transaction.getMessage("TransactionMessageNotValid").getText());
        }
    }

    // Activates the stored device token whose license matches the message
    private void selectLicense(String licenseName, byte serverAction)
            throws DigipassException {
        List<DeviceToken> deviceList = AbstractStorageManager.getInstance().getStorage().getInstances();
        DeviceToken deviceToken = null;
        // Stops at the first token whose serial number matches exactly (compareTo,
        // case-sensitive). Tokens with no policy are skipped.
        for (int i = 0; i < deviceList.size() && deviceToken == null; i++) {
            DeviceToken tokenObjU = deviceList.get(i);
            PasswordPolicy passwordPolicy = AbstractStorageManager.wrapInstance(tokenObjU);
            if (passwordPolicy != null && licenseName.compareTo(passwordPolicy.getSerialNumber()) == 0) {
                deviceToken = tokenObjU;
            }
        }
        if (deviceToken == null) {
            // Action 3 reports a transaction license error. Every other action reports a
            // deactivation license error.
            if (serverAction == 3) {
                throw new DigipassException("TransactionMessageLicenseIncorrect", transaction.getMessage("TransactionMessageLicenseIncorrect").getText());
            }
            throw new DigipassException("DeactivateMessageLicenseIncorrect", transaction.getMessage("DeactivateMessageLicenseIncorrect").getText());
        }
        DataManager.getInstance().setDeviceToken(deviceToken);
    }

    /**
     * Decoded data goes through b_2.a and is turned into a String with the platform default
     * charset. It must then split on ';' into exactly six fields, for example "f0;f1;App;4;f4;dom"
     * gives name App, instanceId 4 and domain dom. split drops trailing empty strings, so
     * "f0;f1;App;4;f4;" has five fields and is rejected.
     */
    private void processCryptoApplication(final EventData message) throws DigipassException {
        selectLicense(message.serialNumber, (byte) 3);
        String data = MessageDecoder.decodeRaw(message, transaction);
        String[] segments = new String(b_2.a(data)).split(";");
        if (segments.length != 6) {
            throw new DigipassException("TransactionMessageNotValid", transaction.getMessage("TransactionMessageNotValid").getText());
        }
        cryptoApplicationName = segments[2];
        // Field 3 goes through Integer.parseInt, so a non-numeric value throws
        // NumberFormatException from this method.
        instanceId = Integer.parseInt(segments[3]);
        defaultDomain = segments[5];
        DeviceInfo.AppCounter application = AbstractStorageManager.getActiveInstance().getAppCounter(instanceId);

        if (!AppValidator.isApplicationDefinitionValid(application) || transaction.isSecureChannel() && !application.isSecureChannel()) {
            throw new DigipassException("Integration issue: crypto application is not a secure channel application");
        }
        // The message is stored under NOTIFICATION origin so that buildValidationRequest can read
        // it after the confirm screen.
        transaction.setCryptoApplicationName(cryptoApplicationName);
        ContextDataManager.store(message, ContextDataManager.Type.SECURE_CHANNEL_MESSAGE,
                ContextDataManager.Origin.NOTIFICATION);
        session.show(ScreenFactory.createTransactionConfirmScreen(transaction));
    }

    /**
     * verifyMessage selects the same license again. On success the application index becomes
     * instanceId, and the message is stored for buildValidationRequest.
     */
    private void processTransactionMessage(final EventData message) throws DigipassException {
        selectLicense(message.serialNumber, (byte) 3);
        try {
            MessageData response;
            response = verifyMessage(message);
            instanceId = response.getApplicationIndex();
            ContextDataManager.store(message, ContextDataManager.Type.SECURE_CHANNEL_MESSAGE,
                    ContextDataManager.Origin.NOTIFICATION);
            session.show(ScreenFactory.createTransactionTemplateScreen(transaction, response));
        } catch (DigipassException e) {
            // TransactionMessageNotValid is rethrown with this action's text. Any other code
            // passes through unchanged.
            if (e.getCode().equals("TransactionMessageNotValid")) {
                throw new DigipassException("TransactionMessageNotValid", transaction.getMessage("TransactionMessageNotValid").getText());
            } else {
                throw e;
            }
        }
    }
}
