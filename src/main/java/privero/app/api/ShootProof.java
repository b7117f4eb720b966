/*
 * Client for the ShootProof v2 API. It covers the OAuth2 code exchange and refresh, then gallery
 * calls that create an event, password-protect it and upload photos and a cover. The code, tokens
 * and expiry live in AppStorage preferences, so auth or refreshToken must succeed before the other
 * calls, which read the stored access token on each request. An instance keeps the event made by
 * its last createGallery call in currentGalleryID, and setPassword, uploadPhoto and
 * uploadGalleryCover send that id, so they belong after createGallery on the same instance. Each
 * network method posts a multipart form synchronously with a new OkHttpClient and succeeds only
 * when the reply's stat is "ok". Otherwise it returns false, an empty string or an empty map and
 * leaves the cause in lastReason.
 */
package privero.app.api;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import app.prefs.AppStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import privero.app.R;
import privero.app.utils.AppLog;

public class ShootProof {
    private String TAG = "ShootProof";
    /**
     * Cause of the most recent failure. Every method except getFailReason clears it on entry, so
     * it is empty after a success. It holds the server's msg, else its code, else the raw reply,
     * or an exception's toString.
     */
    private String lastReason = "";
    /**
     * Event id from the last createGallery call. createGallery empties it before its request, so
     * after a failed create the later calls send an empty event_id.
     */
    private String currentGalleryID = "";

    /**
     * Exchanges an authorization code for tokens, using the stored client id and redirect uri. The
     * code is saved before the request, even if the exchange fails, and refreshToken later reads
     * it from there. On stat "ok" the access token, refresh token and expires_in are stored as
     * strings.
     */
    public boolean auth(String code) {
        AppLog.logInfo(TAG + "+auth", "auth(***)");
        lastReason = "";

        AppStorage.putStringPref( R.string.shootproof_code, code);

        OkHttpClient client = new OkHttpClient();

        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("code", code)
                .addFormDataPart("grant_type","authorization_code")
                .addFormDataPart("client_id",  AppStorage.getStringPref(R.string.shootproof_client_id))
                .addFormDataPart("redirect_uri", AppStorage.getStringPref(R.string.shootproof_redirect_uri))
                .addFormDataPart("scope", "sp.studio.info sp.event.get_list sp.event.create sp.event.photo_exists sp.event.get_photos sp.album.get_list sp.album.create sp.album.get_photos sp.photo.upload sp.photo.delete sp.order.get_list sp.order.get_details sp.auth.deauthorize,sp.event.set_access_level")
                .build();

        Request request = new Request.Builder()
                .url("https://auth.shootproof.com/oauth2/authorization/token")
                .method("POST", formBody)
                .build();
        AppLog.logInfo(TAG + "+auth", "request = "+request.toString());
        AppLog.logInfo(TAG + "+auth", "formBody = "+formBody.toString());

        AppLog.logInfo(TAG + "+auth", "code = ***");
        AppLog.logInfo(TAG + "+auth", "grant_type = authorization_code");
        AppLog.logInfo(TAG + "+auth", "client_id = "+AppStorage.getStringPref(R.string.shootproof_client_id));
        AppLog.logInfo(TAG + "+auth", "redirect_uri = "+AppStorage.getStringPref(R.string.shootproof_redirect_uri));
        // The code appears only as *** in these log lines, while client id, redirect uri and scope
        // are logged as sent.
        AppLog.logInfo(TAG + "+auth", "scope = sp.studio.info sp.event.get_list sp.event.create sp.event.photo_exists sp.event.get_photos sp.album.get_list sp.album.create sp.album.get_photos sp.photo.upload sp.photo.delete sp.order.get_list sp.order.get_details sp.auth.deauthorize,sp.event.set_access_level");

        String bodyString = "";
        try {
            // The HTTP status is not checked; an error body goes through the same stat parsing
            // below.
            bodyString = client.newCall(request).execute().body().string();
        } catch (IOException e) {
            AppLog.logError(TAG + "+auth", "Error on client.newCall", e);
            lastReason = e.toString();
            return false;
        }

        try {
            JSONObject serverObject = new JSONObject(bodyString);
            // A reply without stat makes getString throw, so it lands in the JSONException branch
            // rather than here. For a failed stat, {"stat":"fail","code":"x"} sets lastReason to
            // "x" because msg is absent.
            if (!serverObject.getString("stat").equalsIgnoreCase("ok")) {
                AppLog.logError(TAG + "+auth", "Status not ok: " + bodyString, null);

                if (serverObject.has("msg")) {
                    lastReason = serverObject.getString("msg");
                } else if (serverObject.has("code")) {
                    lastReason = serverObject.getString("code");
                } else {
                    lastReason = bodyString;
                }
                return false;
            } else {
                // got access_token
                AppStorage.putStringPref(R.string.shootproof_access_token, serverObject.getString("access_token"));
                AppStorage.putStringPref(R.string.shootproof_refresh_token, serverObject.getString("refresh_token"));
                AppStorage.putStringPref(R.string.shootproof_expires_in, serverObject.getString("expires_in"));
            }
        } catch (JSONException e) {
            AppLog.logError(TAG + "+auth", "JSONException while parsing reply", e);
            lastReason = e.toString();
            return false;
        }
        AppLog.logInfo(TAG + "+auth", "auth() => success => true");
        return true;
    }

