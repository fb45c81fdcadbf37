/*
 * Exercises the consent wrapper under Robolectric, giving each test a fresh local data server and
 * reading its native callbacks through NativeCalls. Before acting, the helpers count the calls of
 * a name already recorded and then ask for one more. This way a repeated step in the same test
 * never matches an earlier callback. showAndPress replays by hand the activity chain that a show
 * starts, hands the screen's result back and idles the main looper before reading the close. The
 * tests cover init and download outcomes, the closes of the banner and preference center, consent
 * statuses, the CCPA string, the stored consent strings and the disk cache.
 */
package com.king.adscmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.king.host.ConsentDataServer;
import com.king.host.NativeCalls;
import com.lansano.otpublisherssdk.PreferenceCenterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsOnetrustTest {

    private ConsentDataServer server;
    private Activity activity;
    private AdsOnetrust ads;

    @Before
    public void setUp() throws Exception {
        // NativeCalls is reached statically and its record outlives a test, so it is emptied
        // before each one.
        NativeCalls.clear();
        server = new ConsentDataServer(ConsentDataServer.SAMPLE_DATA);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The container layout must exist before loading, because downloadOneTrustData throws for
        // a null container.
        activity.setContentView(R.layout.ot_container);
        ads = new AdsOnetrust("AdsOnetrustTest", activity);
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the server never outlives its test.
        server.close();
    }

    private void init(String url, String appId) {
        int before = NativeCalls.named("onConsentInitDone").size();
        ads.InitOnetrustSDK(1L, url, appId);
        // With one earlier init recorded, before is 1, and this waits for the second
        // onConsentInitDone instead of returning the first.
        NativeCalls.await("onConsentInitDone", before + 1);
    }

    /** LoadOnetrustData, then its native outcome: address, code, message. */
    private List<Object> load() {
        int before = NativeCalls.named("onOneTrustDownloadCompleted").size();
        ads.LoadOnetrustData(1L);
        // get(before) is the first call after those counted, which is the one this load produced.
        return Arrays.asList(NativeCalls.await("onOneTrustDownloadCompleted", before + 1).get(before).args);
    }

    private void initAndLoad(String appId) {
        init(server.url(), appId);
        // Code 1 means the data can be used, so every test built on this helper starts from a good
        // download.
        assertEquals(1, load().get(1));
    }

    /**
     * Plays the wrapper activity and the consent screen that `show` starts, presses the button
     * (none: the screen must close by itself) and hands the result back; gives the native close.
     */
    private List<Object> showAndPress(Runnable show, Integer button) {
        show.run();
        // The show is expected to have started the wrapper from the host activity, and Robolectric
        // left only the intent.
        Intent wrapperIntent = shadowOf(activity).getNextStartedActivity();
        OneTrustWrapperActivity wrapper = Robolectric.buildActivity(OneTrustWrapperActivity.class, wrapperIntent).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(wrapper).getNextStartedActivityForResult();
        PreferenceCenterActivity screen = Robolectric.buildActivity(PreferenceCenterActivity.class, request.intent).setup().get();
        if (button != null) {
            screen.findViewById(button).performClick();
        }
        // Holds for a pressed button, through choose, and for no button, through onCreate's early
        // finish.
        assertTrue(screen.isFinishing());
        shadowOf(wrapper).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Runs what the result handling posted to the main thread, so the close is recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<NativeCalls.Call> closes = NativeCalls.named("onConsentDialogClosed");
        // The latest close belongs to this show. Its arguments are the address, a second value (2
        // for the banner, 1 for the preference center), the result code and the result text.
        List<Object> close = Arrays.asList(closes.get(closes.size() - 1).args);
        // A missing result intent, as after onCreate's cancel, is expected to show up as an empty
        // text.
        String text = shadowOf(screen).getResultIntent() == null ? "" : shadowOf(screen).getResultIntent().toString();
        assertEquals(text, close.get(3));
        return close;
    }

    private List<Object> pressOnBanner(int button) {
        return showAndPress(() -> ads.ShowConsentBanner(2L), button);
    }

    @Test
    public void initReportsDone() {
        ads.InitOnetrustSDK(5L, server.url(), "app-de");

        // The address given to init comes back as the first argument.
        assertEquals(5L, NativeCalls.await("onConsentInitDone").args[0]);
    }

    @Test
    public void loadDownloadsTheDataAndTheLocation() {
        init(server.url(), "app-de");

        assertEquals(Arrays.asList(1L, 1, "Download Status: Download Successful."), load());
        // The saved files end in .js, which is the name groups and initializeCCPA read them by.
        assertTrue(new File(activity.getFilesDir(), "app-de/app-de.js").isFile());
        assertTrue(new File(activity.getFilesDir(), "app-de/location.js").isFile());
    }

    @Test
    public void loadFailuresDependOnAnEarlierSuccess() throws Exception {
        // Before init, downloadOneTrustData throws IllegalStateException, which is expected to
        // surface as code -1 with an exception message.
        List<Object> beforeInit = load();
        assertEquals(-1, beforeInit.get(1));
        assertTrue(((String) beforeInit.get(2)).startsWith("Exception from downloadOneTrustData"));

        ConsentDataServer stopped = new ConsentDataServer(ConsentDataServer.SAMPLE_DATA);
        // A server closed at once leaves a URL with nothing behind it, so the download fails with
        // no earlier data.
        stopped.close();
        init(stopped.url(), "app-de");
        assertEquals(Arrays.asList(1L, -1, "Download Status: Download Interrupted. Cache doesn't Exist"), load());

        initAndLoad("app-de");
        server.close();
        // The same failure after one good download reports code 1, because the earlier data still
        // counts as usable.
        assertEquals(Arrays.asList(1L, 1, "Download Status: Download Interrupted. Cache Exists."), load());
    }

    @Test
    public void bannerAndPreferenceCenterReportTheirClose() {
        initAndLoad("app-de");

        // Accepting on the banner closes with RESULT_OK, which is -1; subList drops the result
        // text.
        assertEquals(Arrays.asList(2L, 2, Activity.RESULT_OK), pressOnBanner(R.id.ot_accept_all).subList(0, 3));
        // The preference center still opens after the user has chosen, where the banner closes by
        // itself.
        List<Object> preferenceCenter = showAndPress(() -> ads.ShowConsentPreferenceCenter(3L), R.id.ot_reject_all);
        assertEquals(Arrays.asList(3L, 1, Activity.RESULT_OK), preferenceCenter.subList(0, 3));
    }

    @Test
    public void showingBeforeADownloadFailsAtOnce() {
        ads.ShowConsentBanner(2L);
        ads.ShowConsentPreferenceCenter(3L);

        List<NativeCalls.Call> closes = NativeCalls.named("onConsentDialogClosed");
        // With no download, both shows close with -1 and a reason, and each keeps its own address
        // and second value.
        assertEquals(Arrays.asList(2L, 2, -1, "Tried to show banner when consent is not downloaded"), Arrays.asList(closes.get(0).args));
        assertEquals(Arrays.asList(3L, 1, -1, "Tried to show preference center when consent is not downloaded"), Arrays.asList(closes.get(1).args));
    }

    @Test
    public void bannerClosesAtOnceOnceTheUserHasChosen() {
        initAndLoad("app-de");
        pressOnBanner(R.id.ot_accept_all);
        // Loading again re-derives the banner flag from the saved choice, so the next banner is no
        // longer due.
        assertEquals(1, load().get(1));

        // null means no button is pressed and the screen must finish in onCreate; 0 is
        // RESULT_CANCELED, and the text is empty because there is no result intent.
        assertEquals(Arrays.asList(2L, 2, 0, ""), showAndPress(() -> ads.ShowConsentBanner(2L), null));
    }

    @Test
    public void consentStatusesFollowTheDefaultsThenTheChoice() {
        initAndLoad("app-de");
        // Defaults from the sample data: C0002 is 1, the group listing sdk-ads is 0, and unknown
        // ids give -1 from both lookups.
        assertEquals(1, ads.GetConsentStatusForGroup("C0002"));
        assertEquals(0, ads.GetConsentStatus("sdk-ads"));
        assertEquals(-1, ads.GetConsentStatusForGroup("C9999"));
        assertEquals(-1, ads.GetConsentStatus("sdk-unknown"));

        pressOnBanner(R.id.ot_reject_all);
        // Reject all saved 0 for every downloaded group, overriding the defaults.
        assertEquals(0, ads.GetConsentStatusForGroup("C0002"));
        assertEquals(0, ads.GetConsentStatus("sdk-analytics"));
    }

    @Test
    public void bannerIsDueUntilTheUserChooses() {
        initAndLoad("app-de");
        assertTrue(ads.ShouldShowBanner());

        pressOnBanner(R.id.ot_accept_all);
        // The reload is what lets ShouldShowBanner see the choice.
        load();
        assertFalse(ads.ShouldShowBanner());
    }

    @Test
    public void consentChangesReachNativeUntilReset() {
        initAndLoad("app-us");
        ads.InitializeCCPAWithCategoryIDs(new String[] {"C0002", "C0004"}, "1YNN", true, true);
        for (ShadowApplication.Wrapper receiver : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            // Each receiver registered by then must carry RECEIVER_NOT_EXPORTED, so broadcasts
            // from other apps cannot reach it.
            assertTrue((receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
        }

        pressOnBanner(R.id.ot_reject_all);
        List<NativeCalls.Call> updates = NativeCalls.named("OnConsentUpdated");
        // Only one update arrives, because saveChoice broadcasts only the groups whose status
        // changed, here C0002 from 1 to 0, with 2 as the address.
        assertEquals(1, updates.size());
        assertEquals(Arrays.asList(2L, "C0002", 0), Arrays.asList(updates.get(0).args));

        ads.ResetCallbackAddress();
        pressOnBanner(R.id.ot_accept_all);
        // Accepting all moves C0002 back to 1, yet after the reset no new update reaches native.
        assertEquals(1, NativeCalls.named("OnConsentUpdated").size());
    }

    @Test
    public void ccpaStringFollowsTheChoiceAndTheLocation() {
        String[] categories = {"C0002"};
        initAndLoad("app-us");
        ads.InitializeCCPAWithCategoryIDs(categories, "1YNN", true, true);
        assertEquals("US", ads.GetUserConsentLocation_country());
        // No choice has been made yet, so initializeCCPA keeps the default 1YNN, and the country
        // comes from the downloaded location file.
        assertEquals("1YNN", ads.GetCCPAConsentString());

        pressOnBanner(R.id.ot_reject_all);
        ads.InitializeCCPAWithCategoryIDs(categories, "1YNN", true, true);
        // C0002 is rejected, so the string is "1Y" + "Y" + "N".
        assertEquals("1YYN", ads.GetCCPAConsentString());
        ads.InitializeCCPAWithCategoryIDs(categories, "1YNN", true, false);
        // Without do-not-sell the default wins, despite the rejection.
        assertEquals("1YNN", ads.GetCCPAConsentString());

        initAndLoad("app-de");
        ads.InitializeCCPAWithCategoryIDs(categories, "1YNN", true, true);
        assertEquals("DE", ads.GetUserConsentLocation_country());
        // The same saved choice with the DE location is expected to give 1---.
        assertEquals("1---", ads.GetCCPAConsentString());
    }

    @Test
    public void consentStringGettersGiveTheStoredValue() {
        // With nothing stored, the string getters give "-1" and the country getter an empty
        // string.
        assertEquals("-1", ads.GetCCPAConsentString());
        assertEquals("-1", ads.GetGDPRConsentString());
        assertEquals("-1", ads.GetGDPRPurposeConsentString());
        assertEquals("-1", ads.GetGDPRVendorConsentString());
        assertEquals("", ads.GetUserConsentLocation_country());

        // commit, unlike apply, has written everything before it returns.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("IABUSPrivacy_String", "1YNN")
                .putString("IABTCF_TCString", "tc")
                .putString("IABTCF_PurposeConsents", "101")
                .putString("IABTCF_VendorConsents", "011")
                .putString("OTuserConsentGivenLocation", "{\"country\":\"FR\"}")
                .commit();
        assertEquals("1YNN", ads.GetCCPAConsentString());
        assertEquals("tc", ads.GetGDPRConsentString());
        assertEquals("101", ads.GetGDPRPurposeConsentString());
        assertEquals("011", ads.GetGDPRVendorConsentString());
        // The country is read out of the stored location JSON.
        assertEquals("FR", ads.GetUserConsentLocation_country());
    }

    @Test
    public void dataSubjectIdentifierNeedsAnId() {
        assertTrue(ads.SetDataSubjectIdentifier("player-42"));
        // A non-empty id is accepted and an empty one is refused.
        assertFalse(ads.SetDataSubjectIdentifier(""));
    }

    @Test
    public void savedCacheIsFetchedOnceWritten() throws Exception {
        ads.SaveCacheToDisk("consent", "granted");
        long end = System.currentTimeMillis() + 10_000;
        // The save may land later, so the test polls every 10 ms while the key still reads "-1".
        // It gives up after 10 s and leaves the assertion below to report the failure.
        while (ads.FetchCacheFromDisk("consent").equals("-1") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }

        assertEquals("granted", ads.FetchCacheFromDisk("consent"));
        // A key that was never saved reads as "-1".
        assertEquals("-1", ads.FetchCacheFromDisk("never-saved"));
    }
}
