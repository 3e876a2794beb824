/*
 * Singleton controller, assigned by the platform subclass, that holds the current ScreenController
 * and routes every screen command through runCommand by the shown screen's state number and the
 * command number. While a flow step is set, it receives all commands until completeFlow or
 * showDefaultScreen clears it; otherwise the app's own screens are handled here, and menu entries
 * go to runSetting. On the first call, refreshInBackground applies the saved language, runs the
 * root check and may start an update task before continueStartup shows the default screen. The
 * selected instance lives in DeviceSession, read through getDevice and set through setDeviceToken,
 * and each storage change is persisted with backupStorage.
 */
package com.cyvevex.dp4mobile.common.managers;

import app.screens.root.RootDetectionScreen;
import app.config.parser.activation.ApplicationResources;
import app.config.parser.activation.MultiDeviceActivation;
import app.config.parser.application.SecureChannelAction;
import app.config.parser.application.ServiceContext;
import app.config.parser.application.Application;
import app.config.parser.activation.ScreenContext;
import app.config.parser.application.CryptoAction;
import app.config.parser.common.OfflineHelp;
import app.config.parser.model.MessageBundle;
import app.screens.dialogs.SettingsScreen;
import app.core.engine.digipass.data.EventData;
import app.core.engine.digipass.results.ChallengeResult;
import app.config.parser.request.CommandRequest;
import app.core.client.base.content.screen.DialogFactory;
import app.core.client.base.content.screen.dialogs.UpdateDialog;
import app.core.client.base.display.ScreenController;
import app.core.client.base.errors.DigipassException;
import app.root.sdk.base.model.storage.DeviceToken;
import app.root.sdk.base.model.storage.StorageState;
import app.screen.ConfigFlags;
import app.screen.ScreenBuilder;
import app.screen.ScreenFactory;
import app.screen.items.TimeItem;
import app.root.client.core.model.screen.MessageScreen;
import sdk.core.common.base.context.SdkContext;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationPinStep;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStep;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStepSecure;
import com.cyvevex.dp4mobile.common.managers.activation2.LicenseActivationStep;
import com.cyvevex.dp4mobile.common.managers.activation2.SdkSession;
import com.cyvevex.dp4mobile.common.managers.activation2.BiometricAuthentication;
import com.cyvevex.dp4mobile.common.managers.activation2.TransactionHandler;
import com.cyvevex.dp4mobile.common.managers.activation2.TransactionStateBase;
import com.cyvevex.dp4mobile.common.managers.task.ApplicationUpdateTask;
import com.cyvevex.dp4mobile.common.managers.task.MessageFetchTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * The controller the flows and screens share: the display in use, and the app's own screens (the
 * licence agreement, the activation option list and the main list) with their commands. The
 * platform subclass runs commands off the UI thread.
 */
public abstract class DataManager {
    /** The licence agreement screen. */
    private static final int EULA_SCREEN = 5;
    /** Accept on the licence agreement, OK on input screens. */
    private static final int OK = 17;

    /**
     * Assigned by the platform subclass; getInstance and isActive use it without a null check.
     */
    protected static DataManager instance = null;
    /** Set while a screen comes back without being announced as new. */
    public boolean silentTransition;
    /** Set while the app serves a link of another app. */
    public boolean busy;
    /** The activation option list. */
    private static final int OPTION_LIST_SCREEN = 21;
    /** The main list of the profile's actions. */
    private static final int MAIN_LIST_SCREEN = 1;
    /** An action's password and data fields, and the code it made. */
    private static final int DATA_FIELDS_SCREEN = 6;
    /** The stored instances to choose from. */
    private static final int INSTANCE_LIST_SCREEN = 25;
    /** The settings menu and the pages it opens: change password, rename, languages. */
    private static final int MENU_SCREEN = 2;
    /**
     * State numbers of the settings pages whose OK command runCommand turns into changePassword,
     * rename, a language choice, enableSensor or setServerTime.
     */
    private static final int CHANGE_PASSWORD_SCREEN = 3;
    private static final int RENAME_SCREEN = 26;
    private static final int LANGUAGE_SCREEN = 27;
    private static final int SENSOR_PASSWORD_SCREEN = 44;
    private static final int SERVER_TIME_SCREEN = 22;
    /** The settings link, on the main list and the result screens. */
    private static final int SETTINGS = 9;
    /** The main list's transaction data signing action. */
    private static final int TRANSACTION_SIGNING = 8;
    /** The main list's secure channel actions, 500 + their index. */
    private static final int SECURE_CHANNEL = 500;
    /** The menu entry that deletes the selected instance, and the answer that confirms it. */
    private static final int DELETE = 27;
    /**
     * Passed to the delete dialog as its confirm command; it comes back through runCommand to
     * runSetting, which removes the selected instance.
     */
    private static final int DELETE_CONFIRMED = 28;

