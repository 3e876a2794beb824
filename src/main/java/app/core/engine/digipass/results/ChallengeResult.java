/*
 * Adds two strings, first and second, to the return code and state kept by ReturnCodeResult; all
 * are fixed at construction, and null is accepted since nothing checks them.
 */
package app.core.engine.digipass.results;

/**
 * A code computed over a challenge or signed data: the response, and the host code when the
 * server's answer can be checked too.
 */
public class ChallengeResult extends ReturnCodeResult {
    private final String first;
    private final String second;

    public ChallengeResult(int returnCode, byte[] data, String first, String second) {
        super(returnCode, data);
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
