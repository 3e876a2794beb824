/*
 * Three ints, 0 until set, so a new Color is black; the setters store any value as given, without
 * clamping it to 0-255.
 */
package app.config.parser.view;

/**
 * An RGB colour, each part 0-255.
 */
public class Color {
    private int red;
    private int green;
    private int blue;

    public void setRed(int red) {
        this.red = red;
    }

    public void setGreen(int green) {
        this.green = green;
    }

    public void setBlue(int blue) {
        this.blue = blue;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }
}
