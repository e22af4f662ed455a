/*
 * Every newThread call hands the runnable to d_2.access$1800 and returns its thread; a() always
 * returns the one instance.
 */
package com.google.firebase.k;

import java.util.concurrent.ThreadFactory;

/**
 * Holds no state, so the single shared instance returned by a() makes every thread.
 */
final class c_2 implements ThreadFactory {

    private static final c_2 a = new c_2();

    private c_2() {
    }

    public static ThreadFactory a() {
        return a;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return d_2.access$1800(runnable);
    }
}
