/*
 * Keeps the SDK's configuration, the user's per-group choices and the banner flags in one private
 * preference file. It reads the downloaded group and location files back from the files directory.
 * initializeOneTrustPublishersSDK must run first, because downloadOneTrustData reads the URL and
 * app id it stores, keeps the listener and queues a WorkManager job with the two file URLs. Status
 * queries parse the downloaded groups on every call and let a saved choice override each group's
 * default; saveChoice, called from the consent screen, writes those choices. initializeCCPA turns
 * the saved choices into the privacy string kept in the app's default preferences.
 */
package com.lansano.otpublisherssdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.FrameLayout;

import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lansano.otpublisherssdk.Connection.FileDownloadWorker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The consent SDK. Its state lives in the internal preference file, so every instance sees it.
 * The data downloaded from {@code <url>/<appID>/} lists the consent groups:
 * {@code {"groups":[{"id":"C0002","status":1,"sdks":["sdk-a"]}]}}, status being the group's
 * default; the location file is {@code {"country":"DE","state":"BY"}}.
 */
public class OTPublishersSDK {

    /**
     * Told once how the next data download ended.
     */
    public interface OneTrustDataDownloadListener {
        void onDownloadComplete(DownloadCompleteStatus downloadCompleteStatus);
    }

    /**
     * Prefix of the per-group keys: the choice for C0002 is stored under OT_GROUP_STATUS_C0002,
     * and with no such key the downloaded default applies.
     */
    private static final String GROUP_STATUS = "OT_GROUP_STATUS_";

    private final Context context;
    /**
     * Opened by name, so PreferenceCenterActivity's own instance reads the same choices and
     * configuration as any other.
     */
    private final SharedPreferences preferences;

    public OTPublishersSDK(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
    }

    public void initializeOneTrustPublishersSDK(String url, String appID) {
        // apply writes to disk later but updates the in-memory values at once, so a download
        // started right after reads the new URL and app id.
        preferences.edit().putString("OT_URL", url).putString("OT_APP_ID", appID).apply();
    }

