/*
 * An immutable pair: the factory a fixes both strings at creation, b returns the name and c the
 * version, and nothing changes them afterwards.
 */
package com.google.firebase.n;

/**
 * A library's name and version, as published into the user agent.
 */
final class f_2 {

    private final String name;
    private final String version;

    private f_2(String name, String version) {
        this.name = name;
        this.version = version;
    }

    static f_2 a(String name, String version) {
        return new f_2(name, version);
    }

    String b() {
        return name;
    }

    String c() {
        return version;
    }
}
