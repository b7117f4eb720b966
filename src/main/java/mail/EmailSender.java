/*
 * Posts a JSON call {"method":"sendMail","args":[to, subject, body, packageName]} to the backend
 * with the app version in a header, and reports whether it answered with a 2xx status.
 */
package mail;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import app.prefs.AppStorage;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import privero.app.R;
import privero.app.utils.AppLog;

/** Sends an email through the app's backend, posted the way SmugMug.SendLog posts the log ("sendMail"). */
public final class EmailSender {
    public static final String url = "https://upload-server.example/phpSmugAPI/api";

    /** Blocks until the backend answers; true when it accepted the mail. */
    public static boolean send(String to, String subject, String body, String packageName) {
        Map<String, Object> json = new HashMap<>();
        json.put("method", "sendMail");
        json.put("args", new String[]{to, subject, body, packageName});
        Request request = new Request.Builder().url(url)
                .header("X-PixVersion", AppStorage.getStringPref(R.string.prefs_version))
                .header("X-Request", "method")
                .post(RequestBody.create(new Gson().toJson(json), MediaType.get("application/json; charset=utf-8")))
                .build();
        // execute blocks, and Android throws NetworkOnMainThreadException on the main thread, so
        // callers must run this elsewhere; try-with-resources closes the response.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.isSuccessful();
        } catch (Exception e) {
            AppLog.logError("EmailSender", "send to " + to, e);
            return false;
        }
    }
}
