/*
 * Lists the placeholder names of data fields one to eight; index i holds the name of field i+1, so
 * NAMES[0] is field 1.
 */
package core.sdk.app.common.network;

/**
 * Placeholders of the eight data fields in a server request.
 */
public final class ExtendedFields {
    public static final String[] NAMES = {
        "%_DataField1_%", "%_DataField2_%", "%_DataField3_%", "%_DataField4_%",
        "%_DataField5_%", "%_DataField6_%", "%_DataField7_%", "%_DataField8_%"
    };

    private ExtendedFields() {
    }
}
