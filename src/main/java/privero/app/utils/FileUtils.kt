/*
 * Groups the app's file helpers in one stateless-looking object that in fact keeps three pieces of
 * shared state: appContext, excludedNames and lastHintsUpdate. Local helpers clean, copy, move,
 * trash and delete files under AppStorage directories, and tell the media scanner about changed
 * paths. buildGalleryParams turns preferences and an UploadTask into gallery names and a URL
 * through formatTimestampLabel, buildFolderName, capitalize and unsafeUrlPattern. The HTTP helpers
 * upload, delete, download and list files on a remote file service with blocking OkHttp calls, and
 * ensureHintsUpToDate builds on downloadFile. appContext must be assigned before any media scan.
 */
package privero.app.utils

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import android.content.Context
import android.media.MediaScannerConnection

import app.events.UploadTask
import app.prefs.AppStorage

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.regex.Pattern

import privero.app.R
import privero.app.api.SmugMug

object FileUtils {
    /**
     * Passed straight to MediaScannerConnection.scanFile, so it has to be assigned before any move
     * or scanned delete.
     */
    @JvmField var appContext: Context? = null
    /**
     * Names in this text are kept by cleanupFolder. The test is a substring match on the whole
     * text, so any file name that appears anywhere inside it survives, not only exact entries.
     */
    @JvmField var excludedNames: String = "none"

    /**
     * Builds a fresh SmugMug object for each call from stored credentials and preferences, then
     * returns whatever checkPixQR yields. The debug and log booleans become 1 or 0, a null
     * requestedLicType becomes "No Request" and a null origin becomes "NA".
     */
    @JvmStatic fun runPixQrCheck(cntPhotos: Int, cntGalleries: Int, origin: String?, requestedLicType: String?): String {
        val smug = SmugMug()
        smug.api_key = AppStorage.getStringPref(R.string.prefsApiKey)
        smug.api_secret = AppStorage.getStringPref(R.string.prefsApiKeySecret)
        smug.access_token = AppStorage.getStringPref(R.string.prefsAccToken)
        smug.access_token_secret = AppStorage.getStringPref(R.string.prefsAccTokenSecret)
        smug.nick = AppStorage.getStringPref(R.string.prefsSmugMugNick)
        smug.username = AppStorage.getStringPref(R.string.prefsSmugMugUser)
        smug.prefs_debug = if (AppStorage.getBooleanPref(R.string.prefsDebug)) 1 else 0
        smug.prefs_log = if (AppStorage.getBooleanPref(R.string.prefsLog)) 1 else 0
        smug.prefs_multi = AppStorage.getIntPref(R.string.prefsMultiUploadRequest)

        smug.cntPhotos = cntPhotos
        smug.cntGalleries = cntGalleries

        smug.requested_lic_type = requestedLicType ?: "No Request"
        smug.origin = origin ?: "NA"
        return smug.checkPixQR()
    }

    /**
     * Cleans the directory AppStorage returns for internalPreferred false first, then the one for
     * true, so both storage choices are emptied.
     */
    @JvmStatic fun cleanupFolderAll(folder: String) {
        cleanupFolder(folder, false)
        cleanupFolder(folder, true)
    }

