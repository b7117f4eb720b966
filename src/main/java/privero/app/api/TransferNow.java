/*
 * Uploads local files through a file-transfer HTTP API in a fixed order. uploadFileList posts a
 * new transfer listing each file's name and size, keeps the parsed reply in lastResult and maps
 * file names to File objects in fileInfoList. uploadFilePart then fetches an upload URL for one
 * part of one file and PUTs that byte range of the local file to it. completeFile marks one file's
 * multipart upload done, and completeTransfer marks the whole transfer done. The later three
 * methods read lastResult and fileInfoList, so uploadFileList must have succeeded first, and each
 * failure is logged, stored for getFailReason and rethrown.
 */
package privero.app.api;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.prefs.AppStorage;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import privero.app.R;
import privero.app.utils.AppLog;

/**
 * One instance tracks one transfer at a time: each uploadFileList call replaces fileInfoList, and
 * each successful call replaces lastResult.
 */
public class TransferNow {
    private String TAG = TransferNow.class.getSimpleName();

    /** Connect, read and write timeout of the clients that upload (as SmugMug's). */
    static final long UPLOAD_TIMEOUT = 300;

    /**
     * Media type of the JSON body that uploadFileList posts to create a transfer.
     */
    public static final MediaType JSON
            = MediaType.get("application/json; charset=utf-8");

    /**
     * Serialized by Gson as the create-transfer body, so the field names are the JSON keys the API
     * receives and must not be renamed.
     */
    public class TransferReq {
        public String message;
        public String password;
        public String subject;
        public ArrayList<String> toEmails;
        public boolean allowPreview;
        public ArrayList<fileReq> files = new ArrayList<>();
    }

    /**
     * The name must equal File.getName(), because uploadFilePart finds the local file by looking
     * this name up in fileInfoList.
     */
    public class fileReq {
        public String name;
        public long size;
    }

    /**
     * start is the byte offset of the part within its file and size is its length in bytes;
     * uploadFilePart reads exactly that range and sends partNumber in the URL.
     */
    public class partRes {
        public fileRes ofFileRes;
        public long partNumber;
        public long size;
        public long start;
    }

    /**
     * uploadId is put into the part-upload and file-completion URLs for this file.
     */
    public class multipartUploadRes {
        public String uploadId;
        public ArrayList<partRes> parts = new ArrayList<>();
    }

    /**
     * encoded records that uploadId has already been URL-encoded in place, so later parts of the
     * same file reuse it instead of encoding it again and turning each '%' into "%25".
     */
    public class fileRes {
        public boolean encoded = false;
        public String id;
        public String name;
        public long size;
        public multipartUploadRes multipartUpload;

    }

    /**
     * Parsed from the create-transfer reply; transferId and link go back to the caller, and files
     * gives each file's id and part layout.
     */
    public class TransferRes {
        public String link;
        public String senderSecret;
        public String transferId;
        public ArrayList<fileRes> files = new ArrayList<>();
    }

    /**
     * uploadUrl is the address that receives the raw bytes of one part.
     */
    public class FileUploadRes {
        public String uploadUrl;
    }

    /**
     * Keyed by file name; if two files share a name, the later one replaces the earlier entry.
     */
    HashMap<String, File> fileInfoList = new HashMap<>();

    /**
     * Null until the first successful uploadFileList; the completion and part methods read
     * transferId from it.
     */
    public TransferRes lastResult;

    /**
     * Passes on any 2xx code and otherwise throws with the code and the response text, e.g. 404
     * gives "HTTP response exception: 404 - " followed by the body.
     */
    public void EnsureSuccessStatusCode(int httpStatusCode, String msg) throws Exception {
        if (IsSuccessStatusCode(httpStatusCode)) {
            return;
        }
        throw new Exception("HTTP response exception: " + httpStatusCode + " - " + msg);
    }

    /**
     * Both bounds are inclusive: 200 and 299 pass, while 199 and 300 fail.
     */
    public boolean IsSuccessStatusCode(int httpStatusCode) {
        return httpStatusCode >= 200 && httpStatusCode <= 299;
    }

