/*
 * Extends the display and validation settings of a shown result with one integer that chooses the
 * image form, stored and returned unchanged; unset, it is 0, the QR code form.
 */
package app.config.parser.activation;

import app.config.parser.application.ValidationDetails;

/**
 * A result the app shows, as text and as an image: format 0 QR code, 1 the colour image code, 2 none.
 */
public class ImageOutput extends ValidationDetails {
    private int imageFormat;

    public void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }

    public int getImageFormat() {
        return imageFormat;
    }
}
