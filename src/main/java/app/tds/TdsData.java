package app.tds;

import java.util.List;

/**
 * A transaction the server holds for signing: its name and its fields (TdsField).
 */
public class TdsData {
    private final String name;
    private final List<Object> items;

    public TdsData(String name, List<Object> items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public List<Object> getItems() {
        return items;
    }
}
