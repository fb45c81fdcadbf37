/*
 * Stand-in for Firebase's instance id service: c() gives a task of this device's instance id,
 * made once at random and kept in the app's preferences. Needs the Firebase app initialized.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.e.h;

import java.util.UUID;

public class FirebaseInstanceId {

    private final SharedPreferences preferences;

    private FirebaseInstanceId(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static FirebaseInstanceId a() {
        com.google.firebase.a_2 app = com.google.firebase.a_2.getInstance();
        if (app == null) {
            throw new IllegalStateException("Firebase app is not initialized");
        }
        return new FirebaseInstanceId(app.getApplicationContext().getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE));
    }

    /**
     * The token is made locally and at once here; Firebase fetches it from its servers
     * asynchronously.
     */
    public synchronized h<a_2> c() {
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).commit();
        }
        return new h<>(new a_2(token));
    }
}
