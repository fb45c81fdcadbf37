/*
 * Runs FileDownloadWorker directly against a local ConsentDataServer and checks the one status its
 * prefetch listener hears, along with the files left in the app's files directory. A file fetched
 * as app-de.json is stored under the same path as app-de.js. Each test starts a server on the
 * sample data and closes it afterwards. One test replaces the server with one whose root is a
 * subfolder.
 */
package com.lansano.otpublisherssdk.Connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.king.host.ConsentDataServer;
import com.lansano.otpublisherssdk.DownloadCompleteStatus;
import com.lansano.otpublisherssdk.OneTrustDataDownloadListenerSetter;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadWorkerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reassigned in one test, so it cannot be final; stopServer closes whichever server is
     * current.
     */
    private ConsentDataServer server;

    @Before
    public void startServer() throws Exception {
        server = new ConsentDataServer(ConsentDataServer.SAMPLE_DATA);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Runs the worker on these URL paths of the server; gives the status its listener heard. */
    private DownloadCompleteStatus download(String... paths) {
        JSONArray urls = new JSONArray();
        for (String path : paths) {
            urls.put(server.url() + path);
        }
        // The worker input holds the base URL and the file URLs, the latter as a JSON array string
        // under the end-point key.
        Data input = new Data.Builder()
                .putString("ot_work_manager_base_url", server.url())
                .putString("ot_work_manager_file_end_point", urls.toString())
                .build();
        List<DownloadCompleteStatus> heard = new ArrayList<>();
        // The listener is set on the shared setter before doWork, and the helper requires exactly
        // one status from the run.
        OneTrustDataDownloadListenerSetter.getInstance().setOtPrefetchListener(heard::add);
        new FileDownloadWorker(context, new WorkerParameters(input)).doWork();
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    @Test
    public void oneFailedUrlDropsEveryFile() {
        // One 404 fails the whole run with status -1, and the file that did download is not left
        // behind either.
        DownloadCompleteStatus status = download("/app-de/app-de.json", "/app-de/missing");

        assertEquals(-1, status.getDownloadCompleteStatus());
        assertEquals("Download Status: Download Interrupted. Cache doesn't Exist", status.getMessage());
        assertFalse(new File(context.getFilesDir(), "app-de/app-de.js").exists());
    }

    @Test
    public void aUrlPathLeadingOutsideTheFilesDirectoryIsRefused() {
        // A URL path that climbs two levels out gives status -1, and nothing is written two levels
        // above the files directory.
        DownloadCompleteStatus status = download("/../../app-de/app-de.json");

        assertEquals(-1, status.getDownloadCompleteStatus());
        assertFalse(new File(context.getFilesDir(), "../../app-de/app-de.js").exists());
    }

    @Test
    public void aFileAtTheRootOfTheUrlPathIsCopiedIntoTheFilesDirectory() throws Exception {
        server.close();
        // Serving the app-de folder itself puts the file at the URL root, so it is stored directly
        // in the files directory.
        server = new ConsentDataServer(new File(ConsentDataServer.SAMPLE_DATA, "app-de"));

        assertEquals("Download Status: Download Successful.", download("/app-de.json").getMessage());
        assertTrue(new File(context.getFilesDir(), "app-de.js").isFile());
    }

    @Test
    public void aFailedCopyIsReportedAsInterrupted() {
        // A directory already at the target path makes the copy fail. The stored status reads -1,
        // which is also the default, so the key may be either -1 or absent.
        assertTrue(new File(context.getFilesDir(), "app-de/app-de.js").mkdirs());

        DownloadCompleteStatus status = download("/app-de/app-de.json");

        assertEquals(-1, status.getDownloadCompleteStatus());
        assertEquals(-1L, context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE)
                .getLong("OT_FILE_DOWNLOADED_STATUS", -1L));
    }
}
