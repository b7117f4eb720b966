/*
 * Talks to SmugMug in one of two modes, picked per call by a stored boolean preference. In direct
 * mode, smugMugRequest signs each request with OAuth 1.0 and sends it to the SmugMug API or upload
 * host. In relay mode, JSON or image bodies are posted to a relay endpoint with a shared set of X-
 * headers. The key, secret and tokens come from the setters or from extractAccessToken, and every
 * request reads them. SetLastGallery or CreateGallery fills album_uri and album_url, which
 * uploadPhoto then uploads into, so a gallery must be resolved before any upload. getClient hands
 * one shared PrintingEventListener to every client, and its timing log can be posted with SendLog.
 */
package privero.app.api;

import oauth.signpost.http.HttpRequest;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;

import app.prefs.AppStorage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.primftpd.util.StringUtils;

import privero.app.utils.AppLog;
import privero.app.utils.FileUtils;
import privero.app.utils.GalleryURLParams;

import app.events.UploadTask;

public class SmugMug {

    /**
     * The body the relay methods post. Gson writes every public field under its field name and
     * leaves out null fields by default, so each method sends only the fields it sets. toLogJson
     * drops the key secret and the access pair before logging.
     */
    public class JsonRequest {

        public String oauth_api_key;
        public String oauth_api_secret;
        public String oauth_token_acc;
        public String oauth_token_secret_acc;

        public String oauth_token_req;
        public String oauth_token_secret_req;

        public String method;

        /**
         * CreateGallery, getAuthURL and checkPixQR append the two fixed strings "123" and "abc".
         * SendLog replaces the whole list with the log lines it is given.
         */
        public ArrayList<String> args = new ArrayList<String>();

        public String gallery_name;
        public String gallery_description;
        public String gallery_keywords;
        public String gallery_folder;
        public String gallery_folder_url;
        public String gallery_pw;
        public String gallery_unique_url;
        public String gallery_unique_url_org;
        public String gallery_template_uri;
    }

    /**
     * Records one timestamped line per OkHttp event. getClient's factory returns this same
     * instance for every call of every client it builds. Each callStart clears the list, so it
     * holds the events of the most recently started call.
     */
    public class PrintingEventListener extends EventListener {
        public ArrayList<String> log = new ArrayList<>();

        /**
         * Zero until the first callStart. An event arriving before that measures from zero, so it
         * logs the raw System.nanoTime value.
         */
        private long callStartNanos;

        /**
         * Formats the elapsed time in seconds with three decimals, and %n ends each entry with a
         * line separator. For example, an event 1,234,567,890 ns after callStart is logged as
         * "1.235 dnsStart :: host".
         */
        private void printEvent(String name,String message) {
            long nowNanos = System.nanoTime();
            // callStart is the only event that resets the log and the time base. Every later event
            // of the same call is measured from here.
            if (name.equals("callStart")) {
                log.clear();
                callStartNanos = nowNanos;
            }
            long elapsedNanos = nowNanos - callStartNanos;
            log.add(String.format("%.3f %s%n", elapsedNanos / 1000000000d, name+" :: "+message));
        }

        @Override public void callStart(Call call) {
            final Request rc = call.request();
            printEvent("callStart", rc.url().toString());
        }

        @Override public void dnsStart(Call call,String domainName) {
            printEvent("dnsStart",domainName);
        }

        @Override public void dnsEnd(Call call,String domainName,List<InetAddress> inetAddressList) {
            printEvent("dnsEnd",domainName + ": " + inetAddressList);
        }

        @Override public void connectStart(Call call, InetSocketAddress inetSocketAddress,Proxy proxy) {
            printEvent("connectStart", "to " + inetSocketAddress + " via proxy " + proxy);
        }

        @Override public void secureConnectStart(Call call) {
            printEvent("secureConnectStart", "TLS handshake started");
        }

        @Override public void secureConnectEnd(Call call, Handshake handshake) {
            printEvent("secureConnectEnd", "TLS handshake completed");
        }

        @Override public void connectEnd(Call call,InetSocketAddress inetSocketAddress,Proxy proxy,Protocol protocol) {
            printEvent("connectEnd",
                    "Connection established to " + inetSocketAddress
                            + " via proxy " + proxy
                            + " using protocol " + protocol);
        }

        @Override public void connectFailed(Call call,InetSocketAddress inetSocketAddress,Proxy proxy,Protocol protocol, IOException ioe) {
            printEvent("connectFailed",
                    "Connection failed to " + inetSocketAddress
                            + " via proxy " + proxy
                            + " using protocol " + protocol
                            + ": " + ioe.getMessage());
        }

        @Override public void connectionAcquired(Call call, Connection connection) {
            printEvent("connectionAcquired", "Connection acquired: " + connection);
        }

        @Override public void connectionReleased(Call call, Connection connection) {
            printEvent("connectionReleased", "Connection released: " + connection);
        }

        @Override public void requestHeadersStart(Call call) {
            printEvent("requestHeadersStart", "Request headers started");
        }

        /**
         * The entry holds the request headers exactly as OkHttp sends them, so it carries whatever
         * headers the request was built with.
         */
        @Override public void requestHeadersEnd(Call call,Request request) {
            printEvent("requestHeadersEnd", "Request headers completed:\n" + request.headers());
        }

        @Override public void requestBodyStart(Call call) {
            printEvent("requestBodyStart", "Request body started");
        }

        @Override public void requestBodyEnd(Call call,long byteCount) {
            printEvent("requestBodyEnd", "Request body completed, bytes written: " + byteCount);
        }

        @Override public void responseHeadersStart(Call call) {
            printEvent("responseHeadersStart", "Response headers started");
        }

        @Override public void responseHeadersEnd(Call call,Response response) {
            printEvent("responseHeadersEnd", "Response headers completed:\n" + response.headers());
        }

        @Override public void responseBodyStart(Call call) {
            printEvent("responseBodyStart", "Response body started");
        }

        @Override public void responseBodyEnd(Call call,long byteCount) {
            printEvent("responseBodyEnd", "Response body completed, bytes received: " + byteCount);
        }

        @Override public void requestFailed(Call call, IOException ioe) {
            printEvent("requestFailed", "Request failed: " + ioe.getMessage());
        }

        @Override public void responseFailed(Call call, IOException ioe) {
            printEvent("responseFailed", "Response failed: " + ioe.getMessage());
        }

        @Override public void callEnd(Call call) {
            printEvent("callEnd", "Call ended");
        }

        @Override public void callFailed(Call call, IOException ioe) {
            printEvent("callFailed", "Call failed: " + ioe.getMessage());
        }
    } // EventListener

    /** Connect, read and write timeout of the clients that upload. */
    static final long UPLOAD_TIMEOUT = 300;
    /**
     * Used for every JSON body, both the relay posts and the SmugMug post branch of
     * smugMugRequest.
     */
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * This instance's timing log. uploadPhoto appends summary lines to it, and SendLog can post
     * it.
     */
    public PrintingEventListener printingEventListener = new PrintingEventListener();

    /**
     * The consumer key and secret. smugMugRequest uses them to sign, and the relay methods copy
     * them into JsonRequest.
     */
    public String api_key = "";
    public String api_secret = "";
    public String req_token = "";
    public String req_token_secret = "";

    /**
     * Stays at the epoch until checkPixQR converts the server's "expiration" seconds into a Date.
     */
    public Date expiration = new Date(0);
    /**
     * Sent unchanged as the X-Origin header by checkPixQR.
     */
    public String origin;

    /**
     * These three ints go out as decimal strings in the X-Debug, X-Log and X-MultiThread headers
     * of every relay request.
     */
    public int prefs_debug;
    public int prefs_log;
    public int prefs_multi;
    public String nick;
    public String username;

    /**
     * The target of uploadPhoto. SetLastGallery clears both fields to "" on entry, and a
     * successful lookup or creation fills them again.
     */
    public String album_uri = "";
    public String album_url = "";

    /**
     * Stays "not available" until CreateGallery stores a random UUID here. SendLog and the relay
     * upload send it as X-UID, so they carry the uid of the latest CreateGallery.
     */
    public String uid = "not available";
    public String access_token = "";
    public String access_token_secret = "";
    public String requested_lic_type;
    /**
     * Reported only as the X-CntPhotos and X-CntGalleries headers of checkPixQR.
     */
    public int cntPhotos = 0;
    public int cntGalleries = 0;
    /**
     * Holds the text of the most recent failure. The catch blocks set it, and uploadPhoto clears
     * it when a retry starts.
     */
    private String lastReason = "";
    /**
     * Static, so it is shared by all instances. smugMugRequest sets it on a "fail" stat whose code
     * contains "6.0", and CreateGallery resets it on entry.
     */
    public static boolean fail_raw_support = false;

    private String TAG = "SmugMug";

    /**
     * Avoids repeating the maker when the model already begins with it, comparing
     * case-insensitively. With manufacturer "abc" and model "abc X1" the result is "Abc X1". With
     * manufacturer "abc" and model "Z9" it is "Abc Z9".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty input gives "". Only the first character can change, so "abc def" becomes "Abc
     * def".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Null and empty strings are returned as they are, and only the first character changes, as
     * with toUppperCaseFirst below. For example, "folder" becomes "Folder".
     */
    public static String toLowerCaseFirst(String text) {
        if (text != null && !text.isEmpty()) {
            return  Character.toLowerCase(text.charAt(0)) + text.substring(1);
        }
        return text;
    }
    public static String toUppperCaseFirst(String text) {
        if (text != null && !text.isEmpty()) {
            return  Character.toUpperCase(text.charAt(0)) + text.substring(1);
        }
        return text;
    }

