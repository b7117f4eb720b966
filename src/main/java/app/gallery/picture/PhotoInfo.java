/*
 * Holds one gallery item's path, name, size and date, plus GPS coordinates read from EXIF data
 * when a boolean preference is on.
 */
package app.gallery.picture;

import android.media.ExifInterface;

import app.prefs.AppStorage;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

public final class PhotoInfo implements Serializable {

    public Date dateTaken;
    public String path;
    public String name;
    public long size;
    public Boolean starred;
    /**
     * The chained assignment also starts starred as false.
     */
    public final Boolean unstarredDefault = starred = false;
    public boolean hasLocation = false;
    public final float[] latLong = new float[2];

    public void loadExifLocation(String path) {
        this.path = path;
        if (AppStorage.getBooleanPref(2131755257)) {
            try {
                ExifInterface ei = new ExifInterface(this.path);
                // Both GPS tags must exist before getLatLong fills latLong; an IOException leaves
                // hasLocation false.
                if (ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null && ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null) {
                    hasLocation = true;
                    ei.getLatLong(latLong);
                }
            } catch (IOException e) {
            }
        }
    }
}
