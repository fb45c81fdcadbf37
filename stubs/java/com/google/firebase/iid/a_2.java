/*
 * Stand-in for Firebase's instance id result: a() is the token.
 */
package com.google.firebase.iid;

public class a_2 {

    private final String token;

    a_2(String token) {
        this.token = token;
    }

    public String a() {
        return token;
    }
}
