/*
 * Adds two strings to TdsData through plain setters and getters; both stay null until set, and
 * nothing links the identifier to the message's contents.
 */
package app.root.client.common.data.tds;

import app.tds.TdsData;

/**
 * A transaction pending on the server: its identifier and secure channel message, beside the
 * name and fields it is shown with.
 */
public class TdsMessage extends TdsData {
    private String identifier;
    private String secureChannelMessage;

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setSecureChannelMessage(String secureChannelMessage) {
        this.secureChannelMessage = secureChannelMessage;
    }

    public String getSecureChannelMessage() {
        return secureChannelMessage;
    }
}
