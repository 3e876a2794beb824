package app.config.parser.activation;

/**
 * Format of an image the app shows: 0 QR code, 1 Cronto, 2 none.
 */
public class ImageOutput {
    private int imageFormat;

    public void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }
}
