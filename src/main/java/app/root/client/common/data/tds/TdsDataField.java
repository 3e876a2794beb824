/*
 * Mutable bean with a setter and getter per field and no checks; until set, value is null,
 * dtfIndex and align are 0 and the three flags are false.
 */
package app.root.client.common.data.tds;

/**
 * One field of a pending transaction: its text, data field index and how it is shown (align 4 left, 8 right, 1 center).
 */
public class TdsDataField {
    private String value;
    private int dtfIndex;
    private boolean hidden;
    /**
     * Any int is accepted; 0, the default, is none of 4, 8 or 1.
     */
    private int align;
    private boolean bold;
    private boolean italic;

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setDtfIndex(int dtfIndex) {
        this.dtfIndex = dtfIndex;
    }

    public int getDtfIndex() {
        return dtfIndex;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public int getAlign() {
        return align;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isBold() {
        return bold;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isItalic() {
        return italic;
    }
}
