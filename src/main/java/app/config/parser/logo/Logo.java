/*
 * Extends a switchable screen with a file name, the text read from that file and the text's
 * layout. The constructor passes false, so the page starts switched off. The file name and text
 * are null until set, and the layout is made once and filled in place.
 */
package app.config.parser.logo;

import app.config.parser.model.Screen;
import app.config.parser.view.TextLayout;

/**
 * The EULA page: whether it is shown, the asset file that holds its text and that text's layout.
 */
public class Logo extends Screen {
    private String fileName;
    private String value;
    private final TextLayout layout = new TextLayout();

    public Logo() {
        super(false);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public TextLayout getLayout() {
        return layout;
    }

    /**
     * The agreement's text, read from its file when the profile is loaded.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
