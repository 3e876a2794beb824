package app.config.parser.view;

import java.util.ArrayList;
import java.util.List;

/**
 * The free texts of a view, in document order.
 */
public class TextList {
    private final List<TextItem> texts = new ArrayList<>();

    public void addText(TextItem text) {
        texts.add(text);
    }

    public List<TextItem> getTexts() {
        return texts;
    }
}