    /**
     * Sent as the x-api-key header on every request, including the byte PUT to uploadUrl.
     */
    public String apiKey = "";

    private String currentGalleryID = "";
    /**
     * Reset to an empty string at the start of each call and set to the exception text when a call
     * fails.
     */
    private String lastReason = "";

    public String getFailReason() {
        return lastReason;
    }

    /**
     * Lets uploadFileList try once more after its first failure.
     */
    boolean retry = false;

    /**
     * Returns a map whose "id" and "url" keys hold the new transfer's id and link, or throws after
     * a second failed attempt.
     */
    public Map<String, String> uploadFileList(String message, String password, File... uploadFileList) throws Exception {

        Gson gson = new Gson();
        lastReason = null;

        AppLog.logInfo(TAG + "+uploadFileList", "uploadFileList()");

        String failReason = null;
        lastReason = "";
        currentGalleryID = "";
        TransferReq req = new TransferReq();
        req.message = message;
        req.subject = message;
        req.password = password;
        req.allowPreview = true;

        HashMap<String,String> result = new HashMap<>();
        // Replaced on every call so that later lookups only see this call's files; an empty
        // argument list still posts a transfer with no files.
        fileInfoList = new HashMap<>();
        result.put("id", "");
        result.put("url", "");

        for (File f : uploadFileList) {

            fileReq fileData = new fileReq();
            fileData.name = f.getName();
            fileData.size = f.length();

            req.files.add(fileData);

            fileInfoList.put(f.getName(), f);

        }

        AppLog.logDebug(TAG+"+uploadFileList", "File Count: "+req.files.size());

        // Serialized before the password is cleared for logging below, so the body that is sent
        // still carries the password.
        String transferJson = gson.toJson(req);
        // connect, read and write timeouts; the call timeout stays unset
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        clientBuilder.connectTimeout(UPLOAD_TIMEOUT, unit);
        clientBuilder.readTimeout(UPLOAD_TIMEOUT, unit);
        clientBuilder.writeTimeout(UPLOAD_TIMEOUT, unit);
        OkHttpClient transferClient = clientBuilder.build();

        // Logged as 0 because no call timeout is set, which leaves it at OkHttp's default of no
        // limit.
        AppLog.logDebug(TAG+"+uploadFileList", "callTimeoutMillis=0");
        AppLog.logDebug(TAG+"+uploadFileList", "connectTimeoutMillis="+transferClient.connectTimeoutMillis());
        AppLog.logDebug(TAG+"+uploadFileList", "readTimeoutMillis="+transferClient.readTimeoutMillis());
        AppLog.logDebug(TAG+"+uploadFileList", "writeTimeoutMillis="+transferClient.writeTimeoutMillis());

        // the request body carries the password, so it is left out of the log
        req.password = null;
        String loggedJson = gson.toJson(req);
        // Restores the password so that a retry builds its body from the same request.
        req.password = password;
        AppLog.logInfo(TAG+"+uploadFileList", "Transfer Post: "+loggedJson);

        RequestBody body = RequestBody.create(JSON, transferJson);

        String fullTransfersUrl = "https://api.transfernow.net/v1/transfers";

        // The allow_proxy preference sends the request to an alternate endpoint instead of the API
        // host.
        if (AppStorage.getBooleanPref(R.string.allow_proxy)) {
            fullTransfersUrl = "https://test-proxy.example/testTN2.php";
        }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.header("x-api-key", apiKey);
        requestBuilder.header("Accept", "application/json");
        requestBuilder.header("Content-Type", "application/json");
        requestBuilder.url(fullTransfersUrl);
        requestBuilder.method("POST", body);
        Request request = requestBuilder.build();
        Response response = null;
        int statusCode = 0;

        try {

            AppLog.logDebug(TAG+"+uploadFileList", "request: "+request.toString());
            response = transferClient.newCall(request).execute();
            statusCode = response.code();

            // The body is read before the status check so that the error text can go into the
            // exception message.
            String msg = response.body().string();

            AppLog.logInfo(TAG+"+uploadFileList", "Transfer res: "+msg);
            AppLog.logInfo(TAG+"+uploadFileList", "Transfer code: "+statusCode);

            EnsureSuccessStatusCode(statusCode, msg);

            // lastResult changes only when the request succeeds.
            TransferRes res = gson.fromJson(msg, TransferRes.class);
            result.put("id", res.transferId);
            result.put("url", res.link);

            lastResult = res;

            return result;

        } catch (Exception e) {

            AppLog.logError(TAG+"+uploadFileList", "Error on client.newCall", e);

            failReason = e.toString();
            lastReason = failReason;

            // On the first failure retry is false, so it is set and the method calls itself once.
            // If that call also fails, it clears the flag and rethrows, and the exception leaves
            // this catch block, giving two attempts in all. If it succeeds, the outer call clears
            // lastReason and the flag and returns its map.
            if (retry) {
                retry = false;
                throw e;
            }

            retry = true;
            AppLog.logError(TAG+"+uploadFileList", "Retry", null);
            Map<String, String> r = uploadFileList(message, password, uploadFileList);
            AppLog.logError(TAG+"+uploadFileList", "Retry successful", null);
            lastReason = null;
            retry = false;

            return r;

        }

    }