    /**
     * Plain setters for the credentials that smugMugRequest signs with and the relay methods send.
     */
    public void setApiKey (String key) {api_key = key;}
    public void setApiKeySecret (String key) {api_secret = key;}
    public void setAccToken (String token) {access_token = token;}
    public void setAccTokenSecret (String token) {access_token_secret = token;}

    /**
     * Returns "" when no failure has been recorded since the object was created or since a retry
     * cleared it.
     */
    public String getFailReason() {
        return lastReason;
    }

    // Request JSON for the log, without the OAuth secrets and the access token.
    private String toLogJson(Gson gson, JsonRequest jsonRequest) {
        // Serializing to a tree first means only the copy for the log loses the keys. The posted
        // JSON is built separately and keeps them.
        JsonObject json = gson.toJsonTree(jsonRequest).getAsJsonObject();
        json.remove("oauth_api_secret");
        json.remove("oauth_token_acc");
        json.remove("oauth_token_secret_acc");
        return json.toString();
    }

    /** The request as the log shows it: the headers that carry secrets are left out, as toLogJson leaves them out of the body. */
    private String toLogRequest(Request request) {
        // newBuilder works on a copy, so the request that is actually executed keeps all of its
        // headers.
        return request.newBuilder().removeHeader("X-oauth-api-secret").removeHeader("X-oauth-token-acc")
                .removeHeader("X-oauth-token-secret-acc").build().toString();
    }

    /**
     * Works out where an album URL lives and saves what it finds as GalleryURLParams in label
     * files. It returns a map with "id", "url" and "Name". A found gallery gives its real values.
     * Otherwise the caller's URL and guessed names come back, with Name set to "New URL" when the
     * folder is missing or "New Gallery" when only the gallery is missing. Any failure is logged,
     * stored in lastReason and rethrown.
     */
    public Map<String, String> SetLastGallery(String str_URL,boolean onlycheck,String str_LabelOnCreation,String source) throws Exception {
        Map<String, String> mapReturn;

        mapReturn = new HashMap<String, String>();
        mapReturn.put("id", "");
        mapReturn.put("url", "");
        album_uri = "";
        album_url = "";

        // populated tells CreateGallery whether these values should override its own arguments. It
        // stays false on the early return below.
        GalleryURLParams params = new GalleryURLParams();
        params.populated = false;

        // When the stored direct-mode flag is off, the method returns the empty id and url at
        // once. Nothing is looked up and no file is written, but album_uri and album_url have
        // already been cleared.
        if (!AppStorage.getBooleanPref(2131755399)) {
            return mapReturn;
        }

        try {
            String parts[] = str_URL.split("/");
            JsonRequest jsonRequest = new JsonRequest();

            jsonRequest.oauth_api_key = api_key;
            jsonRequest.oauth_api_secret = api_secret;
            jsonRequest.oauth_token_acc = access_token;
            jsonRequest.oauth_token_secret_acc = access_token_secret;
            jsonRequest.method = "createGallery";
            jsonRequest.gallery_folder = parts[3];
            jsonRequest.gallery_folder_url = parts[3];
            String g_FolderWebURI = parts[0]+"//"+parts[2]+"/"+parts[3];

            String smugUri = AppStorage.getStringPref(2131755367);
            // The prefix is compared case-insensitively against the web URI stored by an earlier
            // call. That preference is refreshed only further down, after this check has passed.
            if (!str_URL.toLowerCase().startsWith(smugUri.toLowerCase())) {
                throw new Exception("Domain needs to be: "+smugUri);
            }
            params.str_URL = str_URL;
            params.str_URI = "not known yet";
            params.str_FolderName = "{FolderName}";
            params.str_URIFolderName = toUppperCaseFirst(parts[3]);
            params.str_GalleryName = "{GalleryName}";
            params.str_GalleryUniqueURLPart = toUppperCaseFirst(parts[4]);
            params.str_GalleryUniqueURLPartOrg = AppStorage.getStringPref(2131755364);
            params.str_LabelOnCreation = str_LabelOnCreation;
            params.str_Origin = "SmugMug+"+source;

            jsonRequest.gallery_unique_url = toUppperCaseFirst(jsonRequest.gallery_unique_url);
            jsonRequest.gallery_folder_url = toUppperCaseFirst(jsonRequest.gallery_folder_url);

            // The inner request reads the authenticated user's NickName, and the outer one loads
            // that user. From the reply come the root Node Uri and the WebUri, which is stored for
            // the next domain check.
            LinkedTreeMap response = smugMugRequest("get user details", "/api/v2/user/" + getValueFromLTM(smugMugRequest("get auth user", "/api/v2!authuser"), "Response", "User", "NickName"));
            String uri = getValueFromLTM(response, "Response", "User", "Uris", "Node", "Uri");
            String smugUri_R = getValueFromLTM(response, "Response", "User", "WebUri");
            AppStorage.putStringPref(2131755367, smugUri_R);

            // count=100000 asks for all children in one page. Further pages are still followed
            // through NextPage. getValueFromLTM returns null once Pages has no NextPage, and that
            // ends the loop.
            LinkedTreeMap tmpResp = smugMugRequest("get user folders", "get", uri + "!children?count=100000", null);
            ArrayList<LinkedTreeMap> folderArray = getArrayFromLTM(tmpResp, "Response", "Node");
            if (folderArray == null) folderArray = new ArrayList<>();
            String nextPage = getValueFromLTM(tmpResp, "Response", "Pages", "NextPage");
            while (nextPage != null) {
                tmpResp = smugMugRequest("get more albums of folder", "get", nextPage, null);
                folderArray.addAll(getArrayFromLTM(tmpResp, "Response", "Node"));
                nextPage = getValueFromLTM(tmpResp, "Response", "Pages", "NextPage");
            }

            boolean folderFound = false;

            String uri_folder = "";
            String uri_folder_URLPart = "";
            String uri_folder_Name = "";

            // Stops at the first folder whose WebUri equals the folder part of the URL, ignoring
            // case. Its Uri, UrlName and Name replace the guesses.
            Iterator<LinkedTreeMap> iter = folderArray.iterator();
            while (iter.hasNext()) {
                LinkedTreeMap map = iter.next();
                if (map.get("WebUri").toString().equalsIgnoreCase(g_FolderWebURI)) {
                    folderFound = true;
                    uri_folder = map.get("Uri").toString();
                    uri_folder_URLPart = map.get("UrlName").toString();
                    uri_folder_Name = map.get("Name").toString();
                    break;
                }
            }

            // With no matching folder, the guessed params from above are saved unchanged: str_URI
            // is "not known yet" and the names are placeholders. The caller's URL comes back as
            // the result.
            if (!folderFound) {
                params.populated = true;
                if (onlycheck) {
                    // In check-only mode the same params are also saved under the label "LAST".
                    // Store_last_URL_For_QR ignores null, "NEW" and "Undefined" labels.
                    Store_last_URL_For_QR(params, "LAST");
                }
                Store_last_URL_For_QR(params, str_LabelOnCreation);
                mapReturn.put("id", params.str_URI);
                mapReturn.put("url", params.str_URL);
                mapReturn.put("Name", "New URL");

                album_uri = params.str_URI;
                album_url = params.str_URL;

                return mapReturn;

            }

            // The folder exists, so its real display name and URL name replace the placeholders
            // before its albums are searched.
            params.str_FolderName = uri_folder_Name;
            params.str_URIFolderName = uri_folder_URLPart;
            tmpResp = smugMugRequest("get albums of folder", "get", uri_folder + "!children?count=100000", null);
            ArrayList<LinkedTreeMap> albumArray = getArrayFromLTM(tmpResp, "Response", "Node");
            nextPage = getValueFromLTM(tmpResp, "Response", "Pages", "NextPage");
            while (nextPage != null) {
                tmpResp = smugMugRequest("get more albums of folder", "get", nextPage, null);
                albumArray.addAll(getArrayFromLTM(tmpResp, "Response", "Node"));
                nextPage = getValueFromLTM(tmpResp, "Response", "Pages", "NextPage");
            }

            if (albumArray != null) {
                Iterator<LinkedTreeMap> albumIterator = albumArray.iterator();
                while (albumIterator.hasNext()) {
                    LinkedTreeMap treeMap = albumIterator.next();
                    // An album matches only when its full WebUri equals the caller's URL, ignoring
                    // case. Its Album Uri becomes album_uri and its WebUri becomes album_url.
                    if (treeMap.get("WebUri").toString().equalsIgnoreCase(str_URL)) {
                        album_uri = getValueFromLTM(treeMap, "Uris", "Album", "Uri");
                        album_url = treeMap.get("WebUri").toString();
                        mapReturn.put("Name", treeMap.get("Name").toString());
                        mapReturn.put("id", album_uri);
                        mapReturn.put("url", album_url);

                        params.populated = true;
                        params.str_URL = album_url;
                        params.str_URI = album_uri;
                        params.str_FolderName = uri_folder_Name;
                        params.str_URIFolderName = uri_folder_URLPart;
                        params.str_GalleryName = mapReturn.get("Name");
                        // On a match the URL part is kept as written in the URL. The guess above
                        // upper-cased its first letter.
                        params.str_GalleryUniqueURLPart = parts[4];
                        params.str_GalleryUniqueURLPartOrg = AppStorage.getStringPref(2131755364);
                        params.str_LabelOnCreation = str_LabelOnCreation;
                        params.str_Origin = "SmugMug+"+source;

                        break;
                    }
                }
            }

            // Folder exists, but the gallery does not exist yet.
            if (params.populated == false) {
                // The guessed URL and "not known yet" URI are kept, and CreateGallery uses them to
                // build the gallery at exactly this URL.
                params.populated = true;
                mapReturn.put("id", params.str_URI);
                mapReturn.put("url", params.str_URL);
                mapReturn.put("Name", "New Gallery");

                album_uri = params.str_URI;
                album_url = params.str_URL;
            }

            // Both files get the same params. "LAST" is written only in check-only mode, the
            // caller's label always.
            if (onlycheck) {
                Store_last_URL_For_QR(params, "LAST");
            }
            Store_last_URL_For_QR(params, str_LabelOnCreation);

        } catch (Exception e) {
            // SmugMug failures reach this point already wrapped by smugMugRequest. Their text
            // becomes the fail reason before they are rethrown.
            AppLog.logError(TAG+"+FindGallery","Error on FindGallery",e);
            lastReason = e.toString();
            throw e;
        }
        return mapReturn;
    }

