/*
 * Declares the binder interface of the in-app billing service, together with a_3, a Binder base
 * class for the service side. a_3 registers itself under the service descriptor, so that a_3.a can
 * hand back the local a_2 behind a binder in the same process.
 */
package com.a.b.a;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The in-app billing service's interface, in the shape of an AIDL interface.
 */
public interface a_2 extends IInterface {

    /** Sku details for the ITEM_ID_LIST in the bundle. */
    Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** A buy intent for the sku. */
    Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /** Consumes the purchase with that token; answers a response code. */
    int b(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /** The owned purchases of that type, from the continuation token on (null for the start). */
    Bundle a(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /**
     * The service side: a Binder that is its own a_2.
     */
    abstract class a_3 extends Binder implements a_2 {
        /**
         * Name under which the interface is attached and looked up; both sides must use the same
         * string for queryLocalInterface to match.
         */
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public a_3() {
            // Attaching this object as the binder's local interface is what lets
            // queryLocalInterface on this binder return it.
            attachInterface(this, DESCRIPTOR);
        }

        /** The a_2 behind the binder, or null for null or another interface. */
        public static a_2 a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from another process answers null here, so a_3.a gives null for it rather
            // than building a proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // The instanceof test also turns away a local interface registered under this
            // descriptor that is not an a_2.
            return local instanceof a_2 ? (a_2) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
