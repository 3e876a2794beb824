package app.transform;

/**
 * An authorized zone of the geolocation check, by its four bounds in degrees; every field starts at
 * 0.0 and no setter checks or clamps its value.
 */
public class AffineMatrix {
    private double north;
    private double west;
    private double south;
    private double east;
    public double getEast() {
        return east;
    }

    public double getNorth() {
        return north;
    }

    public double getSouth() {
        return south;
    }

    public double getWest() {
        return west;
    }

    public void setEast(double east) {
        this.east = east;
    }

    public void setNorth(double north) {
        this.north = north;
    }


    public void setSouth(double south) {
        this.south = south;
    }

    public void setWest(double west) {
        this.west = west;
    }
}
