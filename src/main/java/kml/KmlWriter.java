/*
 * Collects GeoPoints in the public list, then save turns them into a KML 2.2 document written to a
 * path; open hands that file to another app through a content URI.
 */
package kml;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import privero.app.utils.AppLog;
import privero.app.utils.GeoPoint;

/** Writes photo locations as a KML file with one placemark per point, and opens it in a map app. */
public final class KmlWriter {
    public final List<GeoPoint> points;

    public KmlWriter(int capacity) {
        points = new ArrayList<>(capacity);
    }

    public void save(String path) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n");
        for (GeoPoint p : points) {
            // Only & and < are escaped, which element text requires; a null label gives an empty
            // name.
            String name = p.label == null ? "" : p.label.replace("&", "&amp;").replace("<", "&lt;");
            // KML lists longitude first: latitude 48.2 with longitude 16.37 gives "16.37,48.2".
            sb.append("<Placemark><name>").append(name).append("</name><Point><coordinates>")
                    .append(p.longitude).append(',').append(p.latitude).append("</coordinates></Point></Placemark>\n");
        }
        sb.append("</Document></kml>\n");
        try (FileWriter w = new FileWriter(path)) {
            w.write(sb.toString());
        } catch (IOException e) {
            // A write error is only logged; the caller is not told.
            AppLog.logError("KmlWriter", "save " + path, e);
        }
    }

    public static void open(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority is the package name, so a FileProvider must be declared under it covering
        // this path; otherwise getUriForFile throws IllegalArgumentException.
        intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName(), new File(path)),
                "application/vnd.google-earth.kml+xml");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
