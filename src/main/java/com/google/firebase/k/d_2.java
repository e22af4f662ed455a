/*
 * Decides which heartbeat kinds are due for a tag by asking a lazily created g_2 two questions at
 * the current time and mapping the two answers to a HeartBeat value. The component built by b() is
 * created through b_2, which passes in the Context that seeds the Lazy provider. Storing
 * heartbeats, and reading back stored ones, return tasks that have already finished and carry no
 * data.
 */
package com.google.firebase.k;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.heartbeatinfo.HeartBeatResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2 implements HeartBeatInfo {

    private static final ThreadFactory c = c_2.a();
    private com.google.firebase.inject.Provider<g_2> a;
    private final Executor b;

    d_2(
            Context context,
            Set<HeartBeatConsumer> heartBeatProviders) {
        // The pool has no core threads and at most one worker, so queued tasks run one at a time
        // in order, and an idle worker ends after 30 seconds.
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
     * Registers d_2 as the HeartBeatInfo implementation, built through the shared b_2 factory.
     */
    public static Component<HeartBeatInfo> b() {
        return Component.builder(HeartBeatInfo.class)
                .add(Dependency.required(Context.class))
                .add(Dependency.setOf(HeartBeatConsumer.class))
                .factory(b_2.b())
                .build();
    }

    static g_2 access$1700(Context context) {
        return g_2.a(context);
    }

    static Thread access$1800(Runnable runnable) {
        return new Thread(runnable, "heartbeat-information-executor");
    }

    @Override
    public HeartBeatInfo.HeartBeat getHeartBeatCode(String heartbeatTag) {
        long currentTimeMillis = System.currentTimeMillis();
        boolean isSdkHeartBeat =
                a.get().d(heartbeatTag, currentTimeMillis);
        boolean isGlobalHeartBeat =
                a.get().c(currentTimeMillis);
        // Both true gives COMBINED, only the second gives GLOBAL, only the first gives SDK, and
        // neither gives NONE; COMBINED must be tested first, or the single checks would hide it.
        if (isSdkHeartBeat && isGlobalHeartBeat) {
            return HeartBeatInfo.HeartBeat.COMBINED;
        }
        if (isGlobalHeartBeat) {
            return HeartBeatInfo.HeartBeat.GLOBAL;
        }
        if (isSdkHeartBeat) {
            return HeartBeatInfo.HeartBeat.SDK;
        }
        return HeartBeatInfo.HeartBeat.NONE;
    }

    /**
     * g_2 keeps only the last send time per tag, no log of heartbeats, so there is nothing to
     * store here and nothing to hand back below.
     */
    @Override
    public Task<Void> storeHeartBeatInfo(String heartbeatTag) {
        return Tasks.forResult(null);
    }

    @Override
    public Task<List<HeartBeatResult>> getAndClearStoredHeartBeatInfo() {
        // The finished task holds an immutable empty list, so callers get nothing to clear and
        // must not add to it.
        return Tasks.forResult(Collections.<HeartBeatResult>emptyList());
    }

    d_2(
            com.google.firebase.inject.Provider<g_2> controllerProvider,
            Set<HeartBeatConsumer> heartBeatProviders,
            Executor executor) {
        this.a = controllerProvider;
        this.b = executor;
    }
}
