package app.config.parser.view;

/**
 * One text of a bundle with its layout; an input field also keeps its comment.
 */
public class TextItem {
    private String text;
    private String comment;
    private final TextLayout color = new TextLayout();

    public TextItem(String text) {
        this.text = text;
    }

    public TextItem(String text, String comment) {
        this.text = text;
        this.comment = comment;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getComment() {
        return comment;
    }

    public TextLayout getColor() {
        return color;
    }
}
