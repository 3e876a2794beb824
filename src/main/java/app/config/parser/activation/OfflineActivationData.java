/*
 * Stores the offline activation settings as the parser sets them. Some are read back under other
 * names: isPasswordShown returns displayImageContent, isSerialFull returns useSerialNumber and
 * isReactivationCounted returns useErc, so renaming a field means changing its getter too.
 */
package app.config.parser.activation;

/**
 * Offline activation: how the activation data is entered (0 manual, 1 image, 2 both).
 */
public class OfflineActivationData {
    private boolean displayImageContent;
    private boolean useErc;
    /**
     * One of 0, 1 or 2 as the class comment lists; stored as given, with no range check.
     */
    private int inputType;
    private int imageFormat;
    private boolean useSerialNumber;

    public void setDisplayImageContent(boolean displayImageContent) {
        this.displayImageContent = displayImageContent;
    }

    public void setUseErc(boolean useErc) {
        this.useErc = useErc;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }

    public void setUseSerialNumber(boolean useSerialNumber) {
        this.useSerialNumber = useSerialNumber;
    }

    public boolean isPasswordShown() {
        return displayImageContent;
    }

    public boolean isSerialFull() {
        return useSerialNumber;
    }

    public boolean isReactivationCounted() {
        return useErc;
    }

    public int getImageFormat() {
        return imageFormat;
    }
}
