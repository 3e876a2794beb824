package app.tds;

/**
 * One field of a transaction to sign: its key, and its name, title and detail as shown.
 */
public class TdsField {
    private final boolean hidden;
    private final String key;
    private final String name;
    private final String title;
    private final String detail;

    public TdsField(boolean hidden, String key, String name, String title, String detail) {
        this.hidden = hidden;
        this.key = key;
        this.name = name;
        this.title = title;
        this.detail = detail;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }
}
