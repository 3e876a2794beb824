/*
 * Keeps texts in the order added; getTexts returns the live list, so changes made through it reach
 * this object.
 */
package app.config.parser.view;

import app.config.parser.text.TextContent;

import java.util.ArrayList;
import java.util.List;

/**
 * The free texts of a view, in document order.
 */
public class TextList {
    private final List<TextContent> texts = new ArrayList<>();

    public void addText(TextContent text) {
        texts.add(text);
    }

    public List<TextContent> getTexts() {
        return texts;
    }
}
