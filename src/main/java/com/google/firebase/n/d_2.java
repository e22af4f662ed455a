/*
 * a() returns the one shared instance. b() hands back the library's immutable empty set, so any
 * attempt to add to it throws.
 */
package com.google.firebase.n;

import java.util.Collections;
import java.util.Set;

/**
 * Library versions registered outside the component graph. Nothing in this app registers one, so
 * b() is always empty.
 */
public class d_2 {

    private static final d_2 a = new d_2();

    private d_2() {
    }

    public static d_2 a() {
        return a;
    }

    Set<f_2> b() {
        return Collections.emptySet();
    }
}
