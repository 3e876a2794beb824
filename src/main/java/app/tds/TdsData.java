package app.tds;

import app.root.client.common.data.tds.TdsDataField;

import java.util.ArrayList;
import java.util.List;

/**
 * A transaction the server holds for signing as the app shows it: its name and its fields
 * (TdsField), each with its text.
 */
public class TdsData {
    private String name;
    private List<TdsDataField> dataFields;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDataFields(List<TdsDataField> dataFields) {
        this.dataFields = dataFields;
    }

    public List<TdsDataField> getDataFields() {
        return dataFields;
    }

    public List<Object> getItems() {
        List<Object> items = new ArrayList<>();
        for (TdsDataField field : dataFields) {
            items.add(new TdsField(field.isHidden(), field.getValue(), "", "", ""));
        }
        return items;
    }
}