    /**
     * Static and shared by every DataManager; setContext and activate replace it.
     */
    private static ScreenController context;
    /**
     * Keeps the language, root and update work in refreshInBackground to a single run.
     */
    private boolean started;
    /** The flow that gets the commands of the screens it shows, or null. */
    private TransactionStateBase step;
    /** The action of the main list being run. */
    private CryptoAction action;

    public static DataManager getInstance() {
        return instance;
    }

    /**
     * Whether a command holds the controller.
     */
    public static boolean isActive() {
        // Probes the lock: if tryAcquire succeeds, no command held it, so the lock is released at
        // once and false is returned.
        if (instance.tryAcquire()) {
            instance.releaseActive();
            return false;
        }
        return true;
    }

    public static void setContext(ScreenController display) {
        context = display;
    }

    public static ScreenController getContext() {
        return context;
    }

    /**
     * Shows the screen the app's state calls for; the first time, after the root check the
     * profile asks for.
     */
    public void refreshInBackground() {
        // Only the first call runs this block; later calls go straight to continueStartup.
        if (!started) {
            started = true;
            applyLanguage();
            checkRoot();
            if (ConfigManager.getInstance().getSettings().isCheckUpdateEnabled()) {
                // With the update check on, startup stops here without calling continueStartup;
                // runCommand's UPDATE branch calls it after opening the update link.
                new ApplicationUpdateTask(context).startTask(ApplicationUpdateTask.class.getName(), null, null);
                return;
            }
        }
        continueStartup();
    }

    /**
     * The start goes on once the update check found no update to wait for: the instances the
     * server can notify are registered with the device's push identifier.
     */
    public void continueStartup() {
        AbstractNotificationManager.refresh();
        showDefaultScreen();
    }

