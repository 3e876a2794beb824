/*
 * Builds every ScreenBuilder the app shows: main and settings menus, password and activation
 * forms, transaction confirmations, template pages and result pages. It draws on the loaded
 * configuration from ConfigManager, the active token storage and the current ConfigFlags. Nearly
 * every public method starts from createBaseScreen, which sets heading, content and the shared
 * layout colours, or from createSimpleInfoScreen for standalone image pages. It then sets a
 * numeric screen type and appends items in display order, usually ending with a dismiss button (id
 * 0) and a submit button. List rows get their request id from a base plus an index, so the chosen
 * row can be recovered from the id. The class keeps no state, so each call reflects the flags and
 * storage as they are at that moment.
 */
package app.screen;

import app.config.parser.activation.ActivationData;
import app.config.parser.activation.PostActivation;
import app.config.parser.activation.ScreenContext;
import app.config.parser.activation.ActivationBase;
import app.config.parser.activation.ApplicationResources;
import app.config.parser.activation.MultiDeviceActivation;
import app.config.parser.activation.ExtraActivationData;
import app.config.parser.activation.TransactionContext;
import app.config.parser.general.Layout;
import app.config.parser.common.Separator;
import app.config.parser.common.OfflineHelp;
import app.config.parser.common.OnlineHelp;
import app.config.parser.common.TextSeparator;
import app.config.parser.logo.Logo;
import app.config.parser.application.InputField;
import app.config.parser.application.CryptoAction;
import app.config.parser.application.ValidationDetails;
import app.config.parser.application.Application;
import app.config.parser.application.ServiceContext;
import app.config.parser.application.SecureChannelAction;
import app.screens.dialogs.InstanceInfoScreen;
import app.screens.dialogs.LanguageScreen;
import app.screens.dialogs.AddInstanceScreen;
import app.screens.dialogs.OfflineTimeSyncScreen;
import app.screens.dialogs.OnlineTimeSyncScreen;
import app.screens.dialogs.BiometricFingerprintScreen;
import app.screens.dialogs.ProviderInfoScreen;
import app.screens.dialogs.ReactivationProvider;
import app.screens.dialogs.DeleteInstanceScreen;
import app.screens.dialogs.BiometricFaceScreen;
import app.screens.dialogs.SettingsScreen;
import app.screens.dialogs.ChangePasswordScreen;
import app.screens.dialogs.TokenDerivationScreen;
import app.screens.dialogs.RenameInstanceScreen;
import app.config.parser.text.TextContent;
import app.config.parser.model.MessageBundle;
import app.config.parser.view.TextLayout;
import app.config.parser.view.TextValue;
import app.screen.items.ButtonItem;
import app.screen.items.ChoiceButtonsItem;
import app.screen.items.CustomItem;
import app.screen.items.FieldPairItem;
import app.screen.items.InputFieldItem;
import app.screen.items.KeyValueItem;
import app.screen.items.LabelValueItem;
import app.screen.items.RemainingTimeItem;
import app.screen.items.ScreenItem;
import app.screen.items.TableItem;
import app.screen.items.TextItem;
import app.screen.items.TimeItem;
import app.root.sdk.base.model.storage.DeviceToken;
import app.tds.TdsData;
import app.tds.TdsField;
import app.util.DataFieldUtils;
import app.core.client.common.util.PasswordPolicy;
import app.util.TextUtils2;
import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import com.cyvevex.dp4mobile.common.managers.AbstractNotificationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.DeviceSession;
import core.crypto.ApplicationTable;
import app.core.engine.digipass.results.ChallengeResult;
import display.data.DisplayRow;
import display.data.DisplayText;
import display.template.DisplayTemplate;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Factory for creating screen objects.
 */
public final class ScreenFactory {

