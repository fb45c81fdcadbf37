package com.king.googleiab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.king.host.BillingServiceStandIn;
import com.king.host.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GoogleInAppBillingTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final BillingServiceStandIn service = new BillingServiceStandIn(activity);
    private final GoogleInAppBilling billing = new GoogleInAppBilling(activity);

    @Before
    public void clearNativeCalls() {
        NativeCalls.clear();
    }

    private void bindStandIn() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "BillingService"), service);
        assertTrue(billing.connect());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads RESPONSE_CODE from the Bundle in args[1], the form that the sku-details and purchases
     * callbacks use.
     */
    private static int responseCode(NativeCalls.Call call) {
        return ((Bundle) call.args[1]).getInt("RESPONSE_CODE");
    }

    @Test
    public void connectReachesTheServiceUntilDisconnect() {
        bindStandIn();
        billing.getPurchases(3, "pkg", "inapp", "", 1L);
        assertEquals(0, responseCode(NativeCalls.await("onGetPurchases")));
        assertEquals(1, service.continuationTokens.size());

        billing.disconnect();
        billing.getPurchases(3, "pkg", "inapp", "", 2L);
        assertEquals(2, responseCode(NativeCalls.await("onGetPurchases", 2).get(1)));
        assertEquals(1, service.continuationTokens.size());
    }

    @Test
    public void everyRequestAnswersUnavailableWithNothingBound() {
        billing.getSkuDetails(3, "pkg", "inapp", new ArrayList<>(Arrays.asList("a")), 1L);
        billing.getPurchases(3, "pkg", "inapp", "", 2L);
        billing.consumePurchase(3, "pkg", "token", 3L);
        billing.purchase(3, "pkg", "a", "inapp", "");

        assertEquals(2, responseCode(NativeCalls.await("onGetSkuDetails")));
        assertEquals(2, responseCode(NativeCalls.await("onGetPurchases")));
        assertEquals(2, NativeCalls.await("onConsumePurchase").args[1]);
        NativeCalls.Call purchase = NativeCalls.await("onPurchaseResult");
        // A purchase with nothing bound reports RESULT_CANCELED, with an intent whose
        // RESPONSE_CODE extra is 2.
        assertEquals(Activity.RESULT_CANCELED, purchase.args[1]);
        assertEquals(2, ((Intent) purchase.args[2]).getIntExtra("RESPONSE_CODE", -1));
    }

    @Test
    public void skuDetailsAreQueriedInBatchesOfTwenty() {
        bindStandIn();
        ArrayList<String> skus = new ArrayList<>();
        // The 45 skus reach the service as queries of 20, 20 and 5. The callback merges all 45
        // details into one bundle, with a null first argument and the request id 9.
        for (int i = 0; i < 45; i++) {
            skus.add("sku" + i);
        }

        billing.getSkuDetails(3, "pkg", "inapp", skus, 9L);
        NativeCalls.Call call = NativeCalls.await("onGetSkuDetails");
        assertNull(call.args[0]);
        assertEquals(0, responseCode(call));
        assertEquals(45, ((Bundle) call.args[1]).getStringArrayList("DETAILS_LIST").size());
        assertEquals(9L, call.args[2]);
        assertEquals(Arrays.asList(20, 20, 5), service.skuQuerySizes);

        billing.getSkuDetails(3, "pkg", "inapp", new ArrayList<>(), 10L);
        // An empty sku list answers response code 5.
        assertEquals(5, responseCode(NativeCalls.await("onGetSkuDetails", 2).get(1)));
    }

    @Test
    public void purchaseStartsTheBuyIntentAndForwardsItsResult() {
        bindStandIn();
        billing.purchase(3, "pkg", "gold", "inapp", "payload");
        shadowOf(Looper.getMainLooper()).idle();
        // The buy intent's sender is started with request code 32749, the only code that
        // onActivityResult below forwards.
        assertEquals(32749, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // The result carries RESPONSE_CODE as the long 0L, but the forwarded intent holds the int
        // 0, so the code is converted before it is forwarded.
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0L);
        GoogleInAppBilling.onActivityResult(32749, Activity.RESULT_OK, data);
        NativeCalls.Call ok = NativeCalls.named("onPurchaseResult").get(0);
        assertNull(ok.args[0]);
        assertEquals(Activity.RESULT_OK, ok.args[1]);
        assertEquals(0, ((Intent) ok.args[2]).getExtras().get("RESPONSE_CODE"));

        // A canceled result with null data is forwarded with a non-null first argument and null
        // data.
        GoogleInAppBilling.onActivityResult(32749, Activity.RESULT_CANCELED, null);
        NativeCalls.Call failed = NativeCalls.named("onPurchaseResult").get(1);
        assertNotNull(failed.args[0]);
        assertEquals(Activity.RESULT_CANCELED, failed.args[1]);
        assertNull(failed.args[2]);

        // A result with any other request code is ignored, so the count of onPurchaseResult calls
        // stays at 2.
        GoogleInAppBilling.onActivityResult(1, Activity.RESULT_OK, data);
        assertEquals(2, NativeCalls.named("onPurchaseResult").size());
    }

    @Test
    public void consumeAnswersNotOwnedUnlessOwned() {
        bindStandIn();
        billing.consumePurchase(3, "pkg", "unknown", 4L);
        assertEquals(Arrays.asList(null, 8, 4L), Arrays.asList(NativeCalls.await("onConsumePurchase").args));

        service.own("gold", "token-1");
        billing.consumePurchase(3, "pkg", "token-1", 5L);
        assertEquals(0, NativeCalls.await("onConsumePurchase", 2).get(1).args[1]);
    }

    @Test
    public void purchasesAreEmptyWhenUnpaidAndAnEmptyTokenIsSentAsNull() {
        bindStandIn();
        billing.getPurchases(3, "pkg", "inapp", "", 6L);
        NativeCalls.Call call = NativeCalls.await("onGetPurchases");

        assertEquals(0, responseCode(call));
        assertTrue(((Bundle) call.args[1]).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        // An empty continuation token reaches the service as null.
        assertEquals(Arrays.asList((String) null), service.continuationTokens);
    }
}
