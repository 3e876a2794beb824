package app.root.client.common.data.tds;

import java.util.List;

/**
 * A transaction pending on the server: its identifier, name, secure channel message and fields.
 */
public class TdsMessage {
    private String identifier;
    private String name;
    private String secureChannelMessage;
    private List<TdsDataField> dataFields;

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setSecureChannelMessage(String secureChannelMessage) {
        this.secureChannelMessage = secureChannelMessage;
    }

    public String getSecureChannelMessage() {
        return secureChannelMessage;
    }

    public void setDataFields(List<TdsDataField> dataFields) {
        this.dataFields = dataFields;
    }

    public List<TdsDataField> getDataFields() {
        return dataFields;
    }
}
