/*
 * Test-only stand-in for the store's billing service that the game binds to. It answers unpaid:
 * nothing is owned unless a test's own call to own() makes it so.
 */
package com.king.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.a.b.a.a_2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends a_2.a_3 {

    private final Context context;
    private final Map<String, String> ownedSkuByToken = new LinkedHashMap<>();
    /** What the requests carried: each sku query's size, each purchases query's token. */
    public final ArrayList<Integer> skuQuerySizes = new ArrayList<>();
    public final ArrayList<String> continuationTokens = new ArrayList<>();

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    /** A test's own purchase: the sku becomes owned under that token. */
    public synchronized void own(String sku, String token) {
        ownedSkuByToken.put(token, sku);
    }

    @Override
    public synchronized Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        skuQuerySizes.add(skus.size());
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skus) {
                details.add(new JSONObject().put("productId", sku).put("type", type).toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent buy = new Intent("com.king.host.BUY").putExtra("sku", sku);
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized int b(int apiVersion, String packageName, String purchaseToken) {
        return ownedSkuByToken.remove(purchaseToken) == null ? 8 : 0;
    }

    @Override
    public synchronized Bundle a(int apiVersion, String packageName, String type, String continuationToken) {
        continuationTokens.add(continuationToken);
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        // Only the owned product IDs are returned, with no purchase data, signature list or
        // continuation token, whereas the Play billing service's purchases reply carries those as
        // well.
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkuByToken.values()));
        return result;
    }
}
