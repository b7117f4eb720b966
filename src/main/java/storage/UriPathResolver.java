package storage;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import app.prefs.AppStorage;

/**
 * The file path of a folder or file picked through the system's document picker.
 */
public final class UriPathResolver {
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String id = DocumentsContract.isDocumentUri(context, uri)
                ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
        return AppStorage.resolveDocumentFilePath(id);
    }

}
