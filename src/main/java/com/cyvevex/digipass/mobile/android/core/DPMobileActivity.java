/*
 * Shows whatever the shared controller hands it. show(ScreenBuilder) and show(Dialog) may be
 * called from any thread and post their work to the UI thread, where render rebuilds one vertical
 * column inside a scroll view. onCreate must run first: it registers the activity, stops after
 * showing a start error or a storage restore failure, and otherwise records the app version and
 * starts the background refresh. Input fields are tagged with their ids so getInput can find them
 * later, and every button reports its click to the DataManager instance. current and previous keep
 * one step of history for goBack.
 */
package com.cyvevex.digipass.mobile.android.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AutoLaunchHandler;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.DeviceSession;

import app.config.parser.text.TextContent;
import app.core.client.base.content.screen.DialogFactory;
import app.core.client.base.display.ScreenController;
import app.screen.ScreenBuilder;
import app.screen.items.ButtonItem;
import app.screen.items.ChoiceButtonsItem;
import app.screen.items.FieldPairItem;
import app.screen.items.InputFieldItem;
import app.screen.items.KeyValueItem;
import app.screen.items.LabelValueItem;
import app.screen.items.ScreenItem;
import app.screen.items.TableItem;
import app.screen.items.TextItem;
import app.screen.items.TimeItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import app.security.client.ui.CommandButton;

/**
 * The app's one screen: it shows each screen the controller builds, as a column of texts, input
 * fields and command buttons, and the controller's dialogs.
 */