    /**
     * Deletes the contents of one storage directory, recursing into subfolders through
     * cleanupFolderAll with the relative path "folder/child". Files in "Hidden" are all removed.
     * Elsewhere, names containing "QR.jpg" or "timestamp.txt" and names found in excludedNames are
     * kept.
     */
    fun cleanupFolder(folder: String, internalPreferred: Boolean) {
        AppLog.logInfo("Utils", "Cleanup: $folder internalPreferred: $internalPreferred")
        val dir = AppStorage.getStorageDirectory(folder, internalPreferred)

        // && binds tighter than ||, so .nomedia is removed only from the FTP folder and only while
        // prefsLeaveFTPFolder is off. listFiles() returns null when the directory cannot be
        // listed, and there is then nothing to clean.
        dir.listFiles()?.forEach { f ->
            if (!f.name.equals(".nomedia", ignoreCase = true) ||
                folder.equals("FTP", ignoreCase = true) &&
                !(folder.equals("FTP", ignoreCase = true) && AppStorage.getBooleanPref(R.string
                        .prefsLeaveFTPFolder))
            ) {
                if (f.isDirectory) {
                    // Recurses before deleting, because File.delete fails on a directory that
                    // still has entries. A subfolder that keeps excluded files therefore stays.
                    cleanupFolderAll("$folder/${f.name}")
                    f.delete()
                } else {
                    if (folder.equals("Hidden", ignoreCase = true)) {
                        // In Hidden there are no exceptions, so QR.jpg and timestamp.txt files are
                        // deleted too.
                        deleteFile(f, false)
                    } else {
                        if (!excludedNames.contains(f.name) && !f.name.contains("QR.jpg") && !f.name.contains
                                ("timestamp.txt")
                        ) {
                            deleteFile(f, false)
                        }
                    }
                }
            }
        }

        // Removes the FTP directory itself unless the leave-folder preference is on. It only
        // disappears if the loop above left it empty.
        if (!AppStorage.getBooleanPref(R.string.prefsLeaveFTPFolder)) {
            if (folder.equals("FTP", ignoreCase = true)) {
                dir.delete()
            }
        }
    }