    /**
     * Runs a command of the screen shown: Back, Cancel, Exit and Decline (0) leave the app's own
     * screens, Accept (17) on the licence agreement is remembered.
     */
    public void runCommand(int command) {
        // Fetched once for the branches that change storage; AbstractStorageManager must already
        // be set up.
        StorageState storage = AbstractStorageManager.getInstance().getStorage();
        // The branches are tested in order, so a shown result message or a running flow takes
        // every command before any of the app's own screen rules apply.
        if (context.getState() == MessageScreen.TYPE) {
            // the flow's result was shown: the flow ends
            showDefaultScreen();
        } else if (step != null) {
            // A running flow gets every command, including 0, until completeFlow or
            // showDefaultScreen clears step.
            step.handleAction(command);
        } else if (context.getState() == OPTION_LIST_SCREEN && command >= 1000) {
            // Option commands are 1000 plus the index in the profile's activation list; for
            // example, 1002 starts the third option.
            startActivation((ApplicationResources) ConfigManager.getContext().getActivations().getDevices().get(command - 1000));
        } else if (context.getState() == EULA_SCREEN) {
            // Accept stores and persists the flag, so the agreement does not come back; any other
            // command on this screen closes the app.
            if (command == OK) {
                storage.setEula(true);
                AbstractStorageManager.getInstance().backupStorage();
                showDefaultScreen();
            } else {
                context.finish();
            }
        } else if (context.getState() == MAIN_LIST_SCREEN && command >= 100 && command < 200) {
            // Action commands are 100 plus the index in the profile's action list; for example,
            // 103 picks the fourth action. It is kept in action for the instance list and for
            // makeCode.
            action = (CryptoAction) ConfigManager.getContext().getApplications().getActions().get(command - 100);
            // With more than one instance the user picks one first; with exactly one,
            // selectInstance selects it directly.
            if (storage.getInstances().size() > 1) {
                context.show(ScreenFactory.createInstanceListScreen());
            } else {
                selectInstance();
                context.show(ScreenFactory.createDataFieldsScreen(action, null, true));
            }
        } else if (context.getState() == MAIN_LIST_SCREEN && command >= SECURE_CHANNEL && command < SECURE_CHANNEL + 100) {
            // the message names its instance
            setStep(new TransactionHandler(context, (SecureChannelAction) ConfigManager.getContext().getApplications().getActions().get(command - SECURE_CHANNEL)));
            // setStep runs before start, so commands from the handler's own screens are routed to
            // it. Secure channel commands are 500 plus the action index; for example, 502 gives
            // index 2.
            step.start();
        } else if (context.getState() == MAIN_LIST_SCREEN && command == TRANSACTION_SIGNING) {
            // Signing runs on the selected instance, or on the first stored one; the signing
            // action's index comes from the profile.
            selectInstance();
            Application applications = ConfigManager.getContext().getApplications();
            startSigning((ServiceContext) applications.getActions().get(applications.getTransactionSigningIndex()));
        } else if (context.getState() == INSTANCE_LIST_SCREEN && command >= 300) {
            // Instance entries are 300 plus the storage index; for example, 301 selects the second
            // stored instance.
            setDeviceToken(storage.getInstances().get(command - 300));
            // the instance chosen for the action, or the one whose information the menu asked for
            context.show(action != null ? ScreenFactory.createDataFieldsScreen(action, null, true)
                    : ScreenFactory.createResponseScreen(Collections.singletonList(DigipassOperations.getDeviceParameters())));
        } else if (context.getState() == INSTANCE_LIST_SCREEN && command == 25) {
            // Command 25 on the instance list opens the activation option list.
            context.show(ScreenFactory.createOptionListScreen());
        } else if (context.getState() == DATA_FIELDS_SCREEN && command == OK) {
            makeCode();
        } else if (command == UpdateDialog.UPDATE) {
            // UPDATE is handled on any screen. Startup continues after the link whether or not
            // opening it succeeded.
            try {
                openUrl(ConfigManager.getInstance().getSettings().getAppUpdateConfig().getUpdateRequest());
            } catch (DigipassException e) {
                context.show(DialogFactory.createErrorDialog(e));
            }
            continueStartup();
        } else if (command == SETTINGS) {
            // This branch is reached on any state not matched above. An instance is selected
            // first, because the menu's pages are about it.
            selectInstance();
            context.show(ScreenFactory.createMenuScreen());
        } else if (context.getState() == MENU_SCREEN && command != 0) {
            // Any nonzero command on the menu goes to runSetting; 0 falls through to the Back rule
            // at the end.
            runSetting(command);
        } else if (context.getState() == CHANGE_PASSWORD_SCREEN && command == OK) {
            try {
                // Input ids 0, 1 and 14 are the change-password page's fields, passed to
                // changePassword in that order.
                DigipassOperations.changePassword(context.getInput(0), context.getInput(1), context.getInput(14));
                context.show(ScreenFactory.createMenuScreen());
            } catch (DigipassException e) {
                context.show(DialogFactory.createErrorDialog(e));
            }
        } else if (context.getState() == SERVER_TIME_SCREEN && command == OK) {
            setServerTime(context.getInput(TimeItem.ID));
        } else if (context.getState() == SENSOR_PASSWORD_SCREEN && command == OK) {
            // Input 2 is the password field, the same id makeCode reads when the sensor is not
            // used.
            enableSensor(context.getInput(2));
        } else if (context.getState() == RENAME_SCREEN && command == OK) {
            // Input 13 holds the new name.
            rename(context.getInput(13));
        } else if (context.getState() == LANGUAGE_SCREEN && command >= 400) {
            // Language entries are 400 plus the index in getLanguages. Element 0 of the entry is
            // the locale tag that is stored and then applied.
            storage.setLanguage(ConfigManager.getInstance().getLanguages().get(command - 400)[0]);
            AbstractStorageManager.getInstance().backupStorage();
            // applyLanguage reloads the profile before the menu is rebuilt, so the menu shows in
            // the new language.
            applyLanguage();
            context.show(ScreenFactory.createMenuScreen());
        } else if (command == 0 && context.getState() != MAIN_LIST_SCREEN && context.getState() != OPTION_LIST_SCREEN) {
            // Back on any other app screen returns to the default screen; on the main list or the
            // option list it closes the app.
            showDefaultScreen();
        } else if (command == 0) {
            context.finish();
        }
    }