    /**
     * Sends an empty PUT to the transfer's upload-done endpoint for lastResult.transferId and
     * returns true on a 2xx reply or throws.
     */
    public boolean completeTransfer() throws Exception {

        Gson gson = new Gson();
        String failReason = null;

        AppLog.logInfo(TAG+"+completeTransfer", "completeTransfer()");

        currentGalleryID = "";
        lastReason = "";
        TransferReq req = new TransferReq();
        HashMap<String, String> result = new HashMap<>();
        result.put("id", "");
        result.put("url", "");
        String url = "https://api.transfernow.net/v1/transfers/{transferId}/upload-done";
        url = url.replace("{transferId}", lastResult.transferId);
        // A default client, so this request uses OkHttp's default timeouts rather than
        // UPLOAD_TIMEOUT.
        OkHttpClient transferClient = new OkHttpClient();

        AppLog.logInfo(TAG+"+completeTransfer", "Transfer Put: "+url);

        // OkHttp rejects a PUT without a body, so an empty byte array is sent.
        byte[] body2 = new byte[0];
        RequestBody body = RequestBody.create(null, body2);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.header("x-api-key", apiKey);
        requestBuilder.header("Accept", "application/json");
        requestBuilder.url(url);
        requestBuilder.method("PUT", body);
        Request putRequest2 = requestBuilder.build();
        Response putResponse2 = null;

        try {
            putResponse2 = transferClient.newCall(putRequest2).execute();
            int statusCode = putResponse2.code();
            String msg = putResponse2.body().string();

            FileUploadRes putRes = gson.fromJson(msg, FileUploadRes.class);

            AppLog.logInfo(TAG+"+completeTransfer", "PUT res: "+msg);
            AppLog.logInfo(TAG+"+completeTransfer", "PUT code: "+statusCode);

            EnsureSuccessStatusCode(statusCode, msg);

            result.put("id", lastResult.transferId);
            result.put("url", lastResult.link);

            return true;

        } catch (Exception e) {

            AppLog.logError(TAG+"+completeTransfer", "Error on client.newCall: "+"area: PUT", e);

            failReason = e.toString();
            lastReason = failReason;
            // Only the message survives, with " - area: PUT" appended; the original exception type
            // is not kept.
            throw new Exception(e.toString() + " - area: PUT");

        }

    }