    /**
     * Starts the download of the data and the location in the background; the listener hears
     * how it ended. Throws when the SDK is not initialized or the container is null.
     */
    public void downloadOneTrustData(FrameLayout container, OneTrustDataDownloadListener listener) {
        String url = preferences.getString("OT_URL", null);
        String appID = preferences.getString("OT_APP_ID", null);
        // Checked before the container, so an uninitialized SDK always fails with
        // IllegalStateException.
        if (url == null || appID == null) {
            throw new IllegalStateException("OTPublishersSDK is not initialized");
        }
        if (container == null) {
            throw new IllegalArgumentException("The container to show OneTrust data in is null");
        }
        // Stored before the work is queued, so the listener is in place before the job can start.
        OneTrustDataDownloadListenerSetter.getInstance().setOtPrefetchListener(listener);
        // The banner is due unless saveChoice has set OT_BANNER_SHOWN_TO_USER to 1; a missing key
        // reads -1 and leaves the banner due.
        preferences.edit().putBoolean("SHOULD_SHOW_BANNER", preferences.getInt("OT_BANNER_SHOWN_TO_USER", -1) != 1).apply();

        String files = new JSONArray()
                .put(url + "/" + appID + "/" + appID + ".json")
                .put(url + "/" + appID + "/location")
                .toString();
        Data input = new Data.Builder()
                .putString("ot_work_manager_base_url", url)
                .putString("ot_work_manager_file_end_point", files)
                .build();
        // Returns once the work is queued; the outcome reaches the listener later.
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(FileDownloadWorker.class).setInputData(input).build());
    }

    /**
     * The user's saved status for the group, else its default; -1 for an unknown group or
     * before any download.
     */
    public int getConsentStatusForGroupId(String groupId) {
        // Parsed anew on each call, so a new download counts at once; before any download the
        // array is empty and the result is -1.
        JSONArray groups = groups();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            // The first group with the id decides, and entries that are not objects are skipped.
            if (group != null && groupId.equals(group.optString("id"))) {
                return status(group);
            }
        }
        return -1;
    }

    /**
     * The status of the group that lists the SDK; -1 when none does.
     */
    public int getConsentStatusForSDKId(String sdkId) {
        JSONArray groups = groups();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            // Groups without an sdks array are passed over. The first group listing the SDK
            // decides, so an SDK in a group whose default is 0 reads 0 until a choice is saved.
            JSONArray sdks = group == null ? null : group.optJSONArray("sdks");
            for (int j = 0; sdks != null && j < sdks.length(); j++) {
                if (sdkId.equals(sdks.optString(j))) {
                    return status(group);
                }
            }
        }
        return -1;
    }

    /**
     * 1 when the banner should be shown, 0 when not, -1 before any download.
     */
    public int shouldShowBanner() {
        return preferences.getInt("APP_SHOULD_SHOW_BANNER", -1);
    }

    public boolean overrideDataSubjectIdentifier(String dataSubjectIdentifier) {
        // Null or empty ids return false and leave any stored id as it was.
        if (dataSubjectIdentifier == null || dataSubjectIdentifier.isEmpty()) {
            return false;
        }
        preferences.edit().putString("OT_DATA_SUBJECT_IDENTIFIER", dataSubjectIdentifier).apply();
        return true;
    }

    /**
     * Writes the CCPA string into the default preferences: the default setting until the user
     * has chosen or when do-not-sell is not offered, else opted out when any listed category is
     * rejected. With determineLocation, stores the downloaded location there too.
     */
    public void initializeCCPA(String[] categoryIDs, String defaultSetting, boolean determineLocation, boolean canDoNotSellInfo) {
        // The inputs come from the private file, but the CCPA string and the location go to the
        // app's default preferences.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Null when the location file is absent or unreadable; no location is then stored, even
        // with determineLocation.
        String location = readDownloaded("location.js");
        if (determineLocation && location != null) {
            editor.putString("OTuserConsentGivenLocation", location);
        }
        String ccpa = defaultSetting;
        // A computed string needs both the do-not-sell option and a saved choice; otherwise the
        // caller's default is stored unchanged.
        if (canDoNotSellInfo && preferences.getInt("OT_BANNER_SHOWN_TO_USER", -1) == 1) {
            boolean optedOut = false;
            // The |= keeps every category in play, and one status 0 is enough to opt out; an
            // unknown category (-1) does not count. With C0002 rejected the result is "1Y" + "Y" +
            // "N" = "1YYN", and with all accepted it is "1YNN".
            for (String categoryID : categoryIDs) {
                optedOut |= getConsentStatusForGroupId(categoryID) == 0;
            }
            ccpa = "1Y" + (optedOut ? "Y" : "N") + "N";
        }
        editor.putString("IABUSPrivacy_String", ccpa).apply();
    }

    /**
     * The consent screen; unless forced it closes at once when the banner should not be shown.
     */
    public Intent loadPreferenceCenter(boolean force) {
        // Only builds the intent; the caller starts it, and PreferenceCenterActivity.onCreate
        // reads the force extra.
        return new Intent(context, PreferenceCenterActivity.class).putExtra("force", force);
    }

    /** The downloaded consent groups; none before any download. */
    JSONArray groups() {
        // The groups file is named after the app id with a .js ending, for example app-us.js for
        // app id app-us.
        String data = readDownloaded(preferences.getString("OT_APP_ID", "") + ".js");
        try {
            // A missing file, malformed JSON or a missing groups key all give an empty array, so
            // callers never see null or an exception.
            return data == null ? new JSONArray() : new JSONObject(data).getJSONArray("groups");
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Saves the user's choice for every group and that the user has chosen; returns the groups
     * whose status it changed.
     */
    List<String> saveChoice(int status) {
        List<String> changed = new ArrayList<>();
        SharedPreferences.Editor editor = preferences.edit();
        JSONArray groups = groups();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            String groupId = group.optString("id");
            // Each status is read before any new value is applied, so the comparison sees the old
            // state. With C0002 at 1 and C0004 at 0, rejecting all reports only C0002.
            if (status(group) != status) {
                changed.add(groupId);
            }
            editor.putInt(GROUP_STATUS + groupId, status);
        }
        // All writes go out in one apply, including the mark that the user has chosen, which later
        // downloads and initializeCCPA read.
        editor.putInt("OT_BANNER_SHOWN_TO_USER", 1).putBoolean("SHOULD_SHOW_BANNER", false).apply();
        return changed;
    }

    /** The user's saved status for a downloaded group, else its default. */
    private int status(JSONObject group) {
        // A saved choice beats the downloaded default; a group with neither gives -1.
        return preferences.getInt(GROUP_STATUS + group.optString("id"), group.optInt("status", -1));
    }

    /**
     * A file that FileDownloadWorker copied from {@code <url>/<appID>/} under the files
     * directory, or null when there is none.
     */
    private String readDownloaded(String name) {
        String path = Uri.parse(preferences.getString("OT_URL", "")).getPath();
        File file = new File(context.getFilesDir(), (path == null ? "" : path) + "/" + preferences.getString("OT_APP_ID", "") + "/" + name);
        // A missing file has length 0, and opening it throws FileNotFoundException, which the
        // catch turns into null.
        byte[] content = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(content);
            // If the file is shorter than its length promised, readFully throws EOFException,
            // which also ends in null.
            return new String(content, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
