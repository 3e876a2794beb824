/*
 * Holds the main list: its actions in one live list of any type, an index into that list for the
 * transaction signing action, and a launch-at-startup string.
 */
package app.config.parser.application;

import app.config.parser.model.MessageBundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions of the main list, in document order.
 */
public class Application extends MessageBundle {
    /**
     * Unset, it is 0, which also names the first action, so it cannot tell "none" from "first";
     * nothing here checks it against the list size.
     */
    private int transactionSigningIndex;
    private String launchAtStartup;
    private final List<Object> actions = new ArrayList<>();

    public void setTransactionSigningIndex(int transactionSigningIndex) {
        this.transactionSigningIndex = transactionSigningIndex;
    }

    /**
     * The position of the transaction data signing action among the actions.
     */
    public int getTransactionSigningIndex() {
        return transactionSigningIndex;
    }

    public void setLaunchAtStartup(String launchAtStartup) {
        this.launchAtStartup = launchAtStartup;
    }

    public List<Object> getActions() {
        return actions;
    }
}
