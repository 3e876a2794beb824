/*
 * Drives the app end to end under Robolectric against a StubServer, covering the update check,
 * online time sync, online, multi-device and offline activations, transaction signing, push
 * messages, and secure channel messages that are typed, pushed or passed by link. Each test steers
 * the activity through AppDriver helpers that click or type by numeric id and wait for a numeric
 * state. The stub is loaded with users, versions and transactions beforehand, and afterwards it is
 * asked whether the codes the app produced are accepted. The private helpers chain:
 * onlineActivation registers a user on the stub and runs register, register ends in setPassword on
 * the main list, and signingPasswordScreen builds on onlineActivation.
 */
package com.cyvevex.digipass.mobile.android.core;

import static com.cyvevex.digipass.mobile.android.core.AppDriver.activate;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.activationScreen;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.after;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.code;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.await;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.type;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.texts;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.dialogAfter;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.dialog;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.button;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.click;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.linked;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.shadowMessage;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.start;
import static com.cyvevex.digipass.mobile.android.core.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.DeviceSession;

import app.root.sdk.base.model.storage.DeviceToken;

import app.device.push.PushReceiver;
import app.root.client.core.model.screen.MessageScreen;
import app.server.StubServer;
import com.cyvevex.digipass.sdk.utils.utilities.HexUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The jobs that talk to the server, against the stub server on the port of static.properties.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /**
     * JUnit creates a new ServerTest for each test method, so every test builds its own stub in
     * the constructor.
     */
    private final StubServer server;

    public ServerTest() throws Exception {
        Properties settings = new Properties();
        // The path is relative to the working directory, so the tests must run from the module
        // root; if the file is missing, the constructor throws and every test fails.
        try (InputStream in = new FileInputStream("src/main/assets/conf/static.properties")) {
            settings.load(in);
        }
        server = new StubServer(8765, settings.getProperty("defaultDomain"));
    }

    @Before
    public void startServer() {
        // Runs before each test, so every test starts with the stub reachable; tests that need an
        // unreachable server stop it themselves.
        server.start();
    }

    @After
    public void stopServer() {
        // Stopping after each test frees port 8765 for the next test's stub.
        server.stop();
    }

    /** The app started while the update check answers, once it shows the dialog with the text. */
    private static DPMobileActivity startWithDialog(String text) throws Exception {
        // Clears dialogs recorded by earlier starts, so the latest dialog polled below can only
        // come from this activity.
        ShadowAlertDialog.reset();
        // setup runs the activity through create, start and resume, which sets off the update
        // check.
        DPMobileActivity activity = Robolectric.buildActivity(DPMobileActivity.class).setup().get();
        // The update check answers asynchronously, so this polls until a dialog with the expected
        // text exists; the null check comes first because no dialog may be shown yet.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowMessage(ShadowAlertDialog.getLatestAlertDialog()).contains(text));
        assertTrue(shadowMessage(ShadowAlertDialog.getLatestAlertDialog()).contains(text));
        // The activity must still be in state 0 while the dialog shows, so a start that carried on
        // past the check fails here.
        assertEquals(0, activity.getState());
        return activity;
    }

    @Test
    public void anUpToDateAppGoesOn() throws Exception {
        server.setVersions("4.20.0", "4.0");
        // With these versions no dialog appears, and start(5) waits until the start reaches state
        // 5.
        assertEquals(5, start(5).getState());
    }

    @Test
    public void anOptionalUpdateIsOffered() throws Exception {
        // Compared with the test above, only the first value is raised, and the app offers the
        // update instead of going on silently.
        server.setVersions("5.0", "4.0");
        DPMobileActivity offered = startWithDialog("A new version of the app is available.");
        // Accepting the offer opens the download address; the await below shows that the start
        // still goes on to state 5 afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(offered, 5);
        // Robolectric records started activities instead of launching them, so the browser intent
        // is read back here.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://127.0.0.1:8765/download", opened.getDataString());
    }

    @Test
    public void aMandatoryUpdateStopsTheStart() throws Exception {
        // Both values are raised, and the start stops at the dialog; startWithDialog already
        // asserts state 0, so no further check is needed.
        server.setVersions("6.0", "5.0");
        startWithDialog("This version of the app is no longer supported");
    }

    @Test
    public void aRequiredUpdateCheckThatCantReachTheServerStopsTheStart() throws Exception {
        // Stopping the stub before the start makes the update check fail to connect.
        server.stop();
        RuntimeEnvironment.getApplication();
        // Marks the update check as mandatory in memory, so an unreachable server stops the start
        // instead of being skipped.
        ConfigManager.getContext().getGeneral().getAppUpdateConfig().setMandatory(true);
        startWithDialog("The update server can't be reached.");
    }

    @Test
    public void theOnlineTimeSyncShowsTheServersMessage() throws Exception {
        DPMobileActivity activity = activate("VDS1234567", "1357");
        // Goes through id 9 to state 2 and then id 16, the same settings path as
        // SettingsTest.open, to start the sync.
        click(activity, 9);
        await(activity, 2);
        click(activity, 16);
        // The sync answers asynchronously, so this waits for the dialog by its prefix.
        until(() -> shadowMessage(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Server time"));
        assertEquals("Server time synchronized for VDS1234567.", shadowMessage(ShadowAlertDialog.getLatestAlertDialog()));
        // The stub and the test share one clock, so the shift stays within two seconds of zero;
        // the margin covers the request time.
        assertTrue(Math.abs(DeviceSession.getDevice().getTimeShift()) <= 2);

        // With the stub stopped, the same button on the same screen now takes the failure path.
        server.stop();
        click(activity, 16);
        // The prefix tells the new dialog apart from the earlier "Server time" one, which remains
        // the latest until the failure dialog appears.
        until(() -> shadowMessage(ShadowAlertDialog.getLatestAlertDialog()).startsWith("The server"));
        assertEquals("The server can't be reached.", shadowMessage(ShadowAlertDialog.getLatestAlertDialog()));
    }

    /** From the authorization screen: the identifier and code registered, then the password. */
    private static void register(DPMobileActivity activity) throws Exception {
        // The identifier and code must match what the stub registered; otherwise the wrong-code
        // dialog appears and state 29 is never reached.
        type(activity, 7, "alice");
        type(activity, 6, "123456");
        click(activity, 17);
        await(activity, 29);
        setPassword(activity);
    }

    /** On the password setup screen: the password, and no biometric sensor; the main list follows. */
    private static void setPassword(DPMobileActivity activity) throws Exception {
        // The password typed here is the same 1357 that code(activity, 100, "1357") later uses to
        // derive codes.
        type(activity, 2, "1357");
        type(activity, 14, "1357");
        // Declining in the dialog raised by id 17 skips biometrics, and the flow ends on the main
        // list in state 1.
        dialog(button(activity, 17)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(activity, 1);
    }

    /** The app after the start, with an instance of the online activation for alice. */
    private DPMobileActivity onlineActivation() throws Exception {
        server.register("alice", "123456");
        // Opens activation action 1001 and waits for its state 10, where register starts typing.
        DPMobileActivity activity = activationScreen(1001, 10);
        register(activity);
        return activity;
    }

    @Test
    public void anOnlineActivationStoresAnInstanceWhoseCodesTheServerAccepts() throws Exception {
        server.register("alice", "123456");
        DPMobileActivity activity = activationScreen(1001, 10);
        type(activity, 7, "alice");
        // The stub registered 123456, so this code is refused and the screen stays open for the
        // retry in register.
        type(activity, 6, "654321");
        assertEquals("The identifier or the authorization code is wrong.", dialogAfter(activity, 17));
        // register retypes both fields over the refused values.
        register(activity);

        DeviceToken token = AbstractStorageManager.getInstance().getStorage().getInstances().get(0);
        assertTrue(token.isInitialized());
        // The stub hands out serials in sequence: the first activation gets VDS1000001, and the
        // reactivation below gets VDS1000002.
        assertEquals("VDS1000001", token.getName());
        assertEquals("alice", token.getUserId());
        // code derives a one-time code with the password through the app, and the stub checks it
        // against that serial's data.
        assertTrue(server.accepts("VDS1000001", code(activity, 100, "1357")));

        // the reactivation gives the same instance new data from the server
        click(activity, 9);
        await(activity, 2);
        click(activity, 14);
        await(activity, 10);
        register(activity);
        // Still one stored instance, so reactivation replaces the instance's data instead of
        // adding a second one.
        assertEquals(1, AbstractStorageManager.getInstance().getStorage().getInstances().size());
        // The stub accepts codes under the new serial, which shows that the stored instance now
        // holds the new server data.
        assertTrue(server.accepts("VDS1000002", code(activity, 100, "1357")));
    }

    @Test
    public void aMultiDeviceActivationStoresAnInstanceWhoseCodesTheServerAccepts() throws Exception {
        server.register("bob", "123456");
        DPMobileActivity activity = activationScreen(1002, 32);
        type(activity, 7, "bob");
        type(activity, 6, "123456");
        // With tampering on, the stub alters the licence message; the app refuses it and stays on
        // the screen, keeping the typed fields.
        server.setTamper(true);
        assertEquals("The licence message has been altered.", dialogAfter(activity, 17));
        server.setTamper(false);
        // The same fields are sent again untampered; the multi-device flow then passes state 35
        // and state 29, each confirmed with id 17.
        click(activity, 17);
        await(activity, 35);
        click(activity, 17);
        await(activity, 29);
        setPassword(activity);
        DeviceToken token = AbstractStorageManager.getInstance().getStorage().getInstances().get(0);
        assertEquals("bob", token.getUserId());
        // This flow does not fix the serial, so it is read from the stored token.
        assertTrue(server.accepts(token.getName(), code(activity, 100, "1357")));
    }

    @Test
    public void anOfflineMultiDeviceActivationTakesTheTypedMessages() throws Exception {
        DPMobileActivity activity = activationScreen(1003, 33);
        // The offline flow reaches the stub only through the messages it builds; the app receives
        // them solely by typing.
        String licence = server.offlineLicence();
        type(activity, 12, licence);
        click(activity, 17);
        await(activity, 35);
        // after reads the screen text that follows the label; this device code goes into the
        // instance message the stub builds.
        String deviceCode = after(activity, "This device's code:");
        click(activity, 17);
        await(activity, 36);
        // the licence message ends in the serial number's last seven characters and a 4-byte signature
        String content = new String(HexUtils.toBytes(licence), StandardCharsets.ISO_8859_1);
        type(activity, 12, server.instanceMessage(content.substring(content.length() - 11, content.length() - 4), deviceCode));
        click(activity, 17);
        await(activity, 29);
        setPassword(activity);
        assertTrue(server.accepts(AbstractStorageManager.getInstance().getStorage().getInstances().get(0).getName(), code(activity, 100, "1357")));
    }

    /** The app after an online activation, on the password screen of the signing action. */
    private DPMobileActivity signingPasswordScreen() throws Exception {
        // The helper leaves the activity on the password screen without pressing id 17, so tests
        // can add transactions to the stub first.
        DPMobileActivity activity = onlineActivation();
        click(activity, 8);
        await(activity, 7);
        type(activity, 2, "1357");
        return activity;
    }

    @Test
    public void pendingTransactionsAreSignedOneAfterTheOther() throws Exception {
        DPMobileActivity activity = signingPasswordScreen();
        String serial = AbstractStorageManager.getInstance().getStorage().getInstances().get(0).getName();
        // Both transactions go to the stored serial with a title, an account and an amount; the
        // list shows them in the order they were added.
        server.addTransaction(serial, "Pay 100", "BE12", "100");
        server.addTransaction(serial, "Pay 250", "BE34", "250");
        click(activity, 17);
        await(activity, 13);
        assertTrue(texts(activity).contains("Pay 100\nPay 250"));
        click(activity, 200);
        await(activity, 8);
        type(activity, 2, "1357");
        // The password on the signing screen fetches the list again, so the stub is asked anew
        // after each signature.
        click(activity, 17);
        await(activity, 13);
        assertEquals("Pay 250", texts(activity).split("\n")[1]);
        click(activity, 200);
        await(activity, 8);
        type(activity, 2, "1357");
        // The last signature ends in the result screen, and result also checks that the flow
        // returns to the main list.
        assertTrue(result(activity, 17).startsWith("Confirmation code: "));
    }

    /** The flow's result screen after the command; its OK ends the flow on the main list. */
    private static String result(DPMobileActivity activity, int command) throws Exception {
        // Sends the command, then waits for the screen whose state is MessageScreen.TYPE.
        click(activity, command);
        await(activity, MessageScreen.TYPE);
        // The text is captured before id 17 leaves the screen, because after that click the result
        // text is gone.
        String shown = texts(activity);
        click(activity, 17);
        await(activity, 1);
        // A null step after returning to state 1 shows that the flow's progress was cleared.
        assertNull(DataManager.getInstance().getStep());
        return shown;
    }

    @Test
    public void anEmptyListAndTooManyDataFieldsShowTheProfilesTexts() throws Exception {
        DPMobileActivity activity = signingPasswordScreen();
        // With no transaction on the stub, the dialog appears instead of the list.
        assertEquals("No transaction is waiting for you.", dialogAfter(activity, 17));
        String serial = AbstractStorageManager.getInstance().getStorage().getInstances().get(0).getName();
        // Five data fields are added, where the other tests send three or fewer.
        server.addTransaction(serial, "Pay 100", "BE12", "100", "R1", "extra");
        // After the previous dialog, the app is back in state 7, so the password has to be typed
        // again.
        await(activity, 7);
        type(activity, 2, "1357");
        assertEquals("The transaction has too many or no data fields.", dialogAfter(activity, 17));
    }

    /** The launcher as the push receiver opens it on a message. */
    private static DPMobileActivity pushed(String message) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage restricts the broadcast to this app's receiver.
        app.sendBroadcast(new Intent(PushReceiver.MESSAGE).setPackage(app.getPackageName()).putExtra("message", message));
        // Running the main looper lets the receiver handle the broadcast and start the launcher.
        shadowOf(Looper.getMainLooper()).idle();
        // The intent the receiver started is used to build the activity, so the message extras
        // reach the launcher just as they would on a device.
        return Robolectric.buildActivity(DPMobileActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aPushMessageOpensItsPendingTransaction() throws Exception {
        onlineActivation();
        String serial = AbstractStorageManager.getInstance().getStorage().getInstances().get(0).getName();
        // the push service gave a new identifier: the next start, in a new process, registers it
        RuntimeEnvironment.getApplication().getSharedPreferences("push", 0).edit().putString("id", "renewed").commit();
        // Running onCreate again imitates a fresh process start, which reads the stored
        // identifier.
        RuntimeEnvironment.getApplication().onCreate();
        start(1);
        // Registration with the stub happens in the background, so this polls until the stub holds
        // the new identifier.
        until(() -> "renewed".equals(server.getPushIdentifier(serial)));
        assertEquals("renewed", server.getPushIdentifier(serial));

        // a message for no instance of this device leaves the main list
        DPMobileActivity unknown = pushed("01VDS999999901pushtds");
        await(unknown, 1);
        assertEquals(1, unknown.getState());

        server.addTransaction(serial, "Pay 100", "BE12", "100");
        DPMobileActivity opened = pushed(server.pushMessage(serial, "pushtds"));
        // Unlike the list path in pendingTransactionsAreSignedOneAfterTheOther, the pushed
        // transaction goes from state 7 straight to state 8 without the list state 13.
        await(opened, 7);
        type(opened, 2, "1357");
        click(opened, 17);
        await(opened, 8);
        type(opened, 2, "1357");
        assertTrue(result(opened, 17).startsWith("Confirmation code: "));
    }

    @Test
    public void aSecureChannelTransactionFromAPushIsAcceptedOrRejected() throws Exception {
        onlineActivation();
        String serial = AbstractStorageManager.getInstance().getStorage().getInstances().get(0).getName();
        start(1);
        // Pushes are only built after the stub has received a push identifier for the serial.
        until(() -> server.getPushIdentifier(serial) != null);

        DPMobileActivity opened = pushed(server.addChannelTransaction(serial, "05", "Pay 100", "IBAN=BE12", "Amount=100"));
        await(opened, 46);
        String shown = texts(opened);
        // The failure message adds the state and the shown text; the fields appear as "IBAN:
        // BE12", converted from "IBAN=BE12", and the identifier and serial close the text.
        assertTrue(opened.getState() + shown, shown.contains("Pay 100\nIBAN: BE12\nAmount: 100\nalice on " + serial));
        // Accepting with id 30 asks for the password in state 47; rejecting with id 31 below goes
        // straight to the result without a password.
        click(opened, 30);
        await(opened, 47);
        type(opened, 2, "1357");
        assertTrue(result(opened, 17).startsWith("Pay 100 is accepted.\nConfirmation code: "));

        opened = pushed(server.addChannelTransaction(serial, "05", "Pay 250", "IBAN=BE34"));
        await(opened, 46);
        assertTrue(result(opened, 31).startsWith("Pay 250 is rejected.\n"));

        // a message typed after the pushed ones answers no push
        typeMessage(opened, server.channelMessage(serial, 3, "Pay 400", "IBAN=BE78"));
        click(opened, 17);
        // A typed message lands in state 39, where a pushed one lands in state 46.
        await(opened, 39);
        assertTrue(texts(opened).contains("Pay 400\nIBAN: BE78"));

        // details the server can't give: the error shows over the main list
        server.stop();
        // With the stub stopped, fetching the pushed transaction's details fails.
        opened = pushed(server.addChannelTransaction(serial, "05", "Pay 300", "IBAN=BE56"));
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowMessage(ShadowAlertDialog.getLatestAlertDialog()).startsWith("The server"));
        await(opened, 1);
        assertEquals(1, opened.getState());
    }

    /** The main list's secure channel action, with the message typed on its screen. */
    private static void typeMessage(DPMobileActivity activity, String message) throws Exception {
        // The id is 500 plus the index of the last configured action, so the secure channel action
        // must stay last in the list; with four actions, for example, the id is 503.
        click(activity, 500 + ConfigManager.getContext().getApplications().getActions().size() - 1);
        await(activity, 38);
        type(activity, 12, message);
    }

    @Test
    public void aTypedSecureChannelMessageIsSignedOrDeactivatesItsInstance() throws Exception {
        DPMobileActivity activity = onlineActivation();
        String serial = AbstractStorageManager.getInstance().getStorage().getInstances().get(0).getName();
        String message = server.channelMessage(serial, 3, "Pay 100", "IBAN=BE12");
        // the serial number is bytes 11 to 20 of the message
        typeMessage(activity, message.substring(0, 22) + HexUtils.toHex("VDS9999999".getBytes()) + message.substring(42));
        assertEquals("The message is for another instance.", dialogAfter(activity, 17));
        // Id 0 leaves the screen for the main list, where typeMessage has to start.
        click(activity, 0);
        await(activity, 1);
        // Dropping the last two hex characters removes one byte, and the message can no longer be
        // read.
        typeMessage(activity, message.substring(0, message.length() - 2));
        assertEquals("The secure channel message can't be read.", dialogAfter(activity, 17));
        click(activity, 0);
        await(activity, 1);
        // Replacing the last byte with 01 when it was 00, and with 00 otherwise, always changes it
        // while keeping the length, so only the signature check can fail.
        typeMessage(activity, message.substring(0, message.length() - 2) + (message.endsWith("00") ? "01" : "00"));
        assertEquals("The message's signature is not valid.", dialogAfter(activity, 17));
        click(activity, 0);
        await(activity, 1);

        typeMessage(activity, message);
        click(activity, 17);
        await(activity, 39);
        assertTrue(texts(activity).contains("Pay 100\nIBAN: BE12"));
        type(activity, 2, "1357");
        click(activity, 17);
        await(activity, 40);
        // the code follows the message's table
        assertTrue(server.acceptsChannel(serial, message, after(activity, "IBAN: BE12")));
        click(activity, 0);
        await(activity, 1);

        // The stub's deactivation message makes the app remove the instance, so storage ends up
        // empty.
        typeMessage(activity, server.channelMessage(serial, 2, "Deactivation"));
        click(activity, 17);
        await(activity, 40);
        assertTrue(texts(activity).contains("The instance is removed."));
        assertTrue(AbstractStorageManager.getInstance().getStorage().getInstances().isEmpty());
    }

    /** The address the app opened last, as the other app gets it. */
    private static Uri answer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A lambda cannot assign a local variable, so the polled intent is kept in a one-element
        // array.
        Intent[] opened = new Intent[1];
        // The app opens the answer address asynchronously, so this polls until an activity start
        // is recorded.
        until(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        return opened[0].getData();
    }

    @Test
    public void aSecureChannelLinkIsAnsweredWithTheCodeOrTheErrorCode() throws Exception {
        onlineActivation();
        String serial = AbstractStorageManager.getInstance().getStorage().getInstances().get(0).getName();
        String message = server.channelMessage(serial, 3, "Pay 100", "IBAN=BE12");
        // The app replaces the %_OTP_% placeholder in the success address with the code. Each
        // address is URL-encoded so that its own query stays inside the link's query.
        String answers = "&x-success=" + URLEncoder.encode("shop://ok?otp=%_OTP_%", "UTF-8") + "&x-error="
                + URLEncoder.encode("shop://error", "UTF-8") + "&x-cancel=" + URLEncoder.encode("shop://cancel", "UTF-8");
        DPMobileActivity linked = linked("security://app2app_secure_channel?secure_message=" + message + answers);
        await(linked, 39);
        type(linked, 2, "1357");
        click(linked, 17);
        // The one-time code arrives as the otp parameter of the success address.
        assertTrue(server.acceptsChannel(serial, message, answer().getQueryParameter("otp")));

        // a message for another instance
        linked("security://app2app_secure_channel?secure_message=" + message.substring(0, 22)
                + HexUtils.toHex("VDS9999999".getBytes()) + message.substring(42) + answers);
        // For a message meant for another instance, the app answers through the error address with
        // code 6 and asks for no password.
        assertEquals("shop://error?ErrorCode=6", answer().toString());

        // an answer address outside the profile's App2App addresses: the link is refused here
        ShadowAlertDialog.reset();
        // The replacement works on the encoded text, because answers holds the addresses as
        // URLEncoder wrote them.
        linked("security://app2app_secure_channel?secure_message=" + message + answers.replace("shop%3A%2F%2Fok", "evil%3A%2F%2Fok"));
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The link can't be used.", shadowMessage(ShadowAlertDialog.getLatestAlertDialog()));
    }
}
