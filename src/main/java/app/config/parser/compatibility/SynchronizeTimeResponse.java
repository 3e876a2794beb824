/*
 * One string, null until set and stored as given.
 */
package app.config.parser.compatibility;

/**
 * Name of the server time field of a time synchronization answer.
 */
public class SynchronizeTimeResponse {
    private String serverTime;

    public void setServerTime(String serverTime) {
        this.serverTime = serverTime;
    }
}