    /**
     * Overwrites an existing dest because of REPLACE_EXISTING. A missing source is reported as an
     * IOException before any copy is tried.
     */
    @Throws(IOException::class)
    @JvmStatic fun copyFile(src: File, dest: File) {
        AppLog.logInfo("Utils", "Copy File: ${src.path} => ${dest.path}")
        if (!src.exists()) {
            AppLog.logInfo("Utils", "Copy File: ${src.path} does not exist")
            throw IOException("Copy File: ${src.path} does not exist")
        }
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * Reports a missing source as a RuntimeException, unlike copyFile. Both the old and the new
     * path are scanned so the media index can drop one and add the other.
     */
    @JvmStatic fun moveFile(src: File, dest: File) {
        AppLog.logInfo("Utils", "Move File: ${src.path} => ${dest.path}")
        if (!src.exists()) {
            AppLog.logInfo("Utils", "Move File: ${src.path} does not exist")
            throw RuntimeException("Move File: ${src.path} does not exist")
        }

        // checked before the rename, afterwards the source no longer exists
        val wasFile = src.isFile

        src.renameTo(dest)

        if (wasFile) {
            scanMediaFile(src)
            scanMediaFile(dest)
        }
    }

    /**
     * Depth-first: children go before their parent, since a directory can only be deleted once
     * empty. For a plain file, listFiles returns null, so only the file itself is deleted.
     */
    @JvmStatic fun deleteRecursively(file: File) {
        file.listFiles()?.forEach { deleteRecursively(it) }
        file.delete()
    }

    @JvmStatic fun moveToTrash(file: File) {
        AppLog.logInfo("Utils", "Delete File: ${file.path}")
        // Only the name is kept, so every source folder is flattened into Trash; a name already
        // there gets the time in front, so the earlier file stays.
        val trash = AppStorage.getStorageDirectory("Trash", false)
        // Example: moving "a.jpg" when Trash already holds "a.jpg" produces "<current
        // millis>_a.jpg".
        moveFile(file, File(trash, if (File(trash, file.name).exists()) "${System.currentTimeMillis()}_${file.name}" else file.name))
    }

    /**
     * The flag does not make the delete recursive. It only decides whether the media scanner is
     * told about the path, and the delete is a single File.delete, which fails on a non-empty
     * directory.
     */
    @JvmStatic fun deleteFile(file: File, deleteRecursive: Boolean) {
        AppLog.logInfo("Utils", "DeleteR File: ${file.path}")
        if (file.exists()) {
            file.delete()
        } else {
            AppLog.logInfo("Utils", "DeleteR File: ${file.path} does not exist")
        }

        if (deleteRecursive) {
            scanMediaFile(file)
        }
    }

    @JvmStatic fun deleteStoredTask(theStoredTask: StoredTask) {
        AppLog.logInfo("Utils", "DeleteStoredTask")
        // Removes the whole folder tree at the task's stored location, files first.
        deleteRecursively(File(theStoredTask.str_FolderLocation))
    }

    /**
     * Joins the optional parts with single spaces and puts spacer in front. Example: with both
     * preferences on, ("A12", "0612", " ") gives " A12 0612". With neither part it gives spacer
     * alone. A whitespace-only value counts as present.
     */
    @JvmStatic fun buildFolderName(externalID: String?, mobile: String?, spacer: String): String {
        val parts = mutableListOf<String>()

        if (AppStorage.getBooleanPref(R.string.prefsUseExternalID) &&
            externalID != null && externalID.equals("", ignoreCase = true) == false
        ) {
            parts.add(externalID)
        }

        if (AppStorage.getBooleanPref(R.string.prefsAddMobileNr) &&
            mobile != null && mobile.equals("", ignoreCase = true) == false
        ) {
            parts.add(mobile)
        }

        val res = parts.joinToString(" ")
        return spacer + res
    }

    /**
     * Chooses a layout from the stored int preference. Modes 1 to 3 are date, time, or both. Mode
     * 4 is the custom label alone. Modes 5 to 7 put the label after the date, time or both. Every
     * non-empty result ends with a space so it can be prefixed directly. Example: mode 5 with
     * "Party" gives "yyyy.MM.dd Party ". Mode 0 or any unknown value gives "".
     */
    @JvmStatic fun formatTimestampLabel(labelPrefId: Int, customLabel: String): String {
        return when (AppStorage.getIntPref(labelPrefId)) {
            1 -> SimpleDateFormat("yyyy.MM.dd ").format(Date())
            2 -> SimpleDateFormat("HH:mm:ss ").format(Date())
            3 -> SimpleDateFormat("yyyy.MM.dd HH:mm:ss ").format(Date())
            // A label that is blank after trimming counts as missing, so mode 4 then yields ""
            // instead of a lone space.
            4 -> if (!customLabel.trim().equals("", ignoreCase = true)) "$customLabel " else ""
            5 -> {
                val base = SimpleDateFormat("yyyy.MM.dd ").format(Date())
                if (!customLabel.trim().equals("", ignoreCase = true)) {
                    "$base$customLabel "
                } else {
                    base
                }
            }

            6 -> {
                val base = SimpleDateFormat("HH:mm:ss ").format(Date())
                if (!customLabel.trim().equals("", ignoreCase = true)) {
                    "$base$customLabel "
                } else {
                    base
                }
            }

            7 -> {
                val base = SimpleDateFormat("yyyy.MM.dd HH:mm:ss ").format(Date())
                if (!customLabel.trim().equals("", ignoreCase = true)) {
                    "$base$customLabel "
                } else {
                    base
                }
            }

            else -> ""
        }
    }

    /**
     * Builds every gallery name and URL part from preferences without contacting the server;
     * str_URI stays a placeholder until it is known.
     */
    @JvmStatic fun buildGalleryParams(req: UploadTask, labelOnCreation: String): GalleryURLParams {
        var gallery_url = AppStorage.getStringPref(R.string.prefsGalURL)

        // The trailing slash lets the base be joined straight to the folder part when str_URL is
        // built.
        if (!gallery_url.endsWith("/")) gallery_url += "/"

        var timestamp = AppStorage.getStringPref(R.string.prefsTimestampGalleryCustomLabel)

        // Mode 0 clears the custom label, so the formatters receive ""; any other value keeps the
        // stored label.
        when (AppStorage.getIntPref(R.string.prefsTimestampGalleryLabel)) {
            0 -> timestamp = ""
            1 -> {}
            2 -> {}
        }

        val prefsGalNamePrefix = AppStorage.getStringPref(R.string.prefsGalNamePrefix)
        val prefsGalNamePrefixTS = formatTimestampLabel(R.string.prefsTimestampGalleryNamePrefix, timestamp)

        // Example: no timestamp, prefix "Wedding", external ID "A12" with the preference on gives
        // "Wedding A12". trim with <= ' ' also strips control characters.
        var galName = prefsGalNamePrefixTS + AppStorage.getStringPref(R.string.prefsGalNamePrefix) +
                buildFolderName(req.extraInfo, req.mobile, " ")
        galName = galName.trim { it <= ' ' }

        // An empty name falls back to "Gallery", just as an empty folder name falls back to
        // "PixQR" below.
        if (galName.equals("", ignoreCase = true)) galName = "Gallery"

        var folderName =
            (formatTimestampLabel(R.string.prefsTimestampGalleryFolderNameLabel, timestamp) + AppStorage.getStringPref(R.string.prefsTimestampGalleryFolderNamePrefix)).trim()

        if (folderName.equals("", ignoreCase = true)) folderName = "PixQR"

        val new_ID = UUID.randomUUID().toString()

        val prefsGalUniqueUrlPart_org = AppStorage.getStringPref(R.string.prefsGalUniqueUrlPart)
        // When the stored part is "{uid}" in any letter case, a fresh UUID is used instead. Either
        // way only its first character is upper-cased.
        val prefsGalUniqueUrlPart =
            capitalize(if (prefsGalUniqueUrlPart_org.equals("{uid}", ignoreCase = true)) new_ID else prefsGalUniqueUrlPart_org)!!

        // these are the folder params (so you can build up the folder name on Smugmug)

        // p.str_FolderName              {uid} never contained
        var str_FolderName = folderName

        // p.str_URIFolderName           {uid} may be contained
        var str_URIFolderName = folderName

        // if {uid} is in the Folder Name we create a new random one from that
        if (folderName.contains("{uid}")) {
            val new_ID = UUID.randomUUID().toString()

            // Example: "{uid} Event" gives the display name "Event" and the URI name "<uuid>
            // Event". A name made only of "{uid}" falls back to "PixQR".
            val str_FolderNameWoUid = folderName.replace("{uid}", "").trim()
            str_FolderName = if (!str_FolderNameWoUid.equals("", ignoreCase = true)) {
                str_FolderNameWoUid
            } else {
                "PixQR"
            }

            str_URIFolderName = folderName.replace("{uid}", new_ID)
        }

        // With the separator preference on, sub is empty, so hyphens are removed from the unique
        // part and the folder part, which turns a 36-character UUID into 32 characters.
        val sub = if (AppStorage.getBooleanPref(R.string.prefsGalUniqueUrlPartSep)) "" else "-"
        // if requested we strip the "-" form the unique URL

        var gallery_url_unique = prefsGalUniqueUrlPart
        if (sub.equals("", ignoreCase = true)) {
            gallery_url_unique = gallery_url_unique.replace("-", "")
        }

        var gallery_url_folder = str_URIFolderName
        // Example with sub "-": "My Event: A.B" loses dots and colons to give "My Event AB", then
        // spaces become hyphens, giving "My-Event-AB". With sub "" the result is "MyEventAB".
        gallery_url_folder = str_URIFolderName
            .replace(".", "")
            .replace(":", "")
            .replace("/", "")
            .replace(" ", "-")
            .replace("-", sub)
        // Any character still matched by unsafeUrlPattern is replaced with sub, then the first
        // letter is upper-cased.
        gallery_url_folder = capitalize(unsafeUrlPattern.matcher(gallery_url_folder).replaceAll(sub))!!

        val p = GalleryURLParams()
        p.populated = true
        // The URL has the shape base + folder + "/" + unique part. str_URIFolderName receives this
        // same sanitized folder text, not the raw name.
        p.str_URL = gallery_url + gallery_url_folder + "/" + gallery_url_unique
        p.str_URI = "not known yet"

        // this one can be used to lookup the folder in SmugMug
        p.str_FolderName = str_FolderName
        p.str_URIFolderName = gallery_url_folder

        p.str_GalleryName = galName
        p.str_GalleryUniqueURLPart = gallery_url_unique

        p.str_GalleryUniqueURLPartOrg = prefsGalUniqueUrlPart_org

        p.str_LabelOnCreation = labelOnCreation
        p.str_Origin = "GuessURL"
        return p
    }

    /**
     * Failures are only logged, so callers such as moveFile carry on even when no context is set
     * or the scan throws.
     */
    @JvmStatic fun scanMediaFile(file: File) {
        try {
            MediaScannerConnection.scanFile(
                appContext, arrayOf(file.toString()), null,
                MediaScanListener()
            )
        } catch (e: Exception) {
            AppLog.logError("mediaScan", "Error while scanning", e)
        }
    }

    /**
     * Null and "" come back unchanged; only the first character is upper-cased and the rest is
     * untouched.
     */
    fun capitalize(input: String?): String? {
        return if (input.isNullOrEmpty()) input else input.replaceFirstChar { it.uppercaseChar() }
    }

    /**
     * Matches angle brackets, double quote, braces, pipe, backslash, caret, backtick, whitespace,
     * dot and colon, plus ASCII control characters 0x00 to 0x1F and 0x7F.
     */
    val unsafeUrlPattern: Pattern = Pattern.compile(
        "[<>\"{}|\\\\^`\\s.:]|[\\x00-\\x1F\\x7F]"
    )

    /**
     * Sends a multipart form with the parts file, folder and subfolder. execute blocks, so this
     * must run off the Android main thread. Every non-2xx status becomes an IOException.
     */
    @Throws(IOException::class)
    @JvmStatic fun uploadFile(localFile: File, remoteFolderName: String, remoteSubFolderName: String) {
        val client = OkHttpClient()
        val mediaType = "application/octet-stream".toMediaType()
        val fileRequestBody = localFile.asRequestBody(mediaType)

        val requestBody = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("file", localFile.name, fileRequestBody)
            addFormDataPart("folder", remoteFolderName)
            addFormDataPart("subfolder", remoteSubFolderName)
        }.build()


        val request = Request.Builder()
        request.url("https://api.example/phpSmugAPI/files/upload.php")
        request.method("POST", requestBody)

        client.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Upload failed: ${response.code}")
            // Runs only after a successful status; the flag is the one ensureHintsUpToDate reads.
            AppStorage.putBooleanPref(R.string.prefsClearHintManagerCache, false)
            AppLog.logDebug("UPLOAD", "Success: ${response.body!!.string()}")
        }
    }

    /**
     * Posts JSON of the form {"folder":…, "files":[…], "subfolder":…}, trimming each name.
     * subfolder is left out when it is null or empty.
     */
    @Throws(IOException::class)
    @JvmStatic fun deleteRemoteFiles(remoteFolderName: String, remoteSubFolderName: String?, files: ArrayList<String>):
            Map<*, *> {
        val client = OkHttpClient()
        val gson = Gson()

        val payload = hashMapOf<String, Any>(
            "folder" to remoteFolderName,
            "files" to files.map { it.trim() }.toTypedArray()
        )
        if (!remoteSubFolderName.isNullOrEmpty()) {
            payload["subfolder"] = remoteSubFolderName
        }

        val jsonBody = gson.toJson(payload)
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
        request.url("https://api.example/phpSmugAPI/files/delete_pix_files.php")
        request.method("POST", requestBody)

        client.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) {
                val errorBody = response.body!!.string()
                // The server's error text is added to the exception message.
                throw IOException("HTTP Error: ${response.code} - $errorBody")
            }
            val responseBody = response.body!!.string()
            // An untyped Gson map holds nested objects as maps, lists as lists and all JSON
            // numbers as Double.
            return gson.fromJson(responseBody, Map::class.java)
        }
    }

    /**
     * Passes the file, folder and subfolder as query parameters. The body is streamed into
     * destinationFile only after a success status, so on an HTTP error the file is left as it was.
     * On success it is truncated and rewritten.
     */
    @Throws(IOException::class)
    @JvmStatic fun downloadFile(
        destinationFile: File,
        fileName: String,
        remoteFolderName: String,
        remoteSubFolderName: String
    ) {
        val client = OkHttpClient()

        // null when the address cannot be parsed
        val base: HttpUrl? = try {
            "https://api.example/phpSmugAPI/files/download.php".toHttpUrl()
        } catch (e: IllegalArgumentException) {
            null
        }
        val urlBuilder = base!!.newBuilder()
        urlBuilder.addQueryParameter("file", fileName)
        urlBuilder.addQueryParameter("folder", remoteFolderName)
        urlBuilder.addQueryParameter("subfolder", remoteSubFolderName)
        val url = urlBuilder.build()

        val request = Request.Builder().url(url).get().build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Download failed: ${response.code}")
            response.body!!.byteStream().use { input ->
                FileOutputStream(destinationFile).use { output ->
                    input.copyTo(output)
                }
            }

            AppStorage.putBooleanPref(R.string.prefsClearHintManagerCache, false)
            AppLog.logDebug("DOWNLOAD", "Downloaded to ${destinationFile.absolutePath}")
        }
    }

    /**
     * Kept only in memory, so it is 0 after each process start and the first check in a process
     * sees the file as outdated.
     */
    var lastHintsUpdate: Long = 0
    /**
     * Skips all work when the clear-cache flag is set and Hints.bin exists. Otherwise it downloads
     * when the file is missing or a day (86,400,000 ms) has passed since the last successful
     * download in this process. Example: a download at T is skipped at T+23h and repeated at
     * T+24h.
     */
    @JvmStatic fun ensureHintsUpToDate() {
        try {
            val file = File(AppStorage.getStorageDirectory("Hints", false), "Hints.bin")
            if (AppStorage.getBooleanPref(R.string.prefsClearHintManagerCache) && file.exists()) {
                return
            }
            val now = System.currentTimeMillis()
            val oneDay = 24 * 60 * 60 * 1000L

            val outdated = now - lastHintsUpdate >= oneDay

            if (file.exists() && !outdated) {
                AppLog.logDebug("HintManager", "Hints.bin is already up to date")
                return
            }

            try {
                FileUtils.downloadFile(file, file.name, "Hints", "")
                // Updated only after a successful download, so a failed one is retried on the next
                // call.
                lastHintsUpdate = now
                AppLog.logDebug("HintManager", "Hints.bin downloaded")
            } catch (e: Exception) {
                AppLog.logError("HintManager", "Download failed", e)
            }
        } catch (e: Exception) {
            AppLog.logError("HintManager", "Unexpected error in ensureHintsFileUpToDate", e)
        }
    }

    /**
     * Sends a GET with folder and, when present, subfolder. The body must be a JSON array of
     * objects, which Gson returns as a list of untyped maps.
     */
    @Throws(IOException::class)
    @JvmStatic fun listRemoteFiles(remoteFolderName: String, remoteSubFolderName: String?): List<Map<*, *>> {
        val client = OkHttpClient()
        val gson = Gson()

        // null when the address cannot be parsed
        val base: HttpUrl? = try {
            "https://api.example/phpSmugAPI/files/list.php".toHttpUrl()
        } catch (e: IllegalArgumentException) {
            null
        }
        val urlBuilder = base!!.newBuilder()
        urlBuilder.addQueryParameter("folder", remoteFolderName)
        if (!remoteSubFolderName.isNullOrEmpty()) {
            urlBuilder.addQueryParameter("subfolder", remoteSubFolderName)
        }

        val request = Request.Builder()
        request.url(urlBuilder.build())
        request.method("GET", null)

        client.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) {
                // If the error body cannot be read, "Reason unknown" is used so the status code
                // still reaches the caller.
                val errorMessage = try {
                    response.body!!.string()
                } catch (_: Exception) {
                    "Reason unknown"
                }
                throw IOException("Unexpected code: ${response.code} - $errorMessage")
            }
            val body = response.body!!.string()
            return gson.fromJson(body, object : TypeToken<List<Map<*, *>>>() {}.type)
        }
    }

    // the names other callers use for the same functions

    @JvmStatic fun checkLicense(cntPhotos: Int, cntGalleries: Int, origin: String?, requestedLicType: String?) = runPixQrCheck(cntPhotos, cntGalleries, origin, requestedLicType)
    /**
     * Both alias names forward their arguments unchanged and return the same string as
     * runPixQrCheck.
     */
    @JvmStatic fun runLicenseCheck(cntPhotos: Int, cntGalleries: Int, origin: String?, requestedLicType: String?) = runPixQrCheck(cntPhotos, cntGalleries, origin, requestedLicType)

    /** The files stored on the app's file server for this user, read with PixFileListType. */
    @JvmStatic @Throws(IOException::class)
    fun fetchPixFileList(email: String, pixId: String): List<PixFile> =
        Gson().fromJson(Gson().toJson(listRemoteFiles(email, pixId)), PixFileListType().type)
}
