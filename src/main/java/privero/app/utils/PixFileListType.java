/*
 * A Gson TypeToken subclass that keeps the generic type List<PixFile>, so a list of PixFile can be
 * deserialized.
 */
package privero.app.utils;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class PixFileListType extends TypeToken<List<PixFile>> {
    public PixFileListType() {
        /** this method is empty */
    }
}
