/*
 * Declares the display actions the flows call and holds no state of its own. What getInput and
 * getState read depends on the screen last passed to show, so they come after it.
 */
package app.core.client.base.display;

import app.core.client.base.content.screen.DialogFactory;
import app.screen.ScreenBuilder;

/**
 * What the flows see of the display: it shows screens and dialogs, and gives back the values
 * typed into the current screen's input fields.
 */
public interface ScreenController {
    void show(ScreenBuilder screen);

    void show(DialogFactory.Dialog dialog);

    /**
     * The text of the current screen's input field with this id, or null.
     */
    String getInput(int id);

    /**
     * The type of the screen shown.
     */
    int getState();

    void goBack();

    /**
     * How far the work in progress has come (Android's Activity gives it: its window's progress).
     */
    void setProgress(int percent);

    void finish();
}