    /**
     * Trades the stored refresh token for a new token set at the same endpoint, sending the stored
     * code as well. Reply handling matches auth. All three stored values are overwritten on
     * success, so the next API call uses the new access token.
     */
    public boolean refreshToken() {
        AppLog.logInfo(TAG + "+refreshToken", "refreshToken()");
        lastReason = "";

        OkHttpClient client = new OkHttpClient();

        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("code", AppStorage.getStringPref(R.string.shootproof_code))
                .addFormDataPart("grant_type","refresh_token")
                .addFormDataPart("refresh_token", AppStorage.getStringPref(R.string.shootproof_refresh_token) )
                .addFormDataPart("scope", "sp.studio.info sp.event.get_list sp.event.create sp.event.photo_exists sp.event.get_photos sp.album.get_list sp.album.create sp.album.get_photos sp.photo.upload sp.photo.delete sp.order.get_list sp.order.get_details sp.auth.deauthorize,sp.event.set_access_level")
                .build();

        Request request = new Request.Builder()
                .url("https://auth.shootproof.com/oauth2/authorization/token")
                .method("POST", formBody)
                .build();

        String bodyString = "";
        try {
            bodyString = client.newCall(request).execute().body().string();
        } catch (IOException e) {
            AppLog.logError(TAG + "+refreshToken", "Error on client.newCall", e);
            lastReason = e.toString();
            return false;
        }

        try {
            // A reply lacking a new refresh_token stores the new access token but keeps the old
            // refresh token, and returns false.
            JSONObject serverObject = new JSONObject(bodyString);
            if (!serverObject.getString("stat").equalsIgnoreCase("ok")) {
                AppLog.logError(TAG + "+refreshToken", "Status not ok: " + bodyString, null);

                if (serverObject.has("msg")) {
                    lastReason = serverObject.getString("msg");
                } else if (serverObject.has("code")) {
                    lastReason = serverObject.getString("code");
                } else {
                    lastReason = bodyString;
                }
                return false;
            } else {
                // got access_token
                AppStorage.putStringPref(R.string.shootproof_access_token, serverObject.getString("access_token"));
                AppStorage.putStringPref(R.string.shootproof_refresh_token, serverObject.getString("refresh_token"));
                AppStorage.putStringPref(R.string.shootproof_expires_in, serverObject.getString("expires_in"));
            }
        } catch (JSONException e) {
            AppLog.logError(TAG + "+refreshToken", "JSONException while parsing reply", e);
            lastReason = e.toString();
            return false;
        }

        AppLog.logInfo(TAG + "+refreshToken", "refreshToken() => success => true");
        return true;
    }

    /**
     * Creates an event named galleryName and returns a map that holds the keys id and url on every
     * return shown. Both stay empty on a failed request or stat, so callers can test id instead of
     * catching errors. On success id is the event id and url its view_url.
     */
    public Map<String, String> createGallery(String galleryName) {
        AppLog.logInfo(TAG + "+createGallery", "createGallery(" + galleryName +")");
        lastReason = "";

        // Cleared first so a failed create cannot leave the previous gallery as the target of
        // later uploads.
        currentGalleryID = "";

        Map<String, String> retvals = new HashMap<String, String>();
        retvals.put("id", "");
        retvals.put("url", "");

        OkHttpClient client = new OkHttpClient();

        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("method", "sp.event.create")
                .addFormDataPart("event_name", galleryName)
                .addFormDataPart("access_token",  AppStorage.getStringPref(R.string.shootproof_access_token))
                .build();

        Request request = new Request.Builder()
                .url("https://api.shootproof.com/v2")
                .method("POST", formBody)
                .build();

        String bodyString = "";
        try {
            // A network error returns the map with empty values and puts the exception text in
            // lastReason.
            bodyString = client.newCall(request).execute().body().string();
        } catch (IOException e) {
            AppLog.logError(TAG + "+createGallery", "Error on client.newCall", e);
            lastReason = e.toString();
            return retvals;
        }

        try {
            JSONObject serverObject = new JSONObject(bodyString);
            if (!serverObject.getString("stat").equalsIgnoreCase("ok")) {
                AppLog.logError(TAG + "+createGallery", "Status not ok: " + bodyString, null);

                if (serverObject.has("msg")) {
                    lastReason = serverObject.getString("msg");
                } else if (serverObject.has("code")) {
                    lastReason = serverObject.getString("code");
                } else {
                    lastReason = bodyString;
                }
                return retvals;
            } else {
                // got event_id
                JSONObject event = serverObject.getJSONObject("event");
                currentGalleryID = event.getString("id");
                retvals.put("id", currentGalleryID );
                retvals.put("url", event.getString("view_url") );
            }
        } catch (JSONException e) {
            AppLog.logError(TAG + "+createGallery", "JSONException while parsing reply", e);
            lastReason = e.toString();
            return retvals;
        }
        AppLog.logInfo(TAG + "+createGallery", "createGallery() => success => " + currentGalleryID);
        return retvals;
    }

