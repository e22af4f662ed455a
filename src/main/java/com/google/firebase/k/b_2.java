/*
 * A shared, stateless factory that builds a d_2 from the container's Context and its set of
 * HeartBeatConsumer instances; b() returns it for d_2's registration.
 */
package com.google.firebase.k;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;

final class b_2 implements ComponentFactory {

    private static final b_2 a = new b_2();

    private b_2() {
    }

    public static ComponentFactory b() {
        return a;
    }

    @Override
    public Object create(ComponentContainer container) {
        return new d_2(
                container.get(Context.class), container.setOf(HeartBeatConsumer.class));
    }
}
