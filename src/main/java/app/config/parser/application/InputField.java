/*
 * Stores one data field's settings as the parser sets them. Only the maximum length and the input
 * type are read back here, and no value is checked, so a minimum above the maximum is kept as
 * given.
 */
package app.config.parser.application;

/**
 * One data field of an action (0 manual, 1 image, 2 both); runtime data 0 version, 1 rooting status, 2 serial suffix, 3 none.
 */
public class InputField {
    private int inputType;
    private boolean inputEnabled;
    private int minLength;
    private int maxLength;
    /**
     * One of 0 to 3 as the class comment lists, stored without a range check; unset, it reads 0.
     */
    private int runtimeData;

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setRuntimeData(int runtimeData) {
        this.runtimeData = runtimeData;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getInputType() {
        return inputType;
    }
}