    /**
     * Puts the current gallery behind galleryPassword by sending access level public_password for
     * currentGalleryID. Only stat is read from the reply.
     */
    public boolean setPassword(String galleryPassword) {
        AppLog.logInfo(TAG + "+setPassword", "set_access_level()");
        lastReason = "";

        OkHttpClient client = new OkHttpClient();

        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("method", "sp.event.set_access_level")
                .addFormDataPart("access_token",  AppStorage.getStringPref(R.string.shootproof_access_token))
                .addFormDataPart("event_id", currentGalleryID)
                .addFormDataPart("access_level", "public_password")
                .addFormDataPart("password", galleryPassword)
                .build();

        Request request = new Request.Builder()
                .url("https://api.shootproof.com/v2")
                .method("POST", formBody)
                .build();

        String bodyString = "";
        try {
            bodyString = client.newCall(request).execute().body().string();
        } catch (IOException e) {
            AppLog.logError(TAG + "+setPassword", "Error on client.newCall", e);
            lastReason = e.toString();
            return false;
        }

        try {
            JSONObject serverObject = new JSONObject(bodyString);
            if (!serverObject.getString("stat").equalsIgnoreCase("ok")) {
                AppLog.logError(TAG + "+setPassword", "Status not ok: " + bodyString, null);

                if (serverObject.has("msg")) {
                    lastReason = serverObject.getString("msg");
                } else if (serverObject.has("code")) {
                    lastReason = serverObject.getString("code");
                } else {
                    lastReason = bodyString;
                }
                return false;
            }
        } catch (JSONException e) {
            AppLog.logError(TAG + "+setPassword", "JSONException while parsing reply", e);
            lastReason = e.toString();
            return false;
        }

        AppLog.logInfo(TAG + "+setPassword", "setPassword() => success => true");
        return true;
    }

    /**
     * Uploads one file into the current gallery. A missing file fails before any network call,
     * with lastReason naming the path. The part is declared image/jpeg whatever the file's
     * extension. OkHttp reads the file from disk while the request is written.
     */
    public boolean uploadPhoto(File fileToUpload) {
        AppLog.logInfo(TAG + "+uploadPhoto", "uploadPhoto(" + fileToUpload.getPath() +")");
        lastReason = "";

        if (!fileToUpload.exists()) {
            AppLog.logError(TAG + "+uploadPhoto", "File to upload does not exist: " + fileToUpload.getPath() , null);
            lastReason = "File to upload does not exist: " + fileToUpload.getPath();
            return false;
        }

        OkHttpClient client = new OkHttpClient();

        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("method", "sp.photo.upload")
                .addFormDataPart("event_id", currentGalleryID);
        // attach the photo as a JPEG form part
        String name = fileToUpload.getName();
        MediaType mediaType = MediaType.get("image/jpeg");
        // createFormData puts the local file name into the part header, so the server receives it
        // as given, for example IMG_1.jpg.
        MultipartBody.Part part = MultipartBody.Part.createFormData("photo", name, RequestBody.create(mediaType, fileToUpload));
        builder.addPart(part);
        MultipartBody requestBody = builder
                .addFormDataPart("access_token",  AppStorage.getStringPref(R.string.shootproof_access_token))
                .build();

        Request request = new Request.Builder()
                .url("https://api.shootproof.com/v2")
                .method("POST", requestBody)
                .build();

        String bodyString = "";
        try {
            bodyString = client.newCall(request).execute().body().string();
        } catch (IOException e) {
            AppLog.logError(TAG + "+uploadPhoto", "Error on client.newCall", e);
            lastReason = e.toString();
            return false;
        }

        try {
            JSONObject serverObject = new JSONObject(bodyString);
            if (!serverObject.getString("stat").equalsIgnoreCase("ok")) {
                AppLog.logError(TAG + "+uploadPhoto", "Status not ok: " + bodyString, null);

                if (serverObject.has("msg")) {
                    lastReason = serverObject.getString("msg");
                } else if (serverObject.has("code")) {
                    lastReason = serverObject.getString("code");
                } else {
                    lastReason = bodyString;
                }
                return false;
            }
        } catch (JSONException e) {
            AppLog.logError(TAG + "+uploadPhoto", "JSONException while parsing reply", e);
            lastReason = e.toString();
            return false;
        }

        AppLog.logInfo(TAG + "+uploadPhoto", "uploadPhoto(" + fileToUpload.getPath() +") => success => true");
        return true;
    }

