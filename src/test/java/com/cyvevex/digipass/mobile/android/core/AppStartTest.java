/*
 * Starts DPMobileActivity in the states a device can be in before any code is made and checks what
 * the app shows. It covers the licence and whether the answer is remembered, and instances read
 * back from storage. It also covers the errors from an unreadable storage file or missing static
 * properties, storage in older formats migrated to the current one, and the root check's outcome
 * under each policy. Within one test, each new activity sees what earlier starts persisted in
 * files and shared preferences, which the restarts rely on.
 */
package com.cyvevex.digipass.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.await;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.click;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.optionList;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.start;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;
import app.security.client.LegacyStorageReader;
import app.security.client.CommandDialogController;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.digipass.sdk.utils.utilities.SdkUtils;

import app.core.engine.digipass.CryptoEngine;
import app.root.sdk.base.utils.crypto.KeyDerivation;

import app.root.sdk.base.model.storage.DeviceToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void acceptingTheLicenceLeadsToTheActivationOptionsAndIsRemembered() throws Exception {
        DPMobileActivity activity = start(5);
        assertEquals(5, activity.getState());
        assertTrue(texts(activity).contains("you accept the terms"));
        click(activity, 17);
        await(activity, 21);
        assertEquals(21, activity.getState());
        assertTrue(texts(activity).contains("Offline activation"));

        // A fresh activity opening on state 21 shows the acceptance was persisted and the licence
        // is skipped.
        assertEquals(21, start(21).getState());
    }

    @Test
    public void decliningTheLicenceLeavesTheApp() throws Exception {
        DPMobileActivity activity = start(5);
        click(activity, 0);
        // No state is -1, so this wait ends only when the activity finishes.
        await(activity, -1);
        assertTrue(activity.isFinishing());
        // Declining persists nothing, so the next start shows the licence again.
        assertEquals(5, start(5).getState());
    }

    @Test
    public void aStoredInstanceIsThereAfterARestart() throws Exception {
        DPMobileActivity first = optionList();
        DeviceToken token = new DeviceToken();
        token.setInitialized(true);
        token.setName("Work");
        token.setSecretValue(new byte[] {1, 2});
        token.setDeviceValue(new byte[] {3, 4});
        // backupStorage writes the list out, and clearing the in-memory list then forces the
        // restart to read the instance back; the start opens on the main list, state 1, since an
        // instance exists.
        AbstractStorageManager.getInstance().getStorage().addInstance(token);
        AbstractStorageManager.getInstance().backupStorage();
        AbstractStorageManager.getInstance().getStorage().getInstances().clear();

        DPMobileActivity restarted = start(1);
        assertEquals(1, restarted.getState());
        assertEquals("Work", AbstractStorageManager.getInstance().getStorage().getInstances().get(0).getName());
    }

    @Test
    public void aStorageThatCannotBeOpenedShowsTheInternalError() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Writes 64 bytes under the name dfms4142 in the files directory before the activity
        // starts, after which the start shows internal error -100.
        Files.write(new File(app.getFilesDir(), "dfms4142").toPath(), new byte[64]);
        Robolectric.buildActivity(DPMobileActivity.class).setup();
        // setup alone leaves the error dialog's posted work pending, and idling runs it.
        shadowOf(Looper.getMainLooper()).idle();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains(" - An internal error occurred (-100).\n\n"));
    }

    @Test
    public void unreadableStaticPropertiesShowTheErrorDialog() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An asset manager over no package at all: it holds no static.properties.
        final AssetManager noAssets = AssetManager.class.getDeclaredConstructor().newInstance();
        // The anonymous subclass can call the protected attachBaseContext in its initializer, so
        // onCreate runs against a context whose getAssets returns the empty manager.
        new DPMobileApplication() {
            {
                attachBaseContext(new ContextWrapper(app) {
                    @Override
                    public AssetManager getAssets() {
                        return noAssets;
                    }
                });
            }
        }.onCreate();
        // The activity built after that onCreate shows the error dialog, because no properties
        // could be read.
        Robolectric.buildActivity(DPMobileActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith("Unable to read static properties file\n\nAn unexpected error occurred: "));
    }

    /** The current storage gone, as on a device that only ever ran an older version. */
    private static SharedPreferences olderVersion(Context app) {
        // Deleting every file and clearing the in-memory list and the "dfm" preferences leaves
        // only what the caller writes next; commit writes synchronously, so the next start reads
        // it.
        for (File file : app.getFilesDir().listFiles()) {
            file.delete();
        }
        AbstractStorageManager.getInstance().getStorage().getInstances().clear();
        SharedPreferences preferences = app.getSharedPreferences("dfm", Context.MODE_PRIVATE);
        preferences.edit().clear().commit();
        return preferences;
    }

    @Test
    public void storageOfEitherOlderFormatIsReadBackAsInstances() throws Exception {
        // the device's id, which key 2 is made of
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f");
        // Activating first yields real secret and device vectors, from which the older formats are
        // built and whose codes can be checked.
        AppDriver.activate("VDS1234567", "1357");
        DeviceToken active = AbstractStorageManager.getInstance().getStorage().getInstances().get(0);
        byte[] secret = active.getSecretValue();
        byte[] device = active.getDeviceValue();
        Context app = RuntimeEnvironment.getApplication();

        // one instance, field by field, its vectors encrypted under storage version 1 (AES-CTR,
        // which the reading side's own decryption makes as it reads it back)
        class OlderVersion extends LegacyStorageReader {
            OlderVersion() {
                super(app);
            }

            /**
             * NO_WRAP keeps the Base64 free of line breaks, so it is stored as one preferences
             * string.
             */
            String sealed(byte[] vector) {
                return Base64.encodeToString(decryptData(vector, 1, false), Base64.NO_WRAP);
            }
        }
        OlderVersion older = new OlderVersion();
        // Version 1 keeps each value under its own key: sv and dv hold the sealed vectors, and uId
        // comes back below as the instance's user identifier.
        olderVersion(app).edit().putInt("version", 1).putString("sv", older.sealed(secret))
                .putString("dv", older.sealed(device)).putString("uId", "alice").putBoolean("eula", true).commit();
        start(1);
        DeviceToken migrated = AbstractStorageManager.getInstance().getStorage().getInstances().get(0);
        assertEquals("VDS1234567", migrated.getName());
        assertEquals("alice", migrated.getUserId());
        // Java evaluates assertEquals's arguments left to right, so the expected code is computed
        // before AppDriver.code makes the app move the instance on.
        assertEquals(CryptoEngine.generateChallengeOtp(secret, device, "1357", 0, 1, AbstractKeyManager.getInstance().getDefaultKey()).getFirst(),
                AppDriver.code(start(1), 100, "1357"));
        // stored in the current format
        AbstractStorageManager.getInstance().getStorage().getInstances().clear();
        start(1);
        assertEquals("VDS1234567", AbstractStorageManager.getInstance().getStorage().getInstances().get(0).getName());

        // the state string, encrypted under key 2 and the storage key suffix
        String state = "eula\u00a8true\u00a7instance\u00a8name\u00afWork\u00a6sv\u00af" + SdkUtils.bytesToHex(secret)
                + "\u00a6dv\u00af" + SdkUtils.bytesToHex(device);
        byte[] key = KeyDerivation.derive(AbstractKeyManager.getInstance().getKey(2).getBytes(),
                app.getPackageName().getBytes(), 12, 32);
        byte[] sealed = CryptoEngine.execute((byte) 3, (byte) 3, key, null, state.getBytes()).getData();
        // The state is sealed with the derived key and written as hex behind the "0004" prefix
        // under "storage"; the start must open it and show the instance "Work".
        olderVersion(app).edit().putString("storage", "0004" + SdkUtils.bytesToHex(sealed)).commit();
        start(1);
        assertEquals("Work", AbstractStorageManager.getInstance().getStorage().getInstances().get(0).getName());
    }

    /** The app started under the policy on a device the check finds rooted; the dialog shown. */
    private static AlertDialog startRooted(String policy) throws Exception {
        RuntimeEnvironment.getApplication();
        // The policy is set on the shared configuration before the activity starts, so the root
        // check reads it.
        ConfigManager.getContext().getRootDetection().setPolicy(policy);
        new CommandDialogController() {
            {
                // Assigning the static instance in the initializer installs this controller, whose
                // checkRootStatus always returns 2, before start runs.
                instance = this;
            }

            @Override
            public byte checkRootStatus() {
                return 2;
            }
        };
        // Reset so shownDialog sees only this start's dialogs.
        ShadowDialog.reset();
        start(5);
        return shownDialog();
    }

    /** The dialog with a button shown (not the update check's wait dialog), or null. */
    private static AlertDialog shownDialog() {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Every shown dialog is cast to AlertDialog; a visible positive button tells a message
            // dialog from the wait dialog.
            if (((AlertDialog) shown).getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE) {
                return (AlertDialog) shown;
            }
        }
        return null;
    }

    @Test
    public void theRootCheckEndsAsItsPolicySays() throws Exception {
        // the shipped payload can't be verified by this build: the check ends in its error
        start(5);
        assertEquals("An error occured during Root Detection, error code: -4605",
                shadowOf(shownDialog()).getMessage().toString());

        // Under "ignore" no dialog with a button appears.
        assertEquals(null, startRooted("ignore"));
        AlertDialog warning = startRooted("warning");
        assertEquals("This device is rooted.", shadowOf(warning).getMessage().toString());
        warning.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the warning leaves the activity running, while the same dismissal under
        // "block" finishes it.
        assertTrue(!DPMobileApplication.getCurrentActivity().isFinishing());
        AlertDialog blocking = startRooted("block");
        blocking.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DPMobileApplication.getCurrentActivity().isFinishing());
    }
}
