package com.cyvevex.digipass.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.await;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.click;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.start;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;

import app.root.sdk.base.model.storage.DeviceToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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

        assertEquals(21, start(21).getState());
    }

    @Test
    public void decliningTheLicenceLeavesTheApp() throws Exception {
        DPMobileActivity activity = start(5);
        click(activity, 0);
        await(activity, -1);
        assertTrue(activity.isFinishing());
        assertEquals(5, start(5).getState());
    }

    @Test
    public void aStoredInstanceIsThereAfterARestart() throws Exception {
        DPMobileActivity first = start(5);
        click(first, 17);
        await(first, 21);
        DeviceToken token = new DeviceToken();
        token.setInitialized(true);
        token.setName("Work");
        token.setSecretValue(new byte[] {1, 2});
        token.setDeviceValue(new byte[] {3, 4});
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
        Files.write(new File(app.getFilesDir(), "dfms4142").toPath(), new byte[64]);
        Robolectric.buildActivity(DPMobileActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains(" - An internal error occurred (-100).\n\n"));
    }

    @Test
    public void unreadableStaticPropertiesShowTheErrorDialog() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An asset manager over no package at all: it holds no static.properties.
        final AssetManager noAssets = AssetManager.class.getDeclaredConstructor().newInstance();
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
        Robolectric.buildActivity(DPMobileActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith("Unable to read static properties file\n\nAn unexpected error occurred: "));
    }
}
