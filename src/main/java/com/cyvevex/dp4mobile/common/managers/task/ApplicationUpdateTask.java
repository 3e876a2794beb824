/*
 * Asks the update server whether this application must or may be updated. The answer becomes
 * either startup continuation, an update dialog or a DigipassException. performRequest fills the
 * configured request with the serial number of the first stored signing instance and stores the
 * reply in response, and processResponse reads its UPDATE_APPLICATION entry. ManagedTask.onError
 * shows the exceptions thrown here. It uses a blocking dialog for CheckUpdateUnreachable, and for
 * a mandatory update when the in-app prompt is off.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import app.config.parser.request.CommandRequest;
import app.config.parser.general.CheckUpdate;
import app.core.client.base.content.screen.DialogFactory;
import app.core.client.base.content.screen.dialogs.UpdateDialog;
import app.root.sdk.base.model.storage.DeviceToken;
import app.core.client.common.util.PasswordPolicy;
import app.util.TextUtils2;
import app.core.client.base.display.ScreenController;
import app.core.client.base.errors.DigipassException;
import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;

import java.util.Hashtable;
import java.util.List;

public class ApplicationUpdateTask extends ManagedTask {

    private Hashtable<String, Object> response;

    public ApplicationUpdateTask(ScreenController context_) {
        context = context_;
    }

    @Override
    protected void performRequest() throws DigipassException {

        CheckUpdate appUpdateData = ConfigManager.getInstance().getSettings().getAppUpdateConfig();
        CommandRequest request = appUpdateData.getRequest().copy();

        PasswordPolicy signingAppli;
        String serialNumber = "";

        // Scans the stored instances in order and keeps the serial number of the first signing
        // application. With none, the placeholder is replaced by an empty string.
        List<DeviceToken> versionList = AbstractStorageManager.getInstance().getStorage().getInstances();
        for (int i = 0; i < versionList.size(); i++) {
            signingAppli = AbstractStorageManager.wrapInstance(versionList.get(i));
            if (signingAppli != null && signingAppli.isSigningApplication()) {
                serialNumber = signingAppli.getSerialNumber();
                break;
            }
        }

        // Replace the information using the parameters.
        TextUtils2.setParameter(request, "%_SerialNumber_%", serialNumber);
        try {
            response = AbstractNetworkManager.getInstance().sendRequest(request, appUpdateData);
        } catch (DigipassException digipassException) {
            // A network failure is fatal only when the update check is required. Otherwise an
            // empty reply table lets processResponse run with no UPDATE_APPLICATION entry, so
            // UpdateMode is null there.
            if (ConfigManager.getInstance().getSettings().getAppUpdateConfig().isUpdateCheckRequired()) {
                throw new DigipassException("CheckUpdateUnreachable", ConfigManager.getInstance().getSettings().getAppUpdateConfig().getMessage("CheckUpdateUnreachable").getText());
            }
            response = new Hashtable<String, Object>();
        }
    }

    @Override
    protected void processResponse() throws DigipassException {
        String UpdateMode = (String) response.get("UPDATE_APPLICATION");
        DataManager status = DataManager.getInstance();

        CheckUpdate appUpdateData = ConfigManager.getInstance().getSettings().getAppUpdateConfig();
        // Progress is set to 45 before any outcome, including the ones that throw.
        context.setProgress(45);

        // Matching is exact and case-sensitive. "no", or a value for which b_2.e holds, continues
        // startup. "mandatory" is handled below, and every other value is treated as optional.
        if (b_2.e(UpdateMode) || UpdateMode.compareTo("no") == 0) {
            status.continueStartup();
        } else {
            // With the in-app prompt on, only a mandatory update throws, and any other mode shows
            // the update dialog. With it off, mandatory and optional updates both throw, each with
            // its own code.
            if (appUpdateData.isInAppUpdatePromptEnabled()) {
                if (UpdateMode.compareTo("mandatory") == 0) {
                    throw new DigipassException("MandatoryApplicationUpdateAvailable", ConfigManager.getInstance().getSettings().getAppUpdateConfig().getMessage("MandatoryApplicationUpdateAvailable").getText());
                } else {
                    UpdateDialog request = DialogFactory.createUpdateDialog();
                    context.show(request);
                }
            } else {
                if (UpdateMode.compareTo("mandatory") == 0) {
                    throw new DigipassException("MandatoryApplicationUpdateAvailable", ConfigManager.getInstance().getSettings().getAppUpdateConfig().getMessage("MandatoryApplicationUpdateAvailable").getText());
                } else {
                    throw new DigipassException("OptionalApplicationUpdateAvailable", ConfigManager.getInstance().getSettings().getAppUpdateConfig().getMessage("OptionalApplicationUpdateAvailable").getText());
                }
            }
        }
    }
}
