/*
 * Drives DPMobileActivity under Robolectric the way a user's taps would. start and linked build
 * the activity, and await and until poll it while running the main looper. column, texts, after,
 * type and button read and write the views of the single column every screen is drawn in. Screens
 * are int states, buttons are CommandButtons matched by command id, and fields are EditTexts found
 * by int tag. The composite helpers (optionList, activationScreen, activate, code) chain these
 * steps and always wait for the next state before acting again, because a click starts work whose
 * result appears only after the looper runs.
 */
package com.cyvevex.digipass.mobile.android.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.security.client.ui.CommandButton;
import com.cyvevex.digipass.sdk.obfuscated.DigipassEngine;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app as a user does: starts it, waits for a screen, types into fields and clicks.
 */
final class AppDriver {
    private AppDriver() {
    }

    /**
     * Robolectric's setup takes the activity through create, start and resume, and the wait then
     * lets startup work finish. It returns even if the state never arrives, so the caller's own
     * assertion is what fails.
     */
    static DPMobileActivity start(int expectedScreen) throws InterruptedException {
        DPMobileActivity activity = Robolectric.buildActivity(DPMobileActivity.class).setup().get();
        await(activity, expectedScreen);
        return activity;
    }

    static void await(DPMobileActivity activity, int screen) throws InterruptedException {
        // The finishing check lets a caller wait for the app to close; a state that never occurs,
        // such as -1 in AppStartTest, ends only this way.
        until(() -> activity.getState() == screen || activity.isFinishing());
    }

    /**
     * Lets the app's work run until the condition holds (fifteen seconds at most).
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // 1500 rounds of a 10 ms sleep give the fifteen seconds. A timeout ends the loop quietly
        // instead of failing, and a condition already true returns without idling at all.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Idling the paused main looper runs the UI work posted back from other threads;
            // without it no state change or dialog would appear.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static ViewGroup column(DPMobileActivity activity) {
        // The column is the first child of the first child of the content view, and every helper
        // below searches only inside it.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
    }

    static void click(DPMobileActivity activity, int command) {
        button(activity, command).performClick();
    }

    static void type(DPMobileActivity activity, int field, String text) {
        ((EditText) column(activity).findViewWithTag(field)).setText(text);
    }

    /** The line shown after the one with this text. */
    static String after(DPMobileActivity activity, String line) {
        String shown = texts(activity);
        // Example: for shown text "Your code:\n123456\n" and line "Your code:", the substring
        // starts after "Your code:\n" and its first line is "123456".
        return shown.substring(shown.indexOf(line + "\n") + line.length() + 1).split("\n")[0];
    }