    /**
     * Finds or creates a folder and gallery and fills album_uri and album_url. In direct mode it
     * uses signed SmugMug calls. In relay mode it posts one "createGallery" request. With
     * onlycheck it returns "folder_exists" and "gallery_exists" flags ("0" or "1") and creates
     * nothing, but the deletions below run before those returns. Otherwise "id" and "url" carry
     * the album. Failures are stored in lastReason and rethrown.
     */
    public Map<String, String> CreateGallery(Boolean skipStoreLast,String gname,String gfolder,String gpw,String gurl,String gdescription,String gkeywords,String gtemplate,String str_LableOnCreation,GalleryURLParams params, boolean onlycheck, UploadTask task) throws Exception {
        Map<String, String> mapReturn;

        mapReturn = new HashMap<String, String>();
        mapReturn.put("id", "");
        mapReturn.put("url", "");
        mapReturn.put("GalleryName", gname);
        mapReturn.put("GalleryFolder", gfolder);

        // Reset here so that only a failure during this call can leave the raw-support flag set.
        fail_raw_support = false;

        if (gkeywords == null) {
            gkeywords = "";
        }

        gkeywords = gkeywords.trim();
        // Keywords are the trimmed caller keywords plus a fixed word, two stored preference values
        // and an optional third one. With empty keywords and values A and B, the text starts ",
        // <word> A, B". The leading comma is stripped below, leaving "<word> A, B".
        String gAdditionalWords = gkeywords+", PixQR "+AppStorage.getStringPref(2131755384)+", "+AppStorage.getStringPref(2131755383);
        if (!AppStorage.getStringPref(2131755324).equalsIgnoreCase("")) {
            gAdditionalWords = gAdditionalWords+", "+AppStorage.getStringPref(2131755324);
        }


        if (task != null) {
            if (!task.email.equalsIgnoreCase("") && task.email.length() > 2) {
                gAdditionalWords = gAdditionalWords + ", " + task.email.replace("@", ".at.");
            }
            if (!task.mobileNumber.equalsIgnoreCase("") && task.mobileNumber.length() > 8) {
                gAdditionalWords = gAdditionalWords + ", " + task.mobileNumber;
            }
            if (!task.extraInfo.equalsIgnoreCase("")) {
                gAdditionalWords = gAdditionalWords + ", " + task.extraInfo;
            }
            if (!task.scannedSequence.equalsIgnoreCase("")) {
                gAdditionalWords = gAdditionalWords + ", " + task.scannedSequence;
            }
        }

        // The regex strips any run of commas at either end, and the trims remove the spaces around
        // it. Commas in the middle stay.
        gAdditionalWords = gAdditionalWords.trim();
        gAdditionalWords = gAdditionalWords.replaceAll("^,+|,+$", "");
        gAdditionalWords = gAdditionalWords.trim();
        String gkeys = gAdditionalWords;

        // The same stored flag as in SetLastGallery selects direct SmugMug calls. Otherwise
        // control falls through to the relay post after this block.
        if (AppStorage.getBooleanPref(2131755399)) {
            try {
                JsonRequest jsonRequest = new JsonRequest();

                jsonRequest.oauth_api_key = api_key;
                jsonRequest.oauth_api_secret = api_secret;
                jsonRequest.oauth_token_acc = access_token;
                jsonRequest.oauth_token_secret_acc = access_token_secret;
                jsonRequest.method = "createGallery";
                jsonRequest.gallery_name = gname;
                jsonRequest.gallery_description = gdescription;
                jsonRequest.gallery_keywords = gkeys;
                jsonRequest.gallery_folder = gfolder;
                jsonRequest.gallery_folder_url = gfolder;
                jsonRequest.gallery_pw = gpw;
                jsonRequest.gallery_unique_url = gurl;
                jsonRequest.gallery_template_uri = gtemplate;

                jsonRequest.args.add("123");
                jsonRequest.args.add("abc");

                // A fresh UUID on every call. It replaces the literal URL part "{uid}" and is
                // later sent as X-UID.
                uid = UUID.randomUUID().toString();

                jsonRequest.gallery_unique_url_org = jsonRequest.gallery_unique_url;
                if (jsonRequest.gallery_unique_url_org.equalsIgnoreCase("{uid}")) {
                    jsonRequest.gallery_unique_url = uid;
                }

                // Upper-casing the first letter matches the form SetLastGallery uses for guessed
                // URLs, such as "party" becoming "Party".
                jsonRequest.gallery_unique_url = toUppperCaseFirst(jsonRequest.gallery_unique_url);
                jsonRequest.gallery_folder_url = toUppperCaseFirst(jsonRequest.gallery_folder_url);

                // Values already resolved by SetLastGallery win over the arguments. Placeholder
                // names are first swapped for gname and gfolder, so the gallery gets the guessed
                // URL checked below.
                if (params.populated) {
                    if (params.str_GalleryName.equalsIgnoreCase("{GalleryName}")) {
                        params.str_GalleryName = gname;
                    }
                    if (params.str_FolderName.equalsIgnoreCase("{FolderName}")) {
                        params.str_FolderName = gfolder;
                    }
                    jsonRequest.gallery_name = params.str_GalleryName;
                    jsonRequest.gallery_folder = params.str_FolderName;
                    jsonRequest.gallery_folder_url = params.str_URIFolderName;
                    jsonRequest.gallery_unique_url = params.str_GalleryUniqueURLPart;
                    jsonRequest.gallery_unique_url_org = params.str_GalleryUniqueURLPartOrg;
                }

                // Besides the root node, this refreshes the stored web URI and saves the user's
                // Domain in a separate preference.
                LinkedTreeMap response = smugMugRequest("get user details", "/api/v2/user/" + getValueFromLTM(smugMugRequest("get auth user", "/api/v2!authuser"), "Response", "User", "NickName"));
                String uri = getValueFromLTM(response, "Response", "User", "Uris", "Node", "Uri");
                String smugUri_R = getValueFromLTM(response, "Response", "User", "WebUri");
                String userDomain = getValueFromLTM(response, "Response", "User", "Domain");
                AppStorage.putStringPref(2131755367, smugUri_R);
                // The top-level children are loaded with the same paging as in SetLastGallery.
                AppStorage.putStringPref(2131755351, userDomain);

                LinkedTreeMap tmpResp = smugMugRequest("get user folders", "get", uri + "!children?count=100000", null);
                ArrayList<LinkedTreeMap> folderArray = getArrayFromLTM(tmpResp, "Response", "Node");
                if (folderArray == null) folderArray = new ArrayList<>();
                String nextPage = getValueFromLTM(tmpResp, "Response", "Pages", "NextPage");
                while (nextPage != null) {
                    tmpResp = smugMugRequest("get more albums of folder", "get", nextPage, null);
                    folderArray.addAll(getArrayFromLTM(tmpResp, "Response", "Node"));
                    nextPage = getValueFromLTM(tmpResp, "Response", "Pages", "NextPage");
                }

                // The top-level children are listed as the first step, so a top-level entry with
                // this URL part is found and deleted before the gallery is created in its folder.
                String uri_to_delete = jsonRequest.gallery_unique_url;

                String folder_uri = "";

                // A gallery on the top level with the same URL part is deleted.
                Iterator<LinkedTreeMap> iter = folderArray.iterator();
                // The loop stops at the first entry whose UrlName matches the folder's URL part,
                // so entries after the folder are never checked for deletion. Every entry must
                // have a UrlName.
                while (iter.hasNext()) {
                    LinkedTreeMap map = iter.next();
                    if (map.get("UrlName").toString().equalsIgnoreCase(uri_to_delete)) {
                        String uri_todelete = getValueFromLTM(map, "Uris", "Album", "Uri");
                        smugMugRequest("delete old gallery", "delete", uri_todelete, null);
                    }
                    if (map.get("UrlName").toString().equalsIgnoreCase(jsonRequest.gallery_folder_url)) {
                        folder_uri = map.get("Uri").toString();
                        break;
                    }
                }

                // An empty folder_uri means no folder matched. In check-only mode both flags are
                // "0". Otherwise a Folder node is posted under the root and its returned Uri is
                // used.
                if (folder_uri.equalsIgnoreCase("")) {
                    if (onlycheck) {
                        mapReturn.put("folder_exists", "0");
                        mapReturn.put("gallery_exists", "0");
                        return mapReturn;
                    }
                    LinkedTreeMap<String, Object> folderRequest = new LinkedTreeMap<String, Object>();
                    folderRequest.put("Type", "Folder");
                    folderRequest.put("Name", jsonRequest.gallery_folder);
                    folderRequest.put("UrlName", jsonRequest.gallery_folder_url);
                    LinkedTreeMap folderReturn = smugMugRequest("create folder", "post", uri + "!children", folderRequest);
                    folder_uri = getValueFromLTM(folderReturn, "Response", "Node", "Uri");
                }

                // Galleries in the trial folder older than one hour are removed.
                if (jsonRequest.gallery_folder.equalsIgnoreCase("Trial")) {
                    // DateAdded is parsed as UTC with no zone field. DateFormat.parse ignores text
                    // after the seconds, such as a zone suffix. For example, at 12:00 UTC the
                    // cutoff is 11:00, so an album added at 10:59:59 is deleted.
                    String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";
                    SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC") );

                    Date date = new Date();

                    Date oneHourBack = new Date(date.getTime() - (3600 * 1000));


                    // Matching "Trial" ignores case. The pruning also runs in check-only mode.
                    tmpResp = smugMugRequest("get albums of folder", "get", folder_uri + "!children?count=100000", null);
                    ArrayList<LinkedTreeMap> trialArray = getArrayFromLTM(tmpResp, "Response", "Node");
                    nextPage = getValueFromLTM(tmpResp, "Response", "Pages", "NextPage");
                    while (nextPage != null) {
                        tmpResp = smugMugRequest("get more albums of folder", "get", nextPage, null);
                        trialArray.addAll(getArrayFromLTM(tmpResp, "Response", "Node"));
                        nextPage = getValueFromLTM(tmpResp, "Response", "Pages", "NextPage");
                    }

                    if (trialArray != null) {
                        Iterator<LinkedTreeMap> albumIterator = trialArray.iterator();
                        while (albumIterator.hasNext()) {
                            LinkedTreeMap treeMap = albumIterator.next();
                            // Each album must have a DateAdded that fits the pattern. Otherwise
                            // parse throws and the whole call fails.
                            Date dateCreated = formatter.parse(treeMap.get("DateAdded").toString());
                            if (dateCreated.before(oneHourBack)) {
                                String uri_todelete = getValueFromLTM(treeMap, "Uris", "Album", "Uri");
                                smugMugRequest("delete existing gallery", "delete", uri_todelete, null);
                            }
                        }
                    }
                }

                // The folder is listed again so that albums just pruned from a trial folder cannot
                // be matched.
                tmpResp = smugMugRequest("get albums of folder", "get", folder_uri + "!children?count=100000", null);
                ArrayList<LinkedTreeMap> albumArray = getArrayFromLTM(tmpResp, "Response", "Node");
                nextPage = getValueFromLTM(tmpResp, "Response", "Pages", "NextPage");
                while (nextPage != null) {
                    tmpResp = smugMugRequest("get more albums of folder", "get", nextPage, null);
                    albumArray.addAll(getArrayFromLTM(tmpResp, "Response", "Node"));
                    nextPage = getValueFromLTM(tmpResp, "Response", "Pages", "NextPage");
                }

                boolean albumFound = false;
                if (albumArray != null) {
                    Iterator<LinkedTreeMap> albumIterator = albumArray.iterator();
                    while (albumIterator.hasNext()) {
                        LinkedTreeMap treeMap = albumIterator.next();
                        // Galleries are matched by UrlName against the final URL part, ignoring
                        // case. album_uri and album_url are set even when check-only mode then
                        // returns.
                        if (treeMap.get("UrlName").toString().equalsIgnoreCase(jsonRequest.gallery_unique_url)) {
                            album_uri = getValueFromLTM(treeMap, "Uris", "Album", "Uri");
                            album_url = treeMap.get("WebUri").toString();
                            if (onlycheck) {
                                mapReturn.put("folder_exists", "1");
                                mapReturn.put("gallery_exists", "1");
                                return mapReturn;
                            }
                            albumFound = true;
                            break;
                        }
                    }
                }


                if (!albumFound) {
                    if (onlycheck) {
                        mapReturn.put("folder_exists", "1");
                        mapReturn.put("gallery_exists", "0");
                        return mapReturn;
                    }

                    // The new album is public and has no cover image. It is password-protected
                    // only when gallery_pw is non-empty. Description and keywords are sent only
                    // when non-empty, and all three must be non-null.
                    LinkedTreeMap<String, Object> albumRequest = new LinkedTreeMap<String, Object>();
                    albumRequest.put("Type", "Album");
                    albumRequest.put("Name", jsonRequest.gallery_name);
                    albumRequest.put("UrlName", jsonRequest.gallery_unique_url);
                    albumRequest.put("Privacy", "Public");
                    albumRequest.put("ShowCoverImage", "false");
                    if (!jsonRequest.gallery_pw.equalsIgnoreCase("")) {
                        albumRequest.put("SecurityType", "Password");
                        albumRequest.put("Password", jsonRequest.gallery_pw);
                    } else {
                        albumRequest.put("SecurityType", "None");
                    }
                    if (!jsonRequest.gallery_description.equalsIgnoreCase("")) {
                        albumRequest.put("Description", jsonRequest.gallery_description);
                    }

                    if (!jsonRequest.gallery_keywords.equalsIgnoreCase("")) {
                        albumRequest.put("Keywords", jsonRequest.gallery_keywords);
                    }

                    // The reply nests the album under Response.Node: its Album Uri goes to
                    // album_uri and its WebUri to album_url.
                    LinkedTreeMap albumReturn = smugMugRequest("create album " + jsonRequest.gallery_name, "post", folder_uri + "!children", albumRequest);
                    album_uri = getValueFromLTM(albumReturn, "Response", "Node", "Uris", "Album", "Uri");
                    album_url = getValueFromLTM(albumReturn, "Response", "Node", "WebUri");
                }


                // When SetLastGallery guessed the URL, SmugMug's URL must equal it, ignoring case.
                // A mismatch throws, and the catch records it.
                if (params.populated == true) {
                    if (!album_url.equalsIgnoreCase(params.str_URL)) {
                        throw new Exception("Guessed URL does not match SmugMug URL. "+album_url+" != "+params.str_URL);
                    }
                }

                mapReturn.put("id", album_uri);
                mapReturn.put("url", album_url);
                // Running SetLastGallery with the real URL rewrites the "LAST" and label files
                // with resolved values. It clears album_uri and album_url and then sets them again
                // from the match.
                if (!skipStoreLast) {
                    SetLastGallery(album_url, true, str_LableOnCreation, "AfterCreateGallery");
                }
                return mapReturn;

            } catch (Exception ex) {
                AppLog.logError(TAG + "+CreateGallery", "Error on CreateGallery", ex);
                lastReason = ex.toString();
                throw ex;
            }
        }

        // The relay path sends the arguments without the params override or the upper-casing used
        // in direct mode. Only "{uid}" is substituted.
        OkHttpClient client = null;

        uid = UUID.randomUUID().toString();

        client = getClient(TAG + "+CreateGallery");


        Gson gson = new Gson();

        AppLog.logInfo(TAG + "+CreateGallery", "Gson()");

        JsonRequest jsonRequest = new JsonRequest();

        jsonRequest.oauth_api_key = api_key;
        jsonRequest.oauth_api_secret = api_secret;
        jsonRequest.oauth_token_acc = access_token;
        jsonRequest.oauth_token_secret_acc = access_token_secret;
        jsonRequest.method = "createGallery";
        jsonRequest.gallery_name = gname;
        jsonRequest.gallery_description = gdescription;
        jsonRequest.gallery_keywords = gkeys;
        jsonRequest.gallery_folder = gfolder;
        jsonRequest.gallery_folder_url = gfolder;
        jsonRequest.gallery_pw = gpw;
        jsonRequest.gallery_unique_url = gurl;
        jsonRequest.gallery_template_uri = gtemplate;

        jsonRequest.args.add("123");
        jsonRequest.args.add("abc");

        jsonRequest.gallery_unique_url_org = jsonRequest.gallery_unique_url;
        if (jsonRequest.gallery_unique_url_org.equalsIgnoreCase("{uid}")) {
            jsonRequest.gallery_unique_url = uid;
        }

        String json = gson.toJson(jsonRequest);
        AppLog.logInfo(TAG + "+CreateGallery", "Smug Post: " + toLogJson(gson, jsonRequest));

        RequestBody body = RequestBody.create(JSON, json);

        // A second stored boolean chooses which of the two relay endpoints receives the request.
        String smugurl = AppStorage.getBooleanPref(2131755398) ? "https://gallery-server.example/smugmug/phpSmugAPI/api.php"
                : "https://upload-server.example/phpSmugAPI/api";
        Request.Builder builder = new Request.Builder();
        builder.header("Content-Type", "application/json");
        builder.header("X-PixVersion", "" + AppStorage.getStringPref(2131755384));
        builder.header("X-PixVersionCode", "" + AppStorage.getStringPref(2131755383));
        builder.header("X-PixEmail", "" + AppStorage.getLocalStringPref(2131755298));
        builder.header("X-PixId", "" + AppStorage.getLocalStringPref(2131755300));
        builder.header("X-PixKey", "" + AppStorage.getLocalStringPref(2131755302));
        builder.header("X-PixChallenge", "" + AppStorage.getLocalStringPref(2131755297));
        builder.header("X-LicensePurpose", AppStorage.getStringPref(2131755275));
        builder.header("X-UID", "" + uid);
        builder.header("X-Request", "method");
        builder.header("X-Debug", "" + prefs_debug);
        builder.header("X-Log", "" + prefs_log);
        builder.header("X-MultiThread", "" + prefs_multi);
        builder.header("X-Nick", "" + nick);
        builder.header("X-Username", "" + username);
        builder.url(smugurl);
        builder.method("POST", body);
        Request request = builder.build();

        Response response = null;

        try {
            AppLog.logDebug(TAG + "+CreateGallery", "request: " + request.toString());
            response = client.newCall(request).execute();

            String str_URL = response.body().string();
            AppLog.logInfo(TAG + "+CreateGallery", "URL: " + str_URL);


            // The HTTP status is checked before the body is parsed, so a non-2xx reply throws with
            // the raw body as its message.
            EnsureSuccessStatusCode(response.code(), str_URL);
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson2 = gsonBuilder.create();
            LinkedTreeMap parserg = (LinkedTreeMap) gson2.fromJson(str_URL , Object.class);

            // Gson reads JSON numbers as Double, so the relay's "error" field is cast to double
            // and then to int. EnsureSuccessStatusCode accepts -1 and 200 to 299. For example,
            // error 0 throws with error_msg as its text.
            double retcode = (double) parserg.get("error");
            String retmessage = (String) parserg.get("error_msg");
            EnsureSuccessStatusCode((int) retcode, retmessage);

            album_uri = (String) parserg.get("album_uri");

            album_url = (String) parserg.get("album_url");
            mapReturn.put("id", album_uri);
            mapReturn.put("url", album_url);


        } catch (Exception ex) {
            AppLog.logError(TAG + "+CreateGallery", "Error on CreateGallery", ex);
            lastReason = ex.toString();
            throw ex;
        }

        return mapReturn;
    }

