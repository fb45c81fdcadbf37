/*
 * Wraps a bound Android service to query SKU details, start purchases, consume purchases and list
 * purchases, with each outcome reported through a static native callback. connect binds through
 * the activity's application context, and the ServiceConnection later stores the a_2 handle in
 * mService; disconnect unbinds and clears it. Each request first hops to the main thread to read
 * mService. All requests except purchase then run the a_2 call on a fresh worker thread. Returned
 * bundles and intents pass through RepairBundle or RepairIntent, so native code receives
 * RESPONSE_CODE as an int or gets an exception instead.
 */
package com.king.googleiab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.a.b.a.a_2;

import java.util.ArrayList;

public class GoogleInAppBilling {
    private static final String TAG = "KUP:(GoogleInAppBilling.java)";

    /**
     * Built once per instance so that bindService and unbindService receive the same connection
     * object, which unbinding requires.
     */
    private final ServiceConnection mServiceConnection;

    private Activity mActivity;
    /**
     * Written by the connection callbacks and by disconnect, and read through getService on the
     * main thread. A null value means the service is not yet connected, or has been disconnected.
     */
    private a_2 mService;

    public GoogleInAppBilling(Activity activity) {
        mActivity = activity;
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared so that later requests report RESULT_SERVICE_UNAVAILABLE rather than
                // calling through a dead binder.
                mService = null;
                Log.i(TAG, "onServiceDisconnected");
            }
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // This arrives asynchronously after connect returns, so requests issued before it
                // runs see a null service.
                mService = a_2.a_3.a(service);
                Log.i(TAG, "onServiceConnected");
            }
        };
    }

    void dispose() {
    }

    /**
     * These codes are written as RESPONSE_CODE into locally built bundles and intents when no
     * service result exists.
     */
    private static final int RESULT_SERVICE_UNAVAILABLE = 2;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";

    void getSkuDetails(final int apiVersion, final String packageName, final String type, final ArrayList<String> skuList, final long callbackPtr) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // mService is read on the main thread, the same thread the ServiceConnection
                // callbacks run on, and the captured reference is then handed to the worker.
                final a_2 service = getService();

                runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        if (service != null) {
                            Exception queryException = null;
                            Bundle resultBundle = null;

                            final int maxQueryItemCount = 20;
                            // Splits the list into chunks of at most 20, rounding up. For example,
                            // 45 SKUs give 45/20 = 2 plus 1 for the remainder, so 3 queries.
                            int queryCount = skuList.size() / maxQueryItemCount + (skuList.size() % maxQueryItemCount == 0 ? 0 : 1);

                            for(int i = 0; i < queryCount; ++i) {
                                int fromIndex = i * maxQueryItemCount;
                                // For 45 SKUs the third chunk starts at 40 and ends at 40 + min(5,
                                // 20) = 45, so subList never runs past the end.
                                int toIndex = fromIndex + Math.min(skuList.size() - fromIndex, maxQueryItemCount);

                                try {
                                    ArrayList<String> querySkuList = new ArrayList<String>(skuList.subList(fromIndex, toIndex));

                                    Bundle querySkus = new Bundle();
                                    querySkus.putStringArrayList(ITEM_ID_LIST, querySkuList);

                                    Bundle result = RepairBundle(service.a(apiVersion, packageName, type, querySkus));

                                    // The first chunk's bundle becomes the accumulator that later
                                    // chunks' DETAILS_LIST entries are appended to.
                                    if (resultBundle == null) {
                                        resultBundle = result;
                                    }

                                    int responseCode = result.getInt(RESPONSE_CODE);
                                    if (responseCode == 0) {
                                        if (i > 0) {
                                            // Chunk 0 is skipped because its details are already
                                            // in resultBundle. The list is mutated in place
                                            // through the returned reference.
                                            resultBundle.getStringArrayList(DETAILS_LIST).addAll(result.getStringArrayList(DETAILS_LIST));
                                        }
                                    } else {
                                        // Any non-zero code stops the loop. If it comes from the
                                        // first chunk, that failing bundle is what gets reported.
                                        // If it comes from a later chunk, the earlier merged
                                        // bundle with code 0 is reported.
                                        break;
                                    }
                                } catch(Exception e) {
                                    queryException = e;
                                    break;
                                }
                            }

                            // A bundle wins over an exception, so an exception thrown after at
                            // least one chunk has returned still yields the merged bundle.
                            if (resultBundle != null) {
                                onGetSkuDetails(null, resultBundle, callbackPtr);
                            } else if (queryException != null) {
                                onGetSkuDetails(queryException, null, callbackPtr);
                            } else {
                                // No query was made, e.g. for an empty sku list
                                Bundle errorBundle = new Bundle();
                                // Reached only when queryCount is 0, that is, for an empty SKU
                                // list.
                                errorBundle.putInt(RESPONSE_CODE, RESULT_DEVELOPER_ERROR);
                                onGetSkuDetails(null, errorBundle, callbackPtr);
                            }
                        } else {
                            Bundle errorBundle = new Bundle();
                            errorBundle.putInt(RESPONSE_CODE, RESULT_SERVICE_UNAVAILABLE);
                            onGetSkuDetails(null, errorBundle, callbackPtr);
                        }
                    }
                });
            }
        });
    }

    void purchase(final int apiVersion, final String packageName, final String sku, final String type, final String developerPayload) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                a_2 service = getService();
                if (service == null) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(RESPONSE_CODE, RESULT_SERVICE_UNAVAILABLE);
                    onPurchaseResult(null, Activity.RESULT_CANCELED, resultIntent);
                    return;
                }

                try {
                    // Unlike the other requests, this call runs on the main thread, because the
                    // buy flow must then be started from the activity.
                    Bundle bundle = RepairBundle(service.a(apiVersion, packageName, sku, type, developerPayload));

                    int responseCode = bundle.getInt(RESPONSE_CODE);
                    // Any failure code is delivered through the same onPurchaseResult path that
                    // real activity results use, paired with RESULT_CANCELED.
                    if (responseCode != 0) {
                        // Synthetize a result intent containing the response code
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(RESPONSE_CODE, responseCode);
                        onPurchaseResult(null, Activity.RESULT_CANCELED, resultIntent);
                        return;
                    }

                    PendingIntent pendingIntent = (PendingIntent)bundle.getParcelable("BUY_INTENT");

                    // The outcome comes back only through the static onActivityResult, and only if
                    // it is given this REQUEST_CODE.
                    getActivity().startIntentSenderForResult(
                            pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
                } catch (Exception e) {
                    onPurchaseResult(e, Activity.RESULT_CANCELED, null);
                }
            }
        });
    }

    /**
     * Results carrying any other request code are ignored, so this can be fed every activity
     * result.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            try {
                // The intent is cloned so that RepairIntent rewrites a copy, not the caller's
                // intent. A null data or a missing extras bundle throws here and is reported as an
                // exception.
                onPurchaseResult(null, resultCode, RepairIntent((Intent)data.clone()));
            } catch(Exception e) {
                onPurchaseResult(e, resultCode, null);
            }
        }
    }

    void consumePurchase(final int apiVersion, final String packageName, final String purchaseToken, final long callbackPtr) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final a_2 service = getService();

                runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        if (service == null) {
                            onConsumePurchase(null, RESULT_SERVICE_UNAVAILABLE, callbackPtr);
                            return;
                        }

                        try {
                            // The int returned by the service call is passed through unchanged as
                            // the result code.
                            int returnCode = service.b(apiVersion, packageName, purchaseToken);
                            onConsumePurchase(null, returnCode, callbackPtr);
                        } catch(Exception e) {
                            // On failure the code is 0, so native code must check the exception
                            // first.
                            onConsumePurchase(e, 0, callbackPtr);
                        }
                    }
                });
            }
        });
    }

    void getPurchases(final int apiVersion, final String packageName, final String type, final String continuationToken, final long callbackPtr) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final a_2 service = getService();

                runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        if (service == null) {
                            Bundle errorBundle = new Bundle();
                            errorBundle.putInt(RESPONSE_CODE, RESULT_SERVICE_UNAVAILABLE);
                            onGetPurchases(null, errorBundle, callbackPtr);
                            return;
                        }

                        try {
                            // An empty continuation token is passed on as null
                            String continuationTokenParam = continuationToken.isEmpty() ? null : continuationToken;

                            Bundle bundle = RepairBundle(service.a(apiVersion, packageName, type, continuationTokenParam));

                            onGetPurchases(null, bundle, callbackPtr);
                        } catch(Exception e) {
                            onGetPurchases(e, null, callbackPtr);
                        }
                    }
                });
            }
        });
    }

    /**
     * Identifies this class's buy flow in onActivityResult.
     */
    private static final int REQUEST_CODE = 32749;

    boolean connect() {
        boolean bindResult = false;

        // Binds by explicit action plus package.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        Context context = getContext();
        if (context != null) {
            // BIND_AUTO_CREATE starts the service if needed. A true result only means the bind was
            // accepted, and mService is set later in onServiceConnected.
            bindResult = context.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            if (!bindResult)
                Log.e(TAG, "service binding failed");
        } else {
            Log.w(TAG, "context is null, cannot bind to service");
        }

        return bindResult;
    }

    void disconnect() {
        Context context = getContext();

        if (context != null) {
            context.unbindService(mServiceConnection);
        } else {
            Log.w(TAG, "context is null, will not un-bind service");
        }

        // onServiceDisconnected is not called for a deliberate unbind, so the field is cleared
        // here directly.
        mService = null;
    }

    private void runOnMainThread(Runnable runnable)
    {
        // A new Handler is created each call. The runnable is always posted, so it runs later even
        // when the caller is already on the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }

    private void runOnWorkerThread(Runnable runnable)
    {
        // Each request gets its own unpooled thread, so concurrent requests run in parallel and
        // their callbacks may arrive in any order.
        Thread workerThread = new Thread(runnable);
        workerThread.start();
    }

    private a_2 getService() {
        if (mService == null)
            Log.w(TAG, "mService is null, billing service unavailable");

        return mService;
    }

    private Activity getActivity() {
        if (mActivity == null)
            Log.e(TAG, "mActivity is null");

        return mActivity;
    }

    private Context getContext() {
        // Uses the application context, so the binding does not hang on the activity's own
        // context.
        Context context = getActivity() != null ? getActivity().getApplicationContext() : null;

        if (context == null)
            Log.e(TAG, "context is null");

        return context;
    }

    /**
     * Makes sure that RESPONSE_CODE is well-formed in the supplied Bundle.
     */
    private static Bundle RepairBundle(Bundle bundle) throws Exception {
        // The bundle is changed in place and returned. A missing code becomes 0, a Long is
        // narrowed to int (7L becomes 7), an Integer is kept as is, and any other type throws.
        Object responseCodeObject = bundle.get(RESPONSE_CODE);

        if (responseCodeObject == null) {
            bundle.putInt(RESPONSE_CODE, 0);
        } else if (responseCodeObject instanceof Long) {
            bundle.putInt(RESPONSE_CODE, (int) ((Long) responseCodeObject).longValue());
        } else if (!(responseCodeObject instanceof Integer)) {
            throw new Exception("Unexpected type for RESPONSE_CODE in bundle: " + responseCodeObject.getClass().getName());
        }

        return bundle;
    }

    /**
     * Makes sure that RESPONSE_CODE is well-formed in the supplied Intent.
     */
    private static Intent RepairIntent(Intent intent) throws Exception{
        // Applies the same rules as RepairBundle, but to the intent's extras.
        Object responseCodeObject = intent.getExtras().get(RESPONSE_CODE);

        if (responseCodeObject == null) {
            intent.putExtra(RESPONSE_CODE, 0);
        } else if (responseCodeObject instanceof Long) {
            intent.putExtra(RESPONSE_CODE, (int)((Long) responseCodeObject).longValue());
        } else if (!(responseCodeObject instanceof Integer)) {
            throw new Exception("Unexpected type for RESPONSE_CODE in intent: " + responseCodeObject.getClass().getName());
        }

        return intent;
    }

    /**
     * Implemented natively. callbackPtr is passed back untouched so the native side can match each
     * reply to its request.
     */
    private static native void onGetSkuDetails(Exception exception, Bundle result, long callbackPtr);
    private static native void onConsumePurchase(Exception exception, int returnCode, long callbackPtr);
    private static native void onGetPurchases(Exception exception, Bundle result, long callbackPtr);
    /**
     * Takes no callbackPtr, so purchase results carry no per-request identifier.
     */
    private static native void onPurchaseResult(Exception exception, int resultCode, Intent data);
}
