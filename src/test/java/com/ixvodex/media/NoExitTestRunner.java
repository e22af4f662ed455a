/*
 * Replaces System.exit in the app's code under Robolectric. The runner adds an interceptor for
 * System.exit to the ones Robolectric already uses, and the interceptor sends each call to the
 * static exit method, which appends the status to exits and returns. The runner's own class is
 * kept out of the sandbox class loader, so the app's calls and the test's reads meet in one list.
 */
package com.ixvodex.media;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric's runner, with System.exit taken from the app: in the classes a test names in
 * {@code @Config(instrumentedPackages = ...)}, a call of System.exit records its status in
 * {@link #exits} and returns instead of ending the JVM (in the app, nothing follows the call). The
 * app's code stays as it is.
 */
public class NoExitTestRunner extends RobolectricTestRunner {
    /** The statuses the app passed to System.exit, in order. The tests clear it. */
    public static final List<Integer> exits = new CopyOnWriteArrayList<>();

    public NoExitTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * Both the interceptor's function and the method handle found below end here; each call adds
     * one entry, so exits.size() counts the calls.
     */
    public static void exit(int status) {
        exits.add(status);
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        List<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
        interceptors.add(new ExitInterceptor());
        return interceptors;
    }

    /** Robolectric makes one again inside the sandbox, by this constructor. */
    public static class ExitInterceptor extends Interceptor {
        public ExitInterceptor() {
            super(new MethodRef(System.class, "exit"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            // The function form of the call records params[0], the status, and returns null in
            // place of System.exit's void result.
            return (theClass, value, params) -> {
                exit((Integer) params[0]);
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type)
                throws NoSuchMethodException, IllegalAccessException {
            // The method-handle form looks up NoExitTestRunner.exit with the call's own type,
            // (int)void, which matches the static method above.
            return MethodHandles.lookup().findStatic(NoExitTestRunner.class, "exit", type);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // One class on both sides of the sandbox, so the test reads the exits the app made.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(NoExitTestRunner.class)
                .build();
    }
}