    /**
     * Checks a status code against success and throws an Exception naming the code and, if given,
     * the message. For example, 404 with "" gives "HTTP response exception: 404", and 404 with "x"
     * gives "HTTP response exception: 404 - x".
     */
    public void EnsureSuccessStatusCode(int statusCode,String msg) throws Exception {

        // -1 is the relay's own success value in CreateGallery, so it passes without the range
        // check.
        if (statusCode == -1) {
            return;
        }

        if (!IsSuccessStatusCode(statusCode)) {
            if (msg != null && !msg.equalsIgnoreCase("")) {
                throw new Exception("HTTP response exception: " + statusCode + " - " + msg);
            } else {
                throw new Exception("HTTP response exception: " + statusCode);
            }
        }
    }

    /**
     * Posts a list of log lines to the relay as a "sendLog" request. It always returns an empty
     * map. Failures are logged, stored in lastReason and rethrown.
     */
    public Map<String, String> SendLog(ArrayList<String> log) throws Exception {
        Map<String, String> mapReturn;
        mapReturn = new HashMap<String, String>();
        OkHttpClient client = null;

        client = getClient(TAG + "+SendLog");


        Gson gson = new Gson();

        AppLog.logInfo(TAG + "+SendLog", "Gson()");

        JsonRequest jsonRequest = new JsonRequest();

        jsonRequest.oauth_api_key = api_key;
        jsonRequest.oauth_api_secret = api_secret;
        jsonRequest.oauth_token_acc = access_token;
        jsonRequest.oauth_token_secret_acc = access_token_secret;
        jsonRequest.method = "sendLog";
        // The list object itself is assigned here, and Gson serializes whatever it contains at the
        // moment the JSON is built below.
        jsonRequest.args = log;

        String json = gson.toJson(jsonRequest);
        AppLog.logInfo(TAG + "+SendLog", "Smug Post: " + toLogJson(gson, jsonRequest));

        RequestBody body = RequestBody.create(JSON, json);

        String smugurl = AppStorage.getBooleanPref(2131755398) ? "https://gallery-server.example/smugmug/phpSmugAPI/api.php"
                : "https://upload-server.example/phpSmugAPI/api";
        Request.Builder builder = new Request.Builder();
        builder.header("Content-Type", "application/json");
        builder.header("X-PixVersion", "" + AppStorage.getStringPref(2131755384));
        builder.header("X-PixVersionCode", "" + AppStorage.getStringPref(2131755383));
        builder.header("X-PixEmail", "" + AppStorage.getLocalStringPref(2131755298));
        builder.header("X-PixId", "" + AppStorage.getLocalStringPref(2131755300));
        builder.header("X-PixKey", "" + AppStorage.getLocalStringPref(2131755302));
        builder.header("X-PixChallenge", "" + AppStorage.getLocalStringPref(2131755297));
        builder.header("X-LicensePurpose", AppStorage.getStringPref(2131755275));
        builder.header("X-UID", "" + uid);
        builder.header("X-Request", "method");
        builder.header("X-Debug", "" + prefs_debug);
        builder.header("X-Log", "" + prefs_log);
        builder.header("X-MultiThread", "" + prefs_multi);
        builder.header("X-Nick", "" + nick);
        builder.header("X-Username", "" + username);
        builder.url(smugurl);
        builder.method("POST", body);
        Request request = builder.build();

        Response response = null;

        try {
            AppLog.logDebug(TAG + "+SendLog", "request: " + request.toString());
            response = client.newCall(request).execute();

            String str_URL = response.body().string();
            AppLog.logInfo(TAG + "+SendLog", "URL: " + str_URL);
            EnsureSuccessStatusCode(response.code(), str_URL);

        } catch (Exception ex) {
            AppLog.logError(TAG + "+SendLog", "Error on SendLog", ex);
            lastReason = ex.toString();
            throw ex;
        }

        return mapReturn;
    }

