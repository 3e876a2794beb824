/*
 * Runs the offline activation through its screen and checks what it stores and shows. That covers
 * the instance under its serial with the password the engine accepts, the text for each kind of
 * wrong input, and the rule that a serial is activated once. It also covers the user identifier a
 * profile may ask for and the first code an activation can give for a typed challenge.
 * activateWithFirstCode drives the variant behind option 1004 up to the screen with that first
 * code; instances reads the list the storage manager holds in memory.
 */
package com.cyvevex.digipass.mobile.android.core;

import static com.cyvevex.digipass.mobile.android.core.AppDriver.activate;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.activationScreen;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.after;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.await;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.button;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.click;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.code;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.dialog;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.dialogAfter;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.fill;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.optionList;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.start;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.activation.ActivationValidator;

import app.core.client.common.util.PasswordPolicy;
import app.core.engine.digipass.CryptoEngine;
import app.root.sdk.base.model.storage.DeviceToken;

import android.app.AlertDialog;

import java.util.List;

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
        // verifyPassword returns 0 for the activation password and WRONG_PASSWORD for another, so
        // that password is bound to the stored vectors.
        assertEquals(0, CryptoEngine.verifyPassword(token.getSecretValue(), token.getDeviceValue(), "1357", key).getReturnCode());
        assertEquals(CryptoEngine.WRONG_PASSWORD,
                CryptoEngine.verifyPassword(token.getSecretValue(), token.getDeviceValue(), "2468", key).getReturnCode());

        // The cleared list must be read back from storage by the next start, which opens on the
        // main list.
        AbstractStorageManager.getInstance().getStorage().getInstances().clear();
        assertEquals(1, start(1).getState());
        assertEquals("VDS1234567", AbstractStorageManager.getInstance().getStorage().getInstances().get(0).getName());
    }

    @Test
    public void wrongInputShowsTheProfileTextsAndStoresNothing() throws Exception {
        DPMobileActivity activity = activationScreen();
        // Each fill overwrites all four fields, so every check changes one input against an
        // otherwise valid set.
        fill(activity, "", code("VDS1234567"), "1357", "1357");
        assertEquals("Enter the serial number.", dialogAfter(activity, 17));
        fill(activity, "VDS12345", code("VDS1234567"), "1357", "1357");
        assertEquals("The serial number has 7 or 10 characters.", dialogAfter(activity, 17));
        // The code is made for another serial, over a different last seven characters.
        fill(activity, "VDS1234567", code("VDS7654321"), "1357", "1357");
        assertEquals("The activation code is wrong.", dialogAfter(activity, 17));
        // KEY alone lacks the check character: 16 of the 17 characters required.
        fill(activity, "VDS1234567", "00112233AABBCCDD", "1357", "1357");
        assertEquals("The activation code has 17 characters.", dialogAfter(activity, 17));
        fill(activity, "VDS1234567", code("VDS1234567"), "", "");
        assertEquals("Enter a password.", dialogAfter(activity, 17));
        fill(activity, "VDS1234567", code("VDS1234567"), "13", "13");
        assertEquals("The password needs at least 4 characters.", dialogAfter(activity, 17));
        fill(activity, "VDS1234567", code("VDS1234567"), "1357", "1358");
        assertEquals("The passwords differ.", dialogAfter(activity, 17));
        // the profile's format: digits only
        fill(activity, "VDS1234567", code("VDS1234567"), "97ab31", "97ab31");
        assertEquals("The password has only digits.", dialogAfter(activity, 17));
        // No rejected attempt leaves an initialized instance, and going back with command 0 to
        // state 21 leaves the list empty.
        assertTrue(AbstractStorageManager.getInstance().getStorage().getInstances().stream()
                .noneMatch(DeviceToken::isInitialized));

        click(activity, 0);
        await(activity, 21);
        assertTrue(AbstractStorageManager.getInstance().getStorage().getInstances().isEmpty());
    }

    @Test
    public void aSerialNumberIsActivatedOnce() throws Exception {
        // A seven-character serial is accepted; it gets the same code as VDS1234567, since only
        // the last seven characters count.
        activate("1234567", "1357");

        DataManager.getInstance().setDeviceToken(new DeviceToken());
        // With a blank current token, the stored instance makes VDS1234567 count as activated,
        // while an unknown serial doesn't.
        assertTrue(ActivationValidator.isSerialAlreadyActivated("VDS1234567"));
        assertFalse(ActivationValidator.isSerialAlreadyActivated("VDS7654321"));
        DataManager.getInstance().setDeviceToken(AbstractStorageManager.getInstance().getStorage().getInstances().get(0));
        // With the stored instance itself as the current token, its own serial no longer counts.
        assertFalse(ActivationValidator.isSerialAlreadyActivated("VDS1234567"));
    }

    private static List<DeviceToken> instances() {
        return AbstractStorageManager.getInstance().getStorage().getInstances();
    }

    /** The activation whose first code answers a challenge, filled in; no biometric sensor. */
    private static DPMobileActivity activateWithFirstCode(DPMobileActivity activity, String userId) throws Exception {
        // Option 1004 leads to the activation screen, state 9, which also has a challenge field
        // under tag 11.
        click(activity, 1004);
        await(activity, 9);
        fill(activity, "VDS1234567", code("VDS1234567"), "1357", "1357");
        type(activity, 11, "12345678");
        if (userId != null) {
            // An emptied user identifier under tag 4 must be refused with its prompt before the
            // real one is typed.
            type(activity, 4, "");
            assertEquals("Enter your user identifier.", dialogAfter(activity, 17));
            type(activity, 4, userId);
        }
        dialog(button(activity, 17)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // State 23 shows the first code before the main list.
        await(activity, 23);
        return activity;
    }

    @Test
    public void aProfileWithUserIdentifiersAsksForOneAndKeepsIt() throws Exception {
        DPMobileActivity activity = optionList();
        // Set while the option list is on screen, so it applies to the activation started next.
        ConfigManager.getContext().getActivations().setUseUserIdentifier(true);
        activateWithFirstCode(activity, "alice");
        click(activity, 17);
        await(activity, 1);
        assertEquals("alice", instances().get(0).getUserId());
    }

    @Test
    public void theFirstCodeAnswersTheChallengeTypedAtActivation() throws Exception {
        String first = after(activateWithFirstCode(optionList(), null), "Your code:");
        // the same instance activated without a first code makes that code for the challenge
        instances().clear();
        AbstractStorageManager.getInstance().backupStorage();
        // start(21) works because the licence acceptance from the first activation is remembered.
        DPMobileActivity activity = start(21);
        click(activity, 1000);
        await(activity, 9);
        fill(activity, "VDS1234567", code("VDS1234567"), "1357", "1357");
        dialog(button(activity, 17)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(activity, 1);
        DeviceToken token = instances().get(0);
        // The test relies on the same serial and activation code giving the same instance, so slot
        // 2 with the typed challenge must reproduce the first code.
        assertEquals(first, CryptoEngine.generateChallengeOtp(token.getSecretValue(), token.getDeviceValue(),
                new String[] {"12345678"}, "1357", 0, 2, AbstractKeyManager.getInstance().getDefaultKey()).getFirst());
    }
}
