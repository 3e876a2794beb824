/*
 * Groups the older-version settings: two switches, eight data field limits, the challenge limits
 * and the field names of the activation and time answers. Every part object is made once with the
 * instance, and the getters return those same objects, so callers fill them in place rather than
 * replacing them.
 */
package app.config.parser.compatibility;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings kept for profiles and servers of older versions.
 */
public class BackwardCompatibility {
    private boolean checksumEnabled;
    private boolean advancedActivationV1Enabled;
    /**
     * Always starts with eight entries, index 0 for the first field; getDataFields returns this
     * live list, so changes made through it alter this object.
     */
    private final List<DataField> dataFields = newDataFields();
    private final DataField challenge = new DataField();
    private final ActivationResponse activationResponse = new ActivationResponse();
    private final SynchronizeTimeResponse synchronizeTime = new SynchronizeTimeResponse();

    public void setChecksumEnabled(boolean checksumEnabled) {
        this.checksumEnabled = checksumEnabled;
    }

    public void setAdvancedActivationV1Enabled(boolean advancedActivationV1Enabled) {
        this.advancedActivationV1Enabled = advancedActivationV1Enabled;
    }

    public List<DataField> getDataFields() {
        return dataFields;
    }

    public DataField getChallenge() {
        return challenge;
    }

    public ActivationResponse getActivationResponse() {
        return activationResponse;
    }

    public SynchronizeTimeResponse getSynchronizeTime() {
        return synchronizeTime;
    }

    /**
     * One slot for each of the eight data fields.
     */
    private static List<DataField> newDataFields() {
        List<DataField> fields = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            fields.add(new DataField());
        }
        return fields;
    }
}
