/*
 * Pairs a return code with the event read; the one-argument super call leaves the state bytes
 * null, so getData is always null here.
 */
package app.core.engine.digipass.results;

import app.core.engine.digipass.data.EventData;

public class EventResult extends ReturnCodeResult {
    private final EventData eventData;

    public EventResult(int returnCode, EventData eventData) {
        super(returnCode);
        this.eventData = eventData;
    }

    public EventData getEventData() {
        return eventData;
    }
}
