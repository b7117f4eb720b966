/*
 * Plain holder for a latitude, a longitude and a label, with no range checks.
 */
package privero.app.utils;

public final class GeoPoint {
    public double latitude;
    public String label;
    public double longitude;
}