    /**
     * An entry of the settings menu: each page about the selected instance opens, add instance
     * goes back to the activation list, and delete asks first.
     */
    private void runSetting(int command) {
        SettingsScreen settings = ConfigManager.getContext().getSettings();
        StorageState storage = AbstractStorageManager.getInstance().getStorage();
        // Each menu entry has a fixed command number. Order matters only at the end: the 800
        // branches are tested before the >= 700 range of info pages.
        if (command == 11) {
            context.show(ScreenFactory.createProviderInfoScreen());
        } else if (command == 14) {
            // the selected instance gets new activation data from the profile's online activation
            ActivationPinStep reactivation = new ActivationPinStep(context);
            reactivation.reset = true;
            // The loop does not stop, so the last online option in the profile's list is the one
            // used; with none, selectedOption is never set here.
            for (Object option : ConfigManager.getContext().getActivations().getDevices()) {
                if (option instanceof ScreenContext && ((ScreenContext) option).getActivationData().isOnline()) {
                    reactivation.selectedOption = (ScreenContext) option;
                }
            }
            setStep(reactivation);
            reactivation.start();
        } else if (command == 16) {
            String wait = settings.getOnlineTimeScreen().getText("GetServerTimeWaitMessage");
            // The wait text and its key go to the task that fetches the server time.
            new MessageFetchTask(context).startTask(MessageFetchTask.class.getName(), wait, "GetServerTimeWaitMessage");
        } else if (command == 15) {
            context.show(ScreenFactory.createServerTimeScreen());
        } else if (command == 12) {
            context.show(ScreenFactory.createLanguageScreen());
        } else if (command == 13) {
            context.show(ScreenFactory.createChangePasswordScreen());
        } else if (command == 400) {
            context.show(ScreenFactory.createRenameInstanceScreen());
        } else if (command == 25) {
            // Clearing action makes the instance list's choice open that instance's information
            // instead of an action's fields.
            action = null;
            context.show(ScreenFactory.createInstanceListScreen());
        } else if (command == 19) {
            BiometricAuthentication derivation = new BiometricAuthentication(context);
            setStep(derivation);
            derivation.start();
        } else if (command == 26) {
            context.show(ScreenFactory.createOptionListScreen());
        } else if (command == DELETE) {
            // The dialog's confirm answer is DELETE_CONFIRMED, which returns through runCommand to
            // the branch below.
            context.show(DialogFactory.createDeleteDialog(getDevice().getName(), DELETE_CONFIRMED));
        } else if (command == DELETE_CONFIRMED) {
            // Nothing is selected after removal, and showDefaultScreen shows the option list when
            // no instance is left.
            storage.removeInstance(getDevice());
            AbstractStorageManager.getInstance().backupStorage();
            setDeviceToken(null);
            showDefaultScreen();
        } else if (command == 800 && getDevice().isBiometricUsed()) {
            getDevice().setAllowed(false);
            BiometricManager.getInstance().deleteValue(AbstractStorageManager.getActiveInstance().getSerialNumber());
            AbstractStorageManager.getInstance().backupStorage();
            context.show(ScreenFactory.createMenuScreen());
        } else if (command == 800) {
            context.show(ScreenFactory.createPasswordScreen());
        } else if (command >= 700) {
            // Info pages are 700 plus the index in the settings screen list; for example, 702
            // opens the third page. Any other command from 700 up also lands here.
            context.show(ScreenFactory.createInfoPageScreen((OfflineHelp) settings.getScreens().get(command - 700), 11));
        }
    }

