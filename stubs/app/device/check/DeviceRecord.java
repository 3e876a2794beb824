/*
 * Part of the stand-in for the location service: an authorized zone, in degrees.
 */
package app.device.check;

public class DeviceRecord {
    final double south;
    final double west;
    final double north;
    final double east;

    public DeviceRecord(double south, double west, double north, double east) {
        this.south = south;
        this.west = west;
        this.north = north;
        this.east = east;
    }
}
