/*
 * Index 0 holds the first challenge field's placeholder and index 7 the eighth, eight entries in
 * all.
 */
package app.core.client.common.constants;

/**
 * Placeholders of the challenge fields in a server request, in field order.
 */
public final class Placeholders {
    public static String[] names = {
        "%_Challenge1_%", "%_Challenge2_%", "%_Challenge3_%", "%_Challenge4_%",
        "%_Challenge5_%", "%_Challenge6_%", "%_Challenge7_%", "%_Challenge8_%"
    };

    private Placeholders() {
    }
}