    /**
     * Once the password is right and the sensor recognises the user, the sensor keeps the
     * password and releases it for codes.
     */
    private void enableSensor(String password) {
        SettingsScreen settings = ConfigManager.getContext().getSettings();
        // Routing mode 0 picks the face page texts; any other mode picks the fingerprint texts.
        MessageBundle sensor = ConfigFlags.getRoutingMode() == 0 ? settings.getBiometricFaceScreen()
                : settings.getBiometricFingerprintScreen();
        try {
            // A wrong password throws here, so the sensor is never asked.
            DigipassOperations.verifyPassword(password, sensor);
            // Auth type 0 picks the fingerprint prompt keys and other types the face keys; the
            // result is a prefix for the description and failure text keys.
            String prompt = ConfigFlags.getAuthType() == 0 ? "BiometricFingerprintRecognition" : "BiometricFaceRecognition";
            Map.Entry<Integer, String> answer = BiometricManager.getInstance().activate(
                    sensor.getText(prompt + "DescriptionMessage"), ConfigFlags.getAuthType(), sensor.getText("Cancel"),
                    sensor.getText(prompt + "AuthenticationFailed"), "", false);
            // Only success stores the password under the active instance's serial number and marks
            // the instance allowed; failure or cancel just goes back to the menu.
            if (answer.getKey() == 0) {
                BiometricManager.getInstance().writeValue(password, AbstractStorageManager.getActiveInstance().getSerialNumber());
                getDevice().setAllowed(true);
                AbstractStorageManager.getInstance().backupStorage();
            }
            context.show(ScreenFactory.createMenuScreen());
        } catch (DigipassException e) {
            context.show(DialogFactory.createErrorDialog(e));
        }
    }

    /**
     * The selected instance takes the name typed, unless it is empty or another instance has it.
     */
    private void rename(String name) {
        // The empty check comes first, but a duplicate found in the loop replaces that error.
        String error = name.isEmpty() ? "InstanceNameEmpty" : null;
        for (DeviceToken other : AbstractStorageManager.getInstance().getStorage().getInstances()) {
            // Compared by reference, so the selected instance may keep its own name; for example,
            // renaming "A" to "A" succeeds.
            if (other != getDevice() && name.equals(other.getName())) {
                error = "InstanceNameAlreadyUsed";
            }
        }
        if (error != null) {
            MessageBundle page = ConfigManager.getContext().getSettings().getRenameScreen();
            context.show(DialogFactory.createErrorDialog(new DigipassException(error, page.getText(error))));
            return;
        }
        getDevice().setName(name);
        AbstractStorageManager.getInstance().backupStorage();
        context.show(ScreenFactory.createMenuScreen());
    }

    /**
     * The server's time, as the user read it from the server: the shift from the device's clock is
     * kept for the codes of time-based applications.
     */
    private void setServerTime(String time) {
        // The format comes from TimeItem, so parsing matches the format of the time page's field.
        SimpleDateFormat format = TimeItem.format();
        try {
            // The parsed time, as milliseconds since the epoch, goes to synchronizeTime.
            DigipassOperations.synchronizeTime(format.parse(time).getTime());
            context.show(ScreenFactory.createMenuScreen());
        } catch (ParseException e) {
            MessageBundle page = ConfigManager.getContext().getSettings().getOfflineTimeScreen();
            context.show(DialogFactory.createErrorDialog(new DigipassException("ServerTime", page.getText("ServerTime"))));
        }
    }