    static String texts(DPMobileActivity activity) {
        ViewGroup column = column(activity);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < column.getChildCount(); i++) {
            // Every child is cast to TextView, so a column child of any other type throws
            // ClassCastException here.
            all.append(((TextView) column.getChildAt(i)).getText()).append('\n');
        }
        return all.toString();
    }

    /**
     * The dialog shown once the click's work is done (not the wait dialog, which has no button).
     */
    static AlertDialog dialog(View button) throws InterruptedException {
        return dialog(button::performClick);
    }

    static AlertDialog dialog(Runnable action) throws InterruptedException {
        // Cleared first so that a dialog from an earlier step can't be taken for the one this
        // action brings.
        ShadowAlertDialog.reset();
        action.run();
        // Up to 500 rounds of 10 ms. The loop waits past the wait dialog, whose positive button
        // isn't visible, and after a timeout returns whatever latest dialog exists, possibly null.
        for (int i = 0; i < 500 && (ShadowAlertDialog.getLatestAlertDialog() == null
                || ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() != View.VISIBLE); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static View button(DPMobileActivity activity, int command) {
        ViewGroup column = column(activity);
        for (int i = 0; i < column.getChildCount(); i++) {
            View view = column.getChildAt(i);
            if (view instanceof CommandButton && ((CommandButton) view).getCommandId() == command) {
                // a tap reaches it
                if (!view.isShown() || !view.isEnabled()) {
                    throw new AssertionError("button " + command + " can't be tapped");
                }
                return view;
            }
        }
        // The first CommandButton with the id is the one used; a missing or untappable one fails
        // as an AssertionError at the step that needed it.
        throw new AssertionError("no button " + command);
    }

    /**
     * The message of the dialog shown once the command's work is done.
     */
    static String dialogAfter(DPMobileActivity activity, int command) throws InterruptedException {
        return shadowMessage(dialog(button(activity, command)));
    }

    static String shadowMessage(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Sixteen characters; code(serial) appends one check character, so a full activation code has
     * 17, the length OfflineActivationTest expects.
     */
    static final String KEY = "00112233AABBCCDD";

    /** An activation code for the serial: the key and the engine's check digit. */
    static String code(String serial) {
        // Only the last seven serial characters count: "VDS1234567" and "1234567" both give the
        // 23-character body "1234567" + KEY, and so the same code. A serial under seven characters
        // throws StringIndexOutOfBoundsException.
        String body = serial.substring(serial.length() - 7) + KEY;
        return KEY + (char) DigipassEngine.computeCheckDigit(body.getBytes(), body.length(), false);
    }

    /** The activation option list, reached from the licence. */
    static DPMobileActivity optionList() throws Exception {
        // State 5 is the licence and command 17 accepts it. This only works before acceptance is
        // remembered in the test, because after that a start opens straight on state 21.
        DPMobileActivity activity = start(5);
        click(activity, 17);
        await(activity, 21);
        return activity;
    }

    /** The first screen of the option list's activation. */
    static DPMobileActivity activationScreen(int option, int screen) throws Exception {
        DPMobileActivity activity = optionList();
        click(activity, option);
        await(activity, screen);
        return activity;
    }

    /** The offline activation screen, reached from the licence and the option list. */
    static DPMobileActivity activationScreen() throws Exception {
        // Option 1000 leads to state 9, the screen fill types into.
        return activationScreen(1000, 9);
    }

    /** Runs the action of the main list with the password and data fields; the code it shows. */
    static String code(DPMobileActivity activity, int action, String password, String... fields)
            throws Exception {
        click(activity, action);
        await(activity, 6);
        // Tag 2 is the password field; data fields take tags 100 upward, one per argument in
        // order.
        type(activity, 2, password);
        for (int i = 0; i < fields.length; i++) {
            type(activity, 100 + i, fields[i]);
        }
        // Command 17 submits the entry screen, state 6, and state 18 then shows the code on the
        // line after "Your code:".
        click(activity, 17);
        await(activity, 18);
        String code = after(activity, "Your code:");
        // Returning to the main list, state 1, lets a following call click its next action there.
        click(activity, 0);
        await(activity, 1);
        return code;
    }

    static void fill(DPMobileActivity activity, String serial, String code, String password, String confirmation) {
        // Tags 9, 3, 2 and 14 take serial, activation code, password and confirmation; setText
        // replaces earlier text, so repeated fills don't accumulate.
        type(activity, 9, serial);
        type(activity, 3, code);
        type(activity, 2, password);
        type(activity, 14, confirmation);
    }

    /**
     * An offline activation from the start, with made data: the main list shows after it.
     */
    static DPMobileActivity activate(String serial, String password) throws Exception {
        DPMobileActivity activity = activationScreen();
        fill(activity, serial, code(serial), password, password);
        // no biometric sensor for this one
        dialog(button(activity, 17)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The dialog found is the one asking about the sensor, and its negative button declines
        // it; only then does the main list, state 1, appear.
        await(activity, 1);
        return activity;
    }

    /** The app opened on a link of another app. */
    static DPMobileActivity linked(String url) {
        // Builds a second activity from an ACTION_VIEW intent without waiting; callers await the
        // state or dialog the link brings.
        return Robolectric.buildActivity(DPMobileActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
    }
}
