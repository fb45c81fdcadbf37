/*
 * Stand-in for Play services' task, here always completed: a(Activity, listener) calls the
 * listener on the main thread, b() tells success, d() gives the result.
 */
package com.google.android.gms.e;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class h<T> {

    private final T result;

    public h(T result) {
        this.result = result;
    }

    /**
     * The activity is ignored; Play services unregisters the listener once the activity stops.
     */
    public h<T> a(Activity activity, final d_2<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(h.this);
            }
        });
        return this;
    }

    public boolean b() {
        return true;
    }

    public T d() {
        return result;
    }
}