    /**
     * The language chosen in the settings, when one was: its profile is loaded.
     */
    private void applyLanguage() {
        String language = AbstractStorageManager.getInstance().getStorage().getLanguage();
        if (language != null) {
            // Locale.setDefault changes the default for the whole JVM, and the profile is then
            // reloaded. With no saved language, nothing changes.
            Locale.setDefault(Locale.forLanguageTag(language));
            ConfigManager.getInstance().load();
        }
    }

    /**
     * The stored instance the settings and codes are about: the one selected, else the first.
     */
    private void selectInstance() {
        StorageState storage = AbstractStorageManager.getInstance().getStorage();
        // Keeps a selection that is still stored; otherwise it takes index 0, which requires at
        // least one stored instance.
        if (!storage.getInstances().contains(getDevice())) {
            setDeviceToken(storage.getInstances().get(0));
        }
    }

    /**
     * The code of the action over its data fields, with the password typed; the result screen
     * shows it, and the instance's new state is stored.
     */
    private void makeCode() {
        int slot = action.getCryptoAppIndex();
        // The field count comes from the active instance's challenge info for the action's slot.
        // The inputs are read from ids 100, 101 and so on, in field order.
        int fields = AbstractStorageManager.getActiveInstance().getChallengeInfo(slot).getFieldCount();
        String[] values = new String[fields];
        for (int i = 0; i < fields; i++) {
            values[i] = context.getInput(100 + i);
        }
        try {
            // With biometrics on, the sensor releases the password, and null means the user
            // cancelled, so nothing is shown.
            String password = ConfigFlags.isBiometricsEnabled() ? releasePassword() : context.getInput(2);
            if (password == null) {
                return;
            }
            // With no fields, null is passed instead of an empty array.
            ChallengeResult result = DigipassOperations.buildChallengeResponse(action, slot, password,
                    fields == 0 ? null : values, action.isGenerateResponseWithScore());
            context.show(ScreenFactory.createListResultScreen(action, result));
        } catch (DigipassException e) {
            context.show(DialogFactory.createErrorDialog(e));
        }
    }

