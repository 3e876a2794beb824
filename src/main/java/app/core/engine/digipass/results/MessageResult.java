/*
 * Built through the one-argument ReturnCodeResult constructor, so getData is always null; the
 * content is stored as passed, null included.
 */
package app.core.engine.digipass.results;

/**
 * A message from the server opened: its return code (0 when it is well formed and intact) and
 * what it carries.
 */
public class MessageResult extends ReturnCodeResult {
    private final String content;

    public MessageResult(int returnCode, String content) {
        super(returnCode);
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
