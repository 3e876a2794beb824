/*
 * Holds a text style as plain values: the font is null, size and align are 0, the three flags are
 * false and the colour is black until set. applyLayout copies another layout's whole style in one
 * call. TextContent and TextValue use it to take a style without replacing their own layout
 * object.
 */
package app.config.parser.view;

/**
 * Text style of a layout class: font, size, bold, italic, underline, alignment and colour.
 */
public class TextLayout {
    private String font;
    private int size;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private int align;
    private Color color = new Color();

    public void setFont(String font) {
        this.font = font;
    }

    public String getFont() {
        return font;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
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

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public int getAlign() {
        return align;
    }

    public Color getColor() {
        return color;
    }

    /**
     * Copies the style of the given layout into this one.
     */
    public void applyLayout(TextLayout src) {
        // Overwrites all seven fields, so unset values in src, such as a null font or size 0,
        // replace this layout's set ones too.
        font = src.font;
        size = src.size;
        bold = src.bold;
        italic = src.italic;
        underline = src.underline;
        align = src.align;
        color = src.color;
    }
}
