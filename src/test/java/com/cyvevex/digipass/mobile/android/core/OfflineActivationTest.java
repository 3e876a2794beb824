package com.cyvevex.digipass.mobile.android.core;

import static com.cyvevex.digipass.mobile.android.core.AppDriver.await;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.click;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.dialogAfter;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.start;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvevex.digipass.sdk.obfuscated.DigipassEngine;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.activation.ActivationValidator;

import app.core.client.common.util.PasswordPolicy;
import app.core.engine.digipass.CryptoEngine;
import app.root.sdk.base.model.storage.DeviceToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineActivationTest {
    private static final String KEY = "00112233AABBCCDD";

    /** An activation code for the serial: the key and the engine's check digit. */
    private static String code(String serial) {
        String body = serial.substring(serial.length() - 7) + KEY;
        return KEY + (char) DigipassEngine.computeCheckDigit(body.getBytes(), body.length(), false);
    }

    /** The offline activation screen, reached from the licence and the option list. */
    private static DPMobileActivity activationScreen() throws Exception {
        DPMobileActivity activity = start(5);
        click(activity, 17);
        await(activity, 21);
        click(activity, 1000);
        await(activity, 9);
        return activity;
    }

    private static void fill(DPMobileActivity activity, String serial, String code, String password, String confirmation) {
        type(activity, 9, serial);
        type(activity, 3, code);
        type(activity, 2, password);
        type(activity, 14, confirmation);
    }

    @Test
    public void anOfflineActivationStoresTheInstanceAndShowsTheMainList() throws Exception {
        DPMobileActivity activity = activationScreen();
        fill(activity, "VDS1234567", code("VDS1234567"), "1357", "1357");
        click(activity, 17);
        await(activity, 1);

        assertEquals(1, activity.getState());
        DeviceToken token = AbstractStorageManager.getInstance().getStorage().getInstances().get(0);
        assertEquals("VDS1234567", token.getName());
        assertEquals("VDS1234567", new PasswordPolicy(token).getSerialNumber());
        String key = AbstractKeyManager.getInstance().getDefaultKey();
        assertEquals(0, CryptoEngine.verifyPassword(token.getSecretValue(), token.getDeviceValue(), "1357", key).getReturnCode());
        assertEquals(CryptoEngine.WRONG_PASSWORD,
                CryptoEngine.verifyPassword(token.getSecretValue(), token.getDeviceValue(), "2468", key).getReturnCode());

        AbstractStorageManager.getInstance().getStorage().getInstances().clear();
        assertEquals(1, start(1).getState());
        assertEquals("VDS1234567", AbstractStorageManager.getInstance().getStorage().getInstances().get(0).getName());
    }

    @Test
    public void wrongInputShowsTheProfileTextsAndStoresNothing() throws Exception {
        DPMobileActivity activity = activationScreen();
        fill(activity, "", code("VDS1234567"), "1357", "1357");
        assertEquals("Enter the serial number.", dialogAfter(activity, 17));
        fill(activity, "VDS12345", code("VDS1234567"), "1357", "1357");
        assertEquals("The serial number has 7 or 10 characters.", dialogAfter(activity, 17));
        fill(activity, "VDS1234567", code("VDS7654321"), "1357", "1357");
        assertEquals("The activation code is wrong.", dialogAfter(activity, 17));
        fill(activity, "VDS1234567", KEY, "1357", "1357");
        assertEquals("The activation code has 17 characters.", dialogAfter(activity, 17));
        fill(activity, "VDS1234567", code("VDS1234567"), "", "");
        assertEquals("Enter a password.", dialogAfter(activity, 17));
        fill(activity, "VDS1234567", code("VDS1234567"), "13", "13");
        assertEquals("The password needs at least 4 characters.", dialogAfter(activity, 17));
        fill(activity, "VDS1234567", code("VDS1234567"), "1357", "1358");
        assertEquals("The passwords differ.", dialogAfter(activity, 17));
        assertTrue(AbstractStorageManager.getInstance().getStorage().getInstances().stream()
                .noneMatch(DeviceToken::isInitialized));

        click(activity, 0);
        await(activity, 21);
        assertTrue(AbstractStorageManager.getInstance().getStorage().getInstances().isEmpty());
    }

    @Test
    public void aSerialNumberIsActivatedOnce() throws Exception {
        DPMobileActivity activity = activationScreen();
        fill(activity, "1234567", code("1234567"), "1357", "1357");
        click(activity, 17);
        await(activity, 1);

        DataManager.getInstance().setDeviceToken(new DeviceToken());
        assertTrue(ActivationValidator.isSerialAlreadyActivated("VDS1234567"));
        assertFalse(ActivationValidator.isSerialAlreadyActivated("VDS7654321"));
        DataManager.getInstance().setDeviceToken(AbstractStorageManager.getInstance().getStorage().getInstances().get(0));
        assertFalse(ActivationValidator.isSerialAlreadyActivated("VDS1234567"));
    }
}
