/*
 * Opens DPMobileActivity through ACTION_VIEW links and checks that the app fills the matching
 * screen from the query. An offline link fills serial and activation code, a sign link picks the
 * named instance and fills its data fields, and a link naming an unknown serial shows a message.
 */
package com.cyvevex.digipass.mobile.android.core;

import static com.cyvevex.digipass.mobile.android.core.AppDriver.activate;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.await;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.button;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.click;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.code;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.dialog;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.linked;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.shadowMessage;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.optionList;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.texts;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.type;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import app.core.engine.digipass.CryptoEngine;
import app.root.sdk.base.model.storage.DeviceToken;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Links of other apps (security://<service>?...): an activation and a code.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLinkTest {
    @Test
    public void anActivationLinkFillsTheActivationForThePassword() throws Exception {
        // Accepting the licence first, which is remembered, lets the linked activity open straight
        // on the activation screen, state 9, with serial and code already filled, so only the two
        // password fields are typed.
        optionList();
        DPMobileActivity linked = linked("security://offline?serialnumber=VDS1234567&activationcode=" + code("VDS1234567"));
        await(linked, 9);
        type(linked, 2, "1357");
        type(linked, 14, "1357");
        dialog(button(linked, 17)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(linked, 1);
        assertEquals("VDS1234567", AbstractStorageManager.getInstance().getStorage().getInstances().get(0).getName());
    }

    @Test
    public void aCodeLinkFillsItsActionsDataFieldsOrNamesNoInstance() throws Exception {
        activate("VDS1234567", "1357");
        DPMobileActivity linked = linked("security://sign?serialnumber=VDS1234567&dtf1=DE0012&dtf2=250&dtf3=INV7");
        await(linked, 6);
        type(linked, 2, "1357");
        DeviceToken token = AbstractStorageManager.getInstance().getStorage().getInstances().get(0);
        // Computed before the click because making a code moves the instance's stored values on;
        // three data fields with slot 3 match CodeTest's pairing for action 102.
        String expected = CryptoEngine.generateChallengeOtp(token.getSecretValue(), token.getDeviceValue(),
                new String[] {"DE0012", "250", "INV7"}, "1357", 0, 3, AbstractKeyManager.getInstance().getDefaultKey()).getFirst();
        click(linked, 17);
        await(linked, 18);
        assertTrue(texts(linked).contains("Your code:\n" + expected));

        // Reset so that the wait below sees only a dialog raised by this second link.
        ShadowAlertDialog.reset();
        linked("security://sign?serialnumber=VDS7654321&dtf1=DE0012");
        // until doesn't fail on a timeout; if no dialog came, shadowMessage fails on the null
        // instead.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The link names no instance of this device.", shadowMessage(ShadowAlertDialog.getLatestAlertDialog()));
    }
}
