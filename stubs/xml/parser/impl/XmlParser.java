/*
 * Stand-in for the XML reader of the original build (outside code that could not be had):
 * a thin wrapper over Android's org.xmlpull pull parser. Whitespace-only text is skipped, a
 * self-closing element gives a start tag then an end tag, and reading past the end throws.
 */
package xml.parser.impl;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

public class XmlParser {
    protected final XmlPullParser parser = Xml.newPullParser();

    public void setInput(InputStream is, String encoding) throws Exception {
        parser.setInput(is, encoding);
    }

    /**
     * Moves to the next tag or non-blank text and returns its event type.
     */
    public int next() {
        try {
            int type;
            do {
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                    throw new IllegalStateException("Unexpected end of document");
                }
                type = parser.next();
            } while (type == XmlPullParser.TEXT && parser.isWhitespace());
            return type;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public int getEventType() {
        try {
            return parser.getEventType();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public String getName() {
        return parser.getName();
    }

    public int getAttributeCount() {
        return parser.getAttributeCount();
    }

    public String getAttributeName(int index) {
        return parser.getAttributeName(index);
    }

    public String getAttributeValue(int index) {
        return parser.getAttributeValue(index);
    }

    /**
     * The text of the element whose start tag is current, ending on its end tag.
     */
    public String nextText() {
        try {
            return parser.nextText();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * True on the start tag of a self-closing element, false on any other event.
     */
    public boolean isEmpty() {
        try {
            return parser.getEventType() == XmlPullParser.START_TAG && parser.isEmptyElementTag();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