    /**
     * Saves the params as JSON in the "Settings" storage directory under the caller's label. For
     * example, label "A" writes "GalleryLabel_A_.json" and replaces any earlier file of that name.
     * Write errors are only logged and never reach the caller.
     */
    public void Store_last_URL_For_QR(GalleryURLParams params, String str_LabelOnCreation) {
        String fileName = "";
        Gson gson = new Gson();

        // Null, "NEW" and "Undefined" (any case) mean there is no label, so nothing is written.
        if (str_LabelOnCreation == null || str_LabelOnCreation.equalsIgnoreCase("NEW") || str_LabelOnCreation.equalsIgnoreCase("Undefined")) {
            return;
        } else {
            fileName = "GalleryLabel_" + str_LabelOnCreation + "_.json";
        }

        File cFile = AppStorage.getStorageDirectory("Settings",false);
        String json = gson.toJson(params);
        File file = new File(cFile, fileName);
        try {
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.write(json);
            fileWriter.flush();
            fileWriter.close();
        } catch (Exception ex) {
            AppLog.logError(TAG + "+Store_last_URL_For_QR", "Error storing " + fileName, ex);
        }
    }

    /**
     * A first attempt, which is allowed one retry.
     */
    public boolean uploadPhoto(File file,int cnt,int all, UploadTask task) throws Exception {
        return uploadPhoto(file,cnt,all,task,false);
    }

