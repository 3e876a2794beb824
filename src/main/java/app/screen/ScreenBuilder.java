/*
 * Collects what one screen shows: its type, heading, free texts, colours and an ordered item list.
 * The item list is built through addItem and addBreak, and getItems hands that same list to
 * whoever draws the screen. The other members are set and read independently, and none of them
 * depends on another.
 */
package app.screen;

import app.config.parser.view.Color;
import app.config.parser.view.ColorWithAlpha;
import app.config.parser.view.TextLayout;
import app.config.parser.view.TextList;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen to show: its type (the flow state it belongs to), heading, free texts, look and its
 * items in order (texts, input fields, list entries and buttons of app.screen.items); a break
 * is a null item.
 */
public class ScreenBuilder {
    private int type;
    private String heading;
    private TextList content;
    /**
     * Display order is insertion order; a null entry marks a break, so code reading the list must
     * expect nulls.
     */
    private final List<Object> items = new ArrayList<>();
    private boolean closable;
    private boolean standalone;
    private int infoId;
    private String layoutType;
    private Color textColor;
    private ColorWithAlpha backgroundColor;
    private Color layoutId;
    private TextLayout title;
    private ColorWithAlpha primaryId;
    private Color accentColor;
    private Color secondaryId;
    private String background;

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void addItem(Object item) {
        items.add(item);
    }

    public void addBreak(boolean visible) {
        // addBreak(false) adds nothing, so a caller can pass its condition straight in instead of
        // wrapping the call in its own if.
        if (visible) {
            items.add(null);
        }
    }

    public List<Object> getItems() {
        // Returns the live list, including any null breaks; adding to it directly skips addBreak's
        // check.
        return items;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getHeading() {
        return heading;
    }

    public void setContent(TextList content) {
        this.content = content;
    }

    public TextList getContent() {
        return content;
    }

    public void setClosable(boolean closable) {
        this.closable = closable;
    }

    public boolean isClosable() {
        return closable;
    }

    public void setStandalone(boolean standalone) {
        this.standalone = standalone;
    }

    public void setInfoId(int infoId) {
        this.infoId = infoId;
    }

    public void setLayoutType(String layoutType) {
        this.layoutType = layoutType;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

    public Color getTextColor() {
        return textColor;
    }

    public void setBackgroundColor(ColorWithAlpha backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public ColorWithAlpha getBackgroundColor() {
        return backgroundColor;
    }

    public void setLayoutId(Color layoutId) {
        this.layoutId = layoutId;
    }

    public void setTitle(TextLayout title) {
        this.title = title;
    }

    public void setPrimaryId(ColorWithAlpha primaryId) {
        this.primaryId = primaryId;
    }

    public void setAccentColor(Color accentColor) {
        this.accentColor = accentColor;
    }

    public void setSecondaryId(Color secondaryId) {
        this.secondaryId = secondaryId;
    }

    public void setBackground(String background) {
        this.background = background;
    }
}