public class DPMobileActivity extends Activity implements ScreenController {
    /** The licence agreement, which a link waits behind. */
    private static final int EULA_SCREEN = 5;
    /**
     * Holds every view of the screen shown; render clears it first, so no view outlives its
     * screen.
     */
    private LinearLayout column;
    /**
     * The type of the screen last rendered, returned by getState and compared with EULA_SCREEN.
     */
    private int state;
    private ScreenBuilder current;
    /**
     * Only one screen back is kept; goBack renders it without changing it.
     */
    private ScreenBuilder previous;
    /**
     * The last dialog created, kept so goBack can dismiss it while it is showing.
     */
    private AlertDialog dialog;
    /** A link of another app, not acted on yet. */
    private String link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first, so code that asks for the current activity finds this one.
        DPMobileApplication.setCurrentActivity(this);
        DPMobileApplication.updateDensityDpi(getWindowManager().getDefaultDisplay());
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // The column sits in a scroll view so that screens taller than the display can scroll.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
        // A start error ends setup here, before the version is recorded or storage is touched.
        if (DPMobileApplication.getStartError() != null) {
            ErrorReporter.showError(DPMobileApplication.getStartError());
            return;
        }
        try {
            // The package's versionName is recorded; if the package can't be found, the version is
            // set to null.
            DeviceSession.getDevice().setVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            DeviceSession.getDevice().setVersion(null);
        }
        // The context is given before restoreStorage and refreshInBackground run.
        DataManager.setContext(this);
        try {
            // A failed restore is shown and ends setup, so no refresh starts.
            AbstractStorageManager.getInstance().restoreStorage();
        } catch (RuntimeException e) {
            ErrorReporter.showError(e);
            return;
        }
        // a link of another app: the app acts on it once it shows its start
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            link = getIntent().getDataString();
        }
        // Screens come back later through show(ScreenBuilder).
        DataManager.getInstance().refreshInBackground();
    }

    @Override
    public void show(final ScreenBuilder screen) {
        // Posted to the UI thread, because the controller may call from a worker thread and views
        // may only change on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                previous = current;
                current = screen;
                render(screen);
            }
        });
    }

    private void render(ScreenBuilder screen) {
        // state is set before the link check, so the licence agreement screen keeps the link
        // waiting.
        state = screen.getType();
        // the first screen past the licence agreement takes the link
        if (link != null && state != EULA_SCREEN) {
            final String url = link;
            // The link is cleared before posting so it is handled once; posting lets the launch
            // run after this render has finished.
            link = null;
            column.post(() -> AutoLaunchHandler.handleAutoLaunch(url));
        }
        column.removeAllViews();
        // The DataManager instance is the one click listener shared by every button on the screen.
        View.OnClickListener listener = (View.OnClickListener) DataManager.getInstance();
        addText(screen.getHeading());
        if (screen.getContent() != null) {
            for (TextContent text : screen.getContent().getTexts()) {
                addText(text.getText());
            }
        }
        // Item types are tried in this order; an item matching none of them adds no view.
        for (Object item : screen.getItems()) {
            if (item instanceof TextItem) {
                addText(((TextItem) item).text == null ? null : ((TextItem) item).text.getText());
            } else if (item instanceof TimeItem) {
                TimeItem time = (TimeItem) item;
                addText(time.label == null ? null : time.label.getText());
                EditText edit = new EditText(this);
                // Tagged with TimeItem.ID so getInput(TimeItem.ID) returns the edited date text.
                edit.setTag(TimeItem.ID);
                SimpleDateFormat format = TimeItem.format();
                edit.setText(format.format(new Date(time.time)));
                column.addView(edit);
            } else if (item instanceof LabelValueItem) {
                addText(((LabelValueItem) item).label == null ? null : ((LabelValueItem) item).label.getText());
                addText(((LabelValueItem) item).value);
            } else if (item instanceof KeyValueItem) {
                addText(((KeyValueItem) item).key);
                addText(((KeyValueItem) item).value);
            } else if (item instanceof InputFieldItem) {
                InputFieldItem field = (InputFieldItem) item;
                addText(field.label == null ? null : field.label.getText());
                EditText edit = new EditText(this);
                edit.setTag(field.id);
                edit.setText(field.value);
                // A maxLength of zero or less leaves the field without a length limit.
                if (field.maxLength > 0) {
                    edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(field.maxLength)});
                }
                // Input is masked only when the field is both a password and marked masked.
                if (field.password && field.masked) {
                    edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                column.addView(edit);
            } else if (item instanceof TableItem) {
                TableItem table = (TableItem) item;
                addText(table.info.text == null ? null : table.info.text.getText());
                for (FieldPairItem row : table.rows) {
                    // Each row is shown as one line "key: value".
                    addText(row.key.getText() + ": " + row.value.getText());
                }
            } else if (item instanceof ButtonItem) {
                addButton(((ButtonItem) item).text, ((ButtonItem) item).action, listener);
            } else if (item instanceof ChoiceButtonsItem) {
                ChoiceButtonsItem choice = (ChoiceButtonsItem) item;
                addButton(choice.first.text, choice.first.action, listener);
                addButton(choice.second.text, choice.second.action, listener);
            } else if (item instanceof ScreenItem) {
                ScreenItem entry = (ScreenItem) item;
                // The entry's id becomes the button's command.
                addButton(entry.value == null ? null : entry.value.getValue(), entry.id, listener);
            }
        }
    }

    private void addText(String text) {
        if (text != null) {
            TextView view = new TextView(this);
            view.setText(text);
            column.addView(view);
        }
    }

    private CommandButton addButton(String text, int command, View.OnClickListener listener) {
        CommandButton button = new CommandButton(this, command);
        button.setText(text);
        button.setOnClickListener(listener);
        column.addView(button);
        return button;
    }

    @Override
    public void show(final DialogFactory.Dialog shown) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(DPMobileActivity.this)
                        .setTitle(shown.title).setMessage(shown.message);
                // With an answer of zero or more, OK runs that command and Cancel runs command 0;
                // otherwise a dialog that isn't a progress dialog gets an OK that only closes it,
                // and a progress dialog gets no buttons.
                if (shown.answer >= 0) {
                    builder.setPositiveButton(android.R.string.ok, (d, w) -> DataManager.getInstance().runCommand(shown.answer))
                            .setNegativeButton(android.R.string.cancel, (d, w) -> DataManager.getInstance().runCommand(0));
                } else if (!shown.progress) {
                    builder.setPositiveButton(android.R.string.ok, null);
                }
                dialog = builder.create();
                if (shown.blocking) {
                    // Dismissing a blocking dialog closes the activity.
                    dialog.setOnDismissListener(d -> finish());
                }
                dialog.show();
            }
        });
    }

    @Override
    public String getInput(int id) {
        // The id is boxed, so the tag lookup matches by equals; an id with no EditText gives null.
        View view = column.findViewWithTag(id);
        return view instanceof EditText ? ((EditText) view).getText().toString() : null;
    }

    @Override
    public int getState() {
        return state;
    }

    /**
     * Closes the dialog shown, else shows the screen before this one again.
     */
    @Override
    public void goBack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                } else if (previous != null) {
                    current = previous;
                    render(previous);
                }
            }
        });
    }

    @Override
    public void finish() {
        // Posted to the UI thread, because the controller and the dialog's dismiss listener both
        // call finish.
        runOnUiThread(super::finish);
    }
}
