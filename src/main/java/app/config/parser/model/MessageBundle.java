/*
 * Keeps the texts of one screen in two tables keyed by id, plus a title, a background and a menu
 * item. Texts, input fields, buttons and errors share one table, and display fields use the other.
 * Missing entries are filled from a parent or the general view through inherit, which only adds
 * what this bundle lacks, so the order of calls decides which value wins.
 */
package app.config.parser.model;

import app.config.parser.text.TextContent;
import app.config.parser.view.TextLayout;
import app.config.parser.view.TextList;
import app.config.parser.view.TextValue;

import java.util.Hashtable;
import java.util.Map;

/**
 * Texts of one screen by id: its title, menu item, free texts and one store for texts, input
 * fields, buttons and errors. Display fields repeat text ids, so they are kept apart.
 */
public class MessageBundle {
    private String title;
    private String background;
    /**
     * Made in the constructor and never replaced; the no-argument constructor gives it a null text
     * and leaves the title null.
     */
    private final TextValue menuItem;
    private final TextList texts = new TextList();
    /**
     * Shared by four add methods, so a later add with the same id replaces the earlier one:
     * addText("A", "x") then addButton("A", "y") makes getText("A") return "y". A Hashtable
     * refuses null, so a null id throws NullPointerException.
     */
    private final Hashtable<String, TextContent> entries = new Hashtable<>();
    private final Hashtable<String, TextContent> displayFields = new Hashtable<>();

    public MessageBundle() {
        this(null, null);
    }

    public MessageBundle(String title, String menuItemText) {
        this.title = title;
        this.menuItem = new TextValue(menuItemText);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getBackground() {
        return background;
    }

    public TextValue getMenuItem() {
        return menuItem;
    }

    public TextList getTexts() {
        return texts;
    }

    public void addText(String id, String text) {
        entries.put(id, new TextContent(text));
    }

    public void addInputField(String id, String name, String comment) {
        entries.put(id, new TextContent(name, comment));
    }

    public void addButton(String id, String text) {
        entries.put(id, new TextContent(text));
    }

    public void addErrorMessage(String id, String text) {
        entries.put(id, new TextContent(text));
    }

    /**
     * Starts with empty text; adding the same id again replaces the entry and its layout.
     */
    public void addDisplayField(String id) {
        displayFields.put(id, new TextContent(""));
    }

    /**
     * The text, input field, button or error with this id, or null.
     */
    public TextContent getMessage(String id) {
        return entries.get(id);
    }

    public TextContent getDynamic(String id) {
        return displayFields.get(id);
    }

    /**
     * The text of the entry with this id, or null.
     */
    public String getText(String id) {
        TextContent entry = entries.get(id);
        return entry == null ? null : entry.getText();
    }

    /**
     * The layout of the display field with this id; a plain layout when the bundle has none.
     */
    public TextLayout getStyle(String id) {
        TextContent field = displayFields.get(id);
        // Returns a fresh layout on each call when the id is missing, so changes made to it are
        // not kept.
        return field == null ? new TextLayout() : field.getLayout();
    }

    /**
     * Looks only at the entries table; display fields and free texts do not count.
     */
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * Takes the parent's entries this bundle does not define; called before the bundle's own
     * tag is read, so the profile still overrides them.
     */
    public void applyTo(MessageBundle parent) {
        inherit(parent);
    }

    /**
     * Fills what is still missing from the general view.
     */
    public void applyGeneral(MessageBundle general) {
        inherit(general);
    }

    /**
     * Takes the background only when this bundle has none; the title, menu item and free texts are
     * never inherited.
     */
    private void inherit(MessageBundle from) {
        if (background == null) {
            background = from.background;
        }
        putAbsent(entries, from.entries);
        putAbsent(displayFields, from.displayFields);
    }

    private static void putAbsent(Map<String, TextContent> to, Map<String, TextContent> from) {
        for (Map.Entry<String, TextContent> e : from.entrySet()) {
            // Keeps this bundle's own value for an id and adds the source's object itself, not a
            // copy. With own OK="Yes" and source OK="Okay", Back="Back", OK stays "Yes" and Back
            // is added, shared with the source.
            to.putIfAbsent(e.getKey(), e.getValue());
        }
    }
}