    /**
     * Sets the current gallery's cover with method sp.cover_photo.set. It handles the request and
     * reply like uploadPhoto, including the early failure for a missing file and the image/jpeg
     * type.
     */
    public boolean uploadGalleryCover(File fileToUpload) {
        AppLog.logInfo(TAG + "+uploadGalleryCover", "uploadGalleryCover(" + fileToUpload.getPath() +")");
        lastReason = "";

        if (!fileToUpload.exists()) {
            AppLog.logError(TAG + "+uploadGalleryCover", "File to upload does not exist: " + fileToUpload.getPath() , null);
            lastReason = "File to upload does not exist: " + fileToUpload.getPath();
            return false;
        }

        OkHttpClient client = new OkHttpClient();

        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("method", "sp.cover_photo.set")
                .addFormDataPart("event_id", currentGalleryID);
        // attach the cover photo as a JPEG form part
        String name = fileToUpload.getName();
        MediaType mediaType = MediaType.get("image/jpeg");
        MultipartBody.Part part = MultipartBody.Part.createFormData("photo", name, RequestBody.create(mediaType, fileToUpload));
        builder.addPart(part);
        MultipartBody requestBody = builder
                .addFormDataPart("access_token",  AppStorage.getStringPref(R.string.shootproof_access_token))
                .build();

        Request request = new Request.Builder()
                .url("https://api.shootproof.com/v2")
                .method("POST", requestBody)
                .build();

        String bodyString = "";
        try {
            bodyString = client.newCall(request).execute().body().string();
        } catch (IOException e) {
            AppLog.logError(TAG + "+uploadGalleryCover", "Error on client.newCall", e);
            lastReason = e.toString();
            return false;
        }

        try {
            JSONObject serverObject = new JSONObject(bodyString);
            if (!serverObject.getString("stat").equalsIgnoreCase("ok")) {
                AppLog.logError(TAG + "+uploadGalleryCover", "Status not ok: " + bodyString, null);

                if (serverObject.has("msg")) {
                    lastReason = serverObject.getString("msg");
                } else if (serverObject.has("code")) {
                    lastReason = serverObject.getString("code");
                } else {
                    lastReason = bodyString;
                }
                return false;
            }
        } catch (JSONException e) {
            AppLog.logError(TAG + "+uploadGalleryCover", "JSONException while parsing reply", e);
            lastReason = e.toString();
            return false;
        }

        AppLog.logInfo(TAG + "+uploadGalleryCover", "uploadGalleryCover(" + fileToUpload.getPath() +") => success => true");
        return true;
    }

    /**
     * Returns the studio name, read from the top level of the reply beside stat. Any failure
     * returns an empty string, with the cause in lastReason.
     */
    public String getStudioInfo() {
        AppLog.logInfo(TAG + "+getStudioInfo", "getStudioInfo()");
        lastReason = "";

        OkHttpClient client = new OkHttpClient();

        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("method", "sp.studio.info")
                .addFormDataPart("access_token",  AppStorage.getStringPref(R.string.shootproof_access_token))
                .build();

        Request request = new Request.Builder()
                .url("https://api.shootproof.com/v2")
                .method("POST", formBody)
                .build();

        String bodyString = "";
        try {
            bodyString = client.newCall(request).execute().body().string();
        } catch (IOException e) {
            AppLog.logError(TAG + "+getStudioInfo", "Error on client.newCall", e);
            lastReason = e.toString();
            return "";
        }

        String retval = "";
        try {
            JSONObject serverObject = new JSONObject(bodyString);
            if (!serverObject.getString("stat").equalsIgnoreCase("ok")) {
                AppLog.logError(TAG + "+getStudioInfo", "Status not ok: " + bodyString, null);

                if (serverObject.has("msg")) {
                    lastReason = serverObject.getString("msg");
                } else if (serverObject.has("code")) {
                    lastReason = serverObject.getString("code");
                } else {
                    lastReason = bodyString;
                }
                return "";
            } else {
                // got studio name
                retval = serverObject.getString("name");
            }
        } catch (JSONException e) {
            AppLog.logError(TAG + "+getStudioInfo", "JSONException while parsing reply", e);
            lastReason = e.toString();
            return "";
        }

        AppLog.logInfo(TAG + "+getStudioInfo", "getStudioInfo() => success => " + retval);
        return retval;
    }

    /**
     * Exposes the cause left by the last call on this instance; it is an empty string after a
     * success.
     */
    public String getFailReason() {
        return lastReason;
    }
}
