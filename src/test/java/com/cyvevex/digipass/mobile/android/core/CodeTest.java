/*
 * Compares the codes DPMobileActivity shows with codes CryptoEngine computes from the stored
 * instance. The cases are each main-list action, a wrong password or empty challenge, the
 * biometric sensor and its password fallback, several instances forcing a choice, and a risk
 * status taken from the device's location. Every expected value is computed from the instance's
 * state just before the app acts, because making a code moves the stored values on. Each test
 * starts from AppDriver.activate or activationScreen, so it begins with one instance, serial
 * VDS1234567 and password 1357.
 */
package com.cyvevex.digipass.mobile.android.core;

import static com.cyvevex.digipass.mobile.android.core.AppDriver.activate;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.activationScreen;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.button;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.column;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.dialog;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.fill;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.await;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.click;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.code;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.dialogAfter;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.texts;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;

import app.core.engine.digipass.CryptoEngine;
import app.root.sdk.base.model.storage.DeviceToken;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodeTest {

    /** The code the engine makes for the stored instance as it is now. */
    private static String expected(int slot, String... challenge) {
        DeviceToken token = AbstractStorageManager.getInstance().getStorage().getInstances().get(0);
        String key = AbstractKeyManager.getInstance().getDefaultKey();
        // Without challenge fields the overload with no challenge is used; slot 1 goes with action
        // 100, slot 2 with 101 and one field, and slot 3 with 102 and three fields.
        return (challenge.length == 0
                ? CryptoEngine.generateChallengeOtp(token.getSecretValue(), token.getDeviceValue(), "1357", 0, slot, key)
                : CryptoEngine.generateChallengeOtp(token.getSecretValue(), token.getDeviceValue(), challenge, "1357", 0,
                        slot, key)).getFirst();
    }

    @Test
    public void eachActionMakesTheEnginesCodeForTheStoredInstance() throws Exception {
        DPMobileActivity activity = activate("VDS1234567", "1357");

        String first = expected(1);
        assertEquals(first, code(activity, 100, "1357"));
        String next = expected(1);
        // The two expected codes differ because the app's first code changed the stored instance
        // between them.
        assertNotEquals(first, next);
        assertEquals(next, code(activity, 100, "1357"));

        String response = expected(2, "12345678");
        assertEquals(response, code(activity, 101, "1357", "12345678"));
        String signature = expected(3, "DE0012", "250", "INV7");
        assertEquals(signature, code(activity, 102, "1357", "DE0012", "250", "INV7"));
    }

    @Test
    public void aWrongPasswordAndAnEmptyChallengeShowTheirTexts() throws Exception {
        DPMobileActivity activity = activate("VDS1234567", "1357");
        click(activity, 101);
        await(activity, 6);
        type(activity, 2, "2468");
        type(activity, 100, "12345678");
        // After one wrong password the remaining tries are shown; retyping the right password
        // leaves the empty challenge as the only fault.
        assertEquals("Wrong password: 2 tries left.", dialogAfter(activity, 17));
        type(activity, 2, "1357");
        type(activity, 100, "");
        assertEquals("Enter at least 1 characters.", dialogAfter(activity, 17));
    }

    @Test
    public void theBiometricSensorAndItsFallbackReleaseThePassword() throws Exception {
        DPMobileActivity activity = activationScreen();
        fill(activity, "VDS1234567", AppDriver.code("VDS1234567"), "1357", "1357");
        // yes to the sensor, and a finger that matches
        AlertDialog sensor = dialog(dialog(button(activity, 17)).getButton(AlertDialog.BUTTON_POSITIVE));
        shadowOf(sensor).clickOnItem(0);
        await(activity, 1);
        assertTrue(AbstractStorageManager.getInstance().getStorage().getInstances().get(0).isBiometricUsed());

        String first = expected(1);
        click(activity, 100);
        await(activity, 6);
        // With biometric use stored, the entry screen has no password field under tag 2.
        assertNull(column(activity).findViewWithTag(2));
        shadowOf(dialog(button(activity, 17))).clickOnItem(0);
        await(activity, 18);
        assertTrue(texts(activity).contains(first));

        click(activity, 0);
        await(activity, 1);
        String next = expected(1);
        click(activity, 100);
        await(activity, 6);
        AlertDialog sensorAgain = dialog(button(activity, 17));
        // Item 3 of the sensor dialog leads to a password dialog whose view is the EditText the
        // fallback password goes into.
        AlertDialog pin = dialog(() -> shadowOf(sensorAgain).clickOnItem(3));
        ((EditText) shadowOf(pin).getView()).setText("1357");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity, 18);
        assertTrue(texts(activity).contains(next));
    }

    @Test
    public void withSeveralInstancesTheListChoosesOne() throws Exception {
        DPMobileActivity activity = activate("VDS1234567", "1357");
        DeviceToken first = AbstractStorageManager.getInstance().getStorage().getInstances().get(0);
        DeviceToken second = new DeviceToken();
        second.setInitialized(true);
        second.setName("Second");
        second.setSecretValue(first.getSecretValue());
        second.setDeviceValue(first.getDeviceValue());
        AbstractStorageManager.getInstance().getStorage().addInstance(second);
        String expected = expected(1);
        // The clone keeps the values from before the app acts, for the comparison afterwards.
        byte[] before = first.getDeviceValue().clone();

        click(activity, 100);
        // With two instances, action 100 shows a choice list, state 25, and command 301 picks the
        // one the assertions below show was moved on.
        await(activity, 25);
        click(activity, 301);
        await(activity, 6);
        type(activity, 2, "1357");
        click(activity, 17);
        await(activity, 18);
        // The code equals the one computed from the first instance because the second was given
        // the same secret and device values.
        assertTrue(texts(activity).contains(expected));
        // the code moved the second instance on, not the first
        assertArrayEquals(before, first.getDeviceValue());
        assertFalse(Arrays.equals(before, second.getDeviceValue()));
    }

    @Test
    public void theRiskStatusOfACodeSaysWhetherTheDeviceIsInAnAuthorizedZone() throws Exception {
        DPMobileActivity activity = activate("VDS1234567", "1357");
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(50.85);
        position.setLongitude(4.35);
        position.setAccuracy(20);
        // The last known GPS fix at 50.85, 4.35 with 20 m accuracy is what the app reads as the
        // device's position.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, position);
        // only the context category (the zone, weight 1 of threshold 1) is met: status 4
        assertEquals(scored((byte) 4), code(activity, 103, "1357"));
        // Two degrees of latitude is about 222 km, enough to leave the zone as the expected status
        // 0 shows.
        position.setLatitude(48.85);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, position);
        assertEquals(scored((byte) 0), code(activity, 103, "1357"));
    }

    /** The engine's next code of the first application with this risk status. */
    private static String scored(byte status) {
        DeviceToken token = AbstractStorageManager.getInstance().getStorage().getInstances().get(0);
        // The overload that takes the status byte. As assertEquals's first argument, it runs
        // before the app's code moves the instance on.
        return CryptoEngine.generateChallengeOtp(token.getSecretValue(), token.getDeviceValue(), "1357", 0, 1,
                AbstractKeyManager.getInstance().getDefaultKey(), status).getFirst();
    }
}
