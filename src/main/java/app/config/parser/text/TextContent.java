/*
 * Pairs a text with a layout made once with the object; an input field adds a comment, which is
 * null otherwise. setStyle and copy write into that layout through applyLayout, so the layout
 * object itself is never replaced.
 */
package app.config.parser.text;

import app.config.parser.view.TextLayout;

/**
 * One text of a bundle with its layout; an input field also keeps its comment.
 */
public class TextContent {
    private String text;
    private String comment;
    private final TextLayout layout = new TextLayout();

    public TextContent(String text) {
        this.text = text;
    }

    public TextContent(String text, String comment) {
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

    public TextLayout getLayout() {
        return layout;
    }

    public void setStyle(TextLayout style) {
        layout.applyLayout(style);
    }

    /**
     * A copy whose text and layout can change apart from this one.
     */
    public TextContent copy() {
        // The new object gets its own TextLayout, then takes this one's style through applyLayout.
        TextContent copy = new TextContent(text, comment);
        copy.layout.applyLayout(layout);
        return copy;
    }
}
