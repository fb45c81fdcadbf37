/*
 * Runs as a background job that downloads a JSON array of URLs against a base URL, copies each
 * downloaded file into the app's files directory, and records the outcome. doWork parses the input
 * and downloads every URL into a map from URL to temporary path. It then hands each entry to
 * copyFiles, which maps the URL path onto a destination under the files directory and rejects any
 * destination that canonically falls outside it. Success writes a timestamp and a downloaded flag
 * to the private preferences file and sets the banner flags. On failure, the downloaded flag
 * stored by an earlier run decides which interrupted message is sent. notifyDownloadStatus stores
 * the result in DataStore and passes it to the listener singleton.
 */
package com.lansano.otpublisherssdk.Connection;

import sdk.internal.core.DataStore;
import sdk.internal.core.network.FileDownloadApi;
import sdk.internal.core.network.NetworkClient;
import sdk.internal.core.utils.StringUtils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lansano.otpublisherssdk.DownloadCompleteStatus;
import com.lansano.otpublisherssdk.DownloadStatus;
import com.lansano.otpublisherssdk.Logger.OTLogger;
import com.lansano.otpublisherssdk.OneTrustDataDownloadListenerSetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class FileDownloadWorker extends Worker {
    /**
     * Kept so that doWork and copyFiles can reach the private preferences file and the files
     * directory.
     */
    public Context context;

    public FileDownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        OTLogger.c("FDWorker", "do file download work");

        // Get input arguments, base url and file end point
        String baseUrl = getInputData().getString("ot_work_manager_base_url");
        // A malformed end point value makes the JSONArray constructor below throw, and the catch
        // turns that into a failed run.
        String fileEndPoint = getInputData().getString("ot_work_manager_file_end_point");

        // Init NetworkClient
        NetworkClient networkClient = new NetworkClient(context);

        // Hash Map to keep downloaded files in Map
        Map<String, String> fileLocationUrlsMap = new HashMap<>();

        // Init api with base url
        FileDownloadApi fileDownloadApi = networkClient.getClient(baseUrl).a(FileDownloadApi.class);

        try {
            // The file end point input holds a JSON array of download urls
            JSONArray jsonArray = new JSONArray(fileEndPoint);
            // The download calls return true when a download failed
            boolean isDownloadFailed = false;
            // An empty array skips the loop and leaves the map empty but non-null, so the run
            // counts as successful: it writes the timestamp and reports success without copying
            // anything.
            for (int i = 0; i < jsonArray.length(); i++) {
                // Get download url from json array.
                String downloadUrl = jsonArray.get(i).toString();
                OTLogger.b("NetworkCall", "DownloadURl = " + downloadUrl);
                boolean isImage = false;
                // Only URLs ending in .png, .jpeg, .jpg or .gif, in any case, take the image path;
                // for example "A/LOGO.PNG" is lowered to "a/logo.png" and matches, while
                // "a/logo.png?v=2" does not.
                if (downloadUrl != null && !StringUtils.isEmpty(downloadUrl)) {
                    String downloadUrlText = downloadUrl.toLowerCase();
                    isImage = downloadUrlText.endsWith(".png") || downloadUrlText.endsWith(".jpeg") ||
                            downloadUrlText.endsWith(".jpg") || downloadUrlText.endsWith(".gif");
                }

                if (isImage) {
                    OTLogger.b("NetworkCall", "Download image, Url = " + downloadUrl);
                    isDownloadFailed = networkClient.downloadImage(fileLocationUrlsMap, fileDownloadApi, downloadUrl);
                } else {
                    OTLogger.b("NetworkCall", "Download non image file, Url = " + downloadUrl);
                    isDownloadFailed = networkClient.downloadFile(fileLocationUrlsMap, fileDownloadApi, downloadUrl);
                }

                // Stops at the first failure so later URLs are not fetched; files already
                // downloaded stay in the map, but the map is dropped just below.
                if (isDownloadFailed) {
                    break;
                }
            }

            if (isDownloadFailed) {
                fileLocationUrlsMap = null;
            }
        } catch (Exception ex) {
            OTLogger.e("NetworkCall", "error while evaluating URLArray" + ex.getMessage());
            fileLocationUrlsMap = null;
        }

        // to set Download status. Default is False
        boolean isDownloadStatusOk = false;

        // A null map skips copying and every preference write, so the previous timestamp and
        // downloaded flag are kept.
        if (fileLocationUrlsMap != null) {
            // All files downloaded successfully. If false, one of the file download failed.
            isDownloadStatusOk = true;

            OTLogger.c("FDWorker", "Download fiels success, file copies started.");

            // Following method will copy downloaded files from temporary location to App data folder.
            for (Map.Entry<String, String> entry : fileLocationUrlsMap.entrySet()) {
                OTLogger.b("FDWorker", "Copy file - " + entry.getKey());
                // The key is the download URL, from which copyFiles builds the destination, and
                // the value is the temporary file to read; one failed copy stops the loop and
                // fails the run, though files copied earlier stay in place.
                boolean isCopied = copyFiles(entry.getKey(), entry.getValue());
                if (!isCopied) {
                    isDownloadStatusOk = false;
                    break;
                }
            }

            // Shared preference editor
            SharedPreferences.Editor editor = context.
                    getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE).edit();

            // The timestamp and downloaded flag are written only when every copy succeeded; a
            // failed copy leaves both at their earlier values.
            if (isDownloadStatusOk) {
                long timestamp = System.currentTimeMillis();
                OTLogger.c("FDWorker", "Resetting last downloaded timestamp. timestamp = " + timestamp);
                editor.putLong("LAST_DOWNLOADED_TIMESTAMP", timestamp).apply();
                // Stored as 1 so that a later failed run sees a value above zero and reports that
                // a cache exists.
                editor.putLong("OT_FILE_DOWNLOADED_STATUS", 1L).apply();
            }
        }

        String downloadCompleteStatusMsg;
        SharedPreferences sharedPreferences = context.
                getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);

        if (isDownloadStatusOk) {
            // With the default of false, an unset key leads to 0 being stored in
            // APP_SHOULD_SHOW_BANNER.
            boolean shouldShowBanner = sharedPreferences.getBoolean("SHOULD_SHOW_BANNER",
                    false);

            OTLogger.c("FDWorker", "Evaluated show banner value - " + shouldShowBanner);

            if (shouldShowBanner) {
                OTLogger.c("FDWorker", "Set App should show banner true.");
                sharedPreferences.edit().putInt("APP_SHOULD_SHOW_BANNER", 1).apply(); // 1 denotes true
            } else {
                OTLogger.c("FDWorker", "Set App should show banner false.");
                sharedPreferences.edit().putInt("APP_SHOULD_SHOW_BANNER", 0).apply(); // 0 denotes false

                int isBannerShown = sharedPreferences.getInt("OT_BANNER_SHOWN_TO_USER", -1);
                if (isBannerShown == -1) {
                    // -1 denotes that shown to user value is not initiated.
                    // If its not set yet, we must set it to false.
                    OTLogger.c("FDWorker", "Set is banner shown to false.");
                    sharedPreferences.edit().putInt("OT_BANNER_SHOWN_TO_USER", 0).apply(); // 0 denotes false
                }
            }

            downloadCompleteStatusMsg = "Download Status: Download Successful.";
            OTLogger.c("FDWorker", downloadCompleteStatusMsg);
            DownloadCompleteStatus downloadCompleteStatus = new DownloadCompleteStatus(1, downloadCompleteStatusMsg);

            notifyDownloadStatus(downloadCompleteStatus, 4); // download successful
        } else {
            // -1 comes back when no run has ever stored the flag, which leads to the no-cache
            // branch below.
            long downloadStatus = sharedPreferences.getLong("OT_FILE_DOWNLOADED_STATUS", -1L);
            OTLogger.b("FDWorker", "File download status = " + downloadStatus);

            if (downloadStatus > 0) {
                downloadCompleteStatusMsg = "Download Status: Download Interrupted. Cache Exists.";
                OTLogger.c("FDWorker", downloadCompleteStatusMsg);
                // Passes 1, the same first argument as a success, while the no-cache case below
                // passes -1.
                DownloadCompleteStatus downloadCompleteStatus = new DownloadCompleteStatus(1, downloadCompleteStatusMsg);
                notifyDownloadStatus(downloadCompleteStatus, 3); // download interrupted
            } else {
                downloadCompleteStatusMsg = "Download Status: Download Interrupted. Cache doesn't Exist";
                OTLogger.c("FDWorker", downloadCompleteStatusMsg);
                DownloadCompleteStatus downloadCompleteStatus = new DownloadCompleteStatus(-1, downloadCompleteStatusMsg);
                notifyDownloadStatus(downloadCompleteStatus, 3); // download interrupted
            }
        }

        return Result.a();
    }

    /**
     * Publishes the result twice: as a DownloadStatus set on the DataStore singleton's
     * downloadStatus field, and as the bare DownloadCompleteStatus sent to the listeners, whose
     * set is cleared after that call.
     */
    public final void notifyDownloadStatus(DownloadCompleteStatus downloadCompleteStatus, int status) {
        DataStore store = DataStore.getInstance();
        DownloadStatus downloadStatus = new DownloadStatus(downloadCompleteStatus, status);
        store.logUpdate("setDownloadStatus :  ",  downloadStatus);
        store.downloadStatus = downloadStatus;

        OneTrustDataDownloadListenerSetter.getInstance().sendCallback(downloadCompleteStatus);
    }

    /**
     * Returns true only when dest was built and passed the directory check, the source exists, and
     * the copy ran without an exception; every other path returns false.
     */
    private boolean copyFiles(String fileUrl, String filePath) {
        boolean isCopied = false;
        File dest = null;
        File src;
        String storageDir;

        try {
            String relativeFilePath = new URI(fileUrl).getPath();
            String filename = new File(relativeFilePath).getName();
            String relativePath = relativeFilePath.replace("/" + filename, "");
            storageDir = relativePath.replace("/", "//");
            File dirPath = new File(context.getFilesDir() + storageDir);

            // A .json name is stored with a .js suffix; replace changes every occurrence of
            // ".json" in the name, not only the ending.
            if (filename.endsWith(".json")) {
                filename = filename.replace(".json", ".js");
            }

            // A name ending in location, such as "geo-location", gets ".js" appended and becomes
            // "geo-location.js".
            if (filename.endsWith("location")) {
                filename = filename + ".js";
                OTLogger.b("offlineDPath", "location url: " + fileUrl);
            }

            dest = new File(dirPath + "//" + filename);
            // Canonical paths resolve ".." segments, so a URL path such as "/../x", whose
            // directory would be the parent of the files directory, clears dest and the copy is
            // skipped, making this method return false.
            if (isInsideDirectory(context.getFilesDir(), dirPath)
                    && isInsideDirectory(context.getFilesDir(), dest)) {
                // Creates any missing parent directories before the output stream opens; if they
                // cannot be made, opening the stream throws and the catch below leaves isCopied
                // false.
                dirPath.mkdirs();
            } else {
                OTLogger.e("offlineDPath", "Destination outside files directory, url = " + fileUrl);
                dest = null;
            }
        } catch (URISyntaxException ex) {
            OTLogger.e("offlineDPath", "Getting dest file pathe failed = " + ex.getMessage());
        }

        src = new File(filePath);
        // A missing temporary file also yields false, with no log from this method.
        if (dest != null && src.exists()) {
            OTLogger.b("offlineDPath", "Copy file to- " + dest);
            FileInputStream is = null;
            FileOutputStream os = null;
            FileChannel srcChannel = null;
            FileChannel destChannel = null;
            try {
                // A copy error is logged and leaves isCopied false.
                try {
                    is = new FileInputStream(src);
                    srcChannel = is.getChannel();
                    os = new FileOutputStream(dest);
                    destChannel = os.getChannel();
                    if (destChannel != null && srcChannel != null) {
                        // Copies from position 0 for the source's full size as read at this
                        // moment.
                        destChannel.transferFrom(srcChannel, 0, srcChannel.size());
                    }
                    isCopied = true;
                } catch (Exception ex) {
                    OTLogger.e("offlineDPath", "Error on copy files. url - " + src);
                }
            } finally {
                // Each resource is closed in its own try, so a failure closing one still lets the
                // others close; close errors are only logged and do not change isCopied.
                if (srcChannel != null) {
                    try {
                        srcChannel.close();
                    } catch (IOException ex) {
                        OTLogger.e("offlineDPath", "Error on closing FileOutputStream message = " + ex.getMessage());
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        OTLogger.e("offlineDPath", "Error on closing FileInputStream message = " + ex.getMessage());
                    }
                }
                if (destChannel != null) {
                    try {
                        destChannel.close();
                    } catch (IOException ex) {
                        OTLogger.e("offlineDPath", "Error on closing FileOutputStream message = " + ex.getMessage());
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ex) {
                        OTLogger.e("offlineDPath", "Error on closing FileInputStream message = " + ex.getMessage());
                    }
                }
            }
        }

        return isCopied;
    }

    /**
     * Appending the separator stops a sibling such as files2 from matching the prefix of files.
     * The base directory itself counts as inside, and any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return (file.getCanonicalPath() + File.separator).startsWith(basePath);
        } catch (IOException ex) {
            return false;
        }
    }
}
