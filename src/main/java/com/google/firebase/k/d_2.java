package com.google.firebase.k;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2 implements f_2 {

    private static final ThreadFactory c = c_2.a();
    private com.google.firebase.l.b_2<g_2> a;
    private final Executor b;

    d_2(
            Context context,
            Set<e_2> heartBeatProviders) {
        // Never more than one worker thread. With zero core threads it exits after 30 idle
        // seconds, and extra tasks wait in the unbounded queue.
        this(
                new Lazy(a_2.a(context)),
                heartBeatProviders,
                new ThreadPoolExecutor(
                        0 /* corePoolSize */,
                        1 /* maximumPoolSize */,
                        30L /* keepAliveTime */,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>(),
                        c));
    }

    /**
     * Registers d_2 as the f_2 implementation, built through the shared b_2 factory.
     */
    public static Component<f_2> b() {
        return Component.a(f_2.class)
                .add(Dependency.i(Context.class))
                .add(Dependency.j(e_2.class))
                .factory(b_2.b())
                .d();
    }

    static g_2 access$1700(Context context) {
        return g_2.a(context);
    }

    static Thread access$1800(Runnable runnable) {
        // Named so these worker threads can be told apart in thread dumps.
        return new Thread(runnable, "heartbeat-information-executor");
    }

    @Override
    public f_2.a_2 a(String heartbeatTag) {
        // One timestamp feeds both checks so they judge the same instant.
        long currentTimeMillis = System.currentTimeMillis();
        boolean isSdkHeartBeat =
                a.get().d(heartbeatTag, currentTimeMillis);
        boolean isGlobalHeartBeat =
                a.get().c(currentTimeMillis);
        // The combined case must be tested first, otherwise COMBINED could never be returned.
        if (isSdkHeartBeat && isGlobalHeartBeat) {
            return f_2.a_2.COMBINED;
        }
        if (isGlobalHeartBeat) {
            return f_2.a_2.GLOBAL;
        }
        if (isSdkHeartBeat) {
            return f_2.a_2.SDK;
        }
        return f_2.a_2.NONE;
    }

    d_2(
            com.google.firebase.l.b_2<g_2> controllerProvider,
            Set<e_2> heartBeatProviders,
            Executor executor) {
        this.a = controllerProvider;
        this.b = executor;
    }
}
