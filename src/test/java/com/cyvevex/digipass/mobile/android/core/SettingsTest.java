/*
 * Exercises the settings menu on an instance activated as VDS1234567 with password 1357: password
 * change, renaming, deletion, language, adding a second instance, information pages, the biometric
 * switch, the derivation code, instance counters and a typed server time. Each test reaches a page
 * through open, which goes from the main list through state 2 to the entry's page. Several tests
 * clear the in-memory instance list and call start to rebuild it, so the following assertions read
 * what was stored rather than what stayed in memory.
 */
package com.cyvevex.digipass.mobile.android.core;

import static com.cyvevex.digipass.mobile.android.core.AppDriver.activate;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.await;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.button;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.click;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.code;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.dialog;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.dialogAfter;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.fill;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.start;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.texts;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.type;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.DeviceSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.core.engine.digipass.CryptoEngine;
import app.root.sdk.base.model.storage.DeviceToken;
import app.screen.items.TimeItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static List<DeviceToken> instances() {
        // Returns the live list, so clear empties what the app holds in memory until the next
        // start rebuilds it.
        return AbstractStorageManager.getInstance().getStorage().getInstances();
    }

    /** The page of the settings menu entry, reached from the main list. */
    private static void open(DPMobileActivity activity, int entry, int page) throws Exception {
        // Id 9 on the main list opens the settings in state 2, where the entry is clicked.
        click(activity, 9);
        await(activity, 2);
        click(activity, entry);
        await(activity, page);
    }

    /** VDS7654321 activated from the settings beside the first, back on the main list. */
    private static void addSecondInstance(DPMobileActivity activity) throws Exception {
        // Entry 26 leads to state 21, and id 1000 opens the activation form in state 9.
        open(activity, 26, 21);
        click(activity, 1000);
        await(activity, 9);
        // fill types the serial, its activation code from AppDriver, and the password twice;
        // declining the dialog skips biometrics.
        fill(activity, "VDS7654321", code("VDS7654321"), "2468", "2468");
        dialog(button(activity, 17)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(activity, 1);
    }

    @Test
    public void aChangedPasswordMakesTheCodesAndTheOldOneIsRefused() throws Exception {
        DPMobileActivity activity = activate("VDS1234567", "1357");
        open(activity, 13, 3);
        type(activity, 0, "1357");
        type(activity, 1, "2468");
        type(activity, 14, "2469");
        // The confirmation differs from the new password, so the change is refused with the screen
        // kept open for the retyped confirmation.
        assertEquals("The confirmation password does not match to the password.", dialogAfter(activity, 17));
        type(activity, 14, "2468");
        click(activity, 17);
        await(activity, 2);
        click(activity, 0);
        await(activity, 1);

        // Id 100 opens the code action in state 6; the old password is refused, and the count
        // shows a failed try is remembered.
        click(activity, 100);
        await(activity, 6);
        type(activity, 2, "1357");
        assertEquals("Wrong password: 2 tries left.", dialogAfter(activity, 17));
        type(activity, 2, "2468");
        click(activity, 17);
        await(activity, 18);
        assertEquals(18, activity.getState());
    }

    @Test
    public void aRenamedInstanceKeepsItsNameAfterARestart() throws Exception {
        DPMobileActivity activity = activate("VDS1234567", "1357");
        // Renaming the first instance in memory makes "Home" a name already taken for the
        // duplicate check below.
        instances().get(0).setName("Home");
        addSecondInstance(activity);
        open(activity, 400, 26);
        type(activity, 13, "");
        assertEquals("You must enter a DIGIPASS name.", dialogAfter(activity, 17));
        type(activity, 13, "Home");
        assertEquals("The DIGIPASS name you entered is already used.", dialogAfter(activity, 17));
        // The refused renames leave the second instance's name unchanged.
        assertEquals("VDS7654321", instances().get(1).getName());
        type(activity, 13, "Work");
        click(activity, 17);
        await(activity, 2);
        // Clearing and restarting reloads from storage, so "Work" must have been stored by the
        // rename.
        instances().clear();
        start(1);
        assertEquals("Work", instances().get(1).getName());
    }

    @Test
    public void aDeletedInstanceIsGone() throws Exception {
        DPMobileActivity activity = activate("VDS1234567", "1357");
        addSecondInstance(activity);
        // the first has a user id, the second none; after a restart the first is selected
        instances().get(0).setUserId("alice");
        // Writes the changed user id to storage before memory is cleared, otherwise the restart
        // would lose it.
        AbstractStorageManager.getInstance().backupStorage();
        instances().clear();
        activity = start(1);
        click(activity, 9);
        await(activity, 2);
        // Confirming deletes the selected instance, which after the restart is the one with a user
        // id, so VDS7654321 remains.
        dialog(button(activity, 27)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity, 1);
        instances().clear();
        activity = start(1);
        assertEquals("VDS7654321", instances().get(0).getName());
        assertNull(instances().get(0).getUserId());

        click(activity, 9);
        await(activity, 2);
        AlertDialog question = dialog(button(activity, 27));
        // The question names the instance to delete in quotes.
        assertTrue(AppDriver.shadowMessage(question).contains("'VDS7654321'"));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting the last instance leads to state 21, and a restart without instances ends there
        // too.
        await(activity, 21);
        assertTrue(instances().isEmpty());
        assertEquals(21, start(21).getState());
    }

    @Test
    public void anotherLanguageShowsItsTexts() throws Exception {
        DPMobileActivity activity = activate("VDS1234567", "1357");
        open(activity, 12, 27);
        assertTrue(texts(activity).contains("français"));
        // Id 401 picks the French entry, and the texts after a restart are still French, which
        // shows the choice is stored.
        click(activity, 401);
        await(activity, 2);
        click(activity, 0);
        await(activity, 1);
        assertTrue(texts(activity).contains("Répondre à un défi"));
        assertTrue(texts(start(1)).contains("Sécurité"));
    }

    @Test
    public void anAddedInstanceIsActivatedBesideTheFirst() throws Exception {
        DPMobileActivity activity = activate("VDS1234567", "1357");
        open(activity, 26, 21);
        click(activity, 1000);
        await(activity, 9);
        fill(activity, "VDS1234567", code("VDS1234567"), "2468", "2468");
        // Activating a serial that is already stored is refused, and the form stays for another
        // serial.
        assertEquals("This serial number is already activated.", dialogAfter(activity, 17));
        fill(activity, "VDS7654321", code("VDS7654321"), "2468", "2468");
        dialog(button(activity, 17)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(activity, 1);
        assertEquals(2, instances().size());
        assertEquals("VDS7654321", instances().get(1).getName());
    }

    @Test
    public void theInformationPagesShowAndTheSensorSwitches() throws Exception {
        DPMobileActivity activity = activate("VDS1234567", "1357");
        // Entry 11 shows page 14, and entry 707 shows page 11 with the help text.
        open(activity, 11, 14);
        click(activity, 0);
        await(activity, 1);
        open(activity, 707, 11);
        assertTrue(texts(activity).contains("Pick an action of the main list"));
        click(activity, 0);
        await(activity, 1);
        click(activity, 9);
        await(activity, 2);
        assertFalse(instances().get(0).isBiometricUsed());
        // Id 800 asks for the password in state 44 before biometrics can be turned on.
        click(activity, 800);
        await(activity, 44);
        type(activity, 2, "1358");
        assertEquals("Wrong password: 2 tries left.", dialogAfter(activity, 17));
        // the failed try is stored: after a restart one try is left
        instances().clear();
        activity = start(1);
        open(activity, 800, 44);
        type(activity, 2, "1358");
        assertEquals("Wrong password: 1 tries left.", dialogAfter(activity, 17));
        type(activity, 2, "1357");
        // Picking the first item of the list dialog turns biometric use on, and the flow returns
        // to state 2.
        shadowOf(dialog(button(activity, 17))).clickOnItem(0);
        await(activity, 2);
        assertTrue(instances().get(0).isBiometricUsed());
        // Turning biometrics off needs no password; the change lands asynchronously, so the test
        // polls for it.
        click(activity, 800);
        until(() -> !instances().get(0).isBiometricUsed());
        assertFalse(instances().get(0).isBiometricUsed());
    }

    @Test
    public void theDerivationCodeAndTheInstanceInformationShow() throws Exception {
        DPMobileActivity activity = activate("VDS1234567", "1357");
        DeviceToken token = instances().get(0);
        // The expected code comes from the same secret, device value, password and stored
        // timestamp the app uses, so the derivation page must show the same value.
        String expected = CryptoEngine.generateOtp(token.getSecretValue(), token.getDeviceValue(), "1357",
                AbstractStorageManager.getInstance().getStorage().getTimestamp(false), 0,
                AbstractKeyManager.getInstance().getDefaultKey(), null).getOtp();
        open(activity, 19, 19);
        type(activity, 2, "1357");
        click(activity, 17);
        await(activity, 24);
        assertTrue(texts(activity).contains(expected));
        click(activity, 17);
        await(activity, 1);

        // the counters of each application, by its number
        code(activity, 100, "1357");
        code(activity, 100, "1357");
        code(activity, 102, "1357", "BE12", "100", "ref");
        open(activity, 25, 25);
        // Id 300 opens the information of the instance in state 4.
        click(activity, 300);
        await(activity, 4);
        assertTrue(texts(activity).contains("VDS1234567"));
        // the derivation code counted on application 1 too
        assertTrue(texts(activity).contains("Application 1 counter: \n3\nApplication 2 counter: \n0\n"
                + "Application 3 counter: \n1\n"));
    }

    @Test
    public void theServerTimeTypedSetsTheTimeShift() throws Exception {
        DPMobileActivity activity = activate("VDS1234567", "1357");
        open(activity, 15, 22);
        SimpleDateFormat format = TimeItem.format();
        // The time is typed one hour ahead in TimeItem's format, so the shift comes to 3600
        // seconds, allowing two seconds for the test's own run time.
        type(activity, TimeItem.ID, format.format(new Date(System.currentTimeMillis() + 3600_000)));
        click(activity, 17);
        await(activity, 2);
        assertEquals(3600, DeviceSession.getDevice().getTimeShift(), 2);
    }
}
