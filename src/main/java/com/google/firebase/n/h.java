package com.google.firebase.n;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class h {

    /**
     * Turns an input into a string. b() uses it to derive a version from a Context.
     */
    public interface a_2<T> {
        String a(T input);
    }

    /**
     * Returns a {@link Component} that can be added to a container to register a version under a
     * tag.
     */
    public static Component<?> a(String libraryName, String libraryVersion) {
        // The version string is supplied now, so it is fixed when the component is declared.
        return Component.intoSet(
                f_2.a(libraryName, libraryVersion), f_2.class);
    }

    /**
     * Returns a {@link Component} that can be added to a container to register a version under a
     * tag.
     */
    public static Component<?> b(
            String libraryName,
            a_2<Context> versionExtractor) {
        // Here the version is not known up front; the extractor computes it when the container
        // builds the component.
        return Component.intoSetBuilder(f_2.class)
                .add(Dependency.required(Context.class))
                .factory(g_2.b(libraryName, versionExtractor))
                .build();
    }
}
