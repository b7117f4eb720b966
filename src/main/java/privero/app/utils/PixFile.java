/*
 * Describes a file by name, size in bytes and a date string; toString gives "name (size bytes) -
 * date".
 */
package privero.app.utils;

public class PixFile {
    public String name;
    public long size; //in bytes
    public String date;

    @Override
    public String toString() {
        return this.name + " (" + this.size + " bytes) - " + this.date;
    }
}
