/*
 * Describes one code generation action: its id, which crypto application makes the code, how the
 * action is triggered, how its result is shown (outputData) and eight input fields. newInputFields
 * makes the input fields once, so every slot holds an InputField and the array is never replaced;
 * the parser fills them in place. getMaxLength reads only the first field, and isPrefilled derives
 * its answer from inputType.
 */
package app.config.parser.application;

import app.config.parser.model.MessageBundle;

/**
 * A code generation action of the main list: its inputs (DTF1 to DTF8) and how its code is shown.
 */
public class CryptoAction extends MessageBundle {
    private String id;
    private boolean cryptoAppEnabled;
    private int cryptoAppIndex;
    private boolean generateResponseWithScore;
    private int actionTrigger;
    private final ValidationDetails outputData = new ValidationDetails();
    private int inputType;
    private boolean displayImageContent;
    private int imageFormat;
    /**
     * Always eight non-null entries, index 0 to 7 for the first to the eighth data field.
     */
    private final InputField[] inputFields = newInputFields();

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setCryptoAppEnabled(boolean cryptoAppEnabled) {
        this.cryptoAppEnabled = cryptoAppEnabled;
    }

    public void setCryptoAppIndex(int cryptoAppIndex) {
        this.cryptoAppIndex = cryptoAppIndex;
    }

    public void setGenerateResponseWithScore(boolean generateResponseWithScore) {
        this.generateResponseWithScore = generateResponseWithScore;
    }

    /**
     * Whether the code carries the risk status of the profile's score generation.
     */
    public boolean isGenerateResponseWithScore() {
        return generateResponseWithScore;
    }

    public void setActionTrigger(int actionTrigger) {
        this.actionTrigger = actionTrigger;
    }

    public ValidationDetails getOutputData() {
        return outputData;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setDisplayImageContent(boolean displayImageContent) {
        this.displayImageContent = displayImageContent;
    }

    public void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }

    public InputField[] getInputFields() {
        return inputFields;
    }

    /**
     * Filling every slot here lets callers index any of the eight fields without a null check.
     */
    private static InputField[] newInputFields() {
        InputField[] fields = new InputField[8];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new InputField();
        }
        return fields;
    }

    public boolean isCryptoAppEnabled() {
        return cryptoAppEnabled;
    }

    public int getCryptoAppIndex() {
        return cryptoAppIndex;
    }

    /**
     * The longest challenge (the first input) the action takes.
     */
    public int getMaxLength() {
        // Taken from field 0 alone; for example, fields with maximum lengths 16, 32 and so on give
        // 16.
        return inputFields[0].getMaxLength();
    }

    /**
     * What shows the action: 0 a button on the main list, 1 a notification, 2 both.
     */
    public int getActionTrigger() {
        return actionTrigger;
    }

    public int getImageFormat() {
        return imageFormat;
    }

    /**
     * Whether the data fields are filled from a scanned image.
     */
    public boolean isPrefilled() {
        // Only input type 1 counts: 0 and 2 both give false, so a field that may be entered either
        // way is not reported as prefilled.
        return inputType == 1;
    }
}
