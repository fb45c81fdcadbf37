/*
 * Retrofit clients that fetch files into unique temporary files in the cache directory, recording
 * each URL's file path in a map the caller supplies. getClient completes the base URL,
 * ApiFactory.a creates FileDownloadApi from it, and downloadFile runs one blocking call per URL.
 * Because the call blocks, downloadFile cannot run on the main thread.
 */
package sdk.internal.core.network;

import android.content.Context;

import com.lansano.otpublisherssdk.Logger.OTLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Downloads the SDK's files into temporary files of the cache directory.
 */
public class NetworkClient {

    private final Context context;

    public NetworkClient(Context context) {
        this.context = context;
    }

    /**
     * A client for the base URL; a base URL whose path lacks the closing "/" that Retrofit
     * requires gets it.
     */
    public ApiFactory getClient(String baseUrl) {
        String base = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        return new ApiFactory(new Retrofit.Builder().baseUrl(base).build());
    }

    /**
     * Saves the file at url to a temporary file and puts url -> its path. Returns true when the
     * download failed.
     */
    public boolean downloadFile(Map<String, String> urlToTempPath, FileDownloadApi api, String url) {
        try {
            // execute is synchronous: this thread waits until the response arrives.
            Response<ResponseBody> response = api.downloadFile(url).execute();
            // Try-with-resources skips closing a null resource, so a missing body still reaches
            // the check below.
            try (ResponseBody body = response.body()) {
                // A 404 or any other non-2xx response adds nothing to the map.
                if (!response.isSuccessful() || body == null) {
                    OTLogger.e("NetworkClient", "Download failed, HTTP " + response.code() + ", url = " + url);
                    return true;
                }
                // A unique name each time, so two downloads of the same URL never share a file.
                File temp = File.createTempFile("ot_download", null, context.getCacheDir());
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                    }
                }
                // The entry is made only after the copy has closed without error, so every path in
                // the map names a fully written file.
                urlToTempPath.put(url, temp.getAbsolutePath());
                return false;
            }
        } catch (IOException e) {
            // Connection errors and copy errors both end up here and count as a failure.
            OTLogger.e("NetworkClient", "Download failed, url = " + url + ": " + e.getMessage());
            return true;
        }
    }

    /** Images are saved like any other file. */
    public boolean downloadImage(Map<String, String> urlToTempPath, FileDownloadApi api, String url) {
        return downloadFile(urlToTempPath, api, url);
    }

    /**
     * Makes the API interfaces of one Retrofit client.
     */
    public static final class ApiFactory {
        private final Retrofit retrofit;

        ApiFactory(Retrofit retrofit) {
            this.retrofit = retrofit;
        }

        public <T> T a(Class<T> api) {
            // Retrofit builds the implementation from the interface's annotations, as in
            // a(FileDownloadApi.class).
            return retrofit.create(api);
        }
    }
}
