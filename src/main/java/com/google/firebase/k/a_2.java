/*
 * Keeps only the context. Each get call passes it to d_2.access$1700 and returns that g_2, so no
 * lookup happens before get.
 */
package com.google.firebase.k;

import android.content.Context;

import com.google.firebase.inject.Provider;

/**
 * Defers g_2.a(context) until the first get call.
 */
final class a_2 implements Provider<g_2> {

    private final Context a;

    private a_2(Context context) {
        this.a = context;
    }

    public static Provider<g_2> a(Context context) {
        return new a_2(context);
    }

    @Override
    public g_2 get() {
        return d_2.access$1700(a);
    }
}
