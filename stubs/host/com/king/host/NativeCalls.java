/*
 * Test-only stand-in for the game's native code: the shadows in this package take each
 * `static native` callback and record it here with its arguments, for tests and the example.
 */
package com.king.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeCalls {

    /** One native callback: its method name and arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.toString(args);
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    private NativeCalls() {
    }

    public static synchronized void record(String name, Object... args) {
        calls.add(new Call(name, args));
    }

    public static synchronized List<Call> all() {
        return new ArrayList<>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
    }

    /** The recorded calls of that name, oldest first. */
    public static synchronized List<Call> named(String name) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls) {
            if (call.name.equals(name)) {
                found.add(call);
            }
        }
        return found;
    }

    /**
     * Runs the main looper until `count` calls of that name are recorded, for work that other
     * threads post back; fails after ten seconds.
     */
    public static List<Call> await(String name, int count) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Call> found = named(name);
            if (found.size() >= count) {
                return found;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + count + " x " + name + " in " + all());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first call of that name, once it is recorded. */
    public static Call await(String name) {
        return await(name, 1).get(0);
    }
}
