/*
 * b() creates this factory with a name and an h.a_2 extractor, as h.b does. On create, it passes
 * the container's Context to the extractor and builds an f_2 from the name and the extracted
 * string.
 */
package com.google.firebase.n;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class g_2 implements ComponentFactory {
    private final h.a_2 b;
    private final String a;

    /**
     * Returns a factory capable of generating a {@link f_2} component.
     */
    public static ComponentFactory b(
            String name, h.a_2 extractor) {
        return new g_2(name, extractor);
    }

    private g_2(
            String name, h.a_2 extractor) {
        this.a = name;
        this.b = extractor;
    }

    @Override
    public Object create(ComponentContainer container) {
        return f_2.a(a, b.a(container.get(Context.class)));
    }
}
