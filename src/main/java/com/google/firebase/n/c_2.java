/*
 * Publishes a user-agent string of slash-joined pairs: the container's f_2 set is joined once in
 * the constructor, and the registrar's set is joined and appended on each getUserAgent call.
 */
package com.google.firebase.n;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements UserAgentPublisher {

    private final String a;
    private final d_2 b;

    c_2(Set<f_2> libraryVersions, d_2 registrar) {
        // Joined once at construction, so this part of getUserAgent() never changes afterwards.
        this.a = d(libraryVersions);
        this.b = registrar;
    }

    public static Component<UserAgentPublisher> b() {
        return Component.builder(UserAgentPublisher.class)
                .add(Dependency.setOf(f_2.class))
                .factory(b_2.b())
                .build();
    }

    private static String d(Set<f_2> versions) {
        StringBuilder version = new StringBuilder();
        // Each entry becomes b()/c(), with single spaces between entries in set iteration order;
        // entries giving "x","1" and "y","2" produce "x/1 y/2", and an empty set produces "".
        for (Iterator<f_2> iterator = versions.iterator(); iterator.hasNext(); ) {
            f_2 libraryVersion = iterator.next();
            version.append(libraryVersion.b()).append('/').append(libraryVersion.c());
            if (iterator.hasNext()) {
                version.append(' ');
            }
        }
        return version.toString();
    }

    @Override
    public String getUserAgent() {
        // The empty check avoids a trailing space when the registrar adds nothing.
        if (b.b().isEmpty()) {
            return a;
        }
        return a + " " + d(b.b());
    }
}
