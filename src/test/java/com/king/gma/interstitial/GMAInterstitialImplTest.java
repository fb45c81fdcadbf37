/*
 * Drives GMAInterstitialImpl through load, show and resetPointer, and checks the native callbacks
 * recorded by NativeCalls. NativeCalls is emptied before each test. Each test waits on a callback
 * by name, and passes a count where it expects a later call of that name. The ad requests
 * themselves are checked by rebuilding them through the adapter's delegate, reached by reflection.
 * For AdMob that rebuilt request holds the network extras, and for AdManager it holds the custom
 * targeting.
 */
package com.king.gma.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.king.adprovider.AdProviderNameValuePairs;
import com.king.host.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GMAInterstitialImplTest {

    /**
     * An empty targeting array, meaning no name/value pairs.
     */
    private static final String[] NO_TARGETING = new String[0];

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * NativeCalls is used only through static calls, so its record would carry calls over from
     * earlier tests and await could match one of them.
     */
    @Before
    public void clearNativeCalls() {
        NativeCalls.clear();
    }

    /** The request that the adapter's delegate builds for a load with these arguments. */
    private static Object requestFor(GMAInterstitialImpl impl, String[] targeting, boolean tfua, String deviceId) throws Exception {
        // Reads the private mImpl field and asks its delegate to build a fresh request from the
        // same arguments. The checked request is therefore rebuilt, not the one the load sent, and
        // this helper breaks if mImpl or mDelegate is renamed.
        Field field = GMAInterstitialImpl.class.getDeclaredField("mImpl");
        field.setAccessible(true);
        return ((AdNetworkAdapter<?, ?>) field.get(impl)).mDelegate.createRequest(targeting, tfua, deviceId);
    }

    @Test
    public void adMobLoadReportsLoadedWithTheRequestExtras() throws Exception {
        GMAInterstitialImpl impl = new GMAInterstitialImpl("gma", "AdMob", activity);
        impl.load(11L, "unit-1", NO_TARGETING, false, "ZGV2aWNl");

        // onAdLoaded carries only the request id that was passed to load.
        assertEquals(Arrays.asList(11L), Arrays.asList(NativeCalls.await("onAdLoaded").args));
        Bundle extras = ((AdRequest) requestFor(impl, NO_TARGETING, false, "ZGV2aWNl")).getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals("1", extras.getString("npa"));
        assertEquals("ZGV2aWNl", extras.getString("ft_ctype"));
        assertEquals("true", extras.getString("is_test_request"));

        // Once the activity preferences hold gad_rdp, a request with tfua true and an empty device
        // id has no AdMob extras bundle at all. Building that request also removes the gad_rdp key
        // from the preferences.
        activity.getPreferences(Activity.MODE_PRIVATE).edit().putString("gad_rdp", "1").commit();
        assertNull(((AdRequest) requestFor(impl, NO_TARGETING, true, "")).getNetworkExtrasBundle(AdMobAdapter.class));
        assertFalse(activity.getPreferences(Activity.MODE_PRIVATE).contains("gad_rdp"));
    }

    @Test
    public void adManagerLoadCarriesTheTargeting() throws Exception {
        GMAInterstitialImpl impl = new GMAInterstitialImpl("gma", "AdManager", activity);
        // Targeting is a flat array of name, value, name, value. "level" maps to the plain string
        // 5, while "|a|b" starts with '|' and comes back as the list [a, b].
        String[] targeting = {"level", "5", "tags", "|a|b"};
        impl.load(12L, "unit-2", targeting, true, "");

        assertEquals(12L, NativeCalls.await("onAdLoaded").args[0]);
        Bundle custom = ((PublisherAdRequest) requestFor(impl, targeting, true, "")).getCustomTargeting();
        assertEquals("5", custom.getString("level"));
        assertEquals(Arrays.asList("a", "b"), custom.getStringArrayList("tags"));
    }

    @Test
    public void showAfterLoadCompletesAndCloses() {
        GMAInterstitialImpl impl = new GMAInterstitialImpl("gma", "AdMob", activity);
        impl.load(13L, "unit-3", NO_TARGETING, true, "");
        NativeCalls.await("onAdLoaded");

        // After a successful load, show's last two native calls are onPlayCompleted and then
        // onClosed. onClosed carries the request id 13 and AdSessionCompleted.
        impl.show();
        NativeCalls.await("onClosed");
        List<NativeCalls.Call> calls = NativeCalls.all();
        NativeCalls.Call closed = calls.get(calls.size() - 1);
        assertEquals(Arrays.asList(13L, "AdSessionCompleted"), Arrays.asList(closed.args));
        assertEquals("onPlayCompleted", calls.get(calls.size() - 2).name);
    }

    @Test
    public void showBeforeLoadIsAnError() {
        // show with no prior load reports onError, with 8889 as args[1] and false as args[3].
        new GMAInterstitialImpl("gma", "AdMob", activity).show();

        NativeCalls.Call error = NativeCalls.await("onError");
        assertEquals(8889, error.args[1]);
        assertEquals(false, error.args[3]);
    }

    @Test
    public void failedLoadsAreErrors() {
        // An empty ad unit id fails the load with the same 8889 code, and the request id 14 comes
        // first.
        new GMAInterstitialImpl("gma", "AdMob", activity).load(14L, "", NO_TARGETING, true, "");
        NativeCalls.Call failed = NativeCalls.await("onError");
        assertEquals(Arrays.asList(14L, 8889), Arrays.asList(failed.args).subList(0, 2));

        new GMAInterstitialImpl("gma", "Unknown", activity).load(15L, "unit", NO_TARGETING, true, "");
        // The count of 2 waits for the second onError, because the first load's error in this test
        // is still recorded.
        NativeCalls.Call unknown = NativeCalls.await("onError", 2).get(1);
        assertEquals(15L, unknown.args[0]);
        assertTrue(((String) unknown.args[2]).startsWith("error loading interstitial ads: "));
        assertEquals(false, unknown.args[3]);
    }

    @Test
    public void adMobLoadSendsTheAdMetadata() {
        new GMAInterstitialImpl("gma", "AdMob", activity).load(16L, "unit-4", NO_TARGETING, false, "ZGV2");

        NativeCalls.Call meta = NativeCalls.await("onAdMetaReceived");
        assertEquals(16L, meta.args[0]);
        AdProviderNameValuePairs pairs = (AdProviderNameValuePairs) meta.args[1];
        Map<String, String> entries = new HashMap<>();
        // The pairs are gathered into a map, so the check ignores the order they were sent in.
        for (int i = 0; i < pairs.size(); i++) {
            entries.put(pairs.getName(i), pairs.getValue(i));
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("npa", "1");
        expected.put("ft_ctype", "ZGV2");
        expected.put("is_test_request", "true");
        assertEquals(expected, entries);
    }

    @Test
    public void callbacksCarryZeroAfterResetPointer() {
        GMAInterstitialImpl impl = new GMAInterstitialImpl("gma", "AdMob", activity);
        impl.load(17L, "unit-5", NO_TARGETING, true, "");
        NativeCalls.await("onAdLoaded");

        // After resetPointer, callbacks carry 0 in place of the request id 17 given to load.
        impl.resetPointer();
        impl.show();
        assertEquals(0L, NativeCalls.await("onClosed").args[0]);
    }
}