    /**
     * Marks one file's multipart upload done. uploadId is inserted as it is stored, which is
     * already URL-encoded if uploadFilePart has run on this fileRes.
     */
    public boolean completeFile(fileRes file) throws Exception {

        Gson gson = new Gson();
        String failReason = null;

        AppLog.logInfo(TAG+"+completeFile", "completeFile()");

        currentGalleryID = "";
        lastReason = "";
        TransferReq req = new TransferReq();
        HashMap<String, String> result = new HashMap<>();
        result.put("id", "");
        result.put("url", "");
        String url = "https://api.transfernow.net/v1/transfers/{transferId}/files/{fileId}/upload-done?uploadId={uploadId}";
        url = url.replace("{transferId}", lastResult.transferId);
        url = url.replace("{fileId}", file.id);
        url = url.replace("{uploadId}", file.multipartUpload.uploadId);
        OkHttpClient transferClient = new OkHttpClient();

        AppLog.logInfo(TAG+"+completeFile", "Transfer Put: "+url);

        byte[] body2 = new byte[0];
        RequestBody body = RequestBody.create(null, body2);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.header("x-api-key", apiKey);
        requestBuilder.header("Accept", "application/json");
        requestBuilder.url(url);
        requestBuilder.method("PUT", body);
        Request putRequest2 = requestBuilder.build();
        Response putResponse2 = null;

        try {
            putResponse2 = transferClient.newCall(putRequest2).execute();
            int statusCode = putResponse2.code();
            String msg = putResponse2.body().string();

            FileUploadRes putRes = gson.fromJson(msg, FileUploadRes.class);

            AppLog.logInfo(TAG+"+completeFile", "PUT res: "+msg);
            AppLog.logInfo(TAG+"+completeFile", "PUT code: "+statusCode);

            EnsureSuccessStatusCode(statusCode, msg);

            result.put("id", lastResult.transferId);
            result.put("url", lastResult.link);

            return true;

        } catch (Exception e) {

            AppLog.logError(TAG+"+completeFile", "Error on client.newCall: "+"area: PUT", e);

            failReason = e.toString();
            lastReason = failReason;
            throw new Exception(e.toString() + " - area: PUT");

        }

    }

