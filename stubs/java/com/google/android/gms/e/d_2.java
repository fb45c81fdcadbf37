/*
 * Stand-in for Play services' task completion listener: a(task) runs when the task completes.
 */
package com.google.android.gms.e;

public interface d_2<T> {
    void a(h<T> task);
}