    /**
     * Uploads one file to album_uri and returns true on success or when the file is already there.
     * The first failure stores its message in lastReason and calls itself once with retry true. A
     * failure on the retry stores the exception text and throws. cnt and all only label the relay
     * request.
     */
    public boolean uploadPhoto(File file,int cnt,int all, UploadTask task,boolean retry) throws Exception {
        Map<String, String> mapReturn;
        mapReturn = new HashMap<String, String>();
        mapReturn.put("id", "1");
        mapReturn.put("url", "dummy");
        if (AppStorage.getBooleanPref(2131755399)) {
            try {
                // The album is searched by file name. Its reply lists matching images under
                // Response.AlbumImage.
                LinkedTreeMap response = smugMugRequest("exists image?", "get", album_uri + "!images?FileNames=" + file.getName(), null);
                ArrayList<LinkedTreeMap> imageArray = getArrayFromLTM(response, "Response", "AlbumImage");
                double origsize = -1;
                if (imageArray != null) {
                    Iterator<LinkedTreeMap> iter = imageArray.iterator();
                    while (iter.hasNext()) {
                        LinkedTreeMap map = iter.next();
                        // Only the first matching image is compared. Gson gives OriginalSize as a
                        // Double.
                        origsize = (double) map.get("OriginalSize");
                        break;
                    }
                }

                // The same file is already in the album.
                if (origsize != -1 && (long) origsize == file.length()) {
                    return true;
                }

                // A retry starts with an empty fail reason, so a retry that succeeds leaves none
                // behind.
                if (retry) {
                    lastReason = "";
                }

                // Each entry of this map becomes an HTTP header of the upload request in
                // smugMugRequest: the target album and the title.
                LinkedTreeMap params = new LinkedTreeMap();
                params.put("X-Smug-AlbumUri", album_uri);
                String photo_summary = file.getName();

                if (task != null) {
                    if (!task.email.equalsIgnoreCase("") && task.email.length() > 2) {
                        photo_summary = photo_summary + ", "+task.email.replace("@", ".at.");;
                    }
                    if (!task.mobileNumber.equalsIgnoreCase("") && task.mobileNumber.length() > 8) {
                        photo_summary = photo_summary + ", "+task.mobileNumber;
                    }
                    if (!task.extraInfo.equalsIgnoreCase("")) {
                        photo_summary = photo_summary + task.extraInfo;
                    }
                    if (!task.scannedSequence.equalsIgnoreCase("")) {
                        photo_summary = photo_summary + task.scannedSequence;
                    }
                }

                params.put("X-Smug-Title", file.getName());
                // The file name is both the path on the upload host and the X-Smug-FileName
                // header.
                response = smugMugRequest("upload image " + file.getName(), "upload", file.getName(), params, file);

            } catch (Exception ex) {
                AppLog.logError(TAG + "+uploadPhoto", "Error on uploadPhoto: " + file.getName(), ex);
                if (retry) {
                    lastReason = ex.toString();
                    throw ex;
                } else {
                    AppLog.logError(TAG + "+uploadPhoto", "Starting retry: " + file.getName(),null);
                    lastReason = ex.getMessage();
                    return uploadPhoto(file, cnt, all, task, true);
                }
            }
        } else {
            OkHttpClient client = null;
            client = getClient(TAG + "+uploadPhoto");

            AppLog.logInfo(TAG + "+uploadPhoto", "Smug Post: " + "image");

            RequestBody body = RequestBody.create(MediaType.get("image/jpeg"), file);

            Request request2 = null;
            String smugurl = "";
            if (AppStorage.getBooleanPref(2131755398)) {
                smugurl = "https://gallery-server.example/smugmug/phpSmugAPI/api.php";
            } else {
                smugurl = "https://upload-server.example/phpSmugAPI/api";
            }
            // On a retry, the first attempt's message is sent in X-ErrPriorRetry and then cleared.
            // The first attempt sends "None".
            String pix_return_code = "None";
            if (retry) {
                pix_return_code = lastReason;
                lastReason = "";
            }

            Request.Builder builder = new Request.Builder();
            builder.header("Content-Type", "application/json");
            builder.header("X-PixVersion", "" + AppStorage.getStringPref(2131755384));
            builder.header("X-PixVersionCode", "" + AppStorage.getStringPref(2131755383));
            builder.header("X-PixEmail", "" + AppStorage.getLocalStringPref(2131755298));
            builder.header("X-PixId", "" + AppStorage.getLocalStringPref(2131755300));
            builder.header("X-PixKey", "" + AppStorage.getLocalStringPref(2131755302));
            builder.header("X-PixChallenge", "" + AppStorage.getLocalStringPref(2131755297));
            builder.header("X-LicensePurpose", AppStorage.getStringPref(2131755275));
            builder.header("X-UID", "" + uid);
            builder.header("X-Retry", "" + retry);
            builder.header("X-ErrPriorRetry", "" + pix_return_code);
            // Shows the file's place in the batch; for example, cnt 3 and all 10 give "3 / 10".
            builder.header("X-NoCnt", cnt + " / " + all);
            builder.header("X-oauth-api-key", api_key);
            builder.header("X-oauth-api-secret", api_secret);
            builder.header("X-oauth-token-acc", access_token);
            builder.header("X-oauth-token-secret-acc", access_token_secret);
            builder.header("X-Debug", "" + prefs_debug);
            builder.header("X-Log", "" + prefs_log);
            builder.header("X-MultiThread", "" + prefs_multi);
            builder.header("X-Nick", "" + nick);
            builder.header("X-Username", "" + username);
            builder.header("X-Request", "upload");
            builder.header("X-album-uri", album_uri);
            builder.header("X-filename", file.getName());
            builder.url(smugurl);
            builder.method("POST", body);
            request2 = builder.build();


            Response response2 = null;

            try {
                // The logged copy leaves out the secret headers. The executed request keeps them.
                AppLog.logDebug(TAG + "+uploadPhoto", "request: " + toLogRequest(request2));

                response2 = client.newCall(request2).execute();
                int return_value_code = response2.code();

                String str_URL = response2.body().string();
                AppLog.logInfo(TAG + "+uploadPhoto", "URL: " + str_URL);

                // A non-2xx status throws with the relay's body as its message and enters the
                // retry logic below.
                EnsureSuccessStatusCode(return_value_code, str_URL);
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson2 = gsonBuilder.create();
                LinkedTreeMap parserg = (LinkedTreeMap) gson2.fromJson(str_URL, Object.class);

                String return_value_rsp = (String) parserg.get("username");

                // The listener's log was cleared at this upload's callStart. After these lines it
                // holds that call's events followed by the return code, the username, the request
                // and the response.
                printingEventListener.log.add("# Return Code: " + return_value_code);
                printingEventListener.log.add("# Ret: " + return_value_rsp);
                printingEventListener.log.add("# Request: " + toLogRequest(request2));
                printingEventListener.log.add("# Response: " + str_URL);

                // When a stored flag is set, the log is posted. A SendLog failure is caught below
                // like an upload failure, and SendLog's own call clears the log again at its
                // callStart.
                if (AppStorage.getBooleanPref(2131755243)) {
                    SendLog(printingEventListener.log);
                }

                return true;

            } catch (Exception ex) {
                AppLog.logError(TAG + "+uploadPhoto", "Error on uploadPhoto: " + file.getName(), ex);
                if (retry) {
                    lastReason = ex.toString();
                    throw ex;
                } else {
                    AppLog.logError(TAG + "+uploadPhoto", "Starting retry: " + file.getName(),null);
                    lastReason = ex.getMessage();
                    return uploadPhoto(file, cnt, all, task, true);
                }
            }
        }

        return true;
    }

    /**
     * Asks the relay for an authorization URL and stores the returned request token and its
     * secret. It returns the URL, or "" on any failure; only the error log records the failure,
     * and lastReason is untouched.
     */
    public String getAuthURL() {
        String str_URL = "https://upload-server.example/phpSmugAPI/api";


        OkHttpClient client = null;
        client = getClient(TAG+"+getAuthUri");


        Gson gson = new Gson();

        AppLog.logInfo (TAG+"+getAuthUri", "Gson()");

        JsonRequest jsonRequest = new JsonRequest();

        jsonRequest.oauth_api_key = api_key;
        jsonRequest.oauth_api_secret = api_secret;
        jsonRequest.args.add("123");
        jsonRequest.args.add("abc");

        String json = gson.toJson(jsonRequest);
        AppLog.logInfo (TAG+"+getAuthUri", "Smug Post: " + toLogJson(gson, jsonRequest));

        RequestBody body = RequestBody.create(JSON, json);
        Request.Builder builder = new Request.Builder();
        builder.header("Content-Type","application/json");
        builder.header("X-PixVersion",""+AppStorage.getStringPref(2131755384));
        builder.header("X-PixVersionCode",""+AppStorage.getStringPref(2131755383));
        builder.header("X-PixEmail",""+AppStorage.getLocalStringPref(2131755298));
        builder.header("X-PixId",""+AppStorage.getLocalStringPref(2131755300));
        builder.header("X-PixKey",""+AppStorage.getLocalStringPref(2131755302));
        builder.header("X-PixChallenge",""+AppStorage.getLocalStringPref(2131755297));
        builder.header("X-LicensePurpose",AppStorage.getStringPref(2131755275));
        builder.header("X-Request","auth");
        builder.header("X-Debug",""+prefs_debug);
        builder.header("X-Log",""+prefs_log);
        builder.header("X-MultiThread",""+prefs_multi);
        builder.header("X-Nick","chk");
        builder.url(str_URL);
        builder.method("POST",body);
        Request request = builder.build();
        Response response = null;
        String str_URL2 ="";

        try {
            AppLog.logDebug(TAG+"+getAuthUri","request: "+ request.toString());
            response = client.newCall(request).execute();

            str_URL2 = response.body().string();
            AppLog.logInfo (TAG+"+getAuthUri", "URL: " + str_URL2);

            EnsureSuccessStatusCode(response.code(),str_URL2);
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson2 = gsonBuilder.create();
            LinkedTreeMap parserg = (LinkedTreeMap) gson2.fromJson(str_URL2 , Object.class);
            // The relay's JSON must hold "auth_url" and a "request_token" object containing
            // "oauth_token" and "oauth_token_secret". A missing object throws and ends in the ""
            // return.
            str_URL2 = (String)parserg.get("auth_url");
            req_token = (String) ((LinkedTreeMap) parserg.get("request_token")).get("oauth_token");
            req_token_secret = (String) ((LinkedTreeMap) parserg.get("request_token")).get("oauth_token_secret");


        } catch (Exception ex) {
            AppLog.logError (TAG+"+getAuthUri", "Error on client.newCall", ex);
            return "";
        }


        return str_URL2;

    }

