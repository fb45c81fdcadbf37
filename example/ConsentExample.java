/*
 * Runs the consent module end to end under Robolectric, against a local data server that lives
 * only inside the try block. Each step waits for its native callback before the next one starts.
 * Robolectric records started activities but does not launch them. So the banner's chain is
 * replayed by hand: the host activity starts the wrapper, the wrapper starts the consent screen
 * for a result, and that result goes back to the wrapper. The main looper is then idled, which
 * lets the close callback arrive before the last group status is read.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.king.adscmp.AdsOnetrust;
import com.king.adscmp.OneTrustWrapperActivity;
import com.king.adscmp.R;
import com.king.host.ConsentDataServer;
import com.king.host.NativeCalls;
import com.lansano.otpublisherssdk.PreferenceCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the game's part with the consent module: shows the container layout, then runs init,
 * load, the banner with "Accept all" and a group status, printing each native callback as
 * stubs/host recorded it. Run on its own: mvn -B -ntp test -Dtest=ConsentExample
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentExample {

    /**
     * Each recorded call is printed through its toString, prefixed with "native ".
     */
    private static void print(NativeCalls.Call call) {
        System.out.println("native " + call);
    }

    @Test
    public void run() throws Exception {
        // Try-with-resources closes the server even when a step throws.
        try (ConsentDataServer server = new ConsentDataServer(ConsentDataServer.SAMPLE_DATA)) {
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            // downloadOneTrustData refuses a null container, so the container layout is in place
            // before any load.
            game.setContentView(R.layout.ot_container);
            AdsOnetrust consent = new AdsOnetrust("ConsentExample", game);

            // Load depends on the URL and app id that init stores, hence the wait for
            // onConsentInitDone first.
            consent.InitOnetrustSDK(1L, server.url(), "app-de");
            print(NativeCalls.await("onConsentInitDone"));

            consent.LoadOnetrustData(1L);
            print(NativeCalls.await("onOneTrustDownloadCompleted"));

            consent.ShowConsentBanner(1L);
            // Robolectric only records the start, so the wrapper is built by hand from the intent
            // the banner call left on the host activity.
            Intent wrapperIntent = shadowOf(game).getNextStartedActivity();
            OneTrustWrapperActivity wrapper = Robolectric.buildActivity(OneTrustWrapperActivity.class, wrapperIntent).setup().get();
            // This is the consent screen the wrapper asked for with startActivityForResult.
            ShadowActivity.IntentForResult banner = shadowOf(wrapper).getNextStartedActivityForResult();
            // After a fresh download with no saved choice the banner is due, so onCreate shows the
            // screen instead of finishing.
            PreferenceCenterActivity screen = Robolectric.buildActivity(PreferenceCenterActivity.class, banner.intent).setup().get();
            screen.findViewById(R.id.ot_accept_all).performClick();
            // Hands the screen's RESULT_OK and its consentStatus intent back to the wrapper, as
            // onActivityResult would.
            shadowOf(wrapper).receiveResult(banner.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            // Runs the main-thread work the result posted, so the close callback is recorded
            // before it is awaited.
            shadowOf(Looper.getMainLooper()).idle();
            print(NativeCalls.await("onConsentDialogClosed"));

            // After Accept all this prints 1 if C0004 is among the downloaded groups, and -1 if it
            // is not.
            System.out.println("group C0004 status: " + consent.GetConsentStatusForGroup("C0004"));
        }
    }
}