    /**
     * Works in two steps: a GET for the part's upload URL, then a PUT of the part's bytes to that
     * URL. Each step's failure is rethrown tagged with that step's method.
     */
    public boolean uploadFilePart(fileRes uploadFileList, partRes partInfo) throws Exception {

        Gson gson = new Gson();
        String failReason = null;

        AppLog.logInfo(TAG+"+uploadFilePart", "uploadFilePart()");

        currentGalleryID = "";
        lastReason = "";
        TransferReq req = new TransferReq();
        HashMap<String, String> result = new HashMap<>();
        result.put("id", "");
        result.put("url", "");

        // Encodes in place on the first call for this fileRes; the flag keeps later parts from
        // encoding it again.
        if (!uploadFileList.encoded) {
            uploadFileList.multipartUpload.uploadId = URLEncoder.encode(uploadFileList.multipartUpload.uploadId);
            uploadFileList.encoded = true;
        }

        String url = "https://api.transfernow.net/v1/transfers/{transferId}/files/{fileId}/parts/{partNumber}?uploadId={uploadId}";
        url = url.replace("{transferId}", lastResult.transferId);
        url = url.replace("{fileId}", uploadFileList.id);
        // The part number goes into the URL as a plain decimal, e.g. part 3 gives
        // ".../parts/3?uploadId=...".
        url = url.replace("{partNumber}", ""+partInfo.partNumber);
        url = url.replace("{uploadId}", uploadFileList.multipartUpload.uploadId);
        String transferJson = gson.toJson(req);
        OkHttpClient transferClient = new OkHttpClient();

        AppLog.logInfo(TAG+"+uploadFilePart", "Transfer Get: "+url);

        // Tracks which step is running, so the error suffix names GET or PUT.
        String method = "GET";

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.header("x-api-key", apiKey);
        requestBuilder.header("Accept", "application/json");
        requestBuilder.url(url);
        // A GET carries no body, so null is passed.
        requestBuilder.method(method, null);
        Request request = requestBuilder.build();
        Response response = null;
        int statusCode = 0;
        FileUploadRes getRes;
        OkHttpClient uploadTransferClient;

        try {

            response = transferClient.newCall(request).execute();
            statusCode = response.code();

            String msg = response.body().string();
            getRes = gson.fromJson(msg, FileUploadRes.class);

            AppLog.logInfo(TAG+"+uploadFilePart", "Get res: "+msg);
            AppLog.logInfo(TAG+"+uploadFilePart", "Get code: "+statusCode);

            EnsureSuccessStatusCode(statusCode, msg);

            // connect, read and write timeouts; the call timeout stays unset
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            TimeUnit unit = TimeUnit.SECONDS;
            clientBuilder.connectTimeout(UPLOAD_TIMEOUT, unit);
            clientBuilder.readTimeout(UPLOAD_TIMEOUT, unit);
            clientBuilder.writeTimeout(UPLOAD_TIMEOUT, unit);
            uploadTransferClient = clientBuilder.build();

            AppLog.logDebug(TAG+"+uploadFilePart", "callTimeoutMillis=0");
            // Logs the default client's timeouts first, then the upload client's, so the two sets
            // can be compared.
            AppLog.logDebug(TAG+"+uploadFilePart", "connectTimeoutMillis="+transferClient.connectTimeoutMillis());
            AppLog.logDebug(TAG+"+uploadFilePart", "readTimeoutMillis="+transferClient.readTimeoutMillis());
            AppLog.logDebug(TAG+"+uploadFilePart", "writeTimeoutMillis="+transferClient.writeTimeoutMillis());

            AppLog.logDebug(TAG+"+uploadFilePart", "callTimeoutMillis=0");
            AppLog.logDebug(TAG+"+uploadFilePart", "connectTimeoutMillis="+uploadTransferClient.connectTimeoutMillis());
            AppLog.logDebug(TAG+"+uploadFilePart", "readTimeoutMillis="+uploadTransferClient.readTimeoutMillis());
            AppLog.logDebug(TAG+"+uploadFilePart", "writeTimeoutMillis="+uploadTransferClient.writeTimeoutMillis());

            AppLog.logInfo(TAG+"+uploadFilePart", "Transfer Put (Bytes): "+getRes.uploadUrl);

        } catch (Exception e) {

            AppLog.logError(TAG+"+uploadFilePart", "Error on client.newCall: "+"area: " + method, e);

            failReason = e.toString();
            lastReason = failReason;
            throw new Exception(e.toString() + " - area: " + method);

        }

        method = "PUT";

        try {

            // A name missing from fileInfoList gives a null file, and the stream constructor then
            // throws, which is reported as a PUT failure.
            File putFile = fileInfoList.get(uploadFileList.name);
            FileInputStream fis = new FileInputStream(putFile);
            // The whole part is held in memory and its size must fit in an int. For example, start
            // 5242880 and size 5242880 read bytes 5,242,880 to 10,485,759.
            int size = (int)partInfo.size;
            byte[] inbuf = new byte[size];

            // skip moves the stream to the part's offset, and a single read then fills the buffer
            // from there.
            fis.skip(partInfo.start);
            fis.read(inbuf, 0, (int)partInfo.size);
            fis.close();

            RequestBody body = RequestBody.create(MediaType.get("application/octet-stream"), inbuf, 0, size);

            Request.Builder putRequestBuilder = new Request.Builder();
            putRequestBuilder.header("x-api-key", apiKey);
            // Bytes go to the URL returned by the GET, with only the API key header added.
            putRequestBuilder.url(getRes.uploadUrl);
            putRequestBuilder.method(method, body);
            Request putRequest = putRequestBuilder.build();
            Response putResponse = uploadTransferClient.newCall(putRequest).execute();
            int statusCode2 = putResponse.code();
            String msg2 = putResponse.body().string();

            AppLog.logInfo(TAG+"+uploadFilePart", "Put res: "+msg2);
            AppLog.logInfo(TAG+"+uploadFilePart", "Put code: "+statusCode2);

            // A non-2xx reply from the byte upload throws here and is reported with the PUT
            // suffix.
            EnsureSuccessStatusCode(statusCode2, msg2);

            result.put("id", lastResult.transferId);
            result.put("url", lastResult.link);

            return true;

        } catch (Exception ee) {

            AppLog.logError(TAG+"+uploadFilePart", "Error on client.newCall: "+"area: " + method, ee);

            failReason = ee.toString();
            lastReason = failReason;
            throw new Exception(ee.toString() + " - area: " + method);

        }

    }

}