    /**
     * Builds the main action list (type 1) from the applications config. It walks getActions() in
     * order and turns each entry into an item according to its runtime class; entries matching no
     * branch are dropped. It then appends the settings link, an optional break, a dismiss button
     * and an OK button. Crypto, extended and offline-help ids use the entry's index in the full
     * list, not a count of rows shown. Hidden entries therefore leave gaps: an OfflineHelp at
     * index 3 gets 603 even if entries 0 to 2 were not shown.
     */
    public static ScreenBuilder createConfirmScreen() {
        Application service = ConfigManager.getContext().getApplications();
        ScreenBuilder builder = createBaseScreen(service);
        builder.setType(1);
        List<Object> items = service.getActions();
        // Separator keys are numbered from 1 and the counter only moves when a separator is
        // actually added, so keys run text_separator_1, text_separator_2 and so on, whatever sits
        // between them.
        int labelCount = 1;
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof CryptoAction) {
                CryptoAction list = (CryptoAction) item;
                if (ConfigFlags.isTransactionVisible(list)) {
                    // A visible crypto action is listed here only when its trigger is 2 or 0; any
                    // other trigger keeps it off this screen even though isTransactionVisible
                    // passed.
                    if ((list.getActionTrigger() == 2)
                            || (list.getActionTrigger() == 0)) {
                        TextValue value = list.getMenuItem();
                        // The id 100 + i ties the row back to the action's position in
                        // getActions(); for example, the entry at index 4 reports 104.
                        ScreenItem screenItem = new ScreenItem(value, 100 + i);
                        builder.addItem(screenItem);
                    }
                }
            } else if (item instanceof ServiceContext) {
                ServiceContext serviceItem = (ServiceContext) item;
                if (ConfigFlags.isServiceVisible(serviceItem)) {
                    // Every visible service row reports the same id 8, so the id alone does not
                    // say which service was picked.
                    ScreenItem screenItem = new ScreenItem(serviceItem.getMenuItem(), 8);
                    builder.addItem(screenItem);
                }
            } else if (item instanceof SecureChannelAction && ConfigFlags.isExtendedMode()) {
                SecureChannelAction extended = (SecureChannelAction) item;
                // Extended actions use 500 + i, again indexed over the whole action list.
                ScreenItem screenItem = new ScreenItem(extended.getMenuItem(), 500 + i);
                builder.addItem(screenItem);
            } else if (item instanceof Separator) {
                // Plain separators become CustomItems and carry no request id.
                CustomItem custom = new CustomItem((Separator) item);
                builder.addItem(custom);
            } else if (item instanceof TextSeparator) {
                TextItem textItem = new TextItem(
                        "text_separator_" + labelCount, ((TextSeparator) item).getText());
                builder.addItem(textItem);
                labelCount++;
            } else if (item instanceof OfflineHelp) {
                // Offline help rows use 600 + i, so they stay apart from crypto (100s) and
                // extended (500s) ids as long as the list has fewer than 100 entries.
                ScreenItem screenItem = new ScreenItem(((OfflineHelp) item).getMenuItem(), 600 + i);
                builder.addItem(screenItem);
            }
        }
        if (ConfigFlags.showSettingsLink()) {
            SettingsScreen settings = ConfigManager.getContext().getSettings();
            // The settings link uses id 9 and takes its enabled state from the settings config, so
            // it can be listed but not selectable.
            ScreenItem screenItem = new ScreenItem(settings.getMenuItem(), 9, true, settings.isEnabled());
            builder.addItem(screenItem);
        }
        // A break is added only when the app is locked but not unlocked and the multi-instance
        // config reports itself non-empty.
        if (ConfigFlags.isLocked() && !ConfigFlags.isUnlocked()
                && !ConfigManager.getContext().getMultiInstance().isEmpty()) {
            builder.addBreak(true);
        }
        // The left operand reduces case by case. If isAdvanced is true, !isAdvanced fails. If it
        // is false, the inner OR becomes !isUnlocked. So Exit is shown when the app is neither
        // advanced nor unlocked, or whenever passwords are not managed. Back is shown only when
        // passwords are managed and the app is advanced or unlocked.
        if ((!ConfigFlags.isAdvanced() && (ConfigFlags.isAdvanced() || !ConfigFlags.isUnlocked()))
                || !ConfigFlags.isPasswordManaged()) {
            builder.addItem(new ButtonItem(service.getText("Exit"), 0, true));
        } else {
            builder.addItem(new ButtonItem(service.getText("Back"), 0, true));
        }
        // OK carries id 23, the same confirm id the menu, language, instance and TDS lists use.
        builder.addItem(new ButtonItem(service.getText("OK"), 23, true));
        return builder;
    }

    /**
     * Builds the biometric password prompt (type 44). Routing mode 0 takes its texts from the face
     * page of the settings and any other mode from the fingerprint page. The single password field
     * (id 2) is capped at the active storage's password length. Cancel (0) and OK (17) close the
     * screen.
     */
    public static ScreenBuilder createPasswordScreen() {
        MessageBundle message = null;
        if (ConfigFlags.getRoutingMode() == 0) {
            message = ConfigManager.getContext().getSettings().getBiometricFaceScreen();
        } else {
            message = ConfigManager.getContext().getSettings().getBiometricFingerprintScreen();
        }
        ScreenBuilder builder = createBaseScreen(message);
        builder.setType(44);
        // getActiveInstance supplies the policy whose password length bounds the field, so there
        // must be an active instance when this runs.
        PasswordPolicy policy = AbstractStorageManager.getActiveInstance();
        InputFieldItem field = new InputFieldItem(2,
                message.getMessage("Password"),
                policy.getPasswordLength(),
                ConfigFlags.getInputType(),
                true, true);
        builder.addItem(field);
        builder.addItem(new ButtonItem(message.getText("Cancel"), 0, true));
        // Id 17 is the submit id shared by the form screens in this class; list screens use 23
        // instead.
        builder.addItem(new ButtonItem(message.getText("OK"), 17));
        return builder;
    }

    /**
     * Builds the settings menu (type 2) from settings.getScreens(). Each page class maps to a
     * fixed id, for example 11 provider, 12 language, 13 change password, 14 reactivation, 15
     * offline sync, 16 online sync, 19 derivation, 25 instance info, 26 add, 27 delete and 400
     * rename. Several pages appear only under a flag. Entries matching no branch produce no row.
     */
    public static ScreenBuilder createMenuScreen() {
        SettingsScreen settings = ConfigManager.getContext().getSettings();
        ScreenBuilder builder = createBaseScreen(settings);
        builder.setType(2);
        List<Object> items = settings.getScreens();
        int labelCount = 1;
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            // menuItem is reassigned in each branch only to reach getMenuItem() through the common
            // MessageBundle type.
            MessageBundle menuItem;
            if (item instanceof ProviderInfoScreen) {
                menuItem = (ProviderInfoScreen) item;
                ScreenItem screenItem = new ScreenItem(menuItem.getMenuItem(), 11);
                builder.addItem(screenItem);
            } else if (item instanceof LanguageScreen) {
                menuItem = (LanguageScreen) item;
                ScreenItem screenItem = new ScreenItem(menuItem.getMenuItem(), 12);
                builder.addItem(screenItem);
            } else if (item instanceof ChangePasswordScreen) {
                // The change-password row needs two flags: the page must not be hidden and
                // isOneTimeAllowed must be true; failing either drops the row without falling
                // through.
                if (!ConfigFlags.isHidden()) {
                    menuItem = (ChangePasswordScreen) item;
                    if (ConfigFlags.isOneTimeAllowed()) {
                        ScreenItem screenItem = new ScreenItem(menuItem.getMenuItem(), 13, false);
                        builder.addItem(screenItem);
                    }
                }
            } else if (item instanceof ReactivationProvider) {
                // The reactivation row shows getReactivation() rather than a menu item, unlike the
                // other pages.
                ReactivationProvider providerLink = (ReactivationProvider) item;
                ScreenItem screenItem = new ScreenItem(providerLink.getReactivation(), 14);
                builder.addItem(screenItem);
            } else if (item instanceof OnlineTimeSyncScreen) {
                menuItem = (OnlineTimeSyncScreen) item;
                ScreenItem screenItem = new ScreenItem(menuItem.getMenuItem(), 16);
                builder.addItem(screenItem);
            } else if (item instanceof OfflineTimeSyncScreen) {
                menuItem = (OfflineTimeSyncScreen) item;
                ScreenItem screenItem = new ScreenItem(menuItem.getMenuItem(), 15);
                builder.addItem(screenItem);
            } else if (item instanceof AddInstanceScreen) {
                menuItem = (AddInstanceScreen) item;
                ScreenItem screenItem = new ScreenItem(menuItem.getMenuItem(), 26);
                builder.addItem(screenItem);
            } else if (item instanceof DeleteInstanceScreen) {
                menuItem = (DeleteInstanceScreen) item;
                ScreenItem screenItem = new ScreenItem(menuItem.getMenuItem(), 27);
                builder.addItem(screenItem);
            } else if (item instanceof RenameInstanceScreen) {
                menuItem = (RenameInstanceScreen) item;
                ScreenItem screenItem = new ScreenItem(menuItem.getMenuItem(), 400);
                builder.addItem(screenItem);
            } else if (item instanceof TextSeparator) {
                TextItem textItem = new TextItem("text_separator_" + labelCount, ((TextSeparator) item).getText());
                builder.addItem(textItem);
                labelCount++;
            } else if (item instanceof OfflineHelp) {
                // Offline help rows use 700 + i, indexed over the whole settings list, so a help
                // entry at index 5 reports 705.
                ScreenItem screenItem = new ScreenItem(((OfflineHelp) item).getMenuItem(), 700 + i);
                builder.addItem(screenItem);
            } else if ((item instanceof TokenDerivationScreen)
                    && ConfigFlags.isDerivationEnabled()) {
                menuItem = (TokenDerivationScreen) item;
                ScreenItem screenItem = new ScreenItem(menuItem.getMenuItem(), 19);
                builder.addItem(screenItem);
            } else if (item instanceof BiometricFingerprintScreen) {
                // Routing mode 0 lists only fingerprint entries and mode 1 only face entries, both
                // with id 800. Any other mode shows neither. Note that createPasswordScreen maps
                // mode 0 to the face page.
                if (ConfigFlags.getRoutingMode() == 0) {
                    menuItem = (BiometricFingerprintScreen) item;
                    ScreenItem screenItem = new ScreenItem(menuItem.getMenuItem(), 800, false);
                    builder.addItem(screenItem);
                }
            } else if (item instanceof BiometricFaceScreen) {
                if (ConfigFlags.getRoutingMode() == 1) {
                    menuItem = (BiometricFaceScreen) item;
                    ScreenItem screenItem = new ScreenItem(menuItem.getMenuItem(), 800, false);
                    builder.addItem(screenItem);
                }
            } else if (item instanceof InstanceInfoScreen) {
                // The instance-info row appears only in advanced mode and reuses id 25, the id the
                // instance list gives its advanced row.
                if (ConfigFlags.isAdvanced()) {
                    menuItem = (InstanceInfoScreen) item;
                    ScreenItem screenItem = new ScreenItem(menuItem.getMenuItem(), 25, false);
                    builder.addItem(screenItem);
                }
            }
        }
        // The menu always ends with Back (0) and OK (23), whatever rows were added.
        builder.addItem(new ButtonItem(settings.getText("Back"), 0, true));
        builder.addItem(new ButtonItem(settings.getText("OK"), 23, true));
        return builder;
    }

    /**
     * Builds the change-password form (type 3): old password (id 0) only if the policy has one,
     * new password (id 1), and a confirmation field (id 14) when confirmation is on. All three
     * share the policy's password length and input type.
     */
    public static ScreenBuilder createChangePasswordScreen() {
        MessageBundle message = ConfigManager.getContext().getSettings().getChangePasswordScreen();
        ScreenBuilder builder = createBaseScreen(message);
        builder.setType(3);
        PasswordPolicy policy = AbstractStorageManager.getActiveInstance();
        if (policy.hasOldPassword()) {
            InputFieldItem oldPassword = new InputFieldItem(0,
                    message.getMessage("OldPassword"),
                    policy.getPasswordLength(),
                    ConfigFlags.getInputType(),
                    true);
            builder.addItem(oldPassword);
        }
        // The new-password field passes isConfirmPasswordEnabled and its negation as its last two
        // flags, the same pattern addCreatePasswordFields uses for its first field.
        InputFieldItem newPassword = new InputFieldItem(1,
                message.getMessage("NewPassword"),
                policy.getPasswordLength(),
                ConfigFlags.getInputType(),
                ConfigFlags.isConfirmPasswordEnabled(),
                !ConfigFlags.isConfirmPasswordEnabled());
        builder.addItem(newPassword);
        if (ConfigFlags.isConfirmPasswordEnabled()) {
            InputFieldItem confirmPassword = new InputFieldItem(14,
                    message.getMessage("ConfirmationPassword"),
                    policy.getPasswordLength(),
                    ConfigFlags.getInputType(),
                    true);
            builder.addItem(confirmPassword);
        }
        builder.addItem(new ButtonItem(message.getText("Cancel"), 0, true));
        builder.addItem(new ButtonItem(message.getText("OK"), 17));
        return builder;
    }

    /**
     * Builds the licence agreement screen (type 5) from the EULA config. Title and value go into
     * one KeyValueItem. Decline uses dismiss id 0 and Accept uses submit id 17. The base-screen
     * content is left in place.
     */
    public static ScreenBuilder createDeclineAcceptScreen() {
        Logo license = ConfigManager.getContext().getEula();
        ScreenBuilder builder = createBaseScreen(license);
        builder.setType(5);
        KeyValueItem licenseItem = new KeyValueItem(license.getTitle(), license.getValue());
        builder.addItem(licenseItem);
        builder.addItem(new ButtonItem(license.getText("Decline"), 0));
        builder.addItem(new ButtonItem(license.getText("Accept"), 17));
        return builder;
    }

    /**
     * Builds the language picker (type 27). Each entry of getLanguages() must be a String array of
     * at least three elements: index 1 is shown as the row text and index 2 as its subtitle. A
     * shorter array throws. Row ids are 400 + i, so the third language reports 402, and
     * subtracting 400 gives its list position.
     */
    public static ScreenBuilder createLanguageScreen() {
        MessageBundle message = ConfigManager.getContext().getSettings().getLanguageScreen();
        ScreenBuilder builder = createBaseScreen(message);
        builder.setType(27);
        List<?> list = ConfigManager.getInstance().getLanguages();
        TextLayout style = message.getStyle("LanguageList");
        for (int i = 0; i < list.size(); i++) {
            String[] locale = (String[]) list.get(i);
            TextValue item = new TextValue(locale[1]);
            item.setSubtitle(locale[2]);
            item.setStyle(style);
            ScreenItem language = new ScreenItem(item, 400 + i);
            builder.addItem(language);
        }
        builder.addItem(new ButtonItem(message.getText("Cancel"), 0, true));
        builder.addItem(new ButtonItem(message.getText("OK"), 23, true));
        return builder;
    }

    /**
     * Builds the instance list (type 25): one row per stored DeviceToken with id 300 + i, all
     * styled as InstanceList. When unlocked, an extra row naming the current session token (id 21)
     * follows; when only locked, a break follows instead.
     */
    public static ScreenBuilder createInstanceListScreen() {
        MessageBundle message = ConfigManager.getContext().getMultiInstance();
        ScreenBuilder builder = createBaseScreen(message);
        builder.setType(25);
        List<DeviceToken> list = AbstractStorageManager.getInstance().getStorage().getInstances();
        TextLayout style = message.getStyle("InstanceList");
        for (int i = 0; i < list.size(); i++) {
            TextValue token = new TextValue(list.get(i).getName());
            token.setStyle(style);
            ScreenItem tokenItem = new ScreenItem(token, 300 + i);
            builder.addItem(tokenItem);
        }
        if (ConfigFlags.isUnlocked()) {
            TextValue selectedItem = new TextValue(
                    DeviceSession.getDevice().getToken().getName());
            selectedItem.setStyle(style);
            builder.addItem(new ScreenItem(selectedItem, 21));
        } else if (ConfigFlags.isLocked()) {
            builder.addBreak(true);
        }
        // Cancel alone is shown when the app is neither advanced nor unlocked, or when passwords
        // are managed. Otherwise advanced mode adds the instance row (id 25) and Exit follows.
        // Either way OK (23) closes the list.
        if (((!ConfigFlags.isAdvanced()) && (!ConfigFlags.isUnlocked())) || (ConfigFlags.isPasswordManaged())) {
            builder.addItem(new ButtonItem(message.getText("Cancel"), 0, true));
        } else {
            if (ConfigFlags.isAdvanced()) {
                TextValue instance = null;
                // When DataManager is active, the row is a new TextValue built from just the
                // configured menu item's value. Otherwise the configured TextValue object itself
                // is added.
                if (DataManager.isActive()) {
                    instance = new TextValue(message.getMenuItem().getValue());
                } else {
                    instance = message.getMenuItem();
                }
                builder.addItem(new ScreenItem(instance, 25, true));
            }
            builder.addItem(new ButtonItem(message.getText("Exit"), 0, true));
        }
        builder.addItem(new ButtonItem(message.getText("OK"), 23, true));
        return builder;
    }

    /**
     * Builds the provider information page (type 14): one ProviderInfo text and a Back button,
     * with no OK.
     */
    public static ScreenBuilder createProviderInfoScreen() {
        MessageBundle message = ConfigManager.getContext().getSettings().getProviderScreen();
        ScreenBuilder builder = createBaseScreen(message);
        builder.setType(14);
        TextItem info = new TextItem("ProviderInfo", message.getMessage("ProviderInfo"));
        builder.addItem(info);
        builder.addItem(new ButtonItem(message.getText("Back"), 0, true));
        return builder;
    }

    /**
     * Builds the rename form (type 26): one field (id 13, max length 40) prefilled with the
     * current session token's name. DeviceSession must therefore hold a device with a token.
     */
    public static ScreenBuilder createRenameInstanceScreen() {
        MessageBundle message = ConfigManager.getContext().getSettings().getRenameScreen();
        ScreenBuilder builder = createBaseScreen(message);
        builder.setType(26);
        InputFieldItem field = new InputFieldItem(13,
                message.getMessage("RenameInstance"),
                40,
                false,
                false,
                false,
                DeviceSession.getDevice().getToken().getName());
        builder.addItem(field);
        builder.addItem(new ButtonItem(message.getText("Cancel"), 0, true));
        builder.addItem(new ButtonItem(message.getText("OK"), 17));
        return builder;
    }

    /**
     * Builds the activation method list (type 21). Unlike the other lists, each kind keeps its own
     * counter. Devices get 1000 + n, where n counts every device entry seen, hidden or not. Online
     * help gets 2000 + n and offline help 3000 + n, each counting only rows added. For example,
     * [device, separator, hidden device, online help, device] gives 1000, no id, 2000 and 1002.
     * There is no OK button; selecting a row is the choice.
     */
    public static ScreenBuilder createOptionListScreen() {
        ActivationBase instance = ConfigManager.getContext().getActivations();
        ScreenBuilder builder = createBaseScreen(instance);
        builder.setType(21);
        List<Object> items = instance.getItems();
        int deviceCount = 0;
        int labelCount = 1;
        int linkCount = 0;
        int customCount = 0;
        boolean protectedOption = ConfigFlags.isProtected();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof ApplicationResources) {
                ApplicationResources device = (ApplicationResources) item;
                // A device the config hides is still listed when the protected flag is set.
                if ((!ConfigFlags.isDeviceItemHidden(device, instance))
                        || (protectedOption)) {
                    ScreenItem deviceItem = new ScreenItem(device.getMenuItem(), 1000 + deviceCount);
                    builder.addItem(deviceItem);
                }
                // The device counter moves even for hidden devices, so a device id always matches
                // the device's position among devices, not among shown rows.
                deviceCount++;
            } else if (item instanceof TextSeparator) {
                TextItem text = new TextItem("text_separator_" + labelCount, ((TextSeparator) item).getText());
                builder.addItem(text);
                labelCount++;
            } else if (item instanceof OnlineHelp) {
                MessageBundle label = (OnlineHelp) item;
                ScreenItem labelItem = new ScreenItem(label.getMenuItem(), 2000 + linkCount);
                builder.addItem(labelItem);
                linkCount++;
            } else if (item instanceof OfflineHelp) {
                MessageBundle label = (OfflineHelp) item;
                ScreenItem labelItem = new ScreenItem(label.getMenuItem(), 3000 + customCount);
                builder.addItem(labelItem);
                customCount++;
            }
        }
        // Back is shown when exit is allowed, or in advanced mode with more than one challenge;
        // otherwise Exit. Both use dismiss id 0.
        if (ConfigFlags.isExitAllowed()
                || (ConfigFlags.isAdvanced() && ConfigFlags.getChallengeCount() > 1)) {
            builder.addItem(new ButtonItem(instance.getText("Back"), 0, true));
        } else {
            builder.addItem(new ButtonItem(instance.getText("Exit"), 0, true));
        }
        return builder;
    }

    /**
     * Builds the offline time-sync screen (type 22). It shows the device clock moved by the stored
     * time shift, with Cancel (0) and OK (17).
     */
    public static ScreenBuilder createServerTimeScreen() {
        MessageBundle message = ConfigManager.getContext().getSettings().getOfflineTimeScreen();
        ScreenBuilder builder = createBaseScreen(message);
        builder.setType(22);
        long milliseconds = System.currentTimeMillis();
        long offset = DeviceSession.getDevice().getTimeShift();
        // The shift is scaled by 1000 before it is added to the millisecond clock. A shift of 90
        // shows a time 90000 ms ahead; a shift of -30 shows one 30000 ms behind.
        milliseconds += offset * 1000L;
        TimeItem timeItem = new TimeItem(message.getMessage("ServerTime"), milliseconds);
        builder.addItem(timeItem);
        builder.addItem(new ButtonItem(message.getText("Cancel"), 0, true));
        builder.addItem(new ButtonItem(message.getText("OK"), 17));
        return builder;
    }

    /**
     * Builds the challenge prompt (type 19): an optional password field (id 2) and an optional
     * challenge field (id 11), followed by Cancel (0) and OK (17).
     */
    public static ScreenBuilder createChallengeScreen() {
        // The active storage supplies both the password length and the application table entry
        // that sizes the challenge field.
        PasswordPolicy activeStorage = AbstractStorageManager.getActiveInstance();
        MessageBundle message = ConfigManager.getContext().getSettings().getTokenScreen();
        ScreenBuilder builder = createBaseScreen(message);
        builder.setType(19);
        if (ConfigFlags.isPasswordRequired()) {
            InputFieldItem password = new InputFieldItem(2,
                    message.getMessage("Password"),
                    activeStorage.getPasswordLength(),
                    ConfigFlags.getInputType(),
                    true);
            builder.addItem(password);
        }
        if (ConfigFlags.isChallengeRequired()) {
            // The challenge length is taken from the first device of the instance context. That
            // device must exist and be a ScreenContext, and values[0] of its application table
            // entry becomes the field's maximum length.
            int challengeId = ((ScreenContext) ConfigManager.getContext().getActivations()
                    .getDevices().get(0)).getPostActivation().getCryptoAppIndex();
            ApplicationTable.Entry challengeEntry = activeStorage.getChallengeInfo(challengeId);
            InputFieldItem challengeItem = new InputFieldItem(11,
                    message.getMessage("Challenge"), challengeEntry.getValues()[0], false, false);
            builder.addItem(challengeItem);
        }
        builder.addItem(new ButtonItem(message.getText("Cancel"), 0, true));
        builder.addItem(new ButtonItem(message.getText("OK"), 17));
        return builder;
    }

    /**
     * Add the Create Password fields if there are password creation fields
     * to add.
     *
     * @param builder screen to add the fields into
     * @param bundle message bundle for localized text
     * @param enabled flag indicating if the fields must be added
     * @param passwordLength password length
     */
    private static void addCreatePasswordIfNeeded(ScreenBuilder builder,
                                                  MessageBundle bundle, boolean enabled,
                                                  int passwordLength) {
        // Callers repeat the enabled check here so the skip flag can suppress the fields.
        // createStatusScreen, createAbortScreen and createPasswordSetupScreen call
        // addCreatePasswordFields directly and so ignore isCreatePasswordSkipped.
        if (enabled && !ConfigFlags.isCreatePasswordSkipped()) {
            addCreatePasswordFields(builder, bundle, enabled, passwordLength);
        }
    }

    /**
     * Builds the activation status form (type 30). It always tries the create-password fields from
     * the extra activation texts, then picks a dismiss button. Cancel or Exit is used only when
     * there is no activation password, the identifier is not editable and the password is not
     * shown; otherwise Back. OK (17) follows.
     */
    public static ScreenBuilder createStatusScreen(ScreenContext context) {
        ActivationData activation = context.getActivationData();
        ExtraActivationData passwordSetup = context.getExtraActivation();
        ScreenBuilder builder = createBaseScreen(activation);
        builder.setType(30);
        PasswordPolicy activeStorage = AbstractStorageManager.getActiveInstance();
        boolean enabled = activeStorage.isCreatePasswordRequired();
        int passwordLength = activeStorage.getPasswordLength();
        addCreatePasswordFields(builder, passwordSetup, enabled, passwordLength);
        if ((!activation.hasActivationPassword()) && (!ConfigFlags.isEditable())
                && (!activation.getOfflineActivationData().isPasswordShown())) {
            if (ConfigFlags.isCancelAllowed()) {
                builder.addItem(new ButtonItem(activation.getText("Cancel"), 0, true));
            } else {
                builder.addItem(new ButtonItem(activation.getText("Exit"), 0, true));
            }
        } else {
            builder.addItem(new ButtonItem(activation.getText("Back"), 0, true));
        }
        builder.addItem(new ButtonItem(activation.getText("OK"), 17));
        return builder;
    }

    /**
     * Builds a standalone image screen (type 11) from the online activation image format.
     * addCommonButtons then sets its texts and an optional Back; it has no OK.
     */
    public static ScreenBuilder createInfoScreen(ScreenContext context) {
        ActivationData activation = context.getActivationData();
        ScreenBuilder builder = createSimpleInfoScreen(activation.getOnlineActivationData().getImageFormat());
        builder.setType(11);
        addCommonButtons(builder, activation);
        return builder;
    }

    /**
     * Builds the transaction scan screen (type 33) from the config block's image, adds texts and
     * an optional Back, then the typed message field (id 12) and OK (17).
     */
    public static ScreenBuilder createTransactionScreen(TransactionContext transaction) {
        ScreenBuilder builder = createSimpleInfoScreen(transaction.getConfigBlock().getImageFormat());
        builder.setType(33);
        addCommonButtons(builder, transaction);
        addScannedMessage(builder, transaction, "MultiDeviceLicenseActivationMessage");
        return builder;
    }

    /**
     * Like createTransactionScreen but with type 38 and a Back button that is always added, not
     * gated on isCancelAllowed.
     */
    public static ScreenBuilder createTransactionDetailScreen(SecureChannelAction transaction) {
        ScreenBuilder builder = createSimpleInfoScreen(transaction.getImageFormat());
        builder.setType(38);
        builder.setContent(transaction.getTexts());
        builder.addItem(new ButtonItem(transaction.getText("Back"), 0, true));
        addScannedMessage(builder, transaction, "SecureChannelMessage");
        return builder;
    }

    /**
     * The camera's stand-in on a scan screen: the message is typed or pasted, then OK.
     */
    private static void addScannedMessage(ScreenBuilder builder, MessageBundle message, String label) {
        // The message field uses id 12 and takes its label from the given key in the same bundle
        // that supplies the OK text.
        builder.addItem(new InputFieldItem(12, message.getMessage(label), 0, false, false));
        builder.addItem(new ButtonItem(message.getText("OK"), 17));
    }

    /**
     * createSimpleInfoScreen sets no content, so this is where standalone screens get their texts.
     * Back is added only when cancel is allowed, which can leave a screen without a dismiss
     * button.
     */
    private static void addCommonButtons(ScreenBuilder builder, MessageBundle message) {
        builder.setContent(message.getTexts());
        if (ConfigFlags.isCancelAllowed()) {
            builder.addItem(new ButtonItem(message.getText("Back"), 0, true));
        }
    }

    /**
     * Builds the body of a template-driven screen without setting a type; callers set it. Table
     * templates produce one TableItem. For type 2 it holds free text only. For type 0 it holds a
     * title plus one key/value pair per row. For any other type it holds the title with the footer
     * appended on a new line. The pair list stays empty except for type 0. A warning text is
     * appended when hasWarning is true.
     */
    private static ScreenBuilder createTemplateScreen(MessageBundle message,
                                                      DisplayTemplate messageInfo) {
        ScreenBuilder builder = createBaseScreen(message);
        builder.setClosable(false);
        if (messageInfo.isTable()) {
            TextContent info = null;
            List<FieldPairItem> list = new ArrayList<FieldPairItem>();
            if (messageInfo.getType() == 2) {
                info = TextFactory.createContent(messageInfo.getFreeText(),
                        message.getStyle("FreeText"));
            } else if (messageInfo.getType() == 0) {
                info = TextFactory.createContent(messageInfo.getTitle(),
                        message.getStyle("Title"));
                TextLayout keyStyle = message.getStyle("Keys");
                TextLayout valueStyle = message.getStyle("Values");
                for (int i = 0; i < messageInfo.getRows().length; i++) {
                    DisplayRow row = messageInfo.getRows()[i];
                    // Row keys and values are cast to DisplayText, so a row holding any other type
                    // throws ClassCastException here.
                    TextContent key = TextFactory.createContent((DisplayText) row.getKey(), keyStyle);
                    TextContent value = TextFactory.createContent((DisplayText) row.getValue(), valueStyle);
                    FieldPairItem pair = new FieldPairItem(key, value);
                    list.add(pair);
                }
            } else {
                TextLayout titleStyle = message.getStyle("FreeText");
                info = TextFactory.createContent(messageInfo.getTitle(), titleStyle);
                DisplayText footer = messageInfo.getFooter();
                // The footer must be non-null. A title "Pay" and footer "10.00" give the text
                // "Pay\n10.00", styled as FreeText.
                info.setText(info.getText() + "\n" + footer.getValue());
            }
            TextItem infoItem = new TextItem(null, info);
            TableItem table = new TableItem(infoItem, list);
            builder.addItem(table);
        }
        if (messageInfo.hasWarning()) {
            TextItem textItem = new TextItem("WarningMessage", message.getMessage("WarningMessage"));
            builder.addItem(textItem);
        }
        return builder;
    }

    /**
     * Builds the device information page (type 4) from a list of key tables. Each table adds rows
     * in a fixed key order, whatever order its keys were stored in: serial, counters 1 to 8, time
     * values, registration id and user id. A table without any known key adds nothing. A Build row
     * with the fixed version string and a Back button always close the page.
     */
    public static ScreenBuilder createResponseScreen(
            List<Hashtable<String, String>> entries) {
        String versionString = "4.20.0";
        MessageBundle message = ConfigManager.getContext().getSettings().getInfoScreen();
        ScreenBuilder builder = createBaseScreen(message);
        builder.setType(4);
        String gmtTime = null;
        String timeShift = null;
        for (int i = 0; i < entries.size(); i++) {
            Hashtable<String, String> entry = entries.get(i);
            if (entry.containsKey("SERIALNUMBER")) {
                TextContent content = message.getMessage("SerialNumber");
                TextLayout style = message.getStyle("SerialNumber");
                String value = (String) entry.get("SERIALNUMBER");
                if (entry.containsKey("SEQUENCENUMBER")) {
                    // The sequence number is shown only together with a serial: "1234567" and "02"
                    // give "1234567 - 02". A sequence number without a serial is ignored.
                    value += " - " + (String) entry.get("SEQUENCENUMBER");
                }
                LabelValueItem item = new LabelValueItem("SerialNumber", content, "SerialNumber", style, value);
                builder.addItem(item);
            }
            // Only APPCOUNTER_1 to APPCOUNTER_8 are checked; higher indices are ignored. Each row
            // works on a copy() of the label, with %_CryptoAppIndex_% replaced by j, so counter 3
            // reads with "3" and gets key ApplicationCounter3.
            for (int j = 1; j <= 8; j++) {
                if (entry.containsKey("APPCOUNTER_" + j)) {
                    TextContent content = message.getMessage("ApplicationCounter").copy();
                    TextLayout style = message.getStyle("ApplicationCounter");
                    String text = content.getText();
                    text = TextUtils2.replacePlaceholder(text, "%_CryptoAppIndex_%", Long.toString(j));
                    content.setText(text);
                    LabelValueItem item = new LabelValueItem("ApplicationCounter" + j,
                            content, "ApplicationCounter" + j, style, (String) entry.get("APPCOUNTER_" + j));
                    builder.addItem(item);
                }
            }
            // In this mode time values are collected rather than shown, and a later table
            // overwrites an earlier one. With two tables holding GMTTIME, only the second is
            // displayed, once, after all tables.
            if (ConfigFlags.isTimeInfoAtEnd()) {
                if (entry.containsKey("GMTTIME")) {
                    // The value must be a decimal long, or parseLong throws NumberFormatException
                    // and no screen is built.
                    long seconds = Long.parseLong((String) entry.get("GMTTIME"));
                    gmtTime = TextUtils2.formatTimestamp(seconds);
                }
                if (entry.containsKey("CSTIMESHIFT")) {
                    timeShift = (String) entry.get("CSTIMESHIFT");
                }
            } else {
                if (entry.containsKey("GMTTIME")) {
                    TextContent content = message.getMessage("PhoneGMTTime");
                    TextLayout style = message.getStyle("PhoneGMTTime");
                    long seconds = Long.parseLong((String) entry.get("GMTTIME"));
                    LabelValueItem item = new LabelValueItem("PhoneGMTTime", content, "PhoneGMTTime", style,
                            TextUtils2.formatTimestamp(seconds));
                    builder.addItem(item);
                }
                if (entry.containsKey("CSTIMESHIFT")) {
                    TextContent content = message.getMessage("ClientServerTimeShift");
                    TextLayout style = message.getStyle("ClientServerTimeShift");
                    LabelValueItem item = new LabelValueItem("ClientServerTimeShift", content,
                            "ClientServerTimeShift", style, (String) entry.get("CSTIMESHIFT"));
                    builder.addItem(item);
                }
            }
            if (entry.containsKey("IDENTIFIER")) {
                TextContent content = message.getMessage("RegistrationIdentifier");
                TextLayout style = message.getStyle("RegistrationIdentifier");
                LabelValueItem item = new LabelValueItem("RegistrationIdentifier", content,
                        "RegistrationIdentifier", style, (String) entry.get("IDENTIFIER"));
                builder.addItem(item);
            }
            if (entry.containsKey("USERID")) {
                TextContent content = message.getMessage("UserIdentifier");
                TextLayout style = message.getStyle("UserIdentifier");
                LabelValueItem item = new LabelValueItem("UserIdentifier", content,
                        "UserIdentifier", style, (String) entry.get("USERID"));
                builder.addItem(item);
            }
        }
        // The deferred time rows come after every table's rows but before the Build row.
        if (gmtTime != null) {
            TextContent content = message.getMessage("PhoneGMTTime");
            TextLayout style = message.getStyle("PhoneGMTTime");
            LabelValueItem item = new LabelValueItem("PhoneGMTTime", content, "PhoneGMTTime",
                    style, gmtTime);
            builder.addItem(item);
        }
        if (timeShift != null) {
            TextContent content = message.getMessage("ClientServerTimeShift");
            TextLayout style = message.getStyle("ClientServerTimeShift");
            LabelValueItem item = new LabelValueItem("ClientServerTimeShift", content,
                    "ClientServerTimeShift", style, timeShift);
            builder.addItem(item);
        }
        TextContent content = message.getMessage("Build");
        TextLayout style = message.getStyle("Build");
        LabelValueItem item = new LabelValueItem("Build", content, "Build", style, versionString);
        builder.addItem(item);
        builder.addItem(new ButtonItem(message.getText("Back"), 0, true));
        return builder;
    }

    /**
     * Same as createPressOkScreen with null for serial, code, counter, user identifier and
     * challenge, so every field takes its value from storage or starts without a caller value.
     */
    public static ScreenBuilder createScreenWithDefaults(ScreenContext context) {
        return createPressOkScreen(context, null, null, null, null, null);
    }

    /**
     * Creates the base screen and applies the branding rules to it.
     *
     * @param message message bundle containing the branding rules
     * @return a screen builder instance
     */
    private static ScreenBuilder createBaseScreen(MessageBundle message) {
        // The layout's colours are stored under builder slots with different names: logo
        // background goes to setLayoutId, selected menu background to setPrimaryId, menu border to
        // setSecondaryId and progress bar colour to setAccentColor. The background image is
        // applied only when AbstractNotificationManager reports enabled. createSimpleInfoScreen
        // repeats the same eight layout calls, so a change here does not reach standalone screens
        // unless it is made there too.
        ScreenBuilder builder = new ScreenBuilder();
        builder.setHeading(message.getTitle());
        builder.setContent(message.getTexts());
        Layout ui = ConfigManager.getContext().getGeneral().getLayout();
        builder.setLayoutType(ui.getBackgroundResizeMode());
        builder.setTextColor(ui.getTitleColor());
        builder.setBackgroundColor(ui.getBackgroundColor());
        builder.setLayoutId(ui.getLogoBackgroundColor());
        builder.setTitle(ui.getTitleLayout());
        builder.setPrimaryId(ui.getSelectedMenuItemBackgroundColor());
        builder.setAccentColor(ui.getProgressBarColor());
        builder.setSecondaryId(ui.getMenuItemBorderColor());
        builder.setClosable(false);
        if (AbstractNotificationManager.isEnabled()) {
            builder.setBackground(ui.getImage());
        }
        return builder;
    }

    /**
     * Builds the data entry form (type 6) for a crypto action: an optional password field, then
     * one field per data slot of the action's application, then the settings link and buttons.
     * editable is applied only to type-0 fields.
     */
    public static ScreenBuilder createDataFieldsScreen(CryptoAction action, String[] values, boolean editable) {
        PasswordPolicy activeStorage = AbstractStorageManager.getActiveInstance();
        ScreenBuilder builder = createBaseScreen(action);
        builder.setType(6);
        if (ConfigFlags.isPasswordRequired()) {
            builder.addItem(new InputFieldItem(2, action.getMessage("Password"),
                    activeStorage.getPasswordLength(), ConfigFlags.getInputType(), true));
        }
        // The number of data fields comes from the stored application table entry for this action's
        // application index, not from the config. getDataFields() must hold at least that many
        // entries, or fields[i] throws.
        byte fieldCount = activeStorage.getChallengeInfo(action.getCryptoAppIndex()).getFieldCount();
        // A field count of zero skips the loop, and getInputFields() is not read at all.
        if (fieldCount != 0) {
            InputField[] fields = action.getInputFields();
            for (int i = 0; i < fieldCount; i++) {
                // A hidden slot keeps its index, so later fields keep their ids; hiding slot 1
                // still gives slot 2 id 102.
                if (!ConfigFlags.isDataFieldHidden(activeStorage, action, i)) {
                    // Labels are looked up as DataField1, DataField2 and so on, one ahead of the
                    // zero-based index, while ids run 100, 101 and so on.
                    TextContent label = action.getMessage("DataField{X}".replace("{X}", "" + (i + 1)));
                    int requestId = i + 100;
                    int maxLength = DataFieldUtils.getMaxLength(action, activeStorage, i);
                    // Only type-1 fields on a prefilled action and type-0 fields get an input; other
                    // types are skipped. The type-1 branch reads values[i] directly, so a
                    // prefilled action needs a non-null values array of at least fieldCount entries.
                    // The type-0 branch accepts a null array and then leaves the field empty.
                    if (fields[i].getInputType() == 1 && action.isPrefilled()) {
                        builder.addItem(new InputFieldItem(requestId, label, maxLength, false, false, true, values[i]));
                    } else if (fields[i].getInputType() == 0) {
                        String value = values == null ? null : values[i];
                        builder.addItem(new InputFieldItem(requestId, label, maxLength, false, false, editable, value));
                    }
                }
            }
        }
        // Inside a nested flow the settings link is left out and Cancel replaces Exit; both use id
        // 0.
        if (!ConfigFlags.isNestedFlow() && ConfigFlags.showSettingsLink()) {
            SettingsScreen settings = ConfigManager.getContext().getSettings();
            builder.addItem(new ScreenItem(settings.getMenuItem(), 9, true, settings.isEnabled()));
        }
        if (!ConfigFlags.isNestedFlow()) {
            builder.addItem(new ButtonItem(action.getText("Exit"), 0, true));
        } else {
            builder.addItem(new ButtonItem(action.getText("Cancel"), 0, true));
        }
        builder.addItem(new ButtonItem(action.getText("OK"), 17));
        return builder;
    }

    /**
     * Builds the offline activation form (type 9). It adds serial (id 9), activation code (id 3),
     * optional create-password fields, reactivation counter (id 8), user identifier (id 4) and
     * challenge (id 11), each gated by the config, then Cancel/Exit and OK. Caller values prefill
     * the matching fields.
     */
    public static ScreenBuilder createPressOkScreen(ScreenContext context, String serial,
                                                    String code, String reacCount,
                                                    String userIdentifier,
                                                    String challenge) {
        ActivationData activation = context.getActivationData();
        MessageBundle message = context.getExtraActivation();
        ScreenBuilder builder = createBaseScreen(activation);
        builder.setType(9);
        InputFieldItem item = null;
        PasswordPolicy activeStorage = AbstractStorageManager.getActiveInstance();
        String serialValue = null;
        // A serial for which b_2.e returns false is used as given. Otherwise an unlocked storage
        // supplies its own serial, and a locked one leaves the value null.
        if (!b_2.e(serial)) {
            serialValue = serial;
        } else {
            if (!activeStorage.isSerialLocked()) {
                serialValue = activeStorage.getSerialNumber();
                if (!activation.getOfflineActivationData().isSerialFull()) {
                    // Unless the full serial is configured, the first three characters are cut
                    // off, so "1231234567" becomes "1234567", matching the 7-character field
                    // below. A stored serial shorter than three characters throws here.
                    serialValue = serialValue.substring(3);
                }
            }
        }
        // The full form allows 10 characters and the short form 7; the two differ also in their
        // fourth flag. The sixth argument is !isSerialLocked() in both.
        if (activation.getOfflineActivationData().isSerialFull()) {
            item = new InputFieldItem(9,
                    activation.getMessage("SerialNumber"),
                    10,
                    false, false, !activeStorage.isSerialLocked(), serialValue);
        } else {
            item = new InputFieldItem(9,
                    activation.getMessage("SerialNumber"),
                    7,
                    true, false, !activeStorage.isSerialLocked(), serialValue);
        }
        builder.addItem(item);
        int codeLength = ConfigFlags.getActivationCodeLength();
        // The code field's length comes from ConfigFlags, and its fourth argument follows
        // !isCodeLocked().
        item = new InputFieldItem(3,
                activation.getMessage("ActivationCode"),
                codeLength, !activeStorage.isCodeLocked(), false, false, code);
        builder.addItem(item);
        boolean enabled = activeStorage.isCreatePasswordRequired();
        int passwordLength = activeStorage.getPasswordLength();
        addCreatePasswordIfNeeded(builder, message, enabled, passwordLength);
        // The reactivation counter field is added only when the offline activation data counts
        // reactivations.
        if (activation.getOfflineActivationData().isReactivationCounted()) {
            item = new InputFieldItem(8,
                    activation.getMessage("EventReactivationCounter"),
                    91,
                    !activeStorage.isCodeLocked(), false, false, reacCount);
            builder.addItem(item);
        }
        // The user-identifier label comes from the extra activation bundle, not the activation
        // bundle that labels the other fields.
        if (ConfigFlags.isEditable()) {
            item = new InputFieldItem(4,
                    message.getMessage("UserIdentifier"),
                    40, false, false, false,
                    userIdentifier);
            builder.addItem(item);
        }
        // The challenge needs both flags. Its length is values[0] of the storage entry for the
        // post-activation's application index.
        if (ConfigFlags.isChallengeOnActivation() && ConfigFlags.isChallengeRequired()) {
            PostActivation challengeContext = context.getPostActivation();
            int challengeId = challengeContext.getCryptoAppIndex();
            ApplicationTable.Entry challengeEntry = activeStorage.getChallengeInfo(challengeId);
            item = new InputFieldItem(11,
                    challengeContext.getMessage("Challenge"), challengeEntry
                    .getValues()[0], false, false, false, challenge);
            builder.addItem(item);
        }
        addCancelOkButtons(builder, activation);
        return builder;
    }

    /**
     * Builds a password-creation screen (type 28) from extra activation texts with Back (0) and OK
     * (17). The fields are added whenever storage requires a password, ignoring the skip flag.
     */
    public static ScreenBuilder createAbortScreen(ExtraActivationData activation) {
        ScreenBuilder builder = createBaseScreen(activation);
        builder.setType(28);
        PasswordPolicy activeStorage = AbstractStorageManager.getActiveInstance();
        boolean enabled = activeStorage.isCreatePasswordRequired();
        int passwordLength = activeStorage.getPasswordLength();
        addCreatePasswordFields(builder, activation, enabled, passwordLength);
        builder.addItem(new ButtonItem(activation.getText("Back"), 0, true));
        builder.addItem(new ButtonItem(activation.getText("OK"), 17));
        return builder;
    }

    /**
     * Builds the detailed activation form (type 15). For each field a fill flag is true when the
     * app is not protected or b_2.e reports the caller's value. Fill gives a field without the
     * caller's value, except for serial. Without fill, the field shows the caller's value only
     * when the password-shown flag is set, and is left out otherwise. So outside protected mode
     * caller values other than a locked serial are never shown.
     */
    public static ScreenBuilder createDetailedActivationScreen(ScreenContext context, String serial,
                                                               String code, String password,
                                                               String userIdentifier,
                                                               String reacCount, String challenge,
                                                               boolean warningVisible) {
        ActivationData activation = context.getActivationData();
        MessageBundle message = context.getExtraActivation();
        ScreenBuilder builder = createBaseScreen(activation);
        builder.setType(15);
        InputFieldItem item = null;
        boolean visible = activation.getOfflineActivationData().isPasswordShown();
        boolean unsecured =
                !ConfigFlags.isProtected();
        boolean fillSerial = unsecured || b_2.e(serial);
        boolean fillPassword = unsecured || b_2.e(password);
        boolean fillCode = unsecured || b_2.e(code);
        boolean fillCounter = unsecured || b_2.e(reacCount);
        boolean fillIdentifier = unsecured || b_2.e(userIdentifier);
        boolean fillChallenge = unsecured || b_2.e(challenge);
        PasswordPolicy activeStorage = AbstractStorageManager.getActiveInstance();
        // Filling the serial takes the stored serial minus its first three characters when
        // unlocked, or the caller's serial when locked, always in a 7-character field.
        if (fillSerial) {
            String serialValue = null;
            if (!activeStorage.isSerialLocked()) {
                serialValue = activeStorage.getSerialNumber();
                serialValue = serialValue.substring(3);
            } else {
                serialValue = serial;
            }
            item = new InputFieldItem(9,
                    activation.getMessage("SerialNumber"),
                    7,
                    false, false, !activeStorage.isSerialLocked(),
                    serialValue);
            builder.addItem(item);
        } else if (visible) {
            int maxLength = 7;
            if (serial.length() > 7) {
                maxLength = 10;
            }
            item = new InputFieldItem(9,
                    activation.getMessage("SerialNumber"), maxLength, false,
                    false, true, serial);
            builder.addItem(item);
        }
        // The activation password field (id 5, 40 characters) exists only when the activation
        // defines a password.
        if (activation.hasActivationPassword()) {
            if (fillPassword) {
                item = new InputFieldItem(5,
                        activation.getMessage("ActivationPassword"),
                        40, false, false);
                builder.addItem(item);
            } else if (visible) {
                item = new InputFieldItem(5,
                        activation.getMessage("ActivationPassword"),
                        40, false, false,
                        false, password);
                builder.addItem(item);
            }
        }
        if (fillCode) {
            int codeLength = ConfigFlags.getActivationCodeLength();
            item = new InputFieldItem(3,
                    activation.getMessage("ActivationCode"),
                    codeLength, !activeStorage.isCodeLocked(), false);
            builder.addItem(item);
        } else if (visible) {
            int codeLength = ConfigFlags.getActivationCodeLength();
            item = new InputFieldItem(3,
                    activation.getMessage("ActivationCode"),
                    codeLength, !activeStorage.isCodeLocked(), false,
                    false, code);
            builder.addItem(item);
        }
        // The create-password fields sit between the code and the counter, and the skip flag
        // applies through addCreatePasswordIfNeeded.
        boolean enabled = activeStorage.isCreatePasswordRequired();
        int passwordLength = activeStorage.getPasswordLength();
        addCreatePasswordIfNeeded(builder, message, enabled, passwordLength);
        if (activation.getOfflineActivationData().isReactivationCounted()) {
            if (fillCounter) {
                item = new InputFieldItem(8,
                        activation.getMessage("EventReactivationCounter"),
                        91,
                        !activeStorage.isCodeLocked(), false);
                builder.addItem(item);
            } else if (visible) {
                item = new InputFieldItem(8,
                        activation.getMessage("EventReactivationCounter"),
                        91,
                        !activeStorage.isCodeLocked(), false,
                        false, reacCount);
                builder.addItem(item);
            }
        }
        if (ConfigFlags.isEditable()) {
            if (fillIdentifier) {
                item = new InputFieldItem(4,
                        message.getMessage("UserIdentifier"),
                        40, false, false);
                builder.addItem(item);
            } else if (visible || !warningVisible) {
                item = new InputFieldItem(4,
                        message.getMessage("UserIdentifier"),
                        40, false, false,
                        false, userIdentifier);
                builder.addItem(item);
            }
        }
        // Both challenge branches look up the same application table entry for their length; only
        // the prefill differs.
        if (ConfigFlags.isChallengeOnActivation() && ConfigFlags.isChallengeRequired()) {
            PostActivation challengeContext = context.getPostActivation();
            if (fillChallenge) {
                int challengeId = challengeContext.getCryptoAppIndex();
                ApplicationTable.Entry challengeEntry = activeStorage.getChallengeInfo(challengeId);
                item = new InputFieldItem(11,
                        challengeContext.getMessage("Challenge"), challengeEntry
                        .getValues()[0], false, false);
                builder.addItem(item);
            } else if (visible) {
                int challengeId = challengeContext.getCryptoAppIndex();
                ApplicationTable.Entry challengeEntry = activeStorage.getChallengeInfo(challengeId);
                item = new InputFieldItem(11,
                        challengeContext.getMessage("Challenge"), challengeEntry
                        .getValues()[0], false, false, false, challenge);
                builder.addItem(item);
            }
        }
        addCancelOkButtons(builder, activation);
        return builder;
    }

    /**
     * Same shape as createInfoScreen but type 16 and the offline activation image format.
     */
    public static ScreenBuilder createActionScreen(ScreenContext context) {
        ActivationData activation = context.getActivationData();
        ScreenBuilder builder = createSimpleInfoScreen(activation.getOfflineActivationData().getImageFormat());
        builder.setType(16);
        addCommonButtons(builder, activation);
        return builder;
    }

    /**
     * Builds the online authorization form (type 10). Identifier (id 7) and authorization code (id
     * 6) need both the config's visibility flag and the caller's flag. The activation password (id
     * 5) needs the activation to define one. All fields are 40 characters and prefilled with the
     * caller's values.
     */
    public static ScreenBuilder createAuthorizationScreen(ActivationData activation,
                                                          boolean identifier,
                                                          boolean authCode,
                                                          boolean activationPassword,
                                                          String identifierValue,
                                                          String authCodeValue,
                                                          String activationPasswordValue) {
        ScreenBuilder builder = createBaseScreen(activation);
        builder.setType(10);
        InputFieldItem item = null;
        if (activation.getOnlineActivationData().isIdentifierVisible()) {
            if (identifier) {
                item = new InputFieldItem(7,
                        activation.getMessage("Identifier"),
                        40,
                        false, false, false, identifierValue);
                builder.addItem(item);
            }
        }
        if (activation.getOnlineActivationData().isAuthCodeVisible() && authCode) {
            item = new InputFieldItem(6,
                    activation.getMessage("AuthorizationCode"),
                    40,
                    false, false, false, authCodeValue);
            builder.addItem(item);
        }
        if (activation.hasActivationPassword() && activationPassword) {
            item = new InputFieldItem(5,
                    activation.getMessage("ActivationPassword"),
                    40, false, false,
                    false, activationPasswordValue);
            builder.addItem(item);
        }
        addCancelOkButtons(builder, activation);
        return builder;
    }

    /**
     * Requests all three fields with no prefill, so only the config decides which appear.
     */
    public static ScreenBuilder createAuthorizationDefaultScreen(
            ActivationData activation) {
        return createAuthorizationScreen(activation, true, true, true, null,
                null, null);
    }

    /**
     * Builds the activation extras form (type 12): optional create-password fields, then a
     * user-identifier field (id 4) when both the config and the caller ask for it. The field is
     * prefilled with virtualAppId.
     */
    public static ScreenBuilder createEmptyScreen(ScreenContext context, String virtualAppId,
                                                  boolean enabled,
                                                  int passwordLength, boolean userIdentifier) {
        ActivationData activation = context.getActivationData();
        MessageBundle message = context.getExtraActivation();
        ScreenBuilder builder = createBaseScreen(activation);
        builder.setType(12);
        addCreatePasswordIfNeeded(builder, message, enabled, passwordLength);
        if (ConfigManager.getContext().getActivations().hasUserIdentifier() && userIdentifier) {
            InputFieldItem item = new InputFieldItem(4,
                    message.getMessage("UserIdentifier"),
                    40, false, false, false,
                    virtualAppId);
            builder.addItem(item);
        }
        addCancelOkButtons(builder, activation);
        return builder;
    }

    /**
     * Builds the password setup screen (type 29). The create-password fields are added whenever
     * enabled, ignoring the skip flag. Back is used when a user identifier is configured and b_2.e
     * returns false for the given one; otherwise Cancel or Exit as allowed.
     */
    public static ScreenBuilder createPasswordSetupScreen(ExtraActivationData setup, String userIdentifier,
                                                          boolean enabled, int passwordLength) {
        ScreenBuilder builder = createBaseScreen(setup);
        builder.setType(29);
        addCreatePasswordFields(builder, setup, enabled, passwordLength);
        if (ConfigManager.getContext().getActivations().hasUserIdentifier() && !b_2.e(userIdentifier)) {
            builder.addItem(new ButtonItem(setup.getText("Back"), 0, true));
        } else if (ConfigFlags.isCancelAllowed()) {
            builder.addItem(new ButtonItem(setup.getText("Cancel"), 0, true));
        } else {
            builder.addItem(new ButtonItem(setup.getText("Exit"), 0, true));
        }
        builder.addItem(new ButtonItem(setup.getText("OK"), 17));
        return builder;
    }

    /**
     * Same as createTransactionScreen without the scanned message: type 34, action block image,
     * texts and optional Back.
     */
    public static ScreenBuilder createTransactionActionScreen(TransactionContext transaction) {
        ScreenBuilder builder = createSimpleInfoScreen(transaction.getActionBlock().getImageFormat());
        builder.setType(34);
        addCommonButtons(builder, transaction);
        return builder;
    }

    /**
     * Builds the multi-device code screen (type 35). Its closability comes from the offline
     * licence. The device code is shown between two texts, formatted when the licence says so.
     * With copy/paste authorised, the code item also carries the clipboard text. Next uses submit
     * id 17.
     */
    public static ScreenBuilder createDeviceCodeScreen(MultiDeviceActivation context, String deviceCode) {
        ScreenBuilder builder = createBaseScreen(context);
        builder.setType(35);
        builder.setClosable(context.getLicenseActivation().getOfflineLicense().isClosable());
        builder.addItem(new TextItem("MultiDeviceLicenseActivationSuccess",
                context.getMessage("MultiDeviceLicenseActivationSuccess")));
        TextLayout codeStyle = context.getStyle("DeviceCode");
        String code = context.getLicenseActivation().getOfflineLicense().isResponseFormatted()
                ? TextUtils2.applyFormat(deviceCode, context.getLicenseActivation().getOfflineLicense().getResponseFormat()) : deviceCode;
        TextContent codeContent = new TextContent(code);
        codeContent.setStyle(codeStyle);
        if (ConfigManager.getContext().getGeneral().isAuthorizeCopyPaste()) {
            TextContent clipboard = context.getMessage("ClipboardCopyResponse");
            builder.addItem(new TextItem("dynamic_DeviceCode", codeContent, clipboard.getText()));
        } else {
            builder.addItem(new TextItem("dynamic_DeviceCode", codeContent));
        }
        builder.addItem(new TextItem("MultiDeviceLicenseActivationScanImageMessage",
                context.getMessage("MultiDeviceLicenseActivationScanImageMessage")));
        if (ConfigFlags.isCancelAllowed()) {
            builder.addItem(new ButtonItem(context.getText("Cancel"), 0, true));
        } else {
            builder.addItem(new ButtonItem(context.getText("Exit"), 0, true));
        }
        builder.addItem(new ButtonItem(context.getText("Next"), 17));
        return builder;
    }

    /**
     * Builds the licence scan screen (type 36): image from the offline licence, texts, optional
     * Back, then the typed message field and OK.
     */
    public static ScreenBuilder createLicenseActionScreen(MultiDeviceActivation context) {
        ScreenBuilder builder = createSimpleInfoScreen(context.getLicenseActivation().getOfflineLicense().getImageFormat());
        builder.setType(36);
        addCommonButtons(builder, context);
        addScannedMessage(builder, context, "MultiDeviceInstanceActivationMessage");
        return builder;
    }

    /**
     * Builds the transaction authorization form (type 32). Unlike createAuthorizationScreen, only
     * the caller's flags decide which of identifier (7), authorization code (6) and activation
     * password (5) appear, and none is prefilled.
     */
    public static ScreenBuilder createTransactionAuthorizationScreen(TransactionContext transaction,
                                                                     boolean identifier,
                                                                     boolean authCode,
                                                                     boolean activationPassword) {
        ScreenBuilder builder = createBaseScreen(transaction);
        builder.setType(32);
        if (identifier) {
            builder.addItem(new InputFieldItem(7, transaction.getMessage("Identifier"), 40, false, false, false, null));
        }
        if (authCode) {
            builder.addItem(new InputFieldItem(6, transaction.getMessage("AuthorizationCode"), 40, false, false, false, null));
        }
        if (activationPassword) {
            builder.addItem(new InputFieldItem(5, transaction.getMessage("ActivationPassword"), 40, false, false, false, null));
        }
        addCancelOkButtons(builder, transaction);
        return builder;
    }

    /**
     * Builds the activation fields form (type 37). With password requested, verify mode gives a
     * single VerifyPassword field; otherwise a CreatePassword field plus a confirmation when
     * enabled. Challenge and user identifier follow their caller flags.
     */
    public static ScreenBuilder createActivationFieldsScreen(ExtraActivationData setup,
                                                             PostActivation challengeContext,
                                                             boolean password, boolean challenge,
                                                             boolean userIdentifier) {
        ScreenBuilder builder = createBaseScreen(setup);
        builder.setType(37);
        PasswordPolicy activeStorage = AbstractStorageManager.getActiveInstance();
        if (password) {
            int passwordLength = activeStorage.getPasswordLength();
            boolean verify = ConfigFlags.isPasswordVerification();
            boolean confirm;
            // In verify mode confirm is always false, and the verify branch ignores it, so in
            // practice confirm equals isConfirmPasswordEnabled() wherever it is used.
            if (ConfigFlags.isConfirmPasswordEnabled() && !verify) {
                confirm = true;
            } else {
                confirm = false;
            }
            if (verify) {
                builder.addItem(new InputFieldItem(2, setup.getMessage("VerifyPassword"), passwordLength,
                        ConfigFlags.getInputType(), true, false));
            } else {
                builder.addItem(new InputFieldItem(2, setup.getMessage("CreatePassword"), passwordLength,
                        ConfigFlags.getInputType(), confirm, !confirm));
                if (confirm) {
                    builder.addItem(new InputFieldItem(14, setup.getMessage("CreatePasswordConfirmation"),
                            passwordLength, ConfigFlags.getInputType(), true));
                }
            }
        }
        if (challenge) {
            // values[0] of the storage entry for the challenge context's application index sets
            // the challenge length, as on the other challenge screens.
            byte challengeLength = activeStorage.getChallengeInfo(challengeContext.getCryptoAppIndex()).getValues()[0];
            builder.addItem(new InputFieldItem(11, challengeContext.getMessage("Challenge"), challengeLength,
                    false, false));
        }
        if (userIdentifier) {
            builder.addItem(new InputFieldItem(4, setup.getMessage("UserIdentifier"), 40, false, false, false));
        }
        if (ConfigFlags.isCancelAllowed()) {
            builder.addItem(new ButtonItem(setup.getText("Cancel"), 0, true));
        } else {
            builder.addItem(new ButtonItem(setup.getText("Exit"), 0, true));
        }
        builder.addItem(new ButtonItem(setup.getText("OK"), 17));
        return builder;
    }

    /**
     * Builds the activation result page (type 23). It shows the response, formatted if configured,
     * then a host code unless hidden or rejected by b_2.e, then the stored serial when configured.
     * Only the response and host code offer the clipboard option. OK (17) is the only button.
     */
    public static ScreenBuilder createActivationResultScreen(PostActivation postActivation, String responseText,
                                                             String hostCode) {
        ScreenBuilder builder = createBaseScreen(postActivation);
        builder.setType(23);
        builder.setClosable(postActivation.getOfflinePostActivation().isClosable());
        builder.addItem(new TextItem("ResultResponse", postActivation.getMessage("ResultResponse")));
        TextLayout responseStyle = postActivation.getStyle("ResultResponse");
        String response = postActivation.getOfflinePostActivation().isResponseFormatted()
                ? TextUtils2.applyFormat(responseText, postActivation.getOfflinePostActivation().getResponseFormat())
                : responseText;
        TextContent responseContent = new TextContent(response);
        responseContent.setStyle(responseStyle);
        if (ConfigManager.getContext().getGeneral().isAuthorizeCopyPaste()) {
            TextContent clipboard = postActivation.getMessage("ClipboardCopyResponse");
            builder.addItem(new TextItem("dynamic_ResultResponse", responseContent, clipboard.getText()));
        } else {
            builder.addItem(new TextItem("dynamic_ResultResponse", responseContent));
        }
        if (!ConfigFlags.isHostCodeHidden() && !b_2.e(hostCode)) {
            builder.addItem(new TextItem("ResultHostCode", postActivation.getMessage("ResultHostCode")));
            TextLayout hostCodeStyle = postActivation.getStyle("ResultHostCode");
            String formattedHostCode = postActivation.getOfflinePostActivation().isHostCodeFormatted()
                    ? TextUtils2.applyFormat(hostCode, postActivation.getOfflinePostActivation().getHostCodeFormat())
                    : hostCode;
            TextContent hostCodeContent = new TextContent(formattedHostCode);
            hostCodeContent.setStyle(hostCodeStyle);
            if (ConfigManager.getContext().getGeneral().isAuthorizeCopyPaste()) {
                TextContent clipboard = postActivation.getMessage("ClipboardCopyHostCode");
                builder.addItem(new TextItem("dynamic_ResultHostCode", hostCodeContent, clipboard.getText()));
            } else {
                builder.addItem(new TextItem("dynamic_ResultHostCode", hostCodeContent));
            }
        }
        if (postActivation.getOfflinePostActivation().isSerialShown()) {
            builder.addItem(new TextItem("SerialNumber", postActivation.getMessage("SerialNumber")));
            TextLayout serialStyle = postActivation.getStyle("SerialNumber");
            TextContent serialContent = new TextContent(AbstractStorageManager.getActiveInstance().getSerialNumber());
            serialContent.setStyle(serialStyle);
            builder.addItem(new TextItem("dynamic_SerialNumber", serialContent));
        }
        builder.addItem(new ButtonItem(postActivation.getText("OK"), 17));
        return builder;
    }

    /**
     * Builds the TDS picker (type 13): one row per entry named by getName(), with ids 200 + i,
     * followed by Back (0) and OK (23).
     */
    public static ScreenBuilder createTdsListScreen(ServiceContext service, List<? extends TdsData> list) {
        ScreenBuilder builder = createBaseScreen(service);
        builder.setType(13);
        TextLayout style = service.getStyle("TDSList");
        for (int i = 0; i < list.size(); i++) {
            TextValue tds = new TextValue(list.get(i).getName());
            tds.setStyle(style);
            builder.addItem(new ScreenItem(tds, 200 + i));
        }
        builder.addItem(new ButtonItem(service.getText("Back"), 0, true));
        builder.addItem(new ButtonItem(service.getText("OK"), 23, true));
        return builder;
    }

    /**
     * Builds a standalone image page (type 17) from the action's image format with the action's
     * texts and no buttons.
     */
    public static ScreenBuilder createListActionScreen(CryptoAction action) {
        ScreenBuilder builder = createSimpleInfoScreen(action.getImageFormat());
        builder.setType(17);
        builder.setContent(action.getTexts());
        return builder;
    }

    /**
     * Builds a template page with a password prompt (type 39). After Back, a ServiceContext
     * offering accept/deny gets one choice item (ids 30 and 31). Other services get a press-OK
     * text and OK (17). Any other bundle gets OK with a false third flag.
     */
    public static ScreenBuilder createTemplatePasswordScreen(MessageBundle message, DisplayTemplate template) {
        ScreenBuilder builder = createTemplateScreen(message, template);
        builder.setType(39);
        if (ConfigFlags.isPasswordRequired()) {
            builder.addItem(new InputFieldItem(2, message.getMessage("Password"),
                    AbstractStorageManager.getActiveInstance().getPasswordLength(), ConfigFlags.getInputType(), true));
        }
        builder.addItem(new ButtonItem(message.getText("Back"), 0, true));
        if (message instanceof ServiceContext) {
            ServiceContext service = (ServiceContext) message;
            if (service.hasAcceptDeny()) {
                builder.addItem(new ChoiceButtonsItem(service.getText("Accept"), 30, service.getText("Deny"), 31));
            } else {
                builder.addItem(new TextItem("PressOkMessage", message.getMessage("PressOkMessage")));
                builder.addItem(new ButtonItem(service.getText("OK"), 17));
            }
        } else {
            builder.addItem(new ButtonItem(message.getText("OK"), 17, false));
        }
        return builder;
    }

    /**
     * Same buttons and password logic as createTemplatePasswordScreen but on a plain base screen,
     * with type 47 and no template body.
     */
    public static ScreenBuilder createPasswordConfirmScreen(MessageBundle message) {
        ScreenBuilder builder = createBaseScreen(message);
        builder.setType(47);
        if (ConfigFlags.isPasswordRequired()) {
            builder.addItem(new InputFieldItem(2, message.getMessage("Password"),
                    AbstractStorageManager.getActiveInstance().getPasswordLength(), ConfigFlags.getInputType(), true));
        }
        builder.addItem(new ButtonItem(message.getText("Back"), 0, true));
        if (message instanceof ServiceContext) {
            ServiceContext service = (ServiceContext) message;
            if (service.hasAcceptDeny()) {
                builder.addItem(new ChoiceButtonsItem(service.getText("Accept"), 30, service.getText("Deny"), 31));
            } else {
                builder.addItem(new TextItem("PressOkMessage", message.getMessage("PressOkMessage")));
                builder.addItem(new ButtonItem(service.getText("OK"), 17));
            }
        } else {
            builder.addItem(new ButtonItem(message.getText("OK"), 17, false));
        }
        return builder;
    }

    /**
     * Builds a template result page (type 40) and marks it closable, overriding the base. The
     * response and remaining-time items appear only when result is non-null and b_2.e rejects its
     * first value. Exit needs only the two result flags here, while addResultFields also needs
     * neither advanced nor unlocked mode.
     */
    public static ScreenBuilder createTemplateResultScreen(MessageBundle message, DisplayTemplate template,
                                                           ChallengeResult result, boolean pressOk,
                                                           boolean formatResponse, String responseFormat,
                                                           int remainingTime) {
        ScreenBuilder builder = createTemplateScreen(message, template);
        builder.setClosable(true);
        builder.setType(40);
        if (result != null && !b_2.e(result.getFirst())) {
            String response = result.getFirst();
            String formatted = formatResponse ? TextUtils2.applyFormat(response, responseFormat) : response;
            TextContent responseContent = new TextContent(formatted);
            responseContent.setStyle(message.getStyle("ResultResponse"));
            if (ConfigManager.getContext().getGeneral().isAuthorizeCopyPaste()) {
                TextContent clipboard = message.getMessage("ClipboardCopyResponse");
                builder.addItem(new TextItem("dynamic_ResultResponse", responseContent, clipboard.getText()));
            } else {
                builder.addItem(new TextItem("dynamic_ResultResponse", responseContent));
            }
            builder.addItem(new RemainingTimeItem("ResultRemainingTime", message.getMessage("ResultRemainingTime"),
                    remainingTime, ConfigManager.getContext().getGeneral().getLayout().getProgressBarColor()));
        }
        if (ConfigFlags.isSingleResult() && ConfigFlags.isExitOnResult()) {
            builder.addItem(new ButtonItem(message.getText("Exit"), 0, true));
        } else {
            builder.addItem(new ButtonItem(message.getText("Back"), 0, true));
        }
        if (pressOk) {
            builder.addItem(new TextItem("PressOkMessage", message.getMessage("PressOkMessage")));
            builder.addItem(new ButtonItem(message.getText("OK"), 17, false));
        }
        return builder;
    }

    /**
     * Builds a help page of the given type: one untitled TextItem per paragraph of the page texts,
     * then Back. The base screen has already set the same texts as content.
     */
    public static ScreenBuilder createInfoPageScreen(OfflineHelp page, int type) {
        ScreenBuilder builder = createBaseScreen(page);
        builder.setType(type);
        List<TextContent> paragraphs = page.getTexts().getTexts();
        for (int i = 0; i < paragraphs.size(); i++) {
            builder.addItem(new TextItem(null, paragraphs.get(i)));
        }
        builder.addItem(new ButtonItem(page.getText("Back"), 0, true));
        return builder;
    }

    /**
     * Builds a crypto action result page (type 18) from the action's output data. The Action
     * button (id 10) appears only when that data has an action, and the settings link only outside
     * a nested flow.
     */
    public static ScreenBuilder createListResultScreen(CryptoAction action, ChallengeResult result) {
        ScreenBuilder builder = createBaseScreen(action);
        builder.setType(18);
        addResultFields(builder, result, action, action.getOutputData());
        if (action.getOutputData().hasAction()) {
            builder.addItem(new ButtonItem(action.getText("Action"), 10));
        }
        if (!ConfigFlags.isNestedFlow() && ConfigFlags.showSettingsLink()) {
            SettingsScreen settings = ConfigManager.getContext().getSettings();
            builder.addItem(new ScreenItem(settings.getMenuItem(), 9, true, settings.isEnabled()));
        }
        return builder;
    }

    /**
     * Builds a service result page (type 20) from the service's validation details, always
     * followed by the Action button (id 10).
     */
    public static ScreenBuilder createServiceResultScreen(ServiceContext service, ChallengeResult result) {
        ScreenBuilder builder = createBaseScreen(service);
        builder.setType(20);
        addResultFields(builder, result, service, service.getValidation());
        builder.addItem(new ButtonItem(service.getText("Action"), 10));
        return builder;
    }

    /**
     * Shared result block: it sets closability from config, then adds the response, a host code
     * when b_2.e rejects the second result value, and an optional serial. Each may offer a
     * clipboard text. A remaining-time bar follows with the configured time, then Exit or Back.
     * result must be non-null, since getFirst() is read unconditionally.
     */
    private static void addResultFields(ScreenBuilder builder, ChallengeResult result, MessageBundle message,
                                        ValidationDetails config) {
        builder.setClosable(config.isClosable());
        builder.addItem(new TextItem("ResultResponse", message.getMessage("ResultResponse")));
        TextLayout responseStyle = message.getStyle("ResultResponse");
        String response = result.getFirst();
        String formattedResponse = config.isResponseFormatted()
                ? TextUtils2.applyFormat(response, config.getResponseFormat()) : response;
        TextContent responseContent = new TextContent(formattedResponse);
        responseContent.setStyle(responseStyle);
        if (ConfigManager.getContext().getGeneral().isAuthorizeCopyPaste()) {
            TextContent clipboard = message.getMessage("ClipboardCopyResponse");
            builder.addItem(new TextItem("dynamic_ResultResponse", responseContent, clipboard.getText()));
        } else {
            builder.addItem(new TextItem("dynamic_ResultResponse", responseContent));
        }
        String hostCode = result.getSecond();
        if (!b_2.e(hostCode)) {
            builder.addItem(new TextItem("ResultHostCode", message.getMessage("ResultHostCode")));
            TextLayout hostCodeStyle = message.getStyle("ResultHostCode");
            String formattedHostCode = config.isHostCodeFormatted()
                    ? TextUtils2.applyFormat(hostCode, config.getHostCodeFormat()) : hostCode;
            TextContent hostCodeContent = new TextContent(formattedHostCode);
            hostCodeContent.setStyle(hostCodeStyle);
            if (ConfigManager.getContext().getGeneral().isAuthorizeCopyPaste()) {
                TextContent clipboard = message.getMessage("ClipboardCopyHostCode");
                builder.addItem(new TextItem("dynamic_ResultHostCode", hostCodeContent, clipboard.getText()));
            } else {
                builder.addItem(new TextItem("dynamic_ResultHostCode", hostCodeContent));
            }
        }
        if (config.isSerialShown()) {
            String serial = AbstractStorageManager.getActiveInstance().getSerialNumber();
            builder.addItem(new TextItem("SerialNumber", message.getMessage("SerialNumber")));
            TextLayout serialStyle = message.getStyle("SerialNumber");
            TextContent serialContent = new TextContent(serial);
            serialContent.setStyle(serialStyle);
            if (ConfigManager.getContext().getGeneral().isAuthorizeCopyPaste()) {
                TextContent clipboard = message.getMessage("ClipboardCopySerial");
                builder.addItem(new TextItem("dynamic_SerialNumber", serialContent, clipboard.getText()));
            } else {
                builder.addItem(new TextItem("dynamic_SerialNumber", serialContent));
            }
        }
        builder.addItem(new RemainingTimeItem("ResultRemainingTime", message.getMessage("ResultRemainingTime"),
                config.getRemainingTime(), ConfigManager.getContext().getGeneral().getLayout().getProgressBarColor()));
        // Exit appears only for a single-result, exit-on-result setup that is neither advanced nor
        // unlocked; every other combination shows Back.
        if (ConfigFlags.isSingleResult() && ConfigFlags.isExitOnResult()
                && !ConfigFlags.isAdvanced() && !ConfigFlags.isUnlocked()) {
            builder.addItem(new ButtonItem(message.getText("Exit"), 0, true));
        } else {
            builder.addItem(new ButtonItem(message.getText("Back"), 0, true));
        }
    }

    /**
     * Builds the derivation result page (type 24) from the derivation page's validation details.
     * It shows the response, formatted if configured, and the serial when configured; it has no
     * host code and no clipboard option for the serial. OK (17) closes it.
     */
    public static ScreenBuilder createDerivationResultScreen(String responseText) {
        SettingsScreen settings = ConfigManager.getContext().getSettings();
        // The derivation page of the settings list.
        TokenDerivationScreen derivation = settings.getTokenScreen();
        ValidationDetails config = derivation.getDerivation();
        ScreenBuilder builder = createBaseScreen(derivation);
        builder.setType(24);
        builder.setClosable(config.isClosable());
        builder.addItem(new TextItem("ResultResponse", derivation.getMessage("ResultResponse")));
        TextLayout responseStyle = derivation.getStyle("ResultResponse");
        String response = config.isResponseFormatted()
                ? TextUtils2.applyFormat(responseText, config.getResponseFormat()) : responseText;
        TextContent responseContent = new TextContent(response);
        responseContent.setStyle(responseStyle);
        if (ConfigManager.getContext().getGeneral().isAuthorizeCopyPaste()) {
            TextContent clipboard = derivation.getMessage("ClipboardCopyResponse");
            builder.addItem(new TextItem("dynamic_ResultResponse", responseContent, clipboard.getText()));
        } else {
            builder.addItem(new TextItem("dynamic_ResultResponse", responseContent));
        }
        if (config.isSerialShown()) {
            builder.addItem(new TextItem("SerialNumber", derivation.getMessage("SerialNumber")));
            TextLayout serialStyle = derivation.getStyle("SerialNumber");
            TextContent serialContent = new TextContent(AbstractStorageManager.getActiveInstance().getSerialNumber());
            serialContent.setStyle(serialStyle);
            builder.addItem(new TextItem("dynamic_SerialNumber", serialContent));
        }
        builder.addItem(new ButtonItem(derivation.getText("OK"), 17));
        return builder;
    }

    /**
     * Creates a standalone screen showing the given information block,
     * with the application branding applied.
     *
     * @param infoId identifier of the information block
     * @return screen builder
     */
    public static ScreenBuilder createSimpleInfoScreen(int infoId) {
        // Standalone screens get no heading, content, closable flag or background image here.
        // Callers add texts through setContent or addCommonButtons.
        ScreenBuilder builder = new ScreenBuilder();
        builder.setStandalone(true);
        builder.setInfoId(infoId);
        Layout ui = ConfigManager.getContext().getGeneral().getLayout();
        builder.setLayoutType(ui.getBackgroundResizeMode());
        builder.setTextColor(ui.getTitleColor());
        builder.setBackgroundColor(ui.getBackgroundColor());
        builder.setLayoutId(ui.getLogoBackgroundColor());
        builder.setTitle(ui.getTitleLayout());
        builder.setPrimaryId(ui.getSelectedMenuItemBackgroundColor());
        builder.setAccentColor(ui.getProgressBarColor());
        builder.setSecondaryId(ui.getMenuItemBorderColor());
        return builder;
    }

    /**
     * Builds the transaction confirmation (type 46, set by the helper) on a plain base screen.
     */
    public static ScreenBuilder createTransactionConfirmScreen(SecureChannelAction transaction) {
        ScreenBuilder builder = createBaseScreen(transaction);
        addTransactionAcceptReject(transaction, builder);
        return builder;
    }

    /**
     * The prompt is built on a copy() of the configured message. %_InstanceName_%,
     * %_UserIdentifier_% and %_ServiceName_% are replaced in that order from the session token and
     * the transaction title. The session must hold a device with a token. Unlike the other
     * screens, the choice item (30/31) comes before Back.
     */
    private static ScreenBuilder addTransactionAcceptReject(SecureChannelAction transaction, ScreenBuilder builder) {
        TextContent message = transaction.getMessage("TransactionAcceptRejectMessage").copy();
        message.setText(TextUtils2.replacePlaceholder(message.getText(), "%_InstanceName_%",
                DeviceSession.getDevice().getToken().getName()));
        message.setText(TextUtils2.replacePlaceholder(message.getText(), "%_UserIdentifier_%",
                DeviceSession.getDevice().getToken().getUserId()));
        message.setText(TextUtils2.replacePlaceholder(message.getText(), "%_ServiceName_%",
                transaction.getTitle()));
        builder.addItem(new TextItem("TransactionAcceptRejectMessage", message));
        builder.setType(46);
        builder.addItem(new ChoiceButtonsItem(transaction.getText("Accept"), 30, transaction.getText("Deny"), 31));
        builder.addItem(new ButtonItem(transaction.getText("Back"), 0, true));
        return builder;
    }

    /**
     * The template body is added first, then the accept/reject items after any table or warning.
     * Type 46 is set by the helper because createTemplateScreen sets none.
     */
    public static ScreenBuilder createTransactionTemplateScreen(SecureChannelAction transaction,
                                                                DisplayTemplate template) {
        ScreenBuilder builder = createTemplateScreen(transaction, template);
        addTransactionAcceptReject(transaction, builder);
        return builder;
    }

    /**
     * Creates the password screen of a service.
     *
     * @param service service context
     * @return screen builder
     */
    public static ScreenBuilder createCodeScreen(ServiceContext service) {
        // Unlike createFieldsScreen, the password field here is added whether or not
        // isPasswordRequired is set.
        PasswordPolicy activeStorage = AbstractStorageManager.getActiveInstance();
        ScreenBuilder builder = createBaseScreen(service);
        builder.setType(7);
        InputFieldItem password = new InputFieldItem(2,
                service.getMessage("Password"),
                activeStorage.getPasswordLength(),
                ConfigFlags.getInputType(),
                true);
        builder.addItem(password);
        builder.addItem(new ButtonItem(service.getText("Cancel"), 0, true));
        builder.addItem(new ButtonItem(service.getText("OK"), 17));
        return builder;
    }

    /**
     * Creates the fields screen.
     *
     * @param service service context
     * @param tdsData transaction data to display
     * @return screen builder
     */
    public static ScreenBuilder createFieldsScreen(ServiceContext service,
                                                   TdsData tdsData) {
        // Builds the service details form (type 8): an optional password field, then one text per
        // visible TDS field, then Cancel and either accept/deny (30/31) or OK (17).
        PasswordPolicy activeStorage = AbstractStorageManager.getActiveInstance();
        ScreenBuilder builder = createBaseScreen(service);
        builder.setType(8);
        if (ConfigFlags.isPasswordRequired()) {
            InputFieldItem password = new InputFieldItem(2,
                    service.getMessage("Password"),
                    activeStorage.getPasswordLength(),
                    ConfigFlags.getInputType(),
                    true);
            builder.addItem(password);
        }
        for (int i = 0; i < tdsData.getItems().size(); i++) {
            TdsField item = (TdsField) tdsData.getItems().get(i);
            if (!item.isHidden()) {
                TextLayout style = service.getStyle("TDSDetails");
                // Each text starts with the field key, followed by name, title and detail with no
                // separators and a trailing newline. Key "A", name "B", title "C" and detail "D"
                // give "ABCD\n".
                TextContent text = new TextContent(item.getKey());
                StringBuilder builder2 = new StringBuilder();
                builder2.append(item.getName());
                builder2.append(item.getTitle());
                builder2.append(item.getDetail()).append('\n');
                text.setText(text.getText() + builder2);
                text.setStyle(style);
                TextItem field = new TextItem(null, text);
                builder.addItem(field);
            }
        }
        builder.addItem(new ButtonItem(service.getText("Cancel"), 0, true));
        if (service.hasAcceptDeny()) {
            builder.addItem(new ChoiceButtonsItem(service.getText("Accept"),
                    30,
                    service.getText("Deny"),
                    31));
        } else {
            builder.addItem(new ButtonItem(service.getText("OK"), 17));
        }
        return builder;
    }

    /**
     * Adds nothing when enabled is false. Otherwise it adds CreatePassword (id 2) and, with
     * confirmation on, CreatePasswordConfirmation (id 14), both capped at passwordLength. The
     * first field's last two flags are the confirmation setting and its negation.
     */
    private static void addCreatePasswordFields(ScreenBuilder builder, MessageBundle message,
                                                boolean enabled, int passwordLength) {
        if (enabled) {
            InputFieldItem password = new InputFieldItem(2,
                    message.getMessage("CreatePassword"),
                    passwordLength,
                    ConfigFlags.getInputType(),
                    ConfigFlags.isConfirmPasswordEnabled(),
                    !ConfigFlags.isConfirmPasswordEnabled());
            builder.addItem(password);
            if (ConfigFlags.isConfirmPasswordEnabled()) {
                password = new InputFieldItem(14,
                        message.getMessage("CreatePasswordConfirmation"),
                        passwordLength,
                        ConfigFlags.getInputType(),
                        true);
                builder.addItem(password);
            }
        }
    }

    /**
     * The dismiss button is Cancel when cancel is allowed and Exit otherwise, both with id 0; OK
     * with id 17 always follows.
     */
    private static void addCancelOkButtons(ScreenBuilder builder, MessageBundle message) {
        if (ConfigFlags.isCancelAllowed()) {
            builder.addItem(new ButtonItem(message.getText("Cancel"), 0, true));
        } else {
            builder.addItem(new ButtonItem(message.getText("Exit"), 0, true));
        }
        builder.addItem(new ButtonItem(message.getText("OK"), 17));
    }

}
