/*
 * Holds the parsed message's numbers beside the display template it extends: the flags word is a
 * bitmask of SECURE, CHALLENGE and INTERNAL, and each is tested on its own, so flags 5 reads as
 * secure and internal without a challenge.
 */
package app.message;

import display.data.DisplayRow;
import display.data.DisplayText;
import display.template.DisplayTemplate;

/**
 * The content of a secure channel message: the instance and application it is for, how it is
 * signed, and what it shows (a title over a key/value table, or the title alone as free text).
 */
public class MessageData extends DisplayTemplate {
    /** The message is signed with a code of its application. */
    public static final int SECURE = 1;
    /** The message carries a challenge of its own. */
    public static final int CHALLENGE = 2;
    /** The message is meant for the app itself, which shows its details first. */
    public static final int INTERNAL = 4;

    private final int instanceId;
    private final int applicationIndex;
    private final int flags;

    public MessageData(int instanceId, int applicationIndex, int flags, DisplayText title, DisplayRow[] rows) {
        // The first argument to DisplayTemplate is 0 when rows exist and 2 when there are none,
        // the table and free-text forms; the title goes in twice, and a null rows array fails
        // here.
        super(rows.length > 0 ? 0 : 2, title, title, rows, null, false);
        this.instanceId = instanceId;
        this.applicationIndex = applicationIndex;
        this.flags = flags;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public int getApplicationIndex() {
        return applicationIndex;
    }

    public boolean isSecure() {
        return (flags & SECURE) != 0;
    }

    public boolean hasChallenge() {
        return (flags & CHALLENGE) != 0;
    }

    public boolean isInternal() {
        return (flags & INTERNAL) != 0;
    }
}