    /**
     * Builds a new client per call, with 300-second connect, read and write timeouts. The call
     * timeout stays at OkHttp's default of 0, which means no overall limit; the first log line
     * states that value.
     */
    public OkHttpClient getClient(String tag) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        PrintingEventListener printingEventListener = this.printingEventListener;
        // Every call of this client gets the same shared listener, so all calls write into one
        // log.
        builder.eventListenerFactory(call -> printingEventListener);
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(UPLOAD_TIMEOUT, unit);
        builder.readTimeout(UPLOAD_TIMEOUT, unit);
        builder.writeTimeout(UPLOAD_TIMEOUT, unit);
        OkHttpClient client = builder.build();
        AppLog.logDebug(tag + "+getClient", "callTimeoutMillis=0");
        AppLog.logDebug(tag + "+getClient", "connectTimeoutMillis=" + client.connectTimeoutMillis());
        AppLog.logDebug(tag + "+getClient", "readTimeoutMillis=" + client.readTimeoutMillis());
        AppLog.logDebug(tag + "+getClient", "writeTimeoutMillis=" + client.writeTimeoutMillis());
        return client;
    }

    /**
     * The argument is a JSON string literal whose value is an HTML page. The first fromJson yields
     * that String. The text between <body> and </body> is then parsed as an object holding
     * "username" and an "access_token" object with the token and its secret.
     */
    public void extractAccessToken(String str_json) {

        String str_body = "";

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson2 = gsonBuilder.create();

        // The JSON is embedded in the body of an HTML page.
        str_body = StringUtils.substringBetween( (String) gson2.fromJson(str_json , Object.class),"<body>","</body>");
        LinkedTreeMap parserg = (LinkedTreeMap) gson2.fromJson(str_body , Object.class);

        // These overwrite the instance fields, so smugMugRequest and the relay headers use the new
        // token from here on.
        username = (String) parserg.get("username");
        access_token = (String)((LinkedTreeMap) parserg.get("access_token")).get("oauth_token");
        access_token_secret = (String)((LinkedTreeMap) parserg.get("access_token")).get("oauth_token_secret");
    }

    /**
     * Like extractAccessToken, but the token and its secret sit at the top level of the parsed
     * object, next to "username".
     */
    public void extractAccessTokenSpecial(String str_json) {

        String str_body = "";

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson2 = gsonBuilder.create();
        Gson gson3 = gsonBuilder.create();

        // The JSON follows "getAccessTokenWithUser:" in the body of an HTML page and ends with "END".
        str_body = StringUtils.substringBetween( (String) gson2.fromJson(str_json , Object.class),"<body>","</body>");
        str_body = StringUtils.substringBetween(str_body,"getAccessTokenWithUser:","END");

        // The text between the two markers must be a JSON object, or the cast to LinkedTreeMap
        // fails.
        LinkedTreeMap parserg = (LinkedTreeMap) gson3.fromJson(str_body , Object.class);

        username = (String) parserg.get("username");

        access_token = (String) parserg.get("oauth_token");
        access_token_secret = (String) parserg.get("oauth_token_secret");

    }

    /**
     * Follows keys through nested maps and returns the first value that is not a map, cast to
     * ArrayList. At each level the key is tried as given, then in lower case. For example,
     * "Response" then "response". A missing key gives null. A path ending on a map runs out of
     * keys and throws ArrayIndexOutOfBoundsException.
     */
    public ArrayList getArrayFromLTM(LinkedTreeMap treeMap, String... keys) {
        if (!treeMap.containsKey(keys[0])) {
            // The lowered key is written back into the array that was passed in, so the caller's
            // array ends up holding the form that was tried.
            keys[0] = keys[0].toLowerCase();
        }
        if (treeMap.containsKey(keys[0])) {
            Object value = treeMap.get(keys[0]);
            if (value instanceof LinkedTreeMap) {
                return getArrayFromLTM((LinkedTreeMap) value, Arrays.copyOfRange(keys, 1, keys.length));
            } else {
                return (ArrayList) value;
            }
        }
        return null;
    }

    /**
     * Walks nested maps the same way as getArrayFromLTM, but returns the leaf as a String. Gson
     * numbers print as doubles, so a Code of 6 comes back as "6.0". A missing key at any level
     * gives null, and the paging loops rely on that to stop.
     */
    public String getValueFromLTM(LinkedTreeMap treeMap, String... keys) {
        if (!treeMap.containsKey(keys[0])) {
            keys[0] = keys[0].toLowerCase();
        }
        if (treeMap.containsKey(keys[0])) {
            Object value = treeMap.get(keys[0]);
            if (value instanceof LinkedTreeMap) {
                return getValueFromLTM((LinkedTreeMap) value, Arrays.copyOfRange(keys, 1, keys.length));
            } else {
                return value.toString();
            }
        }
        return null;
    }

    /**
     * A GET with no body and no file.
     */
    public LinkedTreeMap smugMugRequest(String msg, String url) throws Exception {
        return smugMugRequest(msg, "get", url, null, null);
    }

    /**
     * GET, DELETE or POST without a file; "upload" needs the five-argument form.
     */
    public LinkedTreeMap smugMugRequest(String msg, String requestMethod, String url, LinkedTreeMap postBody) throws Exception {
        return smugMugRequest(msg, requestMethod, url, postBody, null);
    }

    /**
     * Sends a "chk" request with device and usage details and returns the relay's "pix_chk" value.
     * If that value is "ok" and the relay names a Domain, the result is downgraded when the
     * SmugMug account's domain differs. Network failures return the last stored result; other
     * failures return "exception: " plus the message.
     */
    public String checkPixQR() {
        String str_URL = "https://upload-server.example/phpSmugAPI/api";

        Exception ex;
        ex = new Exception("Not available");

        OkHttpClient client = null;
        client = getClient(TAG+"+checkPixQR");


        Gson gson = new Gson();

        AppLog.logInfo (TAG+"+checkPixQR", "Gson()");

        JsonRequest jsonRequest = new JsonRequest();

        jsonRequest.oauth_api_key = api_key;
        jsonRequest.oauth_api_secret = api_secret;
        jsonRequest.args.add("123");
        jsonRequest.args.add("abc");

        String json = gson.toJson(jsonRequest);
        AppLog.logInfo (TAG+"+checkPixQR", "PixQR Post: " + toLogJson(gson, jsonRequest));

        RequestBody body = RequestBody.create(JSON, json);
        // The challenge is the MD5 of email, account and service key.
        try {
            // The challenge is computed before the headers are built, because the X-PixChallenge
            // header below reads the preference written here.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(StandardCharsets.UTF_8.encode("" + AppStorage.getLocalStringPref(2131755298) + AppStorage.getLocalStringPref(2131755300) + AppStorage.getLocalStringPref(2131755302)));
            byte[] hashBytes = md5.digest();
            // The digest is printed as 32 lower-case hex digits. %032x restores leading zeros that
            // BigInteger drops, so a digest starting with byte 0x0a still starts with "0a".
            AppStorage.putLocalStringPref(2131755297,String.format("%032x", new BigInteger(1, hashBytes)));
        } catch (NoSuchAlgorithmException See) {
            // Without MD5, the literal exception name is stored and sent as the challenge.
            AppStorage.putLocalStringPref(2131755297,"NoSuchAlgorithmException");
        }

        Request.Builder builder = new Request.Builder();
        builder.header("Content-Type","application/json");
        builder.header("X-PixVersion",""+AppStorage.getStringPref(2131755384));
        builder.header("X-PixVersionCode",""+AppStorage.getStringPref(2131755383));
        builder.header("X-PixEmail",""+AppStorage.getLocalStringPref(2131755298));
        builder.header("X-PixId",""+AppStorage.getLocalStringPref(2131755300));
        builder.header("X-PixKey",""+AppStorage.getLocalStringPref(2131755302));
        builder.header("X-PixChallenge",""+AppStorage.getLocalStringPref(2131755297));
        builder.header("X-LicensePurpose",AppStorage.getStringPref(2131755275));
        builder.header("X-DeviceName",""+getDeviceName());
        builder.header("X-CntPhotos",""+cntPhotos);
        builder.header("X-CntGalleries",""+cntGalleries);
        builder.header("X-Request","chk");
        builder.header("X-Debug",""+prefs_debug);
        builder.header("X-Log",""+prefs_log);
        builder.header("X-MultiThread",""+prefs_multi);
        builder.header("X-Nick","chk");
        builder.header("X-SmugMugDomain", AppStorage.getLocalStringPref(2131755352));
        builder.header("X-Origin", origin );
        builder.header("X-RequestedLicType", requested_lic_type );
        builder.url(str_URL);
        builder.method("POST",body);
        Request request = builder.build();
        Response response = null;
        String return_value = "na";

        try {
            AppLog.logDebug(TAG+"+checkPixQR","request: "+ request.toString());
            response = client.newCall(request).execute();

            String str_result = response.body().string();
            AppLog.logInfo (TAG+"+checkPixQR", "URL: " + str_result);

            EnsureSuccessStatusCode(response.code(),str_result);
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson2 = gsonBuilder.create();
            LinkedTreeMap parserg = (LinkedTreeMap) gson2.fromJson(str_result , Object.class);

            // The relay sends seconds since the epoch. For example, 86400 becomes a Date one day
            // after the epoch.
            long value = (long) ((Double) parserg.get("expiration")).doubleValue();
            expiration = new Date(TimeUnit.SECONDS.toMillis(value));

            // Compared ignoring case; any other value is returned and stored unchanged.
            return_value = (String)parserg.get("pix_chk");
            if (return_value.equalsIgnoreCase("ok")) {
                String domain = (String) parserg.get("Domain");
                AppStorage.getStringPref(2131755352);
                // An empty Domain skips the account check. Otherwise the account's Domain is
                // fetched from SmugMug and compared, ignoring case.
                if (!domain.equalsIgnoreCase("")) {


                    LinkedTreeMap response2 = null;

                    try {
                        response2 = smugMugRequest("get user details", "/api/v2/user/" + getValueFromLTM(smugMugRequest("get auth user", "/api/v2!authuser"), "Response", "User", "NickName"));
                        String uri = getValueFromLTM(response2, "Response", "User", "Uris", "Node", "Uri");
                        String smugUri_R = getValueFromLTM(response2, "Response", "User", "WebUri");
                        String userDomain = getValueFromLTM(response2, "Response", "User", "Domain");

                        if (!domain.equalsIgnoreCase(userDomain)) {
                            return_value = "OK, but wrong domain";
                        }

                    } catch (Exception ex2) {
                        // Wrapping the SmugMug failure in an unchecked exception sends it to the
                        // general catch below, which turns it into an "exception: " result.
                        throw new RuntimeException(ex2);
                    }
                }
            }

            // The result is stored only when no exception occurred. The IOException path returns
            // this stored value.
            FileUtils.ensureHintsUpToDate();
            AppStorage.putLocalStringPref(2131755127,return_value);

        } catch (IOException ex1) {
            AppLog.logError (TAG+"+checkPixQR", "IOException on client.newCall", ex1);
            return "" + AppStorage.getLocalStringPref(2131755127);
        } catch (Exception ex2) {
            AppLog.logError (TAG+"+checkPixQR", "Error on client.newCall", ex2);
            return "exception: " + ex2.getMessage();
        }

        return return_value;

    }

    /**
     * Sends one OAuth 1.0 signed request to SmugMug and returns the parsed JSON object.
     * requestMethod is "get", "delete", "post" (JSON body from postBody) or "upload" (the file,
     * with postBody entries as headers). Any failure is logged and rethrown as an Exception whose
     * text names msg, method and url and that keeps the cause.
     */
    public LinkedTreeMap smugMugRequest(String msg, String requestMethod, String url, LinkedTreeMap postBody, File file) throws Exception {
        try {
            AppLog.logInfo("smugMugRequest+" + msg, requestMethod + ", " + url);
            // This plain client has no event listener and keeps OkHttp's default timeouts, unlike
            // the clients from getClient.
            OkHttpClient client = new OkHttpClient();
            String oauthConsumerKey = api_key;
            String oauthConsumerSecret = api_secret;
            String oauthToken = access_token;
            // url is a path on the API host, such as "/api/v2!authuser", or a NextPage path taken
            // from an earlier reply.
            String smugUri = "https://api.smugmug.com" + url;
            Map<String, String> oauthParams = new HashMap<String, String>();
            oauthParams.put("oauth_consumer_key", oauthConsumerKey);
            oauthParams.put("oauth_token", oauthToken);
            oauthParams.put("oauth_signature_method", "HMAC-SHA1");
            oauthParams.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
            oauthParams.put("oauth_nonce", Long.toString(System.nanoTime()));
            oauthParams.put("oauth_version", "1.0");
            Request request = null;
            LinkedTreeMap postOptions = null;
            // The method names are matched ignoring case. An unknown name leaves request null,
            // which the check before signing turns into an IllegalArgumentException.
            if (requestMethod.equalsIgnoreCase("get")) {
                Request.Builder builder = new Request.Builder();
                builder.url(smugUri);
                builder.header("Accept", "application/json");
                request = builder.build();
            } else if (requestMethod.equalsIgnoreCase("delete")) {
                Request.Builder builder = new Request.Builder();
                builder.url(smugUri);
                builder.header("Accept", "application/json");
                builder.delete();
                request = builder.build();
            } else if (requestMethod.equalsIgnoreCase("post")) {
                Gson gson = new Gson();
                String postBodyJSON = gson.toJson(postBody);
                AppLog.logInfo(msg, "Smug Post Options: " + postBodyJSON);
                RequestBody smugMugBody = RequestBody.create(JSON, postBodyJSON);
                Request.Builder builder = new Request.Builder();
                builder.url(smugUri);
                builder.header("Accept", "application/json");
                builder.method("POST", smugMugBody);
                request = builder.build();
            } else if (requestMethod.equalsIgnoreCase("upload")) {
                postOptions = postBody;
                Gson gson = new Gson();
                String postBodyJSON = gson.toJson(postOptions);
                AppLog.logInfo(msg, "Smug Post Options: " + postBodyJSON);
                // Uploads go to the upload host instead. Here url is just the file name.
                smugUri = "https://upload.smugmug.com/" + url;
                RequestBody fileBody = RequestBody.create(MediaType.get("image/jpeg"), file);
                Request.Builder builder = new Request.Builder();
                builder.url(smugUri);
                builder.header("X-Smug-ResponseType", "JSON");
                builder.header("X-Smug-Version", "v2");
                builder.header("X-Smug-FileName", url);
                builder.method("POST", fileBody);
                // Each option becomes a header, for example X-Smug-AlbumUri and X-Smug-Title from
                // uploadPhoto. A null value would fail in toString.
                for (Map.Entry entry : ((Map<String, Object>) postOptions).entrySet()) {
                    String key = entry.getKey().toString();
                    String value = entry.getValue().toString();
                    builder.header(key, value);
                }
                request = builder.build();
            }
            // Sign the request with the consumer key and the access token.
            OkHttpOAuthConsumer smugMugConsumer = new OkHttpOAuthConsumer(oauthConsumerKey, oauthConsumerSecret);
            // The consumer is signed with the key and secret and the access token and its secret.
            // Any of them changed by the setters applies from the next request.
            String oauthTokenSecret = access_token_secret;
            smugMugConsumer.setTokenWithSecret(oauthToken, oauthTokenSecret);
            HttpRequest signedRequest;
            synchronized (smugMugConsumer) {
                if (request == null) {
                    throw new IllegalArgumentException("This consumer expects requests of type "
                            + Request.class.getCanonicalName());
                }
                // sign returns a wrapper; unwrap below gives the signed OkHttp Request that is
                // then executed.
                signedRequest = smugMugConsumer.sign(request);
            }
            Response response = client.newCall((Request) signedRequest.unwrap()).execute();
            GsonBuilder gsonBuilder = new GsonBuilder();
            if (!IsSuccessStatusCode(response.code())) {
                AppLog.logInfo("Code (error) +" + msg, "" + response.code());
            } else {
                AppLog.logInfo("Code (ok) +" + msg, "" + response.code());
            }
            ResponseBody body = response.body();
            if (body != null) {
                String str_response = body.string();
                // The body must be a JSON object. Anything else fails here and is wrapped by the
                // catch.
                LinkedTreeMap parser = (LinkedTreeMap) gsonBuilder.create().fromJson(str_response, Object.class);
                String rsp = getValueFromLTM(parser, "Message");
                String stat = getValueFromLTM(parser, "Stat");
                String code = getValueFromLTM(parser, "Code");
                AppLog.logInfo("Response+" + msg, str_response);
                if (response.code() == 400) {
                    AppLog.logInfo("Bad Request", "Bad Request");
                }
                // A non-2xx status throws with SmugMug's Message and the HTTP reason phrase, even
                // when the body parsed.
                EnsureSuccessStatusCode(response.code(), "rsp: " + rsp + " - " + response.message());
                // A missing Stat counts as success. Only an explicit value other than "ok" throws.
                if (stat != null && !stat.equalsIgnoreCase("ok")) {

                    // Code arrives as a double string, so error code 6 appears as "6.0". It marks
                    // missing raw support in the shared flag before the exception is thrown.
                    if (stat.equalsIgnoreCase("fail") && code != null && code.contains("6.0") ) {
                        AppLog.logError("Error+"+msg,"Beware: SmugMug raw support is not active. Check on SmugMug.",null);
                        fail_raw_support = true;
                    }

                    Exception ex = new Exception("SmugMug response exception: " + "stat=" + stat + ", code=" + code + " - rsp: " + rsp + " - " + response.message());
                    throw ex;
                } else {
                    return parser;
                }
            } else {
                // Without a body, a non-2xx status throws here. A 2xx status falls through to the
                // final throw, because there is nothing to return.
                AppLog.logInfo("Response+" + msg, "No body");
                EnsureSuccessStatusCode(response.code(), "rsp: " + response.message());
            }
        } catch (Exception e) {
            AppLog.logError("smugReq+" + msg, requestMethod + ", " + url + ", " + e.getMessage(), e);
            throw new Exception("smugReq+" + msg + " " + requestMethod + ", " + url + ", " + e.getMessage(), e);
        }
        // Reached only for a 2xx reply with no body, and thrown outside the try, so it is not
        // wrapped a second time.
        throw new Exception("smugReq+" + msg + " " + requestMethod + ", " + url + ", Body was empty, but code ok?");
    }

    /**
     * Refreshes the stored web URI and saves the account's Domain in the preference that
     * checkPixQR sends as X-SmugMugDomain. Failures are rethrown unchecked.
     */
    public void StoreWebURI() {
        String smugUri = "";
        try {
            LinkedTreeMap response = smugMugRequest("get user details", "/api/v2/user/" + getValueFromLTM(smugMugRequest("get auth user", "/api/v2!authuser"), "Response", "User", "NickName"));
            String uri = getValueFromLTM(response, "Response", "User", "Uris", "Node", "Uri");
            smugUri = getValueFromLTM(response, "Response", "User", "WebUri");
            String userDomain = getValueFromLTM(response, "Response", "User", "Domain");
            AppStorage.putStringPref(2131755367, smugUri);
            AppStorage.putStringPref(2131755352, userDomain);
        } catch (Exception ex2) {
            throw new RuntimeException(ex2);
        }
    }
    /**
     * Inclusive range: 200 and 299 pass, while 199 and 300 fail.
     */
    public boolean IsSuccessStatusCode(int code) {
        return code >= 200 && code <= 299;
    }

}
