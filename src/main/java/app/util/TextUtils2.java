package app.util;

import app.config.parser.request.CommandRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Text helpers: placeholders such as %_SerialNumber_% in texts and in server requests.
 */
public class TextUtils2 {
    /**
     * Replaces every occurrence of find in src.
     */
    public static String replacePlaceholder(String src, String find, String repl) {
        return src.replace(find, repl);
    }

    /**
     * Puts the value in place of the placeholder in the request's URL and body; a null value
     * leaves the request as it is.
     */
    public static void setParameter(CommandRequest request, String placeholder, String value) {
        if (value == null) {
            return;
        }
        if (request.getUrl() != null) {
            request.setValue(request.getUrl().replace(placeholder, value));
        }
        if (request.getBody() != null) {
            request.setBody(request.getBody().replace(placeholder, value));
        }
    }

    public static boolean hasParameter(CommandRequest request, String placeholder) {
        return (request.getUrl() != null && request.getUrl().contains(placeholder))
                || (request.getBody() != null && request.getBody().contains(placeholder));
    }

    /**
     * Whether the whole text matches the regular expression; null matches nothing.
     */
    public static boolean matches(String text, String pattern) {
        return text != null && pattern != null && text.matches(pattern);
    }

    /**
     * The parts of src between the separators, empty parts included.
     */
    public static String[] split(String src, String separator) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        int end;
        while ((end = src.indexOf(separator, start)) >= 0) {
            parts.add(src.substring(start, end));
            start = end + separator.length();
        }
        parts.add(src.substring(start));
        return parts.toArray(new String[0]);
    }

    /**
     * The text of a URL-encoded (UTF-8) value.
     */
    public static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A time in seconds since 1970, as GMT date and time ("2024-01-31 13:45:00").
     */
    public static String formatTimestamp(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(seconds * 1000));
    }

    /**
     * Lays a code out after a pattern: each X (or #) of the pattern takes the code's next
     * character, other characters are kept, and what the pattern leaves over is appended. For
     * example "123456" in "XXX XXX" gives "123 456".
     */
    public static String applyFormat(String value, String format) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length() && next < value.length(); i++) {
            char c = format.charAt(i);
            out.append(c == 'X' || c == 'x' || c == '#' ? value.charAt(next++) : c);
        }
        return out.append(value.substring(next)).toString();
    }
}
