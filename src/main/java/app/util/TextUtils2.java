package app.util;

/**
 * Text helpers.
 */
public class TextUtils2 {
    /**
     * Replaces every occurrence of find in src.
     */
    public static String replace(String src, String find, String repl) {
        return src.replace(find, repl);
    }
}
