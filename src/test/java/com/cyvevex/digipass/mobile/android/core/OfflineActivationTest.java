package com.cyvevex.digipass.mobile.android.core;

import static com.cyvevex.digipass.mobile.android.core.AppDriver.activate;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.activationScreen;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.await;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.click;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.code;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.dialogAfter;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.fill;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
    @Test
    public void anOfflineActivationStoresTheInstanceAndShowsTheMainList() throws Exception {
        DPMobileActivity activity = activate("VDS1234567", "1357");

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
        fill(activity, "VDS1234567", "00112233AABBCCDD", "1357", "1357");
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
        activate("1234567", "1357");

        DataManager.getInstance().setDeviceToken(new DeviceToken());
        assertTrue(ActivationValidator.isSerialAlreadyActivated("VDS1234567"));
        assertFalse(ActivationValidator.isSerialAlreadyActivated("VDS7654321"));
        DataManager.getInstance().setDeviceToken(AbstractStorageManager.getInstance().getStorage().getInstances().get(0));
        assertFalse(ActivationValidator.isSerialAlreadyActivated("VDS1234567"));
    }
}