    /**
     * The password the biometric sensor releases for the selected instance, or the one typed in
     * its place (the PIN fallback, where the profile allows it); null when the user cancels.
     */
    private String releasePassword() {
        String sensor = ConfigFlags.getAuthType() == 0 ? "BiometricFingerprintRecognition" : "BiometricFaceRecognition";
        String failed = action.getMessage(sensor + "AuthenticationFailed").getText();
        boolean fallback = ConfigManager.getInstance().getSettings().isPinFallbackEnabled();
        Map.Entry<Integer, String> answer = BiometricManager.getInstance().activate(
                action.getMessage(sensor + "DescriptionMessage").getText(), ConfigFlags.getAuthType(),
                action.getText("Cancel"), failed, action.getText("Fallback"), fallback);
        // Answer 3 (password fallback) asks the PIN fallback manager instead. Its cancel answer
        // (2) gives null; any other answer gives the typed password.
        if (answer.getKey() == 3) {
            answer = AbstractPinFallbackManager.getInstance().resolvePinFallback(
                    action.getMessage(sensor + "FallbackDescriptionMessage").getText(), action.getText("Cancel"),
                    action.getText("OK"));
            return answer.getKey() == 2 ? null : answer.getValue();
        }
        // Failure throws with the profile's failure text, which makeCode shows as an error dialog.
        if (answer.getKey() == 1) {
            throw new DigipassException(sensor + "AuthenticationFailed", failed);
        }
        // On success, the password kept under the active instance's serial number is read back.
        return answer.getKey() == 2 ? null
                : BiometricManager.getInstance().readValue(AbstractStorageManager.getActiveInstance().getSerialNumber());
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * A link the app can't act on: the profile's text for it, with the reason's number.
     */
    public void showError(int code) {
        // The number becomes the exception's key, and the dialog text is the SDK context's
        // AutoLaunchError message.
        context.show(DialogFactory.createErrorDialog(new DigipassException(String.valueOf(code),
                SdkContext.getInstance().getMessage("AutoLaunchError").getText())));
    }

    /**
     * The action of the main list with this index, its data fields given (or empty).
     */
    public void showAction(int index, String[] values) {
        // index is a direct position in the action list, not offset by 100 as in runCommand.
        action = (CryptoAction) ConfigManager.getContext().getApplications().getActions().get(index);
        context.show(ScreenFactory.createDataFieldsScreen(action, values, true));
    }

    /**
     * An activation of the list makes a new instance: its step starts on it.
     */
    private void startActivation(ApplicationResources option) {
        // Multi-device options get the licence step, online options the PIN step, and others the
        // secure activation step. Every option that is not multi-device must be a ScreenContext.
        ActivationStepSecure activation = option instanceof MultiDeviceActivation ? new LicenseActivationStep(context)
                : ((ScreenContext) option).getActivationData().isOnline() ? new ActivationPinStep(context) : new ActivationStepSecure(context);
        activation.selectedOption = option;
        startActivation(activation);
    }

    /**
     * The activation's step starts on a new instance.
     */
    public void startActivation(ActivationStep activation) {
        // The selection is cleared so the step starts without an instance, and setStep runs before
        // start so the step's screen commands reach it.
        setDeviceToken(null);
        setStep(activation);
        activation.start();
    }

    /**
     * A secure channel activation message named the activation it is for: that activation starts.
     */
    public void processDevice(EventData message, String licenseName, ScreenController flow, int index) {
        for (Object option : ConfigManager.getContext().getActivations().getDevices()) {
            // Ids are compared ignoring case, and the loop does not stop at a match.
            if (((ApplicationResources) option).getId().equalsIgnoreCase(licenseName)) {
                startActivation((ApplicationResources) option);
            }
        }
    }

    /**
     * Sends the request to the server without waiting for its answer.
     */
    public void sendCommand(CommandRequest request) {
        // Runs on a new thread with null as the second argument, and returns before the send
        // completes.
        new Thread(() -> AbstractNetworkManager.getInstance().sendRequest(request, null)).start();
    }

    /**
     * Runs a command from the app's own screens, whatever was shown.
     */
    public void startCommand(int command) {
        runCommand(command);
    }

    public TransactionStateBase getStep() {
        return step;
    }

    public void setStep(TransactionStateBase step) {
        this.step = step;
    }

    /**
     * The selected instance: the one being activated, or the one the codes are made with.
     */
    public DeviceToken getDevice() {
        // DeviceSession holds the selection, so every caller sees the same instance.
        return DeviceSession.getDevice().getToken();
    }

    public void setDeviceToken(DeviceToken token) {
        DeviceSession.getDevice().setToken(token);
    }

    /**
     * A flow ended: the screen the app's state calls for shows.
     */
    public void completeFlow() {
        step = null;
        showDefaultScreen();
    }

    /**
     * Selects the instance and shows the screen the app's state calls for on the display.
     */
    public void activate(DeviceToken token, ScreenController display) {
        setDeviceToken(token);
        // The shared display is replaced before anything is shown, so the default screen goes to
        // the new one.
        context = display;
        showDefaultScreen();
    }

    /**
     * Shows again the screen a task's progress dialog covered.
     */
    public void restoreScreen() {
        context.goBack();
    }

    /**
     * The licence agreement until it is accepted, then the activation options while no instance
     * is stored, then the main list.
     */
    public void showDefaultScreen() {
        // the app's own screens: no flow is running on them
        step = null;
        StorageState storage = AbstractStorageManager.getInstance().getStorage();
        ScreenBuilder screen;
        // An unaccepted agreement comes first, then the option list when nothing is stored. Next,
        // when AbstractNotificationManager.isEnabled is true, openNotification runs; otherwise the
        // main list is shown.
        if (ConfigManager.getContext().getEula().isEnabled() && !storage.isEula()) {
            screen = ScreenFactory.createDeclineAcceptScreen();
        } else if (storage.getInstances().isEmpty()) {
            screen = ScreenFactory.createOptionListScreen();
        } else if (AbstractNotificationManager.isEnabled()) {
            openNotification();
            // openNotification chooses the step and screens itself, so nothing is shown here.
            return;
        } else {
            screen = ScreenFactory.createConfirmScreen();
        }
        context.show(screen);
    }

    /**
     * The transaction data signing of the action starts on the selected instance.
     */
    private void startSigning(ServiceContext action) {
        setStep(new SdkSession(context, action));
        step.start();
    }

    /**
     * A push message named an instance and a transaction data signing or secure channel action of
     * the profile's notifications: that action starts on that instance.
     */
    private void openNotification() {
        // All four values are read from the NOTIFICATION origin before
        // AbstractNotificationManager.clearContext is called.
        String serial = (String) ContextDataManager.get(ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.NOTIFICATION);
        String actionId = (String) ContextDataManager.get(ContextDataManager.Type.TRANSACTION_ACTION_ID, ContextDataManager.Origin.NOTIFICATION);
        String channelId = (String) ContextDataManager.get(ContextDataManager.Type.SECURE_CHANNEL_ACTION_ID, ContextDataManager.Origin.NOTIFICATION);
        String challenge = (String) ContextDataManager.get(ContextDataManager.Type.CHALLENGE_KEY, ContextDataManager.Origin.NOTIFICATION);
        AbstractNotificationManager.clearContext();
        for (DeviceToken token : AbstractStorageManager.getInstance().getStorage().getInstances()) {
            // Serials are compared ignoring case, and serial must not be null. With no match, the
            // current selection is kept.
            if (serial.equalsIgnoreCase(AbstractStorageManager.wrapInstance(token).getSerialNumber())) {
                setDeviceToken(token);
            }
        }
        for (MessageBundle action : ConfigManager.getContext().getNotifications().getScreens()) {
            if (action instanceof ServiceContext && ((ServiceContext) action).getId().equals(actionId)) {
                startSigning((ServiceContext) action);
            } else if (action instanceof SecureChannelAction && ((SecureChannelAction) action).getId().equals(channelId)) {
                // its details come from the server, for the challenge the message gave
                TransactionHandler handler = new TransactionHandler(context, (SecureChannelAction) action);
                // The notification's channel id and challenge are handed to the handler before
                // start.
                handler.setActionId(channelId);
                handler.setChallenge(challenge);
                setStep(handler);
                handler.start();
            }
        }
    }

    /**
     * Runs the root check unless the profile says to ignore it; a rooted device gets the
     * profile's warning, and a check that fails shows why.
     */
    private void checkRoot() {
        RootDetectionScreen policy = ConfigManager.getContext().getRootDetection();
        // The policy values "ignore" and "warning" are compared as exact strings.
        if ("ignore".equals(policy.getPolicy())) {
            return;
        }
        try {
            DeviceSession.getDevice().setRootingStatus(checkRootStatus());
            // Status 2 shows the blocking dialog; its second argument is true for any policy other
            // than "warning".
            if (DeviceSession.getDevice().getRootingStatus() == 2) {
                context.show(DialogFactory.createBlockingErrorDialog(new DigipassException("RootDetection",
                        policy.getText("RootDetection")), !"warning".equals(policy.getPolicy())));
            }
        } catch (DigipassException e) {
            context.show(DialogFactory.createErrorDialog(e));
        }
    }

    /**
     * The phone dial marker and the pause that IVR requests use when the server set none.
     */
    public String getPrefix() {
        return ";postd=";
    }

    public String getSuffix() {
        return "p";
    }

    public abstract byte checkRootStatus() throws DigipassException;

    public abstract String getListSeparator();

    public abstract void incrementActive();

    /**
     * Non-blocking attempt on the command lock; isActive pairs a success with releaseActive.
     */
    public abstract boolean tryAcquire();

    public abstract boolean hasCamera();

    public abstract void resetActive();

    public abstract void openUrl(CommandRequest request) throws DigipassException;

    public abstract String getSeparator();

    public abstract String getPlatformName();

    public abstract void releaseActive();
}
